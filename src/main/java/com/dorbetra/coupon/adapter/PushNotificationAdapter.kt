/*
 * Shows NotificationModel rows, with the title wrapped in 【】 and the body below it. Each bind
 * colours the row from already_read: grey #808080 when it is true, dark #212121 otherwise. A tap
 * calls the listener and then greys the row's text at once. The greying touches only the views, so
 * the next bind colours the row again from already_read as it stands then.
 */
package com.dorbetra.coupon.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dorbetra.coupon.R
import com.dorbetra.coupon.model.NotificationModel

class PushNotificationAdapter(private val itemList: List<NotificationModel>, private val listener: ListListener) :
    RecyclerView.Adapter<NotificationListViewHolder>() {
    interface ListListener {
        fun onClickRow(tappedView: View, row: NotificationModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_notification, parent, false)
        return NotificationListViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: NotificationListViewHolder, position: Int) {
        // For example, a title of "Sale" is shown as 【Sale】.
        holder.titleText.text = "【"+itemList[position].title+"】"
        holder.bodyText.text = itemList[position].body


        // The listener runs before the grey is applied, and the row passed is the one from this
        // bind's position.
        holder.tapArea.setOnClickListener { v ->
            listener.onClickRow(v,itemList[position])
            holder.titleText.setTextColor(Color.parseColor("#808080"))
            holder.bodyText.setTextColor(Color.parseColor("#808080"))
        }

        // Rows whose already_read is true are drawn in the same grey, #808080. Others get the
        // layout's colour back, as a reused holder may still be grey.
        if (itemList[position].already_read){
            holder.titleText.setTextColor(Color.parseColor("#808080"))
            holder.bodyText.setTextColor(Color.parseColor("#808080"))
        } else {
            holder.titleText.setTextColor(Color.parseColor("#212121"))
            holder.bodyText.setTextColor(Color.parseColor("#212121"))
        }

    }
}
