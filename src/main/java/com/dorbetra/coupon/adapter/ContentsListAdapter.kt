/*
 * Shows ContentsModel rows in a RecyclerView, each with an image that Picasso loads from the row's
 * eyecatch value, the row's title, and a tap area that reports the tapped view and row to the
 * listener. Widgets come from ContentsListViewHolder, which finds them once for each inflated row.
 */
package com.dorbetra.coupon.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dorbetra.coupon.R
import com.dorbetra.coupon.model.ContentsModel
import com.squareup.picasso.Picasso

class ContentsListAdapter(private val itemList: List<ContentsModel>, private val listener: ListListener) :
    RecyclerView.Adapter<ContentsListViewHolder>() {
    interface ListListener {
        fun onClickRow(tappedView: View, row: ContentsModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentsListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_contents_list, parent, false)
        return ContentsListViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: ContentsListViewHolder, position: Int) {

        val eyecatchUrl = itemList[position].eyecatch

        println("@1@0@"+eyecatchUrl)

        Picasso.get().load(eyecatchUrl).into(holder.categoryIcon)
        holder.titleText.text = itemList[position].title
        // The lambda captures this bind's position, so a tap reports whichever row was last bound
        // to this holder.
        holder.tapArea.setOnClickListener { v ->
            listener.onClickRow(v,itemList[position])
        }
    }
}
