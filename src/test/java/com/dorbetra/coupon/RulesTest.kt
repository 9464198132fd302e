/*
 * Checks helper rules of the app under Robolectric: which alert text isError and
 * isUserInfoRegError raise for an error body, the month length from getLastDay, the screen
 * getContentsIntent opens for each content type, how DBHelper keeps notifications and their read
 * flag, how PushNotificationAdapter colours a reused row, and when getUserInfoJson carries the
 * push token. Alert checks go through shown(), which runs the main looper and then reads the
 * newest dialog's message. The activity that hosts these dialogs is created lazily in each test.
 */
package com.dorbetra.coupon

import android.content.Intent
import android.os.Looper
import com.dorbetra.coupon.activity.DeviceChangeActivity
import com.dorbetra.coupon.adapter.PushNotificationAdapter
import com.dorbetra.coupon.activity.QrCodeActivity
import com.dorbetra.coupon.activity.WebviewActivity
import com.dorbetra.coupon.constant.INTENT_KEY
import com.dorbetra.coupon.database.DBHelper
import com.dorbetra.coupon.model.ContentsModel
import com.dorbetra.coupon.model.IntentValueModel
import com.dorbetra.coupon.model.NotificationModel
import com.dorbetra.coupon.util.getContentsIntent
import com.dorbetra.coupon.util.getLastDay
import com.dorbetra.coupon.util.getUserInfoJson
import com.dorbetra.coupon.util.isError
import com.dorbetra.coupon.util.isUserInfoRegError
import com.dorbetra.coupon.util.setAloowPushNotification
import com.dorbetra.coupon.util.setGoogleToken
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {
    override val withServer = false
    /**
     * Launched only when a test first uses it, so tests that raise no dialog start no activity.
     */
    private val activity by lazy { launch(DeviceChangeActivity::class.java) }

    private fun shown(): String {
        // Runs any work the call posted to the main thread, so its dialog exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // AlertDialog puts its message text in the view with id android.R.id.message.
        return ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message).text.toString().also { ShadowDialog.getLatestDialog().dismiss() }
    }

    @Test
    fun isErrorPicksTheAlertForEachCode() {
        // Each error code is paired with the string its alert should show; 500 has no title of its
        // own in this table and should show the unknown-error text.
        for ((code, text) in listOf("401" to R.string.title_error_401, "402" to R.string.title_error_402, "405" to R.string.title_error_405,
                "202" to R.string.title_error_202, "500" to R.string.text_unknown_error)) {
            // The code sits nested under error, as {"error":{"code":"401",...}}, and each such
            // body should return true and raise an alert.
            assertTrue(isError("{\"error\":{\"code\":\"$code\",\"message\":\"m\"}}", activity))
            assertEquals(app.getString(text), shown())
        }
        // A body with no error key, and a null body, both give false.
        assertFalse(isError("{\"result\":true}", activity))
        assertFalse(isError(null, activity))
    }

    @Test
    fun isUserInfoRegErrorReportsTheFirstFailingFieldInOrder() {
        // Fields are reported in a fixed order, not in the body's order: jobs comes first in this
        // JSON, yet zipcode is the one reported.
        assertTrue(isUserInfoRegError("{\"jobs\":\"x\",\"zipcode\":\"x\",\"shop\":\"x\"}", activity))
        assertEquals("郵便番号が正しく入力されていません。\n※数字7桁で入力してください。", shown())
        // Here name is reported ahead of address.
        assertTrue(isUserInfoRegError("{\"address\":\"x\",\"name\":\"x\"}", activity))
        assertEquals("氏名が正しく入力されていません。", shown())
        // A body holding uuid counts as success even with name null, and text that isn't JSON
        // gives false without throwing.
        assertFalse(isUserInfoRegError("{\"uuid\":\"u\",\"name\":null}", activity))
        assertFalse(isUserInfoRegError("not json", activity))
    }

    @Test
    fun getLastDayGivesTheMonthLength() {
        // January has 31 days, April 30, February 28 in 2023 and 29 in the leap year 2024.
        assertEquals(listOf(31, 30, 28, 29), listOf("2023-01-15", "2023-04-01", "2023-02-10", "2024-02-10").map { getLastDay(it) })
        // A month written with one digit, as in 2024-2-1, is not accepted and gives -1, and so
        // does null.
        assertEquals(-1, getLastDay("2024-2-1"))
        assertEquals(-1, getLastDay(null))
    }

    @Test
    fun getContentsIntentOpensEachType() {
        // Rows differ only in their content type; contents_id is set after construction and has to
        // arrive in the intent's IntentValueModel.
        fun row(type: String) = ContentsModel(type, "t", "", "", "", "https://shop.test/x", "", "").apply { contents_id = "7" }
        fun target(intent: Intent) = intent.component?.className
        fun id(intent: Intent) = (intent.getSerializableExtra(INTENT_KEY) as IntentValueModel).contents_id
        // Types 1 and 2 open WebviewActivity and types 4 and 5 open QrCodeActivity, each carrying
        // the id under INTENT_KEY.
        for (type in listOf("1", "2")) getContentsIntent(app, row(type)).let { assertEquals(WebviewActivity::class.java.name, target(it)); assertEquals("7", id(it)) }
        for (type in listOf("4", "5")) getContentsIntent(app, row(type)).let { assertEquals(QrCodeActivity::class.java.name, target(it)); assertEquals("7", id(it)) }
        // Type 3 opens the row's URL as an ACTION_VIEW intent instead of a screen of the app.
        getContentsIntent(app, row("3")).let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://shop.test/x", it.dataString) }
        // An unknown type such as 9 gives an intent with neither a component nor an action.
        getContentsIntent(app, row("9")).let { assertNull(it.component); assertNull(it.action) }
    }

    @Test
    fun dbHelperStoresEachNotificationOnceAndItsReadState() {
        val db = DBHelper(app)
        val model = NotificationModel("m1", "2026-12-01 09:00:00", "title", "body", "101", "1")
        assertTrue(db.insertNotification(model))
        // Inserting the same message id a second time returns false, so each notification is
        // stored once.
        assertFalse(db.insertNotification(model))
        // A newly stored notification starts unread.
        assertFalse(db.getNotification("m1").already_read)
        db.updateAlreadyRead("m1")
        assertTrue(db.getNotification("m1").already_read)
        // An unknown id gives a model whose fcm_message_id is empty rather than a null model.
        assertEquals("", db.getNotification("unknown").fcm_message_id)
    }

    @Test
    fun pushRowColourFollowsItsOwnReadState() {
        val read = NotificationModel("m1", "", "read", "", "101", "1").apply { already_read = true }
        val adapter = PushNotificationAdapter(listOf(read, NotificationModel("m2", "", "new", "", "102", "2")), object : PushNotificationAdapter.ListListener {
            override fun onClickRow(tappedView: android.view.View, row: NotificationModel) {}
        })
        val holder = adapter.onCreateViewHolder(android.widget.FrameLayout(app), 0)
        adapter.onBindViewHolder(holder, 0)
        // The title colour of the read row is the reference.
        val grey = holder.titleText.currentTextColor
        // The list reuses the holder of the read row for the unread one.
        adapter.onBindViewHolder(holder, 1)
        // After rebinding to the unread row, both title and body colours must differ, so binding
        // has to set the colour for the unread state as well.
        assertNotEquals(grey, holder.titleText.currentTextColor)
        assertNotEquals(grey, holder.bodyText.currentTextColor)
    }

    @Test
    fun userInfoJsonSendsTheTokenOnlyWhilePushIsAllowed() {
        setGoogleToken(app, "token-1")
        assertEquals("token-1", JSONObject(getUserInfoJson(app)).getString("google_token"))
        setAloowPushNotification(app, false)
        // Once push is turned off, google_token is still sent, but as an empty string.
        assertEquals("", JSONObject(getUserInfoJson(app)).getString("google_token"))
    }
}
