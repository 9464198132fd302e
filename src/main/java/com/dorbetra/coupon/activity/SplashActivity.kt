/*
 * Runs at app start: it starts push-token and credential requests, then fetches the navigation
 * menu, which must load before any further screen opens. A parsed menu is published to the global
 * MENU_ARR. After a 1.5 second pause, the splash opens either the main screen or user
 * registration, depending on the stored UUID, and finishes itself. A parse error shows
 * unknownErrorAlert and a network failure shows the reboot alert; neither path navigates anywhere.
 */
package com.dorbetra.coupon.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.dorbetra.coupon.R
import com.dorbetra.coupon.constant.INTENT_KEY
import com.dorbetra.coupon.constant.URL_NAVI_MANU
import com.dorbetra.coupon.model.IntentValueModel
import com.dorbetra.coupon.model.NaviMenuModel
import com.dorbetra.coupon.util.MENU_ARR
import com.dorbetra.coupon.util.commonRebootErrorAlert
import com.dorbetra.coupon.util.getHttpClient
import com.dorbetra.coupon.util.getUUID
import com.dorbetra.coupon.util.requestGoogleToken
import com.dorbetra.coupon.util.unknownErrorAlert
import java.io.IOException
import java.util.ArrayList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/*
    最初のアクティビティ
    メニュを取得できなかった場合は再起動促すエラーを出す
    できた場合はユーザ登録の情報があるかどうかで以降のアクティビティを切り替える
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The token fetch and the menu request are only started here. Navigation depends solely on
        // the menu response, not on either token.
        initSetting() // pushトークンとナビメニュ関連
        requestGoogleToken(this) // google系の認証情報
    }

    private fun initSetting() {
        getFireBaseToken()
        getMenu()
    }

    /*
        メニュー（ヘッダーに使う）の取得手順
        通信に失敗した場合は再起動ダイア
     */
    fun getMenu() {
        val client = getHttpClient()
        val url = resources.getString(R.string.api_url) + URL_NAVI_MANU + resources.getString(R.string.app_key)
        val request = Request.Builder()
            .url(url)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) { // 正常に通信できた場合
                val body = response.body?.string()

                // MUST ナビメニの情報をグローバル変数に保存する
                try {
                    // The response must be an object whose keys run from "1" to n, where n is its
                    // key count. For example, keys "1", "2", "3" give three models with
                    // category_id "1", "2", "3". A missing number, a non-object value or
                    // unparseable text throws and lands in the catch below.
                    val menu_jsonObject = JSONObject(body)
                    var menu_jsonArray_num = menu_jsonObject.length()
                    var get_menu_arr = ArrayList<NaviMenuModel>()
                    var index = 1
                    while ( index <= menu_jsonArray_num ) {
                        val jsonData = menu_jsonObject.getJSONObject("$index")
                        val navimenumodel = Gson().fromJson(jsonData.toString(), NaviMenuModel::class.java)
                        navimenumodel.category_id = index.toString()
                        get_menu_arr.add(navimenumodel)
                        index++
                    }
                    // The global is assigned only after the whole loop succeeds, so a partly built
                    // list is never published.
                    MENU_ARR = get_menu_arr

                    // メニュ取得完了後に1.5秒待ってから画面遷移
                    GlobalScope.launch {
                        // The child job only sleeps 1500 ms; joining it holds navigation until the
                        // pause ends.
                        val job1 = launch {
                            delay(1500L)
                        }
                        job1.join()

                        // MUST ユーザデータの存在によって『お知らせ一覧』か『ユーザ登録』画面に遷移
                        val user_uid: String = getUUID(this@SplashActivity)
                        val intent: Intent
                        // If getUUID returns an empty string, UserInfoRegActivity opens. Otherwise
                        // MainActivity opens with contents_id set to "-1".
                        if (user_uid != "") {
                            intent = Intent(this@SplashActivity, MainActivity::class.java)
                            val sendValueModel_splash: IntentValueModel = IntentValueModel()
                            sendValueModel_splash.contents_id = "-1"
                            intent.putExtra(INTENT_KEY,  sendValueModel_splash)
                        } else {
                            intent = Intent(this@SplashActivity, UserInfoRegActivity::class.java)
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent, null )
                        // finish() removes the splash from the back stack, so Back from the next
                        // screen does not return here.
                        finish()
                        overridePendingTransition(0,0)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    unknownErrorAlert(this@SplashActivity)
                }
            }
            override fun onFailure(call: Call, e: IOException) { // 通信失敗した場合
                println(e)
                // On a network failure, the reboot prompt is shown with
                // text_failure_app_init_setting; this path has no retry and no navigation.
                val alert_message: String = resources.getString(R.string.text_failure_app_init_setting)
                commonRebootErrorAlert(this@SplashActivity, alert_message)
            }
        })
    }

    // Push通知用トークン取得
    fun getFireBaseToken() {
        val tokenInstant: FirebaseInstanceId = FirebaseInstanceId.getInstance()
        // A successful task only logs the token under a debug tag, and a failed task returns
        // without logging. Nothing else in this class uses the token.
        tokenInstant.getInstanceId().addOnCompleteListener { task ->  // 非同期でtokenを取得
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }
            val token = task.result?.token
            Log.d("プッシュ通知トークン", token)
        }
    }
}
