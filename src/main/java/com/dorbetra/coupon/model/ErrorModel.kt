/*
 * Wraps one ErrorInfoModel under error, so both serialize together.
 */
package com.dorbetra.coupon.model

import java.io.Serializable

class ErrorModel(
    var error: ErrorInfoModel
) : Serializable
