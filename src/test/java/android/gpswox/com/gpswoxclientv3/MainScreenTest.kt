package android.gpswox.com.gpswoxclientv3

import android.app.AlertDialog
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.DeviceInfoFragment
import android.gpswox.com.gpswoxclientv3.mainScreen.views.deviceInfo.services.DeviceServicesActivity
import android.gpswox.com.gpswoxclientv3.mainScreen.viewsModels.MainFragmentsSharedViewModel
import android.gpswox.com.gpswoxclientv3.models.SelectableTypeImage
import android.view.View
import android.widget.ImageView
import net.alexandroid.shpref.ShPref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Every test must assign this, since close reads it after each test, failed or not.
     */
    private lateinit var app: LoggedInApp

    @After
    fun close() = app.close()

    /**
     * A null userHash keeps the account file's own hash, which the server accepts; launch waits
     * for the stop duration and address.
     */
    private fun launch(userHash: String? = null): LoggedInApp {
        app = LoggedInApp(userHash = userHash)
        app.launch()
        return app
    }

    private fun click(id: Int): String {
        app.activity.findViewById<View>(id)!!.performClick()
        // nextStartedActivity takes the intent off the queue, so each click is read only once.
        return shadowOf(app.activity).nextStartedActivity.data.toString()
    }

    @Test
    fun startShowsFirstDeviceOfFirstGroupAndSwitchingDropsItsData() {
        launch()
        // These are the name and time, the name again, the driver, the stop duration and the
        // address, then name and value pairs of sensors and services.
        assertEquals(listOf("Truck 1", "2026-12-17 10:00:00", "Truck 1", "Jonas", "15min", "Gedimino pr. 1, Vilnius",
            "Battery", "80 %", "Fuel", "45 l", "Oil change", "in 1200 km"), shownTexts(app.activity.window.decorView).take(12))
        val status = app.activity.findViewById<View>(R.id.llDeviceStatusContainer)!!.background as ColorDrawable
        assertEquals(app.activity.getColor(R.color.statusGreen), status.color)
        // The marker list flattens all groups' items, so 3 counts devices across both groups.
        assertEquals(3, app.viewModel.observeDevicesListForMarkers().value!!.size)
        // With the server stopped nothing new arrives, so the switched screen must show only the
        // second group's first device, placeholders included, with nothing left over from the
        // first device.
        app.server.stop()
        app.viewModel.setSelectedDevice(app.viewModel.getDevicesCallResult().value!![1].items[0])
        // A condition that never holds makes idleUntil run the looper for the full second.
        idleUntil(1000) { false }
        assertEquals(listOf("Van 1", "No data", "Van 1", "-", "-", "No data", "No data"), shownTexts(app.activity.window.decorView).take(7))
    }

    @Test
    fun storedGroupIsRestoredAndEmptyDeviceKeepsPlaceholders() {
        ShPref.put("selectedGroupId", 2)
        launch()
        assertEquals(listOf("Van 1", "No data", "Van 1", "-", "Turgaus g. 5, Klaipeda", "No data", "No data"),
            shownTexts(app.activity.window.decorView).take(7))
        assertEquals(2, app.viewModel.getSelectedGroup().value!!.id)
    }

    @Test
    fun groupFallsBackToFirstWhenStoredOneIsGone() {
        // No group has id 9, so the selection falls back to the first group, id 1.
        ShPref.put("selectedGroupId", 9)
        launch()
        assertEquals(1, app.viewModel.getSelectedGroup().value!!.id)
        assertEquals(listOf("Trucks", "Vans"), app.viewModel.getDevicesCallResult().value!!.map { it.title })
    }

    @Test
    fun wrongHashShowsServerErrorWithoutTheHash() {
        // The toast text is built from the call name and HTTP status only, so the hash never
        // shows.
        launch("wrong-hash")
        assertEquals("get_devices failed: HTTP 401", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun serverDownReachesErrorMessage() {
        // The IOException message for a refused connection varies, so only the prefix built in
        // fetch is checked.
        launch().server.stop()
        app.viewModel.fetchGeofences()
        idleUntil { app.viewModel.errorMessage().value != null }
        assertTrue(app.viewModel.errorMessage().value!!.startsWith("get_geofences failed: "))
    }

    @Test
    fun updaterBringsNewDataUntilCancelled() {
        // Changes the device time in the account file; the updater started in onResume must fetch
        // it within 12 seconds.
        launch().editAccount("2026-12-17 10:00:00", "2026-12-17 10:05:00")
        idleUntil(12000) { app.text(R.id.tvDeviceTime) == "2026-12-17 10:05:00" }
        assertEquals("2026-12-17 10:05:00", app.viewModel.observeSelectedDeviceNewInfo().value!!.time)
        assertEquals("2026-12-17 10:05:00", app.text(R.id.tvDeviceTime))
        app.pause()
        app.editAccount("10:05:00", "10:10:00")
        // After onPause cancels the updater, no further edit may reach the view model for 6
        // seconds; idleUntil returns false on timeout.
        assertFalse(idleUntil(6000) { app.viewModel.observeSelectedDeviceNewInfo().value!!.time!!.endsWith("10:10:00") })
    }

    @Test
    fun qrCardShowsAndLongPressOpensImage() {
        launch()
        assertEquals(View.VISIBLE, app.activity.findViewById<View>(R.id.cvDeviceQrCodeContainer)!!.visibility)
        val qrCode = app.activity.findViewById<ImageView>(R.id.ivQrCode)!!
        assertTrue(idleUntil { qrCode.drawable != null })
        qrCode.performLongClick()
        // The expected URL is the base URL, the image path with device id 1, the account's hash,
        // then lang=en.
        assertEquals("${app.server.baseUrl}checklists/qr_code/image/1?user_api_hash=sample-user-hash&lang=en",
            shadowOf(app.activity).nextStartedActivity.dataString)
    }

    @Test
    fun qrCardStaysHiddenWithoutSetting() {
        app = LoggedInApp()
        // This must come between construction, whose init stored the setting, and launch; a null
        // put removes the key.
        ShPref.put("key_checklist_qr_code", null)
        app.launch()
        assertEquals(View.GONE, app.activity.findViewById<View>(R.id.cvDeviceQrCodeContainer)!!.visibility)
    }

    @Test
    fun moreOpensDialogWithDevice() {
        launch().activity.findViewById<View>(R.id.fabMore)!!.performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog)
        assertEquals("Truck 1", dialog.title)
        // The message is the latitude, the longitude, a line break, then the device time.
        assertEquals("54.6872, 25.2797\n2026-12-17 10:00:00", dialog.message)
    }

    @Test
    fun addressOpensMapsByNameOrCoordinates() {
        launch()
        // A known place name is queried at 0,0; the second app blanks that name, so coordinates
        // with zoom 8 are used instead.
        assertEquals("geo:0,0?q=Gedimino pr. 1, Vilnius", click(R.id.llDeviceAddressContainer))
        app.close()
        app = LoggedInApp()
        app.editAccount("Gedimino pr. 1, Vilnius", "")
        app.launch()
        assertEquals("geo:54.6872,25.2797?q=54.6872,25.2797&z=8", click(R.id.llDeviceAddressContainer))
    }

    @Test
    fun mapsButtonsOpenMapsOnlyWhenInstalled() {
        launch()
        // Without the Maps package the button opens its store page; once the shadow package
        // manager has the package, both buttons start map intents.
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.apps.maps", click(R.id.btnGoogleMaps))
        shadowOf(app.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.maps" })
        assertEquals("google.streetview:cbll=54.6872,25.2797", click(R.id.btnStreetView))
        assertEquals("geo:54.6872,25.2797?q=54.6872,25.2797", click(R.id.btnGoogleMaps))
    }

    @Test
    fun newServiceOpensServicesOfDevice() {
        launch().activity.findViewById<View>(R.id.btnNewService)!!.performClick()
        val intent = shadowOf(app.activity).nextStartedActivity
        // Builds the services screen from the captured intent, so its id extra is read as in a
        // real start.
        val services = Robolectric.buildActivity(DeviceServicesActivity::class.java, intent).setup().get()
        assertEquals(1, intent.getIntExtra(DeviceInfoFragment.DEVICE_ID_SERVICE, 0))
        assertEquals(listOf("Services of device 1"), shownTexts(services.findViewById(android.R.id.content)!!))
    }

    @Test
    fun nullSelectionHidesBottomNavigation() {
        // An always true condition runs the looper once, for 20 ms, before checking.
        launch().viewModel.setSelectedDevice(null)
        idleUntil { true }
        assertEquals(false, app.viewModel.observeBottomNavigationStatus().value)
    }

    @Test
    fun geofencesAndPoisComeFromServer() {
        launch().viewModel.fetchGeofences()
        app.viewModel.fetchUserPois()
        idleUntil { app.viewModel.observePoisList().value != null && app.viewModel.geofences().value != null }
        assertEquals(listOf("Depot", "City centre"), app.viewModel.geofences().value!!.map { it.name })
        assertEquals(listOf("Fuel", "Parking"), app.viewModel.observePoisList().value!!.map { it.name })
    }

    @Test
    fun mapTypeAndUtilitiesPersist() {
        val viewModel = launch().viewModel
        assertEquals(1, viewModel.getMapType().value)
        viewModel.setMapType(3)
        // Types run from 1 to 4, so selected type 3 is the third flag.
        assertEquals(listOf(false, false, true, false), viewModel.getMapTypesList().map { it.selected })
        viewModel.setMapTypesList(listOf(SelectableTypeImage(2, true)))
        assertEquals(2, viewModel.getMapType().value)

        viewModel.updateUtilitiesSelections(SelectableTypeImage(1))
        viewModel.updateUtilitiesSelections(SelectableTypeImage(2))
        // Each call flips the stored 0 or 1: tails turn on once, POIs are flipped twice back to
        // off, and geofences stay untouched.
        viewModel.updateUtilitiesSelections(SelectableTypeImage(2))
        assertEquals(listOf(false, true, false), viewModel.getMapUtilitiesList().value!!.map { it.selected })
        assertEquals(false to true, viewModel.geofencesStatus() to viewModel.tailsStatus())
        assertEquals(true to false, viewModel.observeTailStatus().value to viewModel.observePoisStatus().value)
        // A fresh view model must find the stored choices rather than the first view model's
        // LiveData.
        val reloaded = MainFragmentsSharedViewModel(app.activity.application)
        assertEquals(2, reloaded.getMapType().value)
        assertEquals(true, reloaded.tailsStatus())
    }
}
