/*
 * Notification data; already_read starts false and, as a body property, is left out of equals,
 * hashCode and toString, and reset by copy.
 */
package com.dorbetra.coupon.model

data class NotificationModel(
    val fcm_message_id: String,
    val send_datetime: String,
    val title: String,
    val body: String,
    val contents_id: String,
    val content_type_id: String
) {
    var already_read: Boolean = false
}
