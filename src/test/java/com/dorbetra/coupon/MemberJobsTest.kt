/*
 * Covers the member card, linking and unlinking a scanned card number, the camera permission flow,
 * the profile edit form and the settings screen. Tests open the card from the footer of a started
 * app. They use call to act on the ApiServer as another device would, and read server.users, keyed
 * by this device's UUID, to see what the app sent. scan feeds a decoded result straight into the
 * scanner's handler and hands the scanner's result back to the card itself, so no camera frames
 * are needed.
 */
package com.dorbetra.coupon

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorbetra.coupon.activity.BarCodeReadActivity
import com.dorbetra.coupon.activity.DeviceChangeActivity
import com.dorbetra.coupon.activity.MenuActivity
import com.dorbetra.coupon.activity.SettingActivity
import com.dorbetra.coupon.activity.UserInfoActivity
import com.dorbetra.coupon.activity.UserInfoRegActivity
import com.dorbetra.coupon.fragment.UserInfoRegDialogFragment
import com.dorbetra.coupon.util.getAloowPushNotification
import com.dorbetra.coupon.util.getBarcode
import com.dorbetra.coupon.util.getUUID
import com.dorbetra.coupon.util.setUUID
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CompoundBarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MemberJobsTest : AppTest() {
    /**
     * The app key that goes into the API paths, read from the same resource the app uses.
     */
    private val key get() = app.getString(R.string.app_key)

    private fun memberCard(): UserInfoActivity {
        val main = startApp()
        main.findViewById<View>(R.id.maeu_container_02).performClick()
        return follow(UserInfoActivity::class.java)
    }

    private fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** Opens the scanner from the member card, points the camera at a card and hands the result back. */
    private fun scan(card: UserInfoActivity, number: String) {
        // With CAMERA already granted, the scanner starts without asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        card.findViewById<View>(R.id.barcode_scan_tap_area).performClick()
        // The request is only peeked, so follow can still take it. Its intent is needed later for
        // receiveResult.
        val request = shadowOf(card).peekNextStartedActivityForResult().intent
        val scanner = follow(BarCodeReadActivity::class.java)
        val view = scanner.findViewById<CompoundBarcodeView>(R.id.barcodeView).barcodeView
        // resultHandler is private in BarcodeView. Posting zxing_decode_succeeded with a CODE_39
        // BarcodeResult to it delivers the result the way a finished decode would.
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(view) as Handler
        val result = BarcodeResult(Result(number, null, null, BarcodeFormat.CODE_39), null)
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget()
        // The scanner must finish with RESULT_OK. Its result intent is then given to the card as
        // onActivityResult would receive it.
        waitUntil("the scanner to finish") { scanner.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        shadowOf(card).receiveResult(request, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }

    @Test
    fun memberCardShowsUserAndThenTheCardLinkedEarlier() {
        val main = startApp()
        // The card was linked on an earlier device: this one learns of it on the first visit.
        call("PUT", "/v1/user/activate/$key/${getUUID(app)}", "{\"external_id\":\"10000001\"}")
        // The PUT above has already set external_id for this UUID on the server, so the app can
        // only learn of the link from the server.
        main.findViewById<View>(R.id.maeu_container_02).performClick()
        val card = follow(UserInfoActivity::class.java)
        // The first visit still shows the unlinked state: a 14-digit name, the 0000-00-00
        // birthday, the guide and the scan area, and no barcode image.
        assertTrue((card.findViewById<TextView>(R.id.user_info_name_textView).text).matches(Regex("\\d{14}")))
        assertEquals("0000-00-00", card.findViewById<TextView>(R.id.user_info_birthday_textView).text.toString())
        assertTrue(visible(card, R.id.guide_textView) && visible(card, R.id.barcode_scan_tap_area))
        assertFalse(visible(card, R.id.barcode_image))

        // The number from the server is stored locally in the background. Only after getBarcode
        // holds it does the next visit show the points, the number, the barcode and the unlink
        // button.
        waitUntil("the linked card") { getBarcode(app) == "10000001" }
        card.findViewById<View>(R.id.maeu_container_02).performClick()
        val again = follow(UserInfoActivity::class.java)
        waitUntil("the points") { again.findViewById<TextView>(R.id.user_info_point_textView).text.toString() == "120" }
        assertEquals("10000001", again.findViewById<TextView>(R.id.barcode_text).text.toString())
        assertTrue(visible(again, R.id.barcode_image) && visible(again, R.id.barcode_de_reg_button))
    }

    @Test
    fun scannedCardIsLinkedThenUnlinked() {
        val card = memberCard()
        scan(card, "10000001")
        // A successful link shows an alert. After OK the barcode and its number are visible, and
        // the server's record for this UUID has external_id set.
        assertEquals(app.getString(R.string.text_success_reg_barcode), dialogMessage())
        pressOk()
        assertTrue(visible(card, R.id.barcode_image))
        assertEquals("10000001", card.findViewById<TextView>(R.id.barcode_text).text.toString())
        assertEquals("10000001", server!!.users[getUUID(app)]!!["external_id"].asString)

        card.findViewById<Button>(R.id.barcode_de_reg_button).performClick()
        // Unlinking asks for confirmation first, and the call goes out only after OK. The success
        // alert is then awaited, and afterwards external_id on the server is JSON null and the
        // guide shows again.
        assertEquals(app.getString(R.string.text_confir_de_reg_barcode), dialogMessage())
        pressOk()
        waitUntil("the unlink") { dialogMessage() == app.getString(R.string.text_success_de_reg_barcode) }
        pressOk()
        assertFalse(visible(card, R.id.barcode_image))
        assertTrue(visible(card, R.id.guide_textView))
        assertTrue(server!!.users[getUUID(app)]!!["external_id"].isJsonNull)
    }

    @Test
    fun unknownOrTakenCardIsRefusedAndForgotten() {
        val card = memberCard()
        // The server answers this number with the code whose alert is title_error_405, and the
        // number must not be kept locally.
        scan(card, "99999999")
        assertEquals(app.getString(R.string.title_error_405), dialogMessage())
        pressOk()
        assertEquals("", getBarcode(app))

        // A second user is registered by a direct POST, and its uuid is read from the reply with a
        // regex. Linking 10000002 to that user makes the number taken, so this device's scan gets
        // the 409 alert and again nothing is stored.
        val other = Regex("\"uuid\":\"([^\"]+)\"").find(call("POST", "/v1/user/$key", "{\"name\":\"other\",\"sex\":\"0\",\"birthday\":\"0000-00-00\",\"zipcode\":\"0000000\",\"prefecture\":\"0\",\"shop\":\"0\",\"jobs\":\"0\"}"))!!.groupValues[1]
        call("PUT", "/v1/user/activate/$key/$other", "{\"external_id\":\"10000002\"}")
        scan(card, "10000002")
        assertEquals(app.getString(R.string.title_error_409), dialogMessage())
        assertEquals("", getBarcode(app))
    }

    @Test
    fun scannerAsksForTheCameraAndSendsToSettingsWhenRefused() {
        // When launched without the permission, the scanner must request exactly CAMERA.
        val scanner = launch(BarCodeReadActivity::class.java)
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(scanner).lastRequestedPermission.requestedPermissions.toList())
        // onRequestPermissionsResult is called directly with a denial. With the rationale flag
        // true the app shows the explanation text. With the flag false it shows the error text,
        // whose OK opens this app's details page in system settings.
        shadowOf(scanner.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        scanner.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.string_camera_permission_request_description), dialogMessage())
        shadowOf(scanner.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        scanner.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.string_camera_permission_request_title_error_description), dialogMessage())
        pressOk()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextIntent().action)
    }

    /**
     * Opens one field's picker, taps the radio of the given row and closes the dialog with
     * dialog_cancel. The picked value still appears in the field, as the later assertions show.
     * Waiting until the list is gone keeps pickers from overlapping.
     */
    private fun pick(reg: UserInfoRegActivity, field: Int, position: Int): RecyclerView {
        reg.findViewById<View>(field).performClick()
        val list = rows(reg, R.id.dialog_select_list)
        clickRow(list, position, R.id.list_item_select_radio)
        reg.findViewById<View>(R.id.dialog_cancel).performClick()
        waitUntil("the picker to close") { reg.findViewById<View>(R.id.dialog_select_list) == null }
        return list
    }

    @Test
    fun profileEditStoresPickedValuesAndSendsThem() {
        val card = memberCard()
        card.findViewById<View>(R.id.userinfo_update_button).performClick()
        val reg = follow(UserInfoRegActivity::class.java)
        // Opened from the member card, the registration screen works as an edit form, so its
        // button carries the update label.
        assertEquals("更新", reg.findViewById<Button>(R.id.commit_button).text.toString())
        fun item(id: Int) = reg.findViewById<View>(id).findViewById<TextView>(R.id.common_select_item_text).text.toString()
        pick(reg, R.id.select_sex, 1)
        pick(reg, R.id.select_prefecture, 0)
        pick(reg, R.id.select_shop, 2)
        pick(reg, R.id.select_job, 0)
        assertEquals(listOf("女性", "東京都", "港店", "会社員"), listOf(item(R.id.select_sex), item(R.id.select_prefecture), item(R.id.select_shop), item(R.id.select_job)))
        // The year picker's row 0 is last year and month row 1 is February, so the day list length
        // follows them: 28 or 29 rows.
        val year = (java.time.LocalDate.now().year - 1).toString()
        pick(reg, R.id.select_year, 0)
        pick(reg, R.id.select_month, 1)
        reg.findViewById<View>(R.id.select_day).performClick()
        assertEquals(java.time.YearMonth.of(year.toInt(), 2).lengthOfMonth(), rows(reg, R.id.dialog_select_list).adapter!!.itemCount)
        // Row 9 of the day list is day 10, which is shown zero-padded as 10 next to 02.
        clickRow(reg.findViewById(R.id.dialog_select_list), 9, R.id.list_item_select_radio)
        reg.findViewById<View>(R.id.dialog_cancel).performClick()
        assertEquals(listOf(year, "02", "10"), listOf(R.id.select_year, R.id.select_month, R.id.select_day).map { reg.findViewById<TextView>(it).text.toString() })

        reg.findViewById<View>(R.id.commit_button).performClick()
        assertEquals(app.getString(R.string.text_success_update_user_info), dialogMessage())
        val sent = server!!.users[getUUID(app)]!!
        // The server gets the keys of the picked items, not their labels, and the birthday joined
        // as year-month-day.
        assertEquals(listOf("2", "13", "3", "1", "$year-02-10"), listOf("sex", "prefecture", "shop", "jobs", "birthday").map { sent[it].asString })
    }

    @Test
    fun pickerAnsweredWhileInBackgroundShowsOnReturn() {
        setUUID(app, "someone")
        // The activity is paused and stopped right after the sex picker is tapped, so the picker's
        // data arrives while the activity is in the background. The test waits until the dialog
        // fragment is added, brings the activity back, and expects its three choices.
        val controller = Robolectric.buildActivity(UserInfoRegActivity::class.java).setup()
        val reg = controller.get()
        reg.findViewById<View>(R.id.select_sex).performClick()
        controller.pause().stop()
        waitUntil("the picker") { reg.supportFragmentManager.fragments.any { it is UserInfoRegDialogFragment } }
        controller.restart().resume()
        assertEquals(listOf("男性", "女性", "回答しない"), rowTexts(rows(reg, R.id.dialog_select_list)).filter { it.isNotEmpty() })
    }

    @Test
    fun profileEditRefusesEmptyNameAndShowsServerFieldError() {
        val card = memberCard()
        card.findViewById<View>(R.id.userinfo_update_button).performClick()
        val reg = follow(UserInfoRegActivity::class.java)
        // The server record is kept as text so that any change after the refused submit shows up.
        val before = server!!.users[getUUID(app)]!!.toString()
        fun edit(id: Int) = reg.findViewById<View>(id).findViewById<EditText>(R.id.common_select_edit_text)
        edit(R.id.select_name).setText("")
        // An empty name shows the field error and a toast, and nothing is sent. The sleep gives a
        // stray request time to reach the server before the record is compared.
        reg.findViewById<View>(R.id.commit_button).performClick()
        assertTrue(visible(reg, R.id.error_name))
        assertEquals("未入力の項目があります。", ShadowToast.getTextOfLatestToast())
        Thread.sleep(300)
        assertEquals(before, server!!.users[getUUID(app)]!!.toString())

        edit(R.id.select_name).setText("山田")
        edit(R.id.select_post_code).setText("123")
        // With a name filled in the form is sent, and the alert shows the server's message for the
        // post code field.
        reg.findViewById<View>(R.id.commit_button).performClick()
        assertEquals("郵便番号が正しく入力されていません。\n※数字7桁で入力してください。", dialogMessage())
    }

    @Test
    fun settingsShowVersionStorePushChoiceAndOpenDeviceChange() {
        val main = startApp()
        main.findViewById<View>(R.id.maeu_container_05).performClick()
        val menu = follow(MenuActivity::class.java)
        menu.findViewById<View>(R.id.menu_setting).performClick()
        val settings = follow(SettingActivity::class.java)
        assertEquals("1.0.0", settings.findViewById<TextView>(R.id.app_version_textView).text.toString())
        val uuid = getUUID(app)
        // The push token reaches the server in the background after start. Once it is there,
        // switching pushes off stores false locally and sends an empty google_token.
        waitUntil("the token to be sent") { server!!.users[uuid]!!["google_token"].asString != "" }
        settings.findViewById<Switch>(R.id.switch_allow_push_notification).performClick()
        assertFalse(getAloowPushNotification(app))
        waitUntil("the blank token to be sent") { server!!.users[uuid]!!["google_token"].asString == "" }

        settings.findViewById<View>(R.id.device_change_container).performClick()
        // The device change screen links back to the member card.
        val change = follow(DeviceChangeActivity::class.java)
        change.findViewById<View>(R.id.userinfo_button).performClick()
        follow(UserInfoActivity::class.java)
    }
}
