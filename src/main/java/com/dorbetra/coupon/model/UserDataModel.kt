/*
 * Serializable holder of uuid, external_id and birthday, all mutable strings.
 */
package com.dorbetra.coupon.model

import java.io.Serializable

class UserDataModel(
    var uuid: String,
    var external_id: String,
    var birthday: String) : Serializable
