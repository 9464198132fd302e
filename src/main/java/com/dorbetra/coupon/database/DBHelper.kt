/*
 * Stores received notifications in one local SQLite table so that they can be looked up again by
 * FCM message id. SQLiteOpenHelper creates the table the first time the database is opened.
 * insertNotification writes one row per message. getNotification reads that row back into a
 * NotificationModel, and updateAlreadyRead marks it as read. Each method gets its database from
 * the helper's readable or writable getter, so a caller only needs a DBHelper built from a
 * Context.
 */
package com.dorbetra.coupon.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.dorbetra.coupon.model.NotificationModel

class DBHelper(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
){
    companion object {
        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "DORBETRA.db"
        /**
         * fcm_message_id is UNIQUE, so inserting the same id a second time fails. already_read is
         * declared BOOLEAN, which SQLite stores as the integer 0 or 1.
         */
        private const val SQL_CREATE_ENTRIES = "CREATE TABLE ${DBContract.Notification.TABLE_NAME} (" +
                "${DBContract.Notification.FCM_MESSAGE_ID} TEXT UNIQUE," +
                "${DBContract.Notification.SEND_DATETIME} TEXT," +
                "${DBContract.Notification.TITLE} TEXT," +
                "${DBContract.Notification.BODY} TEXT," +
                "${DBContract.Notification.CONTENTS_ID} TEXT," +
                "${DBContract.Notification.COTENT_TYPE_ID} TEXT," +
                "${DBContract.Notification.ALREADY_READ} BOOLEAN)"
        private const val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS ${DBContract.Notification.TABLE_NAME}"
    }
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(SQL_CREATE_ENTRIES)
    }
    /**
     * Drops the table and recreates it, so every stored notification is lost whenever
     * DATABASE_VERSION changes.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL(SQL_DELETE_ENTRIES)
        db?.execSQL(SQL_CREATE_ENTRIES)
    }

    /**
     * Sends downgrades through the same drop-and-recreate path, instead of the SQLiteOpenHelper
     * default, which throws.
     */
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    /**
     * Returns false when insert reports -1, for example when a row with this fcm_message_id
     * already exists. Opening the writable database can still throw.
     */
    @Throws(SQLiteException::class)
    fun insertNotification(notification: NotificationModel): Boolean {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(DBContract.Notification.FCM_MESSAGE_ID, notification.fcm_message_id)
            put(DBContract.Notification.SEND_DATETIME, notification.send_datetime)
            put(DBContract.Notification.TITLE, notification.title)
            put(DBContract.Notification.BODY, notification.body)
            put(DBContract.Notification.CONTENTS_ID, notification.contents_id)
            put(DBContract.Notification.COTENT_TYPE_ID, notification.content_type_id)
            put(DBContract.Notification.ALREADY_READ, notification.already_read)
        }
        return db.insert(DBContract.Notification.TABLE_NAME, null, values).toInt() != -1
    }

    fun getNotification(fcm_message_id: String): NotificationModel {
        val db = readableDatabase
        val cursor: Cursor = db.query(
            DBContract.Notification.TABLE_NAME,
            null,
            "${DBContract.Notification.FCM_MESSAGE_ID} = ?",
            arrayOf(fcm_message_id),
            null,
            null,
            "${DBContract.Notification.FCM_MESSAGE_ID} DESC"
        )
        // Returned unchanged when no row matches, so a miss gives a model of empty strings rather
        // than null.
        var notificationModel = NotificationModel("", "", "", "", "", "")
        if (cursor.moveToFirst()){
            // Only the last row read is kept. Because the id is UNIQUE, at most one row can match.
            do{
                val new_fcm_message_id = cursor.getString(cursor.getColumnIndex(DBContract.Notification.FCM_MESSAGE_ID))
                val new_send_datetime = cursor.getString(cursor.getColumnIndex(DBContract.Notification.SEND_DATETIME))
                val new_title = cursor.getString(cursor.getColumnIndex(DBContract.Notification.TITLE))
                val new_body = cursor.getString(cursor.getColumnIndex(DBContract.Notification.BODY))
                val new_contents_id = cursor.getString(cursor.getColumnIndex(DBContract.Notification.CONTENTS_ID))
                val new_content_type_id = cursor.getString(cursor.getColumnIndex(DBContract.Notification.COTENT_TYPE_ID))
                notificationModel = NotificationModel(new_fcm_message_id, new_send_datetime, new_title, new_body, new_contents_id, new_content_type_id)
                // SQLite returns the flag as 0 or 1, so a value above zero maps to true.
                notificationModel.already_read = cursor.getInt(cursor.getColumnIndex(DBContract.Notification.ALREADY_READ)) > 0
            }while (cursor.moveToNext())
        }
        cursor.close()
        return notificationModel
    }

    /**
     * Sets already_read to true on the matching row. An unknown id updates zero rows without
     * error, and the returned row count is ignored.
     */
    fun updateAlreadyRead(fcm_message_id: String): Unit{
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(DBContract.Notification.ALREADY_READ, true)
        }
        db.update(
            DBContract.Notification.TABLE_NAME,
            values,
            "${DBContract.Notification.FCM_MESSAGE_ID} = ?",
            arrayOf(fcm_message_id)
        )
    }
}
