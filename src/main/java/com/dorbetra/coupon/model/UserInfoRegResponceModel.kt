/*
 * Serializable holder of a single mutable uuid string.
 */
package com.dorbetra.coupon.model

import java.io.Serializable

class UserInfoRegResponceModel(
    var uuid: String) : Serializable
