/*
 * Shows one content item in a WebView. onCreate reads a contents ID from the launching intent,
 * sets up the WebView and calls getContetns, which requests the item's details asynchronously over
 * OkHttp. OkHttp's callbacks run off the main thread, so each view change is posted to the main
 * dispatcher: hiding the progress overlay, and loading either an HTML string or a URL. onResume
 * separately refreshes a footer icon each time the screen returns.
 */
package com.dorbetra.coupon.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebSettings

import androidx.appcompat.app.AppCompatActivity

import com.dorbetra.coupon.R
import com.dorbetra.coupon.constant.CONTENTS_TYPE_FREE_CONTENTS
import com.dorbetra.coupon.constant.CONTENTS_TYPE_URL_VIEW
import com.dorbetra.coupon.constant.INTENT_KEY
import com.dorbetra.coupon.constant.URL_CONTENTS_DATA
import com.dorbetra.coupon.model.ContentsResponceModel
import com.dorbetra.coupon.model.IntentValueModel
import com.dorbetra.coupon.util.commonErrorAlert
import com.dorbetra.coupon.util.getIsAlredyRead
import com.dorbetra.coupon.util.getUUID
import com.dorbetra.coupon.util.httpClient
import com.dorbetra.coupon.util.isError
import com.dorbetra.coupon.util.unknownErrorAlert

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_webview.*

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

import java.io.IOException

class WebviewActivity : AppCompatActivity() {
    //コンテンツID
    var contents_id = ""

    /**
     * 初期化
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        content_webView.settings.javaScriptEnabled = true
        content_webView.settings.javaScriptCanOpenWindowsAutomatically = true
        // LOAD_NO_CACHE sends every page load to the network instead of reusing WebView cache
        // entries.
        content_webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        //画面遷移元からデータを取得
        val data = intent.getSerializableExtra(INTENT_KEY) as IntentValueModel
        // contents_id must be set here, before getContetns, because the request URL is built from
        // it.
        contents_id = data.contents_id

        getContetns()

    }

    /**
     * 表示前処理
     */
    override fun onResume() {
        super.onResume()
        // Rechecked on every resume, so a change made on another screen shows when the user
        // returns; INVISIBLE keeps the icon's layout space.
        if (getIsAlredyRead(this)) {
            footer_red_icon.visibility = View.VISIBLE
        } else {
            footer_red_icon.visibility = View.INVISIBLE
        }
    }

    /**
     * コンテンツ詳細情報の取得
     */
    fun getContetns() {
        // The URL is api_url + URL_CONTENTS_DATA + contents_id + "/" + app_key + "/" + UUID, so an
        // ID of "12" places "12" between the path constant and the app key.
        val url = resources.getString(R.string.api_url) + URL_CONTENTS_DATA +
                contents_id + "/" + resources.getString(R.string.app_key) + "/" + getUUID(this)
        // The logged URL leaves out the app key and UUID segments.
        println("@1@URL:" + resources.getString(R.string.api_url) + URL_CONTENTS_DATA + contents_id)
        //URLリクエストの準備
        val client = httpClient
        val request = Request.Builder()
            .url(url)
            .build()
        // Both callbacks hide the overlay again, whichever way the call ends.
        progress_container.visibility = View.VISIBLE
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                GlobalScope.launch(Dispatchers.Main) {
                    progress_container.visibility = View.INVISIBLE
                }
                val status_code = response.code.toString()
                // string() consumes the body, so it is read once and the result is reused; a
                // missing body gives null.
                val result_json = response.body?.string()
                // An error body gets the alert for its code. Any other error status, or a body
                // that parses to nothing, throws below and ends in unknownErrorAlert.
                if (isError(result_json, this@WebviewActivity)) return
                try {
                    // check throws IllegalStateException, which the catch below handles.
                    check(response.isSuccessful) { "status $status_code" }
                    //JSON→DTOへの変換
                    val gson = Gson()
                    val contents_responce: ContentsResponceModel = gson.fromJson(result_json, ContentsResponceModel::class.java)
                    GlobalScope.launch(Dispatchers.Main) {
                        // A type ID matching neither constant loads nothing and leaves the WebView
                        // blank.
                        if (contents_responce.content_type_id.equals(CONTENTS_TYPE_FREE_CONTENTS)) {
                            // An empty base URL renders the HTML string without a page origin.
                            content_webView.loadDataWithBaseURL("", contents_responce.content, "text/html", "UTF-8", "");
                        } else if (contents_responce.content_type_id.equals(CONTENTS_TYPE_URL_VIEW)) {
                            content_webView.loadUrl(contents_responce.url);
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // This catches parse and status errors only; code inside the Main coroutine
                    // runs after this try has exited.
                    unknownErrorAlert(this@WebviewActivity)
                }
            }

            // Called when no HTTP response arrives at all, so a fixed contents-fetch message is
            // shown instead of a status-based one.
            override fun onFailure(call: Call, e: IOException) {
                GlobalScope.launch(Dispatchers.Main) {
                    progress_container.visibility = View.INVISIBLE
                }
                val message = resources.getString(R.string.text_failure_get_contents_data)
                commonErrorAlert(this@WebviewActivity, message)

            }
        })
    }

}
