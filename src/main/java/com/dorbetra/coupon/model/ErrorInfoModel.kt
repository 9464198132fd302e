/*
 * Pairs an error code with its message, both kept as Strings.
 */
package com.dorbetra.coupon.model

import java.io.Serializable

class ErrorInfoModel(
    var code: String,
    var message: String
) : Serializable
