/*
 * Covers push handling in MyFirebaseMessagingService, the alerts for error answers or unreadable
 * answers, and the analytics events. NoServerTest runs each screen with nothing started on the API
 * port. Push tests call the service's callbacks directly and read the posted notifications through
 * the NotificationManager shadow. Error tests either use a UUID the server does not know or switch
 * to answerEveryCall, which gives every path one fixed status and body.
 */
package com.dorbetra.coupon

import android.app.NotificationManager
import android.app.Notification
import android.content.Context
import android.webkit.WebView
import com.dorbetra.coupon.activity.ContentsListActivity
import com.dorbetra.coupon.activity.MainActivity
import com.dorbetra.coupon.activity.MenuActivity
import com.dorbetra.coupon.activity.NewsListActivity
import com.dorbetra.coupon.activity.QrCodeActivity
import com.dorbetra.coupon.activity.UserInfoActivity
import com.dorbetra.coupon.activity.UserInfoRegActivity
import com.dorbetra.coupon.activity.WebviewActivity
import com.dorbetra.coupon.constant.INTENT_KEY
import com.dorbetra.coupon.firebase.MyFirebaseMessagingService
import com.dorbetra.coupon.model.IntentValueModel
import com.dorbetra.coupon.util.setUUID
import com.google.firebase.messaging.RemoteMessage
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushErrorsAnalyticsTest : AppTest() {
    @Test
    fun pushMessagePostsNotificationThatOpensItsContent() {
        startApp()
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.onNewToken("new-token")
        // After the service has started and handled a token, the default channel exists under its
        // configured id.
        assertNotNull(manager.getNotificationChannel(app.getString(R.string.default_notification_channel_id)))

        // Two messages with different contents ids must give two notifications. They are keyed
        // here by title, and each tap intent carries an IntentValueModel under INTENT_KEY with
        // that message's contents_id.
        service.onMessageReceived(RemoteMessage("冬のキャンペーン", "全品ポイント2倍\n12月31日まで", mapOf("contents_id" to "101", "content_type_id" to "1")))
        service.onMessageReceived(RemoteMessage("公式サイト", "ご覧ください", mapOf("contents_id" to "102", "content_type_id" to "2")))
        val posted = shadowOf(manager).allNotifications.associateBy { it.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals("全品ポイント2倍\n12月31日まで", posted["冬のキャンペーン"]!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        fun opened(title: String) = (shadowOf(posted[title]!!.contentIntent).savedIntent.getSerializableExtra(INTENT_KEY) as IntentValueModel).contents_id
        assertEquals(listOf("101", "102"), listOf(opened("冬のキャンペーン"), opened("公式サイト")))
        val tap = shadowOf(posted["冬のキャンペーン"]!!.contentIntent).savedIntent
        // The first notification's saved intent is launched as a tap would launch it, and the web
        // view must load HTML containing the campaign title.
        val page = launch(WebviewActivity::class.java, tap).findViewById<WebView>(R.id.content_webView)
        waitUntil("the content") { shadowOf(page).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("冬のキャンペーン"))
    }

    @Test
    fun errorBodyShowsTheAlertForItsCode() {
        // The server does not know this UUID, and its error body carries the code whose alert is
        // title_error_402.
        setUUID(app, "not-registered")
        launch(MainActivity::class.java)
        assertEquals(app.getString(R.string.title_error_402), dialogMessage())
    }

    @Test
    fun contentPageAlertsOnErrorStatusOrEmptyBody() {
        setUUID(app, "not-registered")
        val page = Intent(app, WebviewActivity::class.java).putExtra(INTENT_KEY, IntentValueModel().apply { contents_id = "101" })
        launch(WebviewActivity::class.java, page)
        assertEquals(app.getString(R.string.title_error_402), dialogMessage())
        pressOk()
        // The page first fails with the same error body. Then a 200 status with an empty body must
        // show the unknown-error text instead.
        answerEveryCall(200, "")
        launch(WebviewActivity::class.java, page)
        assertEquals(app.getString(R.string.text_unknown_error), dialogMessage())
    }

    @Test
    fun pushRowLinkAlertsWhenItsAddressCannotBeRead() {
        startApp()
        val push = launch(ContentsListActivity::class.java, Intent().putExtra(INTENT_KEY, IntentValueModel().apply { category_id = "push" }).setClass(app, ContentsListActivity::class.java))
        val list = rows(push, R.id.category_recyclerView)
        // The push list has already loaded. From here every call gets 500 with no body, so the
        // second row's link address cannot be read and the unknown-error alert shows.
        answerEveryCall(500, "")
        clickRow(list, 1, R.id.notification_tap_area)
        assertEquals(app.getString(R.string.text_unknown_error), dialogMessage())
    }

    @Test
    fun screensAndTappedContentsAreLogged() {
        // The log is cleared so only this run's events count. Each screen logs screen_view with
        // its class name, and the tapped coupon logs select_content with its id, type and title.
        // No screen_view carries an item_id.
        ShadowLog.clear()
        val list = rows(startApp(), R.id.category_recyclerView)
        clickRow(list, 3, R.id.contents_tap_area)
        follow(QrCodeActivity::class.java)
        val logged = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertTrue(logged.any { it.startsWith("screen_view") && it.contains("screen_name=MainActivity") })
        assertTrue(logged.any { it.startsWith("screen_view") && it.contains("screen_name=QrCodeActivity") })
        assertTrue(logged.any { it.startsWith("select_content") && it.contains("item_id=104") && it.contains("content_type=4") && it.contains("content=ドリンク1杯無料") })
        assertTrue(logged.filter { it.startsWith("screen_view") }.none { it.contains("item_id") })
    }
}

@RunWith(RobolectricTestRunner::class)
class NoServerTest : AppTest() {
    /**
     * No ApiServer is started, so every call from these screens fails.
     */
    override val withServer = false

    @Test
    fun eachScreenShowsItsOwnFailureText() {
        // One intent carrying both a contents_id and a category_id serves every screen, copied and
        // retargeted for each launch.
        val withId = Intent().putExtra(INTENT_KEY, IntentValueModel().apply { contents_id = "101"; category_id = "4" })
        // Registration fails first with its own text, and a UUID is then set before the other
        // screens are launched.
        launch(UserInfoRegActivity::class.java)
        assertEquals(app.getString(R.string.text_failure_reg_user_info), dialogMessage())
        pressOk()
        setUUID(app, "someone")
        val screens = listOf(MainActivity::class.java to R.string.text_failure_get_contents_list,
            NewsListActivity::class.java to R.string.text_failure_get_news_list,
            MenuActivity::class.java to R.string.text_failure_get_menu_list,
            WebviewActivity::class.java to R.string.text_failure_get_contents_data,
            QrCodeActivity::class.java to R.string.text_failure_get_coupon,
            UserInfoActivity::class.java to R.string.text_failure_get_contents_data)
        // Each screen must show its own failure text, though WebviewActivity and UserInfoActivity
        // share text_failure_get_contents_data. pressOk closes each alert before the next screen
        // opens.
        for ((screen, text) in screens) {
            launch(screen, Intent(withId).setClass(app, screen))
            assertEquals(app.getString(text), dialogMessage())
            pressOk()
        }
    }
}
