/*
 * Menu entry data; category_id is set after construction, so equals, hashCode and toString ignore
 * it, and copy resets it to empty.
 */
package com.dorbetra.coupon.model

data class NaviMenuModel(
    val category_type_id: String,
    val title: String,
    val icon: String,
    val upd_datetime: String
) {
    var category_id: String = ""
}
