/*
 * Feeds a RecyclerView with Prog rows using the platform two-line list item: horario goes on the
 * first line and descripcion on the second.
 */
package com.evnevia.fmimpacto909.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.evnevia.fmimpacto909.model.Prog

class ProgAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var data: List<Prog> = emptyList()

    /**
     * Keeps the caller's list reference as is, with no copy, and redraws every row, since no finer
     * change information exists.
     */
    fun setData(list: List<Prog>) {
        data = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = data.size

    /**
     * An anonymous holder, because the base class is abstract. Views are looked up again on each
     * bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(android.R.id.text1).text = data[position].horario
        holder.itemView.findViewById<TextView>(android.R.id.text2).text = data[position].descripcion
    }
}
