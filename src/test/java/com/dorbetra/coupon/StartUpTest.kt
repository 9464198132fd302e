/*
 * Start-up checks: in the default setup, a fresh start stores a non-empty UUID and shows the five
 * footer titles of the home screen, and a stored UUID makes the splash screen go on to
 * MainActivity. With withServer turned off, the splash screen shows the init-failure alert.
 */
package com.dorbetra.coupon

import com.dorbetra.coupon.activity.MainActivity
import com.dorbetra.coupon.activity.SplashActivity
import com.dorbetra.coupon.activity.UserInfoRegActivity
import com.dorbetra.coupon.util.getUUID
import com.dorbetra.coupon.util.setUUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartUpTest : AppTest() {
    @Test
    fun freshInstallRegistersAndShowsHomeWithFooterTitles() {
        val main = startApp()
        assertNotEquals("", getUUID(app))
        val footer = texts(main.findViewById(R.id.footer_fragment))
        // Empty texts in the footer are dropped first, so only the titles and their order are
        // compared.
        assertEquals(listOf("ホーム", "会員証", "クーポン", "ニュース", "メニュー"), footer.filter { it.isNotEmpty() })
    }

    @Test
    fun storedUuidOpensHome() {
        setUUID(app, "known")
        launch(SplashActivity::class.java)
        assertEquals(MainActivity::class.java.name, nextIntent().component?.className)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartUpWithoutServerTest : AppTest() {
    override val withServer = false

    @Test
    fun noServerShowsRebootAlert() {
        launch(SplashActivity::class.java)
        assertEquals(app.getString(R.string.text_failure_app_init_setting), dialogMessage())
    }
}
