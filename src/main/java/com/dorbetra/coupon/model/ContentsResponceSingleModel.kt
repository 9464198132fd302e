/*
 * Carries the same content fields without Serializable, taking contents_id out of the constructor.
 */
package com.dorbetra.coupon.model

class ContentsResponceSingleModel(
    var content_type_id: String,
    var coupon_type_id: String,
    var coupon_value: String,
    var coupon_value_flg: String,
    var category_id: String,
    var sort_order: String,
    var title: String,
    var overview: String,
    var eyecatch: String,
    var content: String,
    var use_count: String,
    var url: String,
    var status_id: String,
    var start_datetime: String,
    var end_datetime: String,
    var reg_datetime: String,
    var upd_datetime: String
) {
    /**
     * Starts empty because the constructor never sets it, so callers assign it afterwards.
     */
    var contents_id = ""
}
