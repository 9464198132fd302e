/*
 * Holds the title, body and tap-area views of one inflated notification row for
 * PushNotificationAdapter, which sets their text and colour on each bind.
 */
package com.dorbetra.coupon.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorbetra.coupon.R

class NotificationListViewHolder(view: View): RecyclerView.ViewHolder(view) {

    // WIDGET DEFINE
    val titleText:TextView = view.findViewById(R.id.list_item_notification_title)
    val bodyText:TextView = view.findViewById(R.id.list_item_notification_body)
    val tapArea:LinearLayout = view.findViewById(R.id.notification_tap_area)

}
