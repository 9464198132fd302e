/*
 * Shows a single-choice list with one radio button for each UserInfoItemModel value.
 * lastSelectedPosition records the row that was tapped last, and each bind checks only the button
 * at that position.
 */
package com.dorbetra.coupon.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dorbetra.coupon.R
import com.dorbetra.coupon.model.UserInfoItemModel

class UserInfoAdapter(private val itemList: List<UserInfoItemModel>, private val listener: ListListener) :
    RecyclerView.Adapter<UserInfoViewHolder>() {
    /**
     * -1 matches no position, so no button is checked until a tap or a caller sets this.
     */
    var lastSelectedPosition = -1

    interface ListListener {
        fun onClickRow(tappedView: View, row: UserInfoItemModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserInfoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_select_01, parent, false)
        return UserInfoViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: UserInfoViewHolder, position: Int) {

        holder.button.text = itemList[position].value

        holder.button.isChecked = lastSelectedPosition == position

        holder.button.setOnClickListener { v ->
            lastSelectedPosition = position
            // Rebinding every row unchecks the button selected before. For example, tapping row 2
            // after row 0 sets 2, and the rebind clears row 0. The listener is called only after
            // this.
            notifyDataSetChanged()
            listener.onClickRow(v,itemList[position])
        }
    }
}
