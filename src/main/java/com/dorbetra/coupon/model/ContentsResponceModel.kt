/*
 * Holds one content record as eighteen mutable String fields, numbers and datetimes included, so
 * any parsing happens wherever values are read; Serializable lets it cross Java serialization.
 */
package com.dorbetra.coupon.model

import java.io.Serializable

class ContentsResponceModel(
    var contents_id: String,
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
) : Serializable
