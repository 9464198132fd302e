/*
 * Holds the single radio button of a selection row, which UserInfoAdapter labels, checks and wires
 * up on bind.
 */
package com.dorbetra.coupon.adapter

import android.view.View
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import com.dorbetra.coupon.R

class UserInfoViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val button: RadioButton = view.findViewById(R.id.list_item_select_radio)
}
