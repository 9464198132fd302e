/*
 * Shows SubCategoryModel menu rows with a title, an optional icon and a red marker. The marker is
 * visible only on the row whose category_id is "push", and only while getIsAlredyRead(context)
 * returns true. A tap first calls the listener. On the "push" row it then passes false to
 * setIsAlredyRead and hides the marker straight away. The flag is reached through context, not
 * held in this adapter, so other code sees the same value.
 */
package com.dorbetra.coupon.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dorbetra.coupon.R
import com.dorbetra.coupon.model.SubCategoryModel
import com.dorbetra.coupon.util.getIsAlredyRead
import com.dorbetra.coupon.util.setIsAlredyRead
import com.squareup.picasso.Picasso

class MenuAdapter(private val context: Context, private val itemList: List<SubCategoryModel>, private val listener: ListListener) :
    RecyclerView.Adapter<MenuViewHolder>() {
    interface ListListener {
        fun onClickRow(tappedView: View, row: SubCategoryModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_menu, parent, false)
        return MenuViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {

        holder.menuText.text = itemList[position].title

        // Only a non-empty icon string is handed to Picasso; otherwise the image view is cleared,
        // so a reused holder does not keep another row's icon.
        if (itemList[position].icon.isNotEmpty()) {
            Picasso.get().load(itemList[position].icon).into(holder.menuIcon)
        } else {
            Picasso.get().cancelRequest(holder.menuIcon)
            holder.menuIcon.setImageDrawable(null)
        }

        holder.tapArea.setOnClickListener { v ->

            listener.onClickRow(v,itemList[position])

            // After this tap the flag is false, so later binds keep the marker hidden until
            // something sets the flag true again.
            if (itemList[position].category_id=="push"){
                setIsAlredyRead(context,false)
                holder.redIcon.visibility = View.INVISIBLE
            }

        }

        // Both conditions must hold for the marker to show. INVISIBLE rather than GONE keeps the
        // marker's space in the row.
        if (itemList[position].category_id=="push" && getIsAlredyRead(context)){
            holder.redIcon.visibility = View.VISIBLE
        } else {
            // This explicit reset stops a reused holder from keeping a marker that was shown for
            // the "push" row.
            holder.redIcon.visibility = View.INVISIBLE
        }
    }
}
