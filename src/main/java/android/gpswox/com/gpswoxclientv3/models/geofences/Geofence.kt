/*
 * A geofence from get_geofences, as Gson parses it.
 */
package android.gpswox.com.gpswoxclientv3.models.geofences

data class Geofence(val id: Int = 0, val name: String? = null)
