package android.gpswox.com.gpswoxclientv3.models.poi.userPois

data class MapIcon(val id: Int = 0, val name: String? = null, val lat: Double = 0.0, val lng: Double = 0.0)
