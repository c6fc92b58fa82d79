/*
 * A notification event that holds only its id, which is 0 when absent.
 */
package android.gpswox.com.gpswoxclientv3.models.notifications

data class Event(val id: Int = 0)
