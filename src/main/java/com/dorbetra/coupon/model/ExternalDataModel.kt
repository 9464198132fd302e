/*
 * Holds a single mutable line_id String in a Serializable wrapper.
 */
package com.dorbetra.coupon.model

import java.io.Serializable

class ExternalDataModel(
    var line_id: String
) : Serializable
