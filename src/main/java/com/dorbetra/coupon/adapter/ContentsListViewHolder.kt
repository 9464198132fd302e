/*
 * Finds the image, title and tap-area views of one inflated contents row once, so
 * ContentsListAdapter can fill them on every bind.
 */
package com.dorbetra.coupon.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorbetra.coupon.R

class ContentsListViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val categoryIcon: ImageView = view.findViewById(R.id.list_ite_contents_list_image)
    val titleText: TextView = view.findViewById(R.id.contents_title_textView)
    val tapArea: LinearLayout = view.findViewById(R.id.contents_tap_area)
}
