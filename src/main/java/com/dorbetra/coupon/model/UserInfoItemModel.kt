package com.dorbetra.coupon.model

import java.io.Serializable

/**
 * One picker item: the master key that is sent to the API and the label that is shown.
 */
class UserInfoItemModel(
    var key: String,
    var value: String
) : Serializable
