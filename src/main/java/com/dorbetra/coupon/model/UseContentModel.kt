/*
 * Serializable holder of a content string together with app_key and uuid.
 */
package com.dorbetra.coupon.model

import java.io.Serializable

class UseContentModel(
    var content: String,
    var app_key: String,
    var uuid: String) : Serializable
