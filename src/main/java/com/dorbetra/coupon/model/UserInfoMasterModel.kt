/*
 * Serializable pairing of a type string with its list of UserInfoItemModel entries.
 */
package com.dorbetra.coupon.model

import java.io.Serializable

class UserInfoMasterModel(
    var type: String,
    var masterArr: List<UserInfoItemModel>
) : Serializable
