/*
 * Shows the content list for one category. onCreate reads the category id from the launching
 * intent and loads the list once, and pull-to-refresh loads it again. Each load fetches a JSON
 * object over HTTP and turns each top-level entry into a ContentsModel. It then swaps the list and
 * rebuilds the adapter on the main thread. onResume syncs the footer fragment and red icon with
 * the current category and logs a screen view. OkHttp callbacks run off the main thread, so every
 * view change in them is posted to Dispatchers.Main.
 */
package com.dorbetra.coupon.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.dorbetra.coupon.R
import com.dorbetra.coupon.adapter.ContentsListAdapter
import com.dorbetra.coupon.constant.INTENT_KEY
import com.dorbetra.coupon.constant.URL_CONTENTS
import com.dorbetra.coupon.fragment.FooterFragment
import com.dorbetra.coupon.model.ContentsModel
import com.dorbetra.coupon.model.IntentValueModel
import com.dorbetra.coupon.util.FirebaseLogger
import com.dorbetra.coupon.util.commonErrorAlert
import com.dorbetra.coupon.util.getContentsIntent
import com.dorbetra.coupon.util.getIsAlredyRead
import com.dorbetra.coupon.util.getUUID
import com.dorbetra.coupon.util.httpClient
import com.dorbetra.coupon.util.isError
import com.dorbetra.coupon.util.unknownErrorAlert
import kotlinx.android.synthetic.main.activity_news.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class NewsListActivity : AppCompatActivity() {

    var newsArr: MutableList<ContentsModel> = ArrayList()
    var category_id:String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        // The cast throws if the extra is missing or of another type, so callers must pass an
        // IntentValueModel under INTENT_KEY.
        val intentValue = intent.getSerializableExtra(INTENT_KEY) as IntentValueModel
        category_id = intentValue.category_id
        pull_to_refresh.setOnRefreshListener {
            getContetns(true)
        }
        getContetns(false)
    }

    override fun onResume() {
        super.onResume()

        // INVISIBLE rather than GONE keeps the icon's space in the footer layout.
        if(getIsAlredyRead(this)){
            footer_red_icon.visibility = View.VISIBLE
        }else{
            footer_red_icon.visibility = View.INVISIBLE
        }

        // The category id is set before updateIcon so the icon reflects this screen's category;
        // the hard cast throws if the fragment is of another type.
        val footerFragment = supportFragmentManager.findFragmentById(R.id.footer_fragment) as FooterFragment
        footerFragment.category_id = category_id
        footerFragment.updateIcon()
        FirebaseLogger.screenview(this,"NewsListActivity")

    }

    fun getContetns(isPullToRefresh:Boolean){
        // Path segments are joined in order: URL_CONTENTS, category_id, then app_key and the
        // device UUID, each separated by a slash.
        val url= "${resources.getString(R.string.api_url)}$URL_CONTENTS$category_id/${resources.getString(R.string.app_key)}/${getUUID(this@NewsListActivity)}"

        val request = Request.Builder()
            .url(url)
            .build()

        // Pull-to-refresh shows its own spinner, so the full progress overlay appears only on the
        // initial load.
        if(!isPullToRefresh)
            progress_container.visibility = View.VISIBLE

        httpClient.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response){
                // Both spinners are cleared before parsing, so they stop even when isError returns
                // early or parsing throws.
                GlobalScope.launch(Dispatchers.Main){
                    progress_container.visibility = View.INVISIBLE
                    pull_to_refresh.isRefreshing = false
                }
                val json = response.body?.string()
                // When isError reports an error the load ends here and the list already on screen
                // stays.
                if (isError(json, this@NewsListActivity)) {
                    return
                }
                try{
                    val jsonObj = JSONObject(json);
                    val iterator = jsonObj.keys()
                    // A fresh list replaces the old one on the main thread, so a refresh does not
                    // append duplicates and two loads at once never write into one list.
                    // Each top-level key is a content id, and the object under it becomes one row.
                    val newNewsArr: MutableList<ContentsModel> = ArrayList()
                    while (iterator.hasNext()){
                        val key = iterator.next()
                        val contentJson = (jsonObj.getJSONObject(key))
                        // Gson maps the nested object, then contents_id is overwritten with the
                        // key, so the key always wins over any parsed value.
                        val obj = Gson().fromJson(contentJson.toString(),ContentsModel::class.java)
                        obj.contents_id = key
                        newNewsArr.add(obj)
                    }
                    GlobalScope.launch(Dispatchers.Main){
                        newsArr = newNewsArr
                        setContents()
                    }
                }catch(e : Exception){
                    e.printStackTrace()
                    // Any parse failure, such as a non-object value under a key, shows the generic
                    // alert and keeps the previous list.
                    unknownErrorAlert(this@NewsListActivity)
                }
            }
            override fun onFailure(call: Call, e: IOException) {
                GlobalScope.launch(Dispatchers.Main){
                    progress_container.visibility = View.INVISIBLE
                    pull_to_refresh.isRefreshing = false
                }
                commonErrorAlert(this@NewsListActivity, resources.getString(R.string.text_failure_get_news_list))
            }
        })
    }

    /**
     * Contents一覧を画面に描画する
     */
    fun setContents(){
        // Each call builds a new adapter and layout manager over the current newsArr instead of
        // updating the existing ones.
        val adapter = ContentsListAdapter(newsArr, object: ContentsListAdapter.ListListener{
            override fun onClickRow(tappedView: View, rowModel: ContentsModel) {
                //Intent生成
                setIntent(getContentsIntent(this@NewsListActivity, rowModel))
                // setIntent replaced the activity's own intent, so intent now refers to the
                // content intent, and assigning flags discards any flags getContentsIntent had
                // set.
                intent.flags =Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent, null)
            }
        })

        news_list_recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        news_list_recyclerView.adapter = adapter
    }
}
