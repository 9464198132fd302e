/*
 * Builds a user profile form that registers a new user or updates an existing one against a remote
 * API, depending on whether a UUID is already stored. The sex, prefecture, shop and job pickers
 * fetch their choices from a master endpoint in getMaster, while the year, month and day lists are
 * built locally. Each list goes to setDialog, and when the picker reports back, onFragmentResult
 * calls setValue, which redraws that field from the stored values. sendCommit copies the text
 * fields into storage, fills defaults for empty pickers and calls regUserData. regUserData POSTs
 * or PUTs getUserInfoJson, then either stores the new UUID and opens MainActivity or confirms the
 * update. OkHttp callbacks run off the main thread, so view changes inside them are posted with
 * GlobalScope.launch(Dispatchers.Main).
 */
package com.dorbetra.coupon.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.dorbetra.coupon.R
import com.dorbetra.coupon.constant.*
import com.dorbetra.coupon.fragment.UserInfoRegDialogFragment
import com.dorbetra.coupon.model.ResultModel
import com.dorbetra.coupon.model.UserInfoItemModel
import com.dorbetra.coupon.model.UserInfoMasterModel
import com.dorbetra.coupon.model.UserInfoRegResponceModel
import com.dorbetra.coupon.util.*

import java.io.IOException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Implements FragmentResultListener so the picker fragment can report which field changed;
 * onCreate wires every listener and, when no UUID is stored, registers at once.
 */
class UserInfoRegActivity : AppCompatActivity(), FragmentResultListener {

  /**
   * True while no UUID is stored when the screen opens. It makes onCreate hide the form container
   * and submit straight away, and it lets sendCommit call regUserData even when the name check
   * fails. onCreate sets it to false once getUUID is non-empty.
   */
  var initFlag = true

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_user_info_reg)

    findViewById<View>(R.id.select_sex).setOnClickListener {
      getMaster(MASTER_TYPE_SEX)
    }
    findViewById<View>(R.id.select_prefecture).setOnClickListener {
      getMaster(MASTER_TYPE_PRE)
    }
    findViewById<View>(R.id.select_shop).setOnClickListener {
      getMaster(MASTER_TYPE_SHOP)
    }
    findViewById<View>(R.id.select_job).setOnClickListener {
      getMaster(MASTER_TYPE_JOB)
    }

    findViewById<TextView>(R.id.select_year).setOnClickListener {
      // SimpleDateFormat built without a locale reads the year from the device clock in the
      // default time zone; the text is parsed to Int so it can be counted down.
      val year = SimpleDateFormat("yyyy").format(Date()).toInt()
      val masterArr = mutableListOf<UserInfoItemModel>()
      // 前年から130年分
      for (i in 0..129) {
        // Keys are list positions as text and values are year strings: with a current year Y, key
        // "0" maps to Y-1 and key "129" maps to Y-130.
        masterArr.add(UserInfoItemModel(i.toString(), (year - i - 1).toString()))
      }
      // Clearing the day and redrawing its label before a new year is picked keeps an earlier day
      // from surviving into a month that may be shorter, such as February in another year.
      setDay(this, "")
      setValue(MASTER_TYPE_DAY)
      // The click listener already runs on the main thread; launching on Dispatchers.Main posts
      // the fragment commit to run after this handler returns.
      GlobalScope.launch(Dispatchers.Main) {
        setDialog(MASTER_TYPE_YEAR, masterArr)
      }
    }

    findViewById<TextView>(R.id.select_month).setOnClickListener {
      // The month list is offered only after a year is set; otherwise the tap does nothing.
      if (getYear(this) != "") {
        val masterArr = mutableListOf<UserInfoItemModel>()
        for (i in 0..11) {
          var insertVal = (i + 1).toString()
          // Zero-pads one-digit months, so values run "01" to "12" while keys run "0" to "11".
          if (insertVal.length == 1) insertVal = "0$insertVal"
          masterArr.add(UserInfoItemModel(i.toString(), insertVal))
        }
        // As with the year, choosing a new month clears the day, because the month's last day may
        // differ.
        setDay(this, "")
        setValue(MASTER_TYPE_DAY)
        GlobalScope.launch(Dispatchers.Main) {
          setDialog(MASTER_TYPE_MONTH, masterArr)
        }
      }
    }

    findViewById<TextView>(R.id.select_day).setOnClickListener {
      // Days need both year and month, since the length of the list depends on them.
      if (getYear(this) != "" && getMonth(this) != "") {
        // getLastDay receives a string such as "<year>-<month>-01". If it returns 30, the loop
        // below builds keys "0".."29" with values "01".."30".
        val lastDay = getLastDay(getYear(this) + "-" + getMonth(this) + "-01")
        val masterArr = mutableListOf<UserInfoItemModel>()
        for (i in 0..(lastDay - 1)) {
          var insertVal = (i + 1).toString()
          if (insertVal.length == 1) insertVal = "0$insertVal"
          masterArr.add(UserInfoItemModel(i.toString(), insertVal))
        }
        GlobalScope.launch(Dispatchers.Main) {
          setDialog(MASTER_TYPE_DAY, masterArr)
        }
      }
    }

    // A stored UUID means an existing user. The button is relabelled for updating and initFlag
    // turns off, which changes how sendCommit and regUserData behave.
    if (getUUID(this) != "") {
      findViewById<Button>(R.id.commit_button).text = "更新"
      initFlag = false
    }

    findViewById<Button>(R.id.commit_button).setOnClickListener {
      sendCommit()
    }

    // setValue(MASTER_TYPE_ALL) sets filters and input types and loads stored values into every
    // field. It must run before the first-launch block, or the stored name would overwrite the
    // timestamp written there.
    setEditText()
    setValue(MASTER_TYPE_ALL)

    if (initFlag) {
      // On first launch the container is hidden and a timestamp of the form yyyyMMddHHmmss is used
      // as the name. That is 14 characters, within the 50-character name filter. sendCommit then
      // registers immediately, with defaults for everything else.
      findViewById<FrameLayout>(R.id.user_info_reg_container).visibility = View.INVISIBLE
      val time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
      findViewById<View>(R.id.select_name).findViewById<EditText>(R.id.common_select_edit_text).setText(time)
      sendCommit()
    }

    FirebaseLogger.screenview(this, "UserInfoRegActivity")
  }

  /**
   * Fetches the choice list for one picker type from api_url + URL_MASTER + app_key + "/" + type.
   * A progress overlay stays visible until either callback hides it.
   */
  fun getMaster(type: String) {
    val request: Request = Request.Builder()
      .url(resources.getString(R.string.api_url) + URL_MASTER + resources.getString(R.string.app_key) + "/" + type)
      .build()
    findViewById<FrameLayout>(R.id.progress_container).visibility = View.VISIBLE
    httpClient.newCall(request).enqueue(object: Callback {
      override fun onResponse(call: Call, response: Response) {
        GlobalScope.launch(Dispatchers.Main) {
          findViewById<FrameLayout>(R.id.progress_container).visibility = View.INVISIBLE
        }
        // Each key of the top-level JSON object becomes an item key, and its value, read with
        // getString, becomes the item text. A body that isn't a JSON object throws and reaches the
        // catch.
        val body = response.body?.string()
        try {
          val jsValCont = JSONObject(body)
          val jsValKeys: Iterator<String> = jsValCont.keys()
          val masterArr: MutableList<UserInfoItemModel> = mutableListOf()
          while (jsValKeys.hasNext()) {
            val key = jsValKeys.next()
            val value = jsValCont.getString(key)
            masterArr.add(UserInfoItemModel(key, value))
          }
          // The dialog is shown on the main thread because this callback runs on an OkHttp worker
          // thread.
          GlobalScope.launch(Dispatchers.Main) {
            setDialog(type, masterArr)
          }
        } catch (e: Exception) {
          e.printStackTrace()
          unknownErrorAlert(this@UserInfoRegActivity)
        }
      }
      // A network failure only hides the overlay and shows the master-fetch error text; no picker
      // is opened.
      override fun onFailure(call: Call, e: IOException) {
        GlobalScope.launch(Dispatchers.Main) {
          findViewById<FrameLayout>(R.id.progress_container).visibility = View.INVISIBLE
        }
        val message = resources.getString(R.string.text_failure_get_master)
        commonErrorAlert(this@UserInfoRegActivity, message)
      }
    })
  }

  /**
   * Sends the collected user info. With a stored UUID it PUTs to api_url + URL_USER + app_key +
   * "/" + uuid; without one it POSTs to the same path without the UUID. The body is whatever
   * getUserInfoJson builds from the values sendCommit has just stored.
   */
  fun regUserData() {
    val request: Request
    val url: String

    if (getUUID(this) != "") {
      url = resources.getString(R.string.api_url) + URL_USER + resources.getString(R.string.app_key) + "/" + getUUID(this)
    } else {
      url = resources.getString(R.string.api_url) + URL_USER + resources.getString(R.string.app_key)
    }

    val JSON = "application/json; charset=utf-8".toMediaType()
    val body = getUserInfoJson(this).toRequestBody(JSON)

    request = if (getUUID(this) != "") {
      Request.Builder().url(url).put(body).build()
    } else {
      Request.Builder().url(url).post(body).build()
    }

    findViewById<FrameLayout>(R.id.progress_container).visibility = View.VISIBLE
    httpClient.newCall(request).enqueue(object: Callback {
      override fun onResponse(call: Call, response: Response) {
        GlobalScope.launch(Dispatchers.Main) {
          findViewById<FrameLayout>(R.id.progress_container).visibility = View.INVISIBLE
        }
        val resp = response.body?.string()

        // エラーチェック
        if (isUserInfoRegError(resp, this@UserInfoRegActivity)) {
          return
        }
        // When isUserInfoRegError returns true, the callback returns before reaching this line.
        // Otherwise the branch is chosen again by UUID: an update expects a ResultModel, and a
        // registration expects a UserInfoRegResponceModel.
        if (getUUID(this@UserInfoRegActivity) != "") {
          try {
            val responceRegModel = Gson().fromJson(resp, ResultModel::class.java)
            // A false result leaves the screen open with an error. A true result shows a
            // non-cancelable confirmation whose OK button closes the screen.
            if (responceRegModel.result) {

              GlobalScope.launch(Dispatchers.Main) {
                GlobalScope.launch(Dispatchers.Main) {
                  AlertDialog.Builder(this@UserInfoRegActivity)
                    .setTitle(resources.getString(R.string.text_cofirm))
                    .setMessage(resources.getString(R.string.text_success_update_user_info))
                    .setPositiveButton(R.string.text_ok)
                    { _, _ ->
                      finish()
                    }
                    .setCancelable(false)
                    .show()
                }
              }

            } else {
              unknownErrorAlertNotFinish(this@UserInfoRegActivity)
            }
          } catch (e: Exception) {
            e.printStackTrace()
            unknownErrorAlert(this@UserInfoRegActivity)
            // After a parse failure, and again on network failure below, a Google token is
            // requested only when none is stored.
            if (getGoogleToken(this@UserInfoRegActivity) == "") {
              requestGoogleToken(this@UserInfoRegActivity)
            }
          }
        } else {
          try {
            val userInfoRegResponceModel = Gson().fromJson(resp, UserInfoRegResponceModel::class.java)
            // The returned uuid is stored first, so later launches of this screen find getUUID
            // non-empty and take the update path.
            setUUID(this@UserInfoRegActivity, userInfoRegResponceModel.uuid)
            GlobalScope.launch(Dispatchers.Main) {
              GlobalScope.launch(Dispatchers.Main) {
                val intent = Intent(this@UserInfoRegActivity, MainActivity::class.java)
                // NEW_TASK plus CLEAR_TOP, followed by finish() and a zero transition, replaces
                // this screen with MainActivity without animation.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent, null)
                finish()
                overridePendingTransition(0, 0)
              }
            }
          } catch (e: Exception) {
            e.printStackTrace()
            unknownErrorAlert(this@UserInfoRegActivity)
            if (getGoogleToken(this@UserInfoRegActivity) == "") {
              requestGoogleToken(this@UserInfoRegActivity)
            }
          }
        }
      }
      override fun onFailure(call: Call, e: IOException) {
        GlobalScope.launch(Dispatchers.Main) {
          findViewById<FrameLayout>(R.id.progress_container).visibility = View.INVISIBLE
        }
        val message = resources.getString(R.string.text_failure_reg_user_info)
        commonErrorAlert(this@UserInfoRegActivity, message)
        if (getGoogleToken(this@UserInfoRegActivity) == "") {
          requestGoogleToken(this@UserInfoRegActivity)
        }
      }
    })
  }

  /**
   * Hides all eleven error labels before each validation pass; in this class only error_name is
   * ever made visible again.
   */
  fun hiddenError() {
    findViewById<TextView>(R.id.error_name).visibility = View.INVISIBLE
    findViewById<TextView>(R.id.error_sex).visibility = View.INVISIBLE
    findViewById<TextView>(R.id.error_birthday).visibility = View.INVISIBLE
    findViewById<TextView>(R.id.error_post_code).visibility = View.INVISIBLE
    findViewById<TextView>(R.id.error_pre).visibility = View.INVISIBLE
    findViewById<TextView>(R.id.error_address).visibility = View.INVISIBLE
    findViewById<TextView>(R.id.error_shop).visibility = View.INVISIBLE
    findViewById<TextView>(R.id.error_job).visibility = View.INVISIBLE
    findViewById<TextView>(R.id.error_phone).visibility = View.INVISIBLE
    findViewById<TextView>(R.id.error_mail).visibility = View.INVISIBLE
    findViewById<TextView>(R.id.error_lineId).visibility = View.INVISIBLE
  }

  /**
   * Copies the form fields into storage, substituting defaults, then submits. Only the name can
   * make isConfirm false; every other empty field gets a placeholder instead. Sex, prefecture,
   * shop and job get "0", the post code gets "0000000", and address, phone, mail and LINE ID get
   * an empty string.
   */
  fun sendCommit() {
    hiddenError()
    var isConfirm = true

    // 名前
    if (findViewById<View>(R.id.select_name).findViewById<EditText>(R.id.common_select_edit_text).text.length == 0) {
      isConfirm = false
      findViewById<TextView>(R.id.error_name).visibility = View.VISIBLE
    } else {
      isConfirm = true
      setName(this, findViewById<View>(R.id.select_name).findViewById<EditText>(R.id.common_select_edit_text).text.toString())
    }

    // 性別
    if (getSex(this) == "") {
      setSex(this, "0")
    }
    // 生年月日
    if (getYear(this) == "" && getMonth(this) == "" && getDay(this) == "") {
      setYear(this, "0000")
      setMonth(this, "00")
      setDay(this, "00")
    }
    // 郵便番号
    if (findViewById<View>(R.id.select_post_code).findViewById<EditText>(R.id.common_select_edit_text).text.length == 0) {
      setPostCode(this, "0000000")
    } else {
      setPostCode(this, findViewById<View>(R.id.select_post_code).findViewById<EditText>(R.id.common_select_edit_text).text.toString())
    }
    // 都道府県
    if (getPre(this) == "") {
      setPre(this, "0")
    }
    // 住所
    if (findViewById<View>(R.id.select_address).findViewById<EditText>(R.id.common_select_edit_text).text.length == 0) {
      setAddress(this, "")
    } else {
      setAddress(this, findViewById<View>(R.id.select_address).findViewById<EditText>(R.id.common_select_edit_text).text.toString())
    }
    // 店舗
    if (getShop(this) == "") {
      setShop(this, "0")
    }
    // 職種
    if (getJob(this) == "") {
      setJob(this, "0")
    }
    // 電話番号
    if (findViewById<View>(R.id.select_phone).findViewById<EditText>(R.id.common_select_edit_text).text.length == 0) {
      setPhoneNum(this, "")
    } else {
      setPhoneNum(this, findViewById<View>(R.id.select_phone).findViewById<EditText>(R.id.common_select_edit_text).text.toString())
    }
    // メールアドレス
    if (findViewById<View>(R.id.select_mail).findViewById<EditText>(R.id.common_select_edit_text).text.length == 0) {
      setMail(this, "")
    } else {
      setMail(this, findViewById<View>(R.id.select_mail).findViewById<EditText>(R.id.common_select_edit_text).text.toString())
    }
    // lineID
    if (findViewById<View>(R.id.select_line).findViewById<EditText>(R.id.common_select_edit_text).text.length == 0) {
      setLineId(this, "")
    } else {
      setLineId(this, findViewById<View>(R.id.select_line).findViewById<EditText>(R.id.common_select_edit_text).text.toString())
    }

    // On first launch the request goes out regardless of isConfirm. Otherwise a missing name shows
    // a toast and nothing is sent.
    if (initFlag) {
      regUserData()
    } else {
      if (isConfirm) {
        regUserData()
      } else {
        Toast.makeText(this, "未入力の項目があります。", Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Hands the items to the picker fragment as a Serializable UserInfoMasterModel and shows it
   * inside the container. The chosen value comes back through onFragmentResult. The answer can
   * arrive after the screen went to the background, so the commit may come after its state was
   * saved; the picker then shows when the user returns.
   */
  fun setDialog(type: String, masterArr: MutableList<UserInfoItemModel>) {
    // フラグメント変数を生成
    val dialog = UserInfoRegDialogFragment()
    // フラグメントに渡す変数をい詰める変数を準備
    var bundle = Bundle()

    // Pairs the type with its items so the fragment knows which field the list belongs to.
    val model = UserInfoMasterModel(type, masterArr)
    bundle.putSerializable(INTENT_KEY_USER_INFO_MASTER, model)

    // 変数をフラグメントに設定
    dialog.setArguments(bundle);
    // フラグメントを呼び出し
    supportFragmentManager.beginTransaction().add(R.id.user_info_reg_container, dialog).commitAllowingStateLoss()
  }

  /**
   * requestCode is ignored. setValue compares the decimal text of resultCode with the MASTER_TYPE_
   * constants, so only a code whose string form matches one of them redraws a field.
   */
  override fun onFragmentResult(requestCode: Int, resultCode: Int) {
    setValue(resultCode.toString())
  }

  /**
   * Makes Enter on each free-text field close the soft keyboard. Each listener consumes only the
   * key-down Enter event; every other key event falls through to the EditText.
   */
  fun setEditText() {
    findViewById<View>(R.id.select_name).findViewById<EditText>(R.id.common_select_edit_text).setOnKeyListener { _, keyCode, event ->
      if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
        hiddKeyboard()
        true
      } else {
        false
      }
    }
    findViewById<View>(R.id.select_post_code).findViewById<EditText>(R.id.common_select_edit_text).setOnKeyListener { _, keyCode, event ->
      if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
        hiddKeyboard()
        true
      } else {
        false
      }
    }
    findViewById<View>(R.id.select_address).findViewById<EditText>(R.id.common_select_edit_text).setOnKeyListener { _, keyCode, event ->
      if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
        hiddKeyboard()
        true
      } else {
        false
      }
    }
    findViewById<View>(R.id.select_phone).findViewById<EditText>(R.id.common_select_edit_text).setOnKeyListener { _, keyCode, event ->
      if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
        hiddKeyboard()
        true
      } else {
        false
      }
    }
    findViewById<View>(R.id.select_mail).findViewById<EditText>(R.id.common_select_edit_text).setOnKeyListener { _, keyCode, event ->
      if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
        hiddKeyboard()
        true
      } else {
        false
      }
    }
    findViewById<View>(R.id.select_line).findViewById<EditText>(R.id.common_select_edit_text).setOnKeyListener { _, keyCode, event ->
      if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
        hiddKeyboard()
        true
      } else {
        false
      }
    }
  }

  fun hiddKeyboard() {
    // キーボードを閉じる
    val view = this.currentFocus
    // With nothing focused there is no window token to pass, so the keyboard is left as it is.
    if (view != null) {
      // キーボードを閉じる
      val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.RESULT_UNCHANGED_SHOWN)
    }
  }

  /**
   * Redraws the form from stored values. MASTER_TYPE_ALL also configures the EditTexts: assigning
   * filters replaces any existing ones. The caps are name 50, post code 7, address 50, phone 11,
   * mail 50 and LINE ID 50 characters, with number input for post code and phone. Any other
   * matching type redraws just its own label.
   */
  fun setValue(type: String) {
    if (type == MASTER_TYPE_ALL) {
      var filterArray = arrayOfNulls<InputFilter>(1)
      filterArray[0] = InputFilter.LengthFilter(50)
      findViewById<View>(R.id.select_name).findViewById<EditText>(R.id.common_select_edit_text).filters = filterArray
      findViewById<View>(R.id.select_name).findViewById<EditText>(R.id.common_select_edit_text).setText(getName(this), TextView.BufferType.NORMAL)

      findViewById<View>(R.id.select_post_code).findViewById<EditText>(R.id.common_select_edit_text).inputType = InputType.TYPE_CLASS_NUMBER
      filterArray = arrayOfNulls<InputFilter>(1)
      filterArray[0] = InputFilter.LengthFilter(7)
      findViewById<View>(R.id.select_post_code).findViewById<EditText>(R.id.common_select_edit_text).filters = filterArray
      findViewById<View>(R.id.select_post_code).findViewById<EditText>(R.id.common_select_edit_text).setText(getPostCode(this), TextView.BufferType.NORMAL)

      filterArray = arrayOfNulls<InputFilter>(1)
      filterArray[0] = InputFilter.LengthFilter(50)
      findViewById<View>(R.id.select_address).findViewById<EditText>(R.id.common_select_edit_text).filters = filterArray
      findViewById<View>(R.id.select_address).findViewById<EditText>(R.id.common_select_edit_text).setText(getAddress(this), TextView.BufferType.NORMAL)

      findViewById<View>(R.id.select_phone).findViewById<EditText>(R.id.common_select_edit_text).inputType = InputType.TYPE_CLASS_NUMBER
      filterArray = arrayOfNulls<InputFilter>(1)
      filterArray[0] = InputFilter.LengthFilter(11)
      findViewById<View>(R.id.select_phone).findViewById<EditText>(R.id.common_select_edit_text).filters = filterArray
      findViewById<View>(R.id.select_phone).findViewById<EditText>(R.id.common_select_edit_text).setText(getPhoneNum(this), TextView.BufferType.NORMAL)

      filterArray = arrayOfNulls<InputFilter>(1)
      filterArray[0] = InputFilter.LengthFilter(50)
      findViewById<View>(R.id.select_mail).findViewById<EditText>(R.id.common_select_edit_text).filters = filterArray
      findViewById<View>(R.id.select_mail).findViewById<EditText>(R.id.common_select_edit_text).setText(getMail(this), TextView.BufferType.NORMAL)

      filterArray = arrayOfNulls<InputFilter>(1)
      filterArray[0] = InputFilter.LengthFilter(50)
      findViewById<View>(R.id.select_line).findViewById<EditText>(R.id.common_select_edit_text).filters = filterArray
      findViewById<View>(R.id.select_line).findViewById<EditText>(R.id.common_select_edit_text).setText(getLineId(this), TextView.BufferType.NORMAL)
    }
    // These checks are separate ifs rather than else-ifs, so MASTER_TYPE_ALL passes through every
    // one of them.
    if (type == MASTER_TYPE_ALL || type == MASTER_TYPE_SEX) {
      findViewById<View>(R.id.select_sex).findViewById<TextView>(R.id.common_select_item_text).text = getSexVal(this)
    }
    if (type == MASTER_TYPE_ALL || type == MASTER_TYPE_YEAR) {
      findViewById<TextView>(R.id.select_year).text = getYear(this)
    }
    if (type == MASTER_TYPE_ALL || type == MASTER_TYPE_MONTH) {
      findViewById<TextView>(R.id.select_month).text = getMonth(this)
    }
    if (type == MASTER_TYPE_ALL || type == MASTER_TYPE_DAY) {
      findViewById<TextView>(R.id.select_day).text = getDay(this)
    }
    if (type == MASTER_TYPE_ALL || type == MASTER_TYPE_PRE) {
      findViewById<View>(R.id.select_prefecture).findViewById<TextView>(R.id.common_select_item_text).text = getPreVal(this)
    }
    if (type == MASTER_TYPE_ALL || type == MASTER_TYPE_SHOP) {
      findViewById<View>(R.id.select_shop).findViewById<TextView>(R.id.common_select_item_text).text = getShopVal(this)
    }
    if (type == MASTER_TYPE_ALL || type == MASTER_TYPE_JOB) {
      findViewById<View>(R.id.select_job).findViewById<TextView>(R.id.common_select_item_text).text = getJobVal(this)
    }
  }
}
