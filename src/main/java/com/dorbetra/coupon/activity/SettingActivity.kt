/*
 * Drives the settings screen: it shows the app version, opens the device-change screen, and keeps
 * the push-notification switch in step with a stored preference. Toggling the switch saves the
 * preference and then calls updateToken. updateToken PUTs the user-info JSON to the user endpoint,
 * keyed by app key and UUID, while a progress overlay covers the screen. The OkHttp callbacks hide
 * the overlay on the main thread and use setIsGoogleTokenUpdate to record whether the server
 * update failed. onResume refreshes the footer's unread marker and selected icon each time the
 * screen comes back.
 */
package com.dorbetra.coupon.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorbetra.coupon.R
import com.dorbetra.coupon.constant.INTENT_KEY
import com.dorbetra.coupon.constant.URL_USER
import com.dorbetra.coupon.fragment.FooterFragment
import com.dorbetra.coupon.model.IntentValueModel
import com.dorbetra.coupon.util.getAloowPushNotification
import com.dorbetra.coupon.util.getHttpClient
import com.dorbetra.coupon.util.getIsAlredyRead
import com.dorbetra.coupon.util.getUUID
import com.dorbetra.coupon.util.getUserInfoJson
import com.dorbetra.coupon.util.getVersionName
import com.dorbetra.coupon.util.setAloowPushNotification
import com.dorbetra.coupon.util.setIsGoogleTokenUpdate
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class SettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        // バージョン名を表示
        val version_name_text_view : TextView = findViewById<TextView>(R.id.app_version_textView)
        version_name_text_view.text = getVersionName(this)

        findViewById<LinearLayout>(R.id.device_change_container).setOnClickListener {
            // 機種変更画面へ遷移
            val intentValueModel: IntentValueModel = IntentValueModel()
            // The extra carries a freshly built IntentValueModel with no fields set here. With
            // CLEAR_TOP plus SINGLE_TOP, if a DeviceChangeActivity already exists in the task, the
            // activities above it are closed and that instance receives the intent instead of a
            // new one being created.
            val intent = Intent(this, DeviceChangeActivity::class.java)
            intent.putExtra(INTENT_KEY, intentValueModel)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent, null )
            // Passing 0 for both animations makes the change of screens happen without a
            // transition.
            overridePendingTransition(0,0)
        }

        // プッシュ通知許可
        findViewById<Switch>(R.id.switch_allow_push_notification).isChecked = getAloowPushNotification(this)

        // プッシュ通知の許可
        findViewById<Switch>(R.id.switch_allow_push_notification).setOnCheckedChangeListener { _, isChecked ->
            val switch = findViewById<Switch>(R.id.switch_allow_push_notification)
            // The switch's state is set from the stored value before this listener is attached, so
            // restoring it does not fire the listener. Only a later user change saves the new
            // value and re-sends the user info, once per toggle.
            val isAllow: Boolean = switch.isChecked
            setAloowPushNotification(this, isAllow)
            updateToken()
        }
    }

    override fun onResume() {
        super.onResume()

        // 未読アイコンの制御
        if (getIsAlredyRead(this)) {
            // The red footer icon is shown when getIsAlredyRead returns true and hidden otherwise.
            // INVISIBLE keeps its layout space. It is re-evaluated on every resume, so changes
            // made on other screens show up here.
            var red_icon: LinearLayout = findViewById<LinearLayout>(R.id.footer_red_icon)
            red_icon.visibility = View.VISIBLE
        } else {
            var red_icon: LinearLayout = findViewById<LinearLayout>(R.id.footer_red_icon)
            red_icon.visibility = View.INVISIBLE
        }

        //　フッターの選択アイコン制御
        val footer_fragment: FooterFragment = supportFragmentManager.findFragmentById(R.id.footer_fragment) as FooterFragment
        // Clearing category_id before updateIcon means no menu category is handed to the footer
        // for this screen.
        footer_fragment.category_id = ""
        footer_fragment.updateIcon()
    }

    fun updateToken() {
        val base_url = resources.getString(R.string.api_url) + URL_USER
        val app_key = resources.getString(R.string.app_key)
        // The address is api_url + URL_USER + app_key + "/" + UUID, so the UUID is the last path
        // segment. The body is whatever getUserInfoJson returns, sent as a JSON PUT.
        val url = base_url + app_key + "/" + getUUID(this)

        val client = getHttpClient()
        val JSON = "application/json; charset=utf-8".toMediaType()
        val bodyJson = getUserInfoJson(this)
        val body = bodyJson.toRequestBody(JSON)

        val request = Request.Builder()
            .url(url)
            .put(body)
            .build()

        // The overlay is shown on the calling thread before the call is queued. OkHttp callbacks
        // run off the main thread, so each callback posts the hide back through Dispatchers.Main.
        val progress = findViewById<FrameLayout>(R.id.progress_container)
        progress.visibility = View.VISIBLE

        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                GlobalScope.launch(Dispatchers.Main) {
                    val progress = findViewById<FrameLayout>(R.id.progress_container)
                    progress.visibility = View.INVISIBLE
                }
                // The body is read fully and only printed; it does not affect the flag below.
                val body = response.body?.string()
                println(body)

                // 同期フラグを変更
                setIsGoogleTokenUpdate(this@SettingActivity, !response.isSuccessful)
            }
            override fun onFailure(call: Call, e: IOException) {
                GlobalScope.launch(Dispatchers.Main) {
                    val progress = findViewById<FrameLayout>(R.id.progress_container)
                    progress.visibility = View.INVISIBLE
                }
                // 同期フラグを変更
                setIsGoogleTokenUpdate(this@SettingActivity, true)
            }
        })
    }
}
