/*
 * Names the notification table and its columns as constants, which DBHelper uses to build its
 * schema, its inserts, its lookups and its read-flag updates.
 */
package com.dorbetra.coupon.database

import android.provider.BaseColumns

object DBContract {
    class Notification : BaseColumns{
        companion object{
            const val TABLE_NAME = "notification"
            const val FCM_MESSAGE_ID = "fcm_message_id"
            const val SEND_DATETIME = "send_datetime"
            const val TITLE = "title"
            const val BODY = "body"
            const val CONTENTS_ID = "contents_id"
            /**
             * The constant's spelling differs from its column text, which is content_type_id.
             */
            const val COTENT_TYPE_ID = "content_type_id"
            const val ALREADY_READ = "already_read"
        }
    }
}
