/*
 * Content record of strings. contents_id sits outside the constructor, so equality and copy ignore
 * it.
 */
package com.dorbetra.coupon.model

data class ContentsModel(var content_type_id:String,var title:String,var overview:String,var eyecatch:String,var use_count:String,var url:String,var upd_datetime:String,var use:String) {
    var contents_id = ""
}
