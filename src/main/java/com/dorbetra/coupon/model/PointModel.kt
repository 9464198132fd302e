/*
 * Serializable holder pairing a point string with rcv_datetime; both fields stay mutable.
 */
package com.dorbetra.coupon.model

import java.io.Serializable

class PointModel(
    var point: String,
    var rcv_datetime: String) : Serializable
