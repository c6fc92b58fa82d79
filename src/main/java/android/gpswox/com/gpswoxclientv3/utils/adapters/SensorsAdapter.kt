/*
 * A generic RecyclerView list adapter draws each item in the platform's two-line row, with two
 * functions picking the item's name and value. SensorsAdapter and ServicesAdapter bind it to
 * device sensors and services. Lists are handed over with submitList, and DiffUtil compares the
 * old and new lists to update only the rows that changed.
 */
package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.gpswox.com.gpswoxclientv3.models.devices.Sensor
import android.gpswox.com.gpswoxclientv3.models.devices.Service
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/** Rows of a name and its value, in the framework's two-line list item. */
open class NameValueAdapter<T : Any>(private val nameOf: (T) -> String?, private val valueOf: (T) -> String?) :
    ListAdapter<T, NameValueAdapter.ViewHolder>(object : DiffUtil.ItemCallback<T>() {
        /**
         * Rows are matched by name, so two items sharing a name count as one row, and a renamed
         * item counts as removed and added.
         */
        override fun areItemsTheSame(oldItem: T, newItem: T) = nameOf(oldItem) == nameOf(newItem)
        /**
         * Data class equality means any changed field rebinds the row.
         */
        override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
    }) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(android.R.id.text1)!!.text = nameOf(getItem(position))
        holder.itemView.findViewById<TextView>(android.R.id.text2)!!.text = valueOf(getItem(position))
    }
}

class SensorsAdapter : NameValueAdapter<Sensor>({ it.name }, { it.value })

class ServicesAdapter : NameValueAdapter<Service>({ it.name }, { it.value })
