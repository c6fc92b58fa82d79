package android.gpswox.com.gpswoxclientv3.models

/** A map type or map utility in a selection list. */
data class SelectableTypeImage(val id: Int = 0, val selected: Boolean = false)
