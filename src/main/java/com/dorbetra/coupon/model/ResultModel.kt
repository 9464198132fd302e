/*
 * Serializable wrapper around one mutable result flag; equality is by identity.
 */
package com.dorbetra.coupon.model

import java.io.Serializable

class ResultModel(
    var result: Boolean
) : Serializable
