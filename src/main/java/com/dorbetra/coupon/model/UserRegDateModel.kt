/*
 * Serializable holder of the registration fields: eleven mutable strings plus one nested
 * external_data object. As a plain class rather than a data class, it has no generated copy, and
 * equality is by identity.
 */
package com.dorbetra.coupon.model

import java.io.Serializable

class UserRegDateModel(
    var name: String,
    var sex: String,
    var birthday: String,
    var zipcode: String,
    var prefecture: String,
    var address: String,
    var shop: String,
    var jobs: String,
    var google_token: String,
    var phone: String,
    var email: String,
    var external_data: ExternalDataModel
) : Serializable
