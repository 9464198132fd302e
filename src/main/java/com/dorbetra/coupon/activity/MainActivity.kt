/*
 * Runs the main coupon screen. It loads the coupon list for a category from the API into a
 * RecyclerView, and pull-to-refresh reloads it. onCreate may also PUT the user's info when a
 * stored flag asks for it, and it fetches push notifications, saving new ones in the database and
 * turning on a red footer icon. Every request is enqueued on the shared httpClient, and its
 * callbacks run off the main thread, so view changes are posted with
 * GlobalScope.launch(Dispatchers.Main). category_id and contentsArr are shared between the
 * loaders, setContents and onResume.
 */
package com.dorbetra.coupon.activity

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.dorbetra.coupon.R
import com.dorbetra.coupon.adapter.ContentsListAdapter
import com.dorbetra.coupon.constant.URL_CONTENTS
import com.dorbetra.coupon.constant.URL_NOTIFICATION
import com.dorbetra.coupon.constant.URL_USER
import com.dorbetra.coupon.database.DBHelper
import com.dorbetra.coupon.fragment.FooterFragment
import com.dorbetra.coupon.model.ContentsModel
import com.dorbetra.coupon.model.NotificationModel
import com.dorbetra.coupon.util.FirebaseLogger
import com.dorbetra.coupon.util.commonErrorAlert
import com.dorbetra.coupon.util.getContentsIntent
import com.dorbetra.coupon.util.getIsAlredyRead
import com.dorbetra.coupon.util.getIsGoogleTokenUpdate
import com.dorbetra.coupon.util.getUUID
import com.dorbetra.coupon.util.getUserInfoJson
import com.dorbetra.coupon.util.httpClient
import com.dorbetra.coupon.util.isError
import com.dorbetra.coupon.util.setIsAlredyRead
import com.dorbetra.coupon.util.setIsGoogleTokenUpdate
import com.dorbetra.coupon.util.unknownErrorAlert

import java.io.IOException

import kotlinx.android.synthetic.main.activity_main.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Used as a path segment of the contents URL and handed to the footer fragment on every
     * onResume.
     */
    var category_id: String = ""
    /**
     * Only replaced as a whole on the main thread by getContetns; setContents builds its adapter
     * from whatever list this holds at that moment.
     */
    var contentsArr: MutableList<ContentsModel> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must be set before getContetns runs, because the URL is built from it at call time.
        category_id = "1"

        //プルトゥーリフレッシュ処理
        pull_to_refresh.setOnRefreshListener {
            // Passing true keeps the progress overlay hidden; both callbacks clear the swipe
            // indicator either way.
            getContetns(true)
        }

        getContetns(false)

        //フラグ状態でトークンをPUTするタイミングを変更
        val isGAUpdate = getIsGoogleTokenUpdate(this)
        // updateToken sets the flag back to true on a network failure or an error status, so the
        // PUT is repeated on the next onCreate until one succeeds.
        if(isGAUpdate) {
            updateToken()
        }

        //プッシュ通知を取得し赤丸状態にするか判定
        getPushNotificationList()

    }

    override fun onResume() {
        super.onResume()

        // getPushNotificationList sets this flag to true when a new notification is stored, so the
        // red icon and toast come back on every resume while it stays true.
        val isAlreadyRead = getIsAlredyRead(this)
        if (isAlreadyRead) {
            footer_red_icon.visibility =View.VISIBLE

            Toast.makeText(this, "未読の通知があります。", Toast.LENGTH_SHORT).show()
        } else {
            footer_red_icon.visibility =View.INVISIBLE
        }

        // The cast assumes the layout holds a FooterFragment under this id; anything else throws
        // here.
        val footerFragment = supportFragmentManager.findFragmentById(R.id.footer_fragment) as FooterFragment
        footerFragment.category_id = category_id
        footerFragment.updateIcon()

        FirebaseLogger.screenview(this, "MainActivity")
    }

    /**
     * クーポン一覧取得
     *
     * @param isPullToRefresh:Boolean -> プルトゥーリフレッシュかどうか判定
     */
    fun getContetns(isPullToRefresh: Boolean) {
        // The URL is api_url + URL_CONTENTS + category_id + "/" + app_key + "/" + UUID, so
        // category "1" gives ...1/<app_key>/<uuid>.
        var url_str = resources.getString(R.string.api_url)
        url_str += URL_CONTENTS
        url_str += category_id + "/"
        url_str += resources.getString(R.string.app_key) + "/"
        url_str += getUUID(this)


        println("@1@URL:$url_str")

        val client: OkHttpClient = httpClient

        val request = Request.Builder()
            .url(url_str)
            .build()

        //プルトゥーリフレッシュ時にプログレスを表示しない
        if (!isPullToRefresh) {
            progress_container.visibility = ProgressBar.VISIBLE
        }

        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {

                // OkHttp calls this off the main thread, so the views are changed through the main
                // dispatcher.
                GlobalScope.launch(Dispatchers.Main) {
                    progress_container.visibility = ProgressBar.INVISIBLE
                    //Indicatorを止める
                    this@MainActivity.pull_to_refresh.isRefreshing = false
                }

                // This alert is called from the callback thread, outside the main-thread block
                // above.
                commonErrorAlert(this@MainActivity, resources.getString(R.string.text_failure_get_contents_list))
            }

            override fun onResponse(call: Call, response: Response) {

                GlobalScope.launch(Dispatchers.Main) {
                    //ProgressBarを消す
                    progress_container.visibility = ProgressBar.INVISIBLE
                    //Indicatorを止める
                    this@MainActivity.pull_to_refresh.isRefreshing = false
                }

                val resCode: String = response.code.toString()
                // The body can be read only once; a missing body gives null, which is passed to
                // isError.
                val msg: String? = response.body?.string()

                println("@1@0@$resCode")
                println("@1@1@$msg")

                // When isError reports an error, the list is left as it is; the progress was
                // already hidden above.
                if(isError(msg, this@MainActivity)){
                    return
                }else{
                    val jsonObject: JSONObject
                    try {
                        jsonObject = JSONObject(msg)

                        // Each top-level key is a coupon id whose value is one coupon object. For
                        // example, {"12":{...}} yields one ContentsModel with contents_id "12",
                        // and rows follow the key iteration order.
                        val keys: Iterator<String> = jsonObject.keys()

                        // A fresh list is filled here and handed over on the main thread, so a
                        // refresh replaces the coupons instead of appending, two loads at once
                        // never write into one list, and a failed parse keeps the old rows.
                        val newContentsArr: MutableList<ContentsModel> = mutableListOf()

                        while (keys.hasNext()) {
                            val key = keys.next()
                            val jsonObject: JSONObject = jsonObject.getJSONObject(key)
                            // A new Gson is made for each entry, and each entry is converted back
                            // to a string before parsing.
                            val gson: Gson = Gson()
                            val model: ContentsModel = gson.fromJson(jsonObject.toString(), ContentsModel::class.java)
                            model.contents_id = key
                            newContentsArr.add(model)
                        }
                        //メインスレッドで処理
                        GlobalScope.launch(Dispatchers.Main) {
                            contentsArr = newContentsArr
                            // Runs only after the new list is in place, so the adapter never sees
                            // the old rows.
                            setContents()

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Any JSON or Gson failure in the loop lands here, including getJSONObject
                        // on a value that is not an object.
                        unknownErrorAlert(this@MainActivity)

                    }
                }
            }
        })
    }

    /**
     * クーポン一覧セット
     */
    fun setContents(){

        //コンテンツ一覧をセットする
        val adapter: ContentsListAdapter = ContentsListAdapter(contentsArr, object: ContentsListAdapter.ListListener{
            // Tapping a row opens the activity from getContentsIntent for that row's model.
            override fun onClickRow(tappedView: View, rowModel: ContentsModel) {
                //タップした記事のべつのActivityを開いて、そっちで処理する
                startActivity(getContentsIntent(this@MainActivity, rowModel), null)
            }
        })

        // A new layout manager and adapter are set on every call, so each load rebinds the whole
        // list.
        category_recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        category_recyclerView.adapter = adapter
    }

    /**
     * Googleトークンの更新
     */
    fun updateToken() {

        // Built like the contents URL but without a category: api_url + URL_USER + app_key + "/" +
        // UUID, with the getUserInfoJson body sent as a JSON PUT.
        var url_str = resources.getString(R.string.api_url)
        url_str += URL_USER
        url_str += resources.getString(R.string.app_key) + "/"
        url_str += getUUID(this)

        val client: OkHttpClient = httpClient

        val requestBody = getUserInfoJson(this).toRequestBody(
            "application/json; charset=utf-8".toMediaType()
        )

        val request: Request = Request.Builder()
            .url(url_str)
            .put(requestBody)
            .build()

        client.newCall(request).enqueue(object: Callback {

            override fun onFailure(call: Call, e: IOException) {
                // A network failure leaves the flag true, so the next onCreate tries again.
                setIsGoogleTokenUpdate(this@MainActivity, true)
            }

            override fun onResponse(call: Call, response: Response) {
                val resCode: String = response.code.toString()
                val msg: String? = response.body?.string()

                println(msg)

                // Only a successful status clears the flag; after an error status the PUT is
                // retried on the next onCreate.
                setIsGoogleTokenUpdate(this@MainActivity, !response.isSuccessful)

            }
        })
    }

    /**
     * プッシュ通知を取得していき
     * 取得した内容がDBに存在しなかったら赤丸をONにする
     */
    fun getPushNotificationList() {

        // Same URL pattern with URL_NOTIFICATION; the response is an object keyed like the coupon
        // list.
        var url_str = resources.getString(R.string.api_url)
        url_str += URL_NOTIFICATION
        url_str += resources.getString(R.string.app_key) + "/"
        url_str += getUUID(this)

        val client: OkHttpClient = httpClient
        val request = Request.Builder()
            .url(url_str)
            .build()

        client.newCall(request).enqueue(object : Callback {

            // Failures are ignored, and the red icon keeps whatever state onResume gave it.
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {

                val msg: String? = response.body?.string()

                if(isError(msg, this@MainActivity)){
                    return
                }else if(msg != "[]"){
                    val jsonObject: JSONObject
                    try {

                        jsonObject = JSONObject(msg)
                        val dbHelper = DBHelper(this@MainActivity)
                        var newNotificationFlg: Boolean = false

                        val keys: Iterator<String> = jsonObject.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            //DBに存在しない通知があるか判定
                            val jsobject: JSONObject = jsonObject.getJSONObject(key)
                            val gson: Gson = Gson()
                            val model: NotificationModel = gson.fromJson(jsobject.toString(), NotificationModel::class.java)

                            //未登録ならtrue
                            if(dbHelper.insertNotification(model)){
                                newNotificationFlg = true
                            }
                        }
                        //未読の通知があれば赤丸をOnにする
                        GlobalScope.launch(Dispatchers.Main) {
                            // This path only ever turns the flag and icon on; with no new
                            // notification it changes nothing.
                            if(newNotificationFlg){
                                setIsAlredyRead(this@MainActivity, true)
                                //赤丸を表示
                                footer_red_icon.visibility =View.VISIBLE
                            }
                        }

                    } catch (e: Exception) {
                        // Unlike getContetns, a parse failure here is only printed, with no alert.
                        e.printStackTrace()
                    }
                }
            }
        })
    }
}
