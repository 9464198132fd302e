/*
 * Shows the child categories of one category as a tappable list. The category id comes from the
 * launching intent, and getMenu uses it to fetch JSON from the API on an OkHttp background thread.
 * Each JSON entry becomes a SubCategoryModel, and the finished list is handed to setMenuList on
 * the main thread, which builds a new adapter. Tapping a row opens either another MenuActivity one
 * level down or ContentsListActivity. onResume refreshes the footer badge and passes the current
 * category id to the footer fragment.
 */
package com.dorbetra.coupon.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.dorbetra.coupon.R
import com.dorbetra.coupon.adapter.MenuAdapter
import com.dorbetra.coupon.constant.CATEGORY_TYPE_INCLUDE_SUBCATEORY
import com.dorbetra.coupon.constant.CATEGORY_TYPE_NOT_INCLUDE_SUBCATEORY
import com.dorbetra.coupon.constant.INTENT_KEY
import com.dorbetra.coupon.constant.URL_CATEGORY
import com.dorbetra.coupon.fragment.FooterFragment
import com.dorbetra.coupon.model.IntentValueModel
import com.dorbetra.coupon.model.SubCategoryModel
import com.dorbetra.coupon.util.commonErrorAlert
import com.dorbetra.coupon.util.unknownErrorAlert
import com.dorbetra.coupon.util.FirebaseLogger
import com.dorbetra.coupon.util.convertUrlFromDrawableResId
import com.dorbetra.coupon.util.getHttpClient
import com.dorbetra.coupon.util.getIsAlredyRead
import com.dorbetra.coupon.util.isError
import com.dorbetra.coupon.util.setIsAlredyRead

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MenuActivity : AppCompatActivity() {

    /**
     * Set in onCreate before getMenu runs, then used to build the request URL and passed to the
     * footer on each resume.
     */
    var category_id: String = ""
    /**
     * Replaced as a whole, only on the main thread, and then read by setMenuList.
     */
    var subCateArr: MutableList<SubCategoryModel> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 画面表示
        setContentView(R.layout.activity_menu)
        // The launching intent must carry an IntentValueModel under INTENT_KEY; if the extra is
        // missing or of another type, the cast throws and onCreate fails.
        val intentVal = intent.getSerializableExtra(INTENT_KEY) as IntentValueModel
        category_id = intentVal.category_id

        // プルツーリフレッシュ
        findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh).setOnRefreshListener { getMenu(true) }

        // 設定画面
        findViewById<View>(R.id.menu_setting).setOnClickListener { startActivity(Intent(this, SettingActivity::class.java)) }

        // メニュー表示
        getMenu(false)
    }

    override fun onResume() {
        super.onResume()

        // footer赤チェック
        if (getIsAlredyRead(this)) {
            findViewById<LinearLayout>(R.id.footer_red_icon).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.footer_red_icon).visibility = View.INVISIBLE
        }

        // This runs on every resume so that the footer shows the current category after returning
        // from a child screen. The fragment in footer_fragment must be a FooterFragment, or the
        // cast throws.
        val footerFragment = supportFragmentManager.findFragmentById(R.id.footer_fragment) as FooterFragment
        footerFragment.category_id = category_id
        footerFragment.updateIcon()

        FirebaseLogger.screenview(this, "MenuActivity")
    }

    fun getMenu(isPullToRefresh : Boolean) {
        // The URL is built as api_url + URL_CATEGORY + category_id + "/" + app_key, so for
        // category "12" the path ends in "12/" followed by the app key.
        val url = resources.getString(R.string.api_url) + URL_CATEGORY + category_id + "/" + resources.getString(R.string.app_key)

        val okHttpClient = getHttpClient()
        val request = Request.Builder().url(url).build()

        // Only the first load uses the full-screen progress overlay, because a pull-to-refresh
        // already shows the swipe spinner.
        if (!isPullToRefresh) {
            findViewById<FrameLayout>(R.id.progress_container).visibility = View.VISIBLE
        }

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // OkHttp calls this on a background thread, so view changes are posted to Main.
                // Both indicators are cleared, which covers either kind of load.
                GlobalScope.launch(Dispatchers.Main) {
                    findViewById<FrameLayout>(R.id.progress_container).visibility = View.INVISIBLE
                    findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh).isRefreshing = false
                }

                val resStr = response.body?.string()
                // When isError reports an error, the list is left unchanged.
                if (isError(resStr, this@MenuActivity)) {
                    return
                }

                try {
                    // The list is rebuilt on every load and handed over on the main thread, so a
                    // pull-to-refresh does not duplicate rows, even while another load runs.
                    val newSubCateArr: MutableList<SubCategoryModel> = mutableListOf()

                    // Pushの場合
                    if (category_id == "5") {
                        // Category "5" gets an extra first row with category_id "push", which is
                        // not part of the server data.
                        val push = SubCategoryModel("push", CATEGORY_TYPE_NOT_INCLUDE_SUBCATEORY, "プッシュ通知", convertUrlFromDrawableResId(this@MenuActivity, R.drawable.icon_news), "")
                        push.sort_order = "push"
                        newSubCateArr.add(push)
                    }

                    val jsonObject = JSONObject(resStr)

                    // Rows follow the iteration order of JSONObject.keys(), and nothing here sorts
                    // them. Each key is kept as sort_order.
                    for (key in jsonObject.keys()) {
                        val subCategory = jsonObject.getJSONObject(key)
                        val model = Gson().fromJson(subCategory.toString(), SubCategoryModel::class.java)
                        // キーをsort_orderとして入れる
                        model.sort_order = key
                        newSubCateArr.add(model)
                    }

                    GlobalScope.launch(Dispatchers.Main) {
                        subCateArr = newSubCateArr
                        setMenuList()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    unknownErrorAlert(this@MenuActivity)
                }
            }

            // A network-level failure also clears both indicators and shows the menu-list failure
            // message.
            override fun onFailure(call: Call, e: IOException) {
                GlobalScope.launch(Dispatchers.Main) {
                    findViewById<FrameLayout>(R.id.progress_container).visibility = View.INVISIBLE
                    findViewById<SwipeRefreshLayout>(R.id.pull_to_refresh).isRefreshing = false
                }

                val errorMsg = resources.getString(R.string.text_failure_get_menu_list)
                commonErrorAlert(this@MenuActivity, errorMsg)
            }
        })
    }

    /**
     * A new adapter and layout manager are created on every call, so a refresh replaces the whole
     * list and resets the scroll position.
     */
    fun setMenuList() {
        // Adapter の生成
        val adapter = MenuAdapter(this@MenuActivity, subCateArr, object : MenuAdapter.ListListener {
            override fun onClickRow(tappedView: View, rowModel: SubCategoryModel) {
                if (rowModel.category_id == "push") {
                    setIsAlredyRead(this@MenuActivity, false)
                }

                val intent: Intent
                // Categories with subcategories open another MenuActivity for the tapped id. All
                // other rows open ContentsListActivity with CLEAR_TOP, so an existing instance in
                // the task is reused and any screens above it are closed.
                if (rowModel.category_type_id == CATEGORY_TYPE_INCLUDE_SUBCATEORY) {
                    intent = Intent(this@MenuActivity, MenuActivity::class.java)
                } else {
                    intent = Intent(this@MenuActivity, ContentsListActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                // The row title is logged as the screen name before navigating.
                FirebaseLogger.screenview(this@MenuActivity, rowModel.title)

                val intentValueModel = IntentValueModel()
                intentValueModel.category_id = rowModel.category_id

                intent.putExtra(INTENT_KEY, intentValueModel)
                startActivity(intent, null)
                // Passing 0 for both animations makes the switch happen without a transition.
                overridePendingTransition(0, 0)
            }
        })
        val layoutManager = LinearLayoutManager(this@MenuActivity, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.menu_recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.menu_recyclerView).adapter = adapter
    }
}
