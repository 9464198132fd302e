/*
 * Holds one coupon's type, value, validity window, code and act_datetime as mutable Serializable
 * Strings.
 */
package com.dorbetra.coupon.model

import java.io.Serializable

class CouponModel(
    var content_type_id: String,
    var coupon_type_id: String,
    var coupon_value: String,
    var coupon_value_flg: String,
    var start_datetime: String,
    var end_datetime: String,
    var coupon_code: String,
    var act_datetime: String
) : Serializable
