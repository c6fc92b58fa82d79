/*
 * A user point of interest from get_user_map_icons.
 */
package android.gpswox.com.gpswoxclientv3.models.poi.userPois

data class MapIcon(val id: Int = 0, val name: String? = null)
