/*
 * Drives the home list, content pages, coupons, footer, push list and menu screens of a freshly
 * started app against the ApiServer, checking what each tap opens and what each screen shows.
 * Every test begins from startApp, so the device is registered and the home list has rows before
 * any tap. The AppTest helpers rows, clickRow and follow run the main looper until each background
 * load finishes or each started activity is requested. Taps keep going to the list the test
 * already holds, while each screen that opens is launched as a separate activity from the intent
 * the app asked for.
 */
package com.dorbetra.coupon

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorbetra.coupon.activity.ContentsListActivity
import com.dorbetra.coupon.activity.MainActivity
import com.dorbetra.coupon.activity.MenuActivity
import com.dorbetra.coupon.activity.NewsListActivity
import com.dorbetra.coupon.activity.QrCodeActivity
import com.dorbetra.coupon.activity.UserInfoActivity
import com.dorbetra.coupon.activity.WebviewActivity
import com.dorbetra.coupon.database.DBHelper
import com.dorbetra.coupon.util.getUUID
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContentJobsTest : AppTest() {
    /**
     * Returns the home RecyclerView only once rows has seen adapter items and laid-out children,
     * so clickRow positions are valid from the start.
     */
    private fun home() = rows(startApp(), R.id.category_recyclerView)

    @Test
    fun contentPageShowsHtmlOrUrl() {
        val list = home()
        // Row 0 carries its page as HTML, so the test waits for loadDataWithBaseURL and then looks
        // for a sentence from that HTML.
        clickRow(list, 0, R.id.contents_tap_area)
        val free = follow(WebviewActivity::class.java).findViewById<WebView>(R.id.content_webView)
        waitUntil("the html") { shadowOf(free).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(free).lastLoadDataWithBaseURL.data.contains("12月31日まで全品ポイント2倍"))
        // Row 1 carries an address instead, so the same activity uses loadUrl, and the expected
        // value is the API url plus /pages/102.
        clickRow(list, 1, R.id.contents_tap_area)
        val page = follow(WebviewActivity::class.java).findViewById<WebView>(R.id.content_webView)
        waitUntil("the url") { shadowOf(page).lastLoadedUrl != null }
        assertEquals(app.getString(R.string.api_url) + "/pages/102", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun couponShowsIssuedCodeAndDailyCouponOncePerDay() {
        val list = home()
        // Row 3 is a normal coupon, and confir_text becomes visible once QrCodeActivity has its
        // code, so waiting on it means the coupon request has returned.
        clickRow(list, 3, R.id.contents_tap_area)
        val qr = follow(QrCodeActivity::class.java)
        waitUntil("the confirm text") { qr.findViewById<View>(R.id.confir_text).visibility == View.VISIBLE }
        // A normal coupon asked for again gets the same code.
        val code = JsonParser.parseString(call("POST", "/v1/coupon/104/${app.getString(R.string.app_key)}/${getUUID(app)}")).asJsonObject["coupon_code"].asString
        // The test's own POST for coupon 104, with the same app key and UUID, must return the code
        // the screen got. Encoding that code at 1024 by 1024 and comparing with sameAs proves the
        // shown bitmap is exactly that QR code.
        val shown = (qr.findViewById<ImageView>(R.id.qr_image).drawable as BitmapDrawable).bitmap
        assertTrue(BarcodeEncoder().encodeBitmap(code, BarcodeFormat.QR_CODE, 1024, 1024).sameAs(shown))

        // Row 4 is the daily coupon: the first tap gets a code, and a second tap on the same day
        // opens QrCodeActivity again but shows the title_error_202 alert instead.
        clickRow(list, 4, R.id.contents_tap_area)
        val daily = follow(QrCodeActivity::class.java)
        waitUntil("the daily code") { daily.findViewById<View>(R.id.confir_text).visibility == View.VISIBLE }
        clickRow(list, 4, R.id.contents_tap_area)
        follow(QrCodeActivity::class.java)
        assertEquals(app.getString(R.string.title_error_202), dialogMessage())
    }

    @Test
    fun footerOpensCategoryNewsAndMenuLists() {
        val main = startApp()
        main.findViewById<View>(R.id.maeu_container_03).performClick()
        // rowTexts scrolls to every position, so the whole list is compared in order, including
        // rows that start off screen.
        assertEquals(listOf("お会計から500円引き", "日替わりトッピング無料"), rowTexts(rows(follow(ContentsListActivity::class.java), R.id.category_recyclerView)))
        main.findViewById<View>(R.id.maeu_container_04).performClick()
        assertEquals(listOf("年末年始の営業時間", "新店舗オープン"), rowTexts(rows(follow(NewsListActivity::class.java), R.id.news_list_recyclerView)))
    }

    @Test
    fun menuListsPushFirstAndOpensSubMenusAndContents() {
        val main = startApp()
        // In the menu, the push row comes before the rows from the server.
        main.findViewById<View>(R.id.maeu_container_05).performClick()
        val menu = rows(follow(MenuActivity::class.java), R.id.menu_recyclerView)
        assertEquals(listOf("プッシュ通知", "お店のご案内", "季節のメニュー"), rowTexts(menu))
        // Row 1 has sub-menu entries, so it opens another MenuActivity. Row 2 has contents, so it
        // opens ContentsListActivity. Both taps go to the first menu list.
        clickRow(menu, 1, R.id.menu_tap_area)
        assertEquals(listOf("店舗一覧"), rowTexts(rows(follow(MenuActivity::class.java), R.id.menu_recyclerView)))
        clickRow(menu, 2, R.id.menu_tap_area)
        assertEquals(listOf("冬季限定メニュー"), rowTexts(rows(follow(ContentsListActivity::class.java), R.id.category_recyclerView)))
    }

    @Test
    fun failedPullToRefreshStopsTheSpinner() {
        val main = startApp()
        main.findViewById<View>(R.id.maeu_container_05).performClick()
        val menu = follow(MenuActivity::class.java)
        main.findViewById<View>(R.id.maeu_container_04).performClick()
        val news = follow(NewsListActivity::class.java)
        rows(menu, R.id.menu_recyclerView)
        rows(news, R.id.news_list_recyclerView)
        // Both lists have loaded before the server is stopped, so only the refresh calls fail.
        server!!.stop()
        for (screen in listOf(menu, news)) {
            val pull = screen.findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh)
            // setRefreshing(true) only shows the spinner and does not call the listener. The test
            // reads the private mListener by reflection and calls onRefresh itself, as a swipe
            // would. The failure alert must appear with the spinner already off, and pressOk
            // closes it before the next screen.
            pull.isRefreshing = true
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            dialogMessage()
            assertFalse(pull.isRefreshing)
            pressOk()
        }
    }

    @Test
    fun pushListIsNewestFirstStoredOnceAndKeepsReadRows() {
        val main = startApp()
        // The footer's red dot shows once the app has unread pushes, and it must be INVISIBLE on
        // the push list.
        waitUntil("the red dot") { main.findViewById<View>(R.id.footer_red_icon).visibility == View.VISIBLE }
        main.findViewById<View>(R.id.maeu_container_05).performClick()
        val menu = rows(follow(MenuActivity::class.java), R.id.menu_recyclerView)
        clickRow(menu, 0, R.id.menu_tap_area)
        // The push row's intent is kept so the push list can be launched a second time after a row
        // has been read.
        val pushIntent = nextIntent()
        val push = launch(ContentsListActivity::class.java, pushIntent)
        assertEquals(View.INVISIBLE, push.findViewById<View>(R.id.footer_red_icon).visibility)
        val list = rows(push, R.id.category_recyclerView)
        // Only titles starting with 【 are compared, which drops the row's other texts. The pushes
        // come newest first.
        assertEquals(listOf("【新しいクーポン】", "【オンラインショップ】", "【冬のキャンペーン】"), rowTexts(list).filter { it.startsWith("【") })
        // Tapping the second push row opens its link outside the app with ACTION_VIEW, not in a
        // WebviewActivity.
        clickRow(list, 1, R.id.notification_tap_area)
        val link = nextIntent()
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(app.getString(R.string.api_url) + "/pages/103", link.dataString)

        val again = rows(launch(ContentsListActivity::class.java, pushIntent), R.id.category_recyclerView)
        // rowTexts is called for its scrolling, so all three view holders exist before their title
        // colours are read.
        rowTexts(again)
        val colours = (0 until 3).map { again.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.list_item_notification_title).currentTextColor }
        // Only row 1, the tapped one, is drawn in grey #808080. The notification table still has 3
        // rows, so loading the list again did not store the same pushes twice.
        assertEquals(listOf(false, true, false), colours.map { it == Color.parseColor("#808080") })
        assertEquals(3L, android.database.DatabaseUtils.queryNumEntries(DBHelper(app).readableDatabase, "notification"))
    }

    @Test
    fun footerCarriesTitlesHighlightsCurrentSlotAndOpensEachScreen() {
        val main = startApp()
        val screens = listOf(MainActivity::class.java, UserInfoActivity::class.java, ContentsListActivity::class.java, NewsListActivity::class.java, MenuActivity::class.java)
        val images = listOf(R.id.menu_image_01, R.id.menu_image_02, R.id.menu_image_03, R.id.menu_image_04, R.id.menu_image_05)
        val containers = listOf(R.id.maeu_container_01, R.id.maeu_container_02, R.id.maeu_container_03, R.id.maeu_container_04, R.id.maeu_container_05)
        // Slot 1 is current on the home screen, so the slot 2 icon there gives the colour of an
        // unselected icon.
        val grey = iconColor(main, images[1])
        for (slot in 0 until 5) {
            main.findViewById<View>(containers[slot]).performClick()
            val screen = follow(screens[slot])
            assertEquals(listOf("ホーム", "会員証", "クーポン", "ニュース", "メニュー"),
                texts(screen.findViewById(R.id.footer_fragment)).filter { it.isNotEmpty() })
            // Every opened screen's footer must carry the five titles, and only the icon of that
            // screen's own slot may differ from grey.
            assertEquals(images.indices.map { it == slot }, images.map { iconColor(screen, it) != grey })
        }
        // The home screen's own slot 1 icon is also highlighted.
        assertNotEquals(grey, iconColor(main, images[0]))
    }
}
