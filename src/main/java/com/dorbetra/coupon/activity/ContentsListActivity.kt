/*
 * Shows one scrolling list, either the contents of a category or the push notifications, chosen by
 * the category id in the launching intent. onCreate picks a loader and hooks pull-to-refresh to
 * that same loader. Each loader builds a URL from string resources, an API path and the device
 * UUID, then enqueues an OkHttp call. It parses the JSON object's entries with Gson on the
 * callback thread and posts to the main thread, where setContents or setNotificats installs a new
 * RecyclerView adapter. Notification entries pass through DBHelper before display, and tapping one
 * opens it, fetching its URL first when it is a link.
 */
package com.dorbetra.coupon.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.dorbetra.coupon.R
import com.dorbetra.coupon.adapter.ContentsListAdapter
import com.dorbetra.coupon.adapter.PushNotificationAdapter
import com.dorbetra.coupon.constant.CONTENTS_TYPE_URL_LINK
import com.dorbetra.coupon.constant.INTENT_KEY
import com.dorbetra.coupon.constant.URL_CONTENTS
import com.dorbetra.coupon.constant.URL_CONTENTS_DATA
import com.dorbetra.coupon.constant.URL_NOTIFICATION
import com.dorbetra.coupon.database.DBHelper
import com.dorbetra.coupon.fragment.FooterFragment
import com.dorbetra.coupon.model.ContentsModel
import com.dorbetra.coupon.model.ContentsResponceSingleModel
import com.dorbetra.coupon.model.IntentValueModel
import com.dorbetra.coupon.model.NotificationModel
import com.dorbetra.coupon.util.FirebaseLogger
import com.dorbetra.coupon.util.commonErrorAlert
import com.dorbetra.coupon.util.getContentsIntent
import com.dorbetra.coupon.util.getIsAlredyRead
import com.dorbetra.coupon.util.getUUID
import com.dorbetra.coupon.util.httpClient
import com.dorbetra.coupon.util.isError
import com.dorbetra.coupon.util.unknownErrorAlert

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class ContentsListActivity : AppCompatActivity() {
    /**
     * Rows for the category list; getContetns swaps in a whole new list on the main thread, and
     * setContents reads it when building the adapter.
     */
    var contentsArr : MutableList<ContentsModel> = mutableListOf()
    /**
     * Notification rows ordered by descending fcm_message_id; setNotificats reads this list when
     * building the adapter.
     */
    var notificationArr: MutableList<NotificationModel> = mutableListOf()
    /**
     * Read from the launching intent in onCreate; the value "push" switches the screen to
     * notifications, and any other value becomes a path segment of the contents URL and is handed
     * to the footer fragment.
     */
    var category_id: String = ""
    /**
     * Built with the activity as context; stores fetched notifications and records taps on them.
     */
    val helper = DBHelper(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The cast requires an IntentValueModel under INTENT_KEY; if the extra is missing or of
        // another type, the cast throws and the activity fails to start.
        val intentValue = intent.getSerializableExtra(INTENT_KEY) as IntentValueModel
        category_id = intentValue.category_id

        // Refresh listeners pass true, so a pull shows only the pull spinner; the first load
        // passes false and shows the full progress overlay.
        if(category_id == "push"){
            pull_to_refresh.setOnRefreshListener {
                getPushNotificationList(true)
            }

            getPushNotificationList(false)
        }else{
            pull_to_refresh.setOnRefreshListener {
                getContetns(true)
            }

            getContetns(false)
        }
    }

    /**
     * on resume
     */
    override fun onResume() {
        super.onResume()

        // The footer's red icon follows getIsAlredyRead, checked again on every resume.
        if(getIsAlredyRead(this))
            footer_red_icon.visibility = View.VISIBLE
        else
            footer_red_icon.visibility = View.INVISIBLE

        // Re-run on each resume so the footer gets the current category_id before updateIcon; the
        // cast expects the footer_fragment slot to hold a FooterFragment.
        val fragment = supportFragmentManager.findFragmentById(R.id.footer_fragment) as FooterFragment
        fragment.category_id = category_id
        fragment.updateIcon()
    }

    /**
     * get contents list for web api
     */
    fun getContetns(isPullToRefresh: Boolean) {

        // For category_id "12" the URL is api_url, then URL_CONTENTS, then "12/", then the app
        // key, "/" and the device UUID.
        val url = resources.getString(R.string.api_url) + URL_CONTENTS + category_id + "/" + resources.getString(R.string.app_key)  + "/" + getUUID(this)

        val client = httpClient
        val req = Request.Builder()
            .url(url)
            .build()

        // A pull already shows its own spinner, so the overlay is shown only for a non-pull load.
        if(!isPullToRefresh) {
            progress_container.visibility = View.VISIBLE
        }

        client.newCall(req).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {

                // OkHttp calls back off the main thread, so view changes are posted to
                // Dispatchers.Main; both spinners are hidden first, whatever the outcome.
                GlobalScope.launch(Dispatchers.Main) {
                    progress_container.visibility = View.INVISIBLE
                    pull_to_refresh.isRefreshing = false
                }

                // The body is read once here; when isError flags it, the method returns and the
                // rows already on screen stay.
                val responceStr = response.body?.string()

                if(isError(responceStr,this@ContentsListActivity)){
                    return
                }

                try {
                    // The body must be a JSON object keyed by content id, for example {"5":{...}}
                    // gives one row with contents_id "5"; rows follow the order of keys().
                    val jsonObject = JSONObject(responceStr)
                    val keys = jsonObject.keys()

                    // A new list replaces the old one on the main thread, so a reload never
                    // appends to previous results and two loads at once never write into one list.
                    val newContentsArr: MutableList<ContentsModel> = mutableListOf()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val valueObject = jsonObject.getJSONObject(key)
                        val item = Gson().fromJson(valueObject.toString(), ContentsModel::class.java)
                        // The id lives in the key, not in the value object, so it is set after
                        // Gson fills the other fields.
                        item.contents_id = key

                        newContentsArr.add(item)
                    }

                    GlobalScope.launch(Dispatchers.Main) {
                        contentsArr = newContentsArr
                        setContents()
                    }

                } catch (e: Exception) {
                    // A body that is not an object, or a value that is not an object, ends here;
                    // the previous rows stay on screen.
                    e.printStackTrace()
                    unknownErrorAlert(this@ContentsListActivity)
                }
            }


            // On a network failure both spinners are hidden and the contents-list failure message
            // is shown.
            override fun onFailure(call: Call, e: java.io.IOException) {
                GlobalScope.launch(Dispatchers.Main) {
                    progress_container.visibility = View.INVISIBLE
                    pull_to_refresh.isRefreshing = false
                }

                commonErrorAlert(this@ContentsListActivity, resources.getString(R.string.text_failure_get_contents_list))
            }
        })
    }

    /**
     * Set to the RecyclerView the list of contents.
     */
    fun setContents(){
        // A new adapter is built on each call, so a refresh replaces every row instead of updating
        // them in place.
        val adapter = ContentsListAdapter(contentsArr, object: ContentsListAdapter.ListListener {
            override fun onClickRow(tappedView: View, rowModel: ContentsModel) {
                // Overwrites the activity's own intent property; the flags assignment replaces any
                // flags getContentsIntent set with CLEAR_TOP alone.
                intent = getContentsIntent(this@ContentsListActivity, rowModel)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent, null)
            }
        })

        category_recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        category_recyclerView.adapter = adapter
    }

    /**
     * get push notification list for web api
     */
    fun getPushNotificationList(isPullToRefresh: Boolean) {

        // Unlike the contents URL, this one has no category segment, only the app key and the
        // device UUID.
        val url = resources.getString(R.string.api_url) + URL_NOTIFICATION +
                resources.getString(R.string.app_key) +"/"+ getUUID(this)

        val client = httpClient
        val req = Request.Builder()
            .url(url)
            .build()

        if(!isPullToRefresh) {
            progress_container.visibility = View.VISIBLE
        }

        client.newCall(req).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {

                GlobalScope.launch(Dispatchers.Main) {
                    progress_container.visibility = View.INVISIBLE
                    pull_to_refresh.isRefreshing = false
                }

                val responceStr = response.body?.string()

                if(isError(responceStr,this@ContentsListActivity))
                    return
                else if(responceStr == "[]")
                    return

                try {
                    val jsonObject = JSONObject(responceStr)
                    val keys = jsonObject.keys()
                    val notificationAllArr: MutableList<NotificationModel> = mutableListOf()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val valueObject = jsonObject.getJSONObject(key)
                        val item = Gson().fromJson(valueObject.toString(), NotificationModel::class.java)

                        // Each entry is stored and then read back by fcm_message_id, so the row
                        // shown is whatever DBHelper holds for that id, not the raw parsed item.
                        helper.insertNotification(item)

                        notificationAllArr.add(helper.getNotification(item.fcm_message_id))
                    }

                    // sortedBy sorts ascending and asReversed flips the result, so ids 1, 3, 2
                    // show as 3, 2, 1.
                    notificationArr = notificationAllArr.sortedBy { it.fcm_message_id }.asReversed().toMutableList()

                    GlobalScope.launch(Dispatchers.Main) {
                        setNotificats()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    unknownErrorAlert(this@ContentsListActivity)
                }
            }


            override fun onFailure(call: Call, e: java.io.IOException) {
                GlobalScope.launch(Dispatchers.Main) {
                    progress_container.visibility = View.INVISIBLE
                    pull_to_refresh.isRefreshing = false
                }

                commonErrorAlert(this@ContentsListActivity, resources.getString(R.string.text_failure_get_contents_list))
            }
        })
    }

    /**
     * Set to the RecyclerView the list of push notifications.
     */
    fun setNotificats() {

        val adapter = PushNotificationAdapter(notificationArr, object: PushNotificationAdapter.ListListener {
            override fun onClickRow(tappedView: View, rowModel: NotificationModel) {
                // This runs before any fetch, so the tap is recorded even if loading the link
                // later fails.
                helper.updateAlreadyRead(rowModel.fcm_message_id)

                // The tap is logged with the row's id, title and type before the content opens.
                FirebaseLogger.selectcontent(this@ContentsListActivity, rowModel.contents_id, rowModel.title, rowModel.content_type_id)

                // Link rows need their target URL from the server before they can open; other
                // types open straight away.
                if(rowModel.content_type_id == CONTENTS_TYPE_URL_LINK) {
                    val url = resources.getString(R.string.api_url) + URL_CONTENTS_DATA +
                            rowModel.contents_id + "/" + resources.getString(R.string.app_key) +"/"+ getUUID(this@ContentsListActivity)

                    val client = httpClient
                    val req = Request.Builder()
                        .url(url)
                        .build()

                    // Only the overlay is used here, since no pull is in progress; both callbacks
                    // hide it.
                    progress_container.visibility = View.VISIBLE

                    client.newCall(req).enqueue(object : Callback {
                        override fun onResponse(call: Call, response: Response) {
                            GlobalScope.launch(Dispatchers.Main) {
                                progress_container.visibility = View.INVISIBLE
                            }

                            val responceStr = response.body?.string()

                            if(isError(responceStr,this@ContentsListActivity)){
                                return
                            }

                            try {
                                val item = Gson().fromJson(responceStr, ContentsResponceSingleModel::class.java)
                                // A minimal ContentsModel carrying just the row's type and the
                                // fetched url, with empty strings elsewhere, is enough for
                                // getContentsIntent.
                                val tappedItem = ContentsModel(rowModel.content_type_id, "", "", "", "", item.url, "", "")
                                tappedItem.contents_id = rowModel.contents_id

                                intent = getContentsIntent(this@ContentsListActivity, tappedItem)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                startActivity(intent, null)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                unknownErrorAlert(this@ContentsListActivity)
                            }
                        }

                        override fun onFailure(call: Call, e: java.io.IOException) {
                            GlobalScope.launch(Dispatchers.Main) {
                                progress_container.visibility = View.INVISIBLE
                            }
                            // This failure uses the contents-data message, not the list message.
                            commonErrorAlert(this@ContentsListActivity, resources.getString(R.string.text_failure_get_contents_data))
                        }
                    })
                }else{
                    // Non-link rows open with only the type and id set; the url stays empty.
                    val tappedItem = ContentsModel(rowModel.content_type_id, "", "", "", "", "", "", "")
                    tappedItem.contents_id = rowModel.contents_id
                    intent = getContentsIntent(this@ContentsListActivity, tappedItem)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                    startActivity(intent, null)
                }
            }
        })

        category_recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        category_recyclerView.adapter = adapter
    }
}
