/*
 * Checks that the five home rows come in the server's order and that each row opens the screen for
 * its type.
 */
package com.dorbetra.coupon

import android.content.Intent
import android.net.Uri
import com.dorbetra.coupon.activity.QrCodeActivity
import com.dorbetra.coupon.activity.WebviewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    @Test
    fun homeRowsComeFromTheServerAndOpenByType() {
        val main = startApp()
        val list = rows(main, R.id.category_recyclerView)
        assertEquals(listOf("冬のキャンペーン開催中", "公式サイト", "オンラインショップ", "ドリンク1杯無料", "本日のデザート半額"), rowTexts(list))
        val opened = (0 until 5).map { i ->
            clickRow(list, i, R.id.contents_tap_area)
            // Each tap is reduced to a string. For an in-app screen this is the activity class.
            // For a link opened outside the app it is the action plus the data, as in row 2's
            // ACTION_VIEW to /pages/103.
            nextIntent().let { it.component?.className ?: it.action + " " + it.data }
        }
        val url = app.getString(R.string.api_url) + "/pages/103"
        assertEquals(listOf(WebviewActivity::class.java.name, WebviewActivity::class.java.name, Intent.ACTION_VIEW + " " + Uri.parse(url),
            QrCodeActivity::class.java.name, QrCodeActivity::class.java.name), opened)
    }
}
