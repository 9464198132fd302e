/*
 * Subcategory data; sort_order defaults to empty and is left out of equals, hashCode and copy.
 */
package com.dorbetra.coupon.model

data class SubCategoryModel(
    val category_id: String,
    val category_type_id: String,
    val title: String,
    val icon: String,
    val upd_datetime: String
) {
    var sort_order: String = ""
}
