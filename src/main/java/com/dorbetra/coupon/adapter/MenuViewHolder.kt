/*
 * Holds the icon, text, tap-area and red-marker views of one inflated menu row; MenuAdapter fills
 * them and switches the marker's visibility on each bind.
 */
package com.dorbetra.coupon.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorbetra.coupon.R

class MenuViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val menuIcon: ImageView = view.findViewById(R.id.list_item_menu_icon)
    val menuText: TextView = view.findViewById(R.id.list_item_menu_text)
    val tapArea: LinearLayout = view.findViewById(R.id.menu_tap_area)
    /**
     * The marker is a LinearLayout; the adapter only changes its visibility.
     */
    val redIcon: LinearLayout = view.findViewById(R.id.menu_red_icon)
}
