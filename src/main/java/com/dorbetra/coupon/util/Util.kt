/*
 * Collects app-wide helpers. There are string and boolean accessors over one private
 * SharedPreferences file that holds the user's profile, push token and flags, along with app
 * version lookups, a month-length calculator, and Intent routing for content items. It also turns
 * server error JSON into CommonAlert dialogs, serializes the stored profile for registration, and
 * builds an OkHttp client on the default trust store. The push token moves from requestGoogleToken
 * into preferences, where an update flag is raised. It then goes into getUserInfoJson unless
 * notifications are switched off in the app.
 */
package com.dorbetra.coupon.util

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.Gson
import com.dorbetra.coupon.R
import com.dorbetra.coupon.activity.QrCodeActivity
import com.dorbetra.coupon.activity.WebviewActivity
import com.dorbetra.coupon.constant.*
import com.dorbetra.coupon.model.ContentsModel
import com.dorbetra.coupon.model.ErrorModel
import com.dorbetra.coupon.model.ExternalDataModel
import com.dorbetra.coupon.model.IntentValueModel
import com.dorbetra.coupon.model.NaviMenuModel
import com.dorbetra.coupon.model.UserRegDateModel

import java.security.KeyStore
import java.security.SecureRandom
import java.util.Arrays
import java.util.Calendar

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import org.json.JSONObject

/**
 * Declares no members. Every helper here is a top-level function or property, so callers import
 * them directly.
 */
class Util

/**
 * 共通部品
 */


var MENU_ARR: MutableList<NaviMenuModel> = mutableListOf()

/**
 * Reads from the same private preferences file as every other accessor here. A key that was never
 * written yields the empty string.
 */
fun getUUID(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    // getString returns a nullable type, so the elvis operator turns null into the empty string
    // and this function never returns null.
    return pref.getString(DATA_SET_KEY_UUID, "") ?: ""
}

fun setUUID(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_UUID, value)
    // apply() updates the in-memory map at once and writes to disk in the background. A get right
    // after this sees the new value, but a process kill just after may lose it.
    editor.apply()
}

fun getName(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_NAME, "") ?: ""
}

fun setName(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_NAME, value)
    editor.apply()
}

fun getSex(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_SEX, "") ?: ""
}

fun setSex(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_SEX, value)
    editor.apply()
}

/**
 * The plain and _VAL variants for sex, prefecture, shop and job are separate keys written
 * independently. Only the plain ones reach getUserInfoJson.
 */
fun getSexVal(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_SEX_VAL, "") ?: ""
}

fun setSexVal(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_SEX_VAL, value)
    editor.apply()
}

/**
 * Builds the date from the separate year, month and day keys, joined exactly as stored with no
 * zero padding. When none of them is stored, the result is just two hyphens.
 */
fun getBirthday(context: Context): String {
    return "${getYear(context)}-${getMonth(context)}-${getDay(context)}"
}

fun setBirthday(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_BIRTHDAY, value)
    editor.apply()
}

fun getPostCode(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_POST_CODE, "") ?: ""
}

fun setPostCode(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_POST_CODE, value)
    editor.apply()
}

fun getPre(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_PRE, "") ?: ""
}

fun setPre(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_PRE, value)
    editor.apply()
}

fun getPreVal(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_PRE_VAL, "") ?: ""
}

fun setPreVal(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_PRE_VAL, value)
    editor.apply()
}

fun getAddress(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_ADDRESS, "") ?: ""
}

fun setAddress(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_ADDRESS, value)
    editor.apply()
}

fun getShop(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_SHOP, "") ?: ""
}

fun setShop(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_SHOP, value)
    editor.apply()
}

fun getShopVal(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_SHOP_VAL, "") ?: ""
}

fun setShopVal(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_SHOP_VAL, value)
    editor.apply()
}

fun getJob(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_JOB, "") ?: ""
}

fun setJob(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_JOB, value)
    editor.apply()
}

fun getJobVal(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_JOB_VAL, "") ?: ""
}

fun setJobVal(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_JOB_VAL, value)
    editor.apply()
}

/**
 * Year, month and day are read back together by getBirthday, which joins them with hyphens.
 */
fun getYear(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_YEAR, "") ?: ""
}

fun setYear(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_YEAR, value)
    editor.apply()
}

fun getMonth(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_MONTH, "") ?: ""
}

fun setMonth(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_MONTH, value)
    editor.apply()
}

fun getDay(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_DAY, "") ?: ""
}

fun setDay(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_DAY, value)
    editor.apply()
}

fun getPhoneNum(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_PHONE, "") ?: ""
}

fun setPhoneNum(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_PHONE, value)
    editor.apply()
}

fun getMail(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_MAIL, "") ?: ""
}

fun setMail(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_MAIL, value)
    editor.apply()
}

fun getLineId(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_LINE_ID, "") ?: ""
}

fun setLineId(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_LINE_ID, value)
    editor.apply()
}

fun getBarcode(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_BARCODE, "") ?: ""
}

fun setBarcode(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_BARCODE, value)
    editor.apply()
}

/**
 * requestGoogleToken calls this only when the fetched token differs from the stored one.
 */
fun setGoogleToken(context: Context, value: String) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putString(DATA_SET_KEY_GOOGLE_TOKEN, value)
    editor.apply()
}

fun getGoogleToken(context: Context): String {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getString(DATA_SET_KEY_GOOGLE_TOKEN, "") ?: ""
}

fun setIsGoogleTokenUpdate(context: Context, value: Boolean) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putBoolean(DATA_SET_KEY_GOOGLE_TOKEN_IS_UPDATE, value)
    editor.apply()
}

/**
 * Defaults to false. requestGoogleToken sets it to true on a token change, and nothing in this
 * file sets it back to false.
 */
fun getIsGoogleTokenUpdate(context: Context): Boolean {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getBoolean(DATA_SET_KEY_GOOGLE_TOKEN_IS_UPDATE, false)
}

fun setIsAlredyRead(context: Context, value: Boolean) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putBoolean(DATA_SET_KEY_IS_ALREDY_READ, value)
    editor.apply()
}

fun getIsAlredyRead(context: Context): Boolean {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    return pref.getBoolean(DATA_SET_KEY_IS_ALREDY_READ, false)
}

/*
Application versionCodeを返す
 */
fun getVersionCode(context: Context): Int {
    val packageInfo: PackageInfo
    val packageManager = context.packageManager
    // Stays 0 if the package lookup throws, so callers get 0 when the version cannot be read.
    var versionCode = 0

    try {
        packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        versionCode = packageInfo.versionCode
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return versionCode
}

/*
Application versionNameを返す
 */
fun getVersionName(context: Context): String {
    val packageInfo: PackageInfo
    val packageManager = context.packageManager
    // Starts empty, and the empty string is returned if the lookup throws.
    var versionName = ""

    try {
        packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        versionName = packageInfo.versionName
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return versionName
}

/**
 * 月の最終日を返す
 *
 * @param strDate
 * String
 * @return 指定した月の最終日
 */
fun getLastDay(strDate: String?): Int {
    // Requires exactly ten characters, laid out as yyyy-MM-dd to match the substring offsets
    // below. A null or any other length returns -1 instead of a day count.
    if ((strDate == null) || (strDate.length != 10)) {
        return -1
    }

    // Digits are taken at fixed positions 0 to 3, 5 to 6 and 8 to 9, so the separators are never
    // checked. A non-numeric field throws NumberFormatException, which this function does not
    // catch.
    val year = Integer.parseInt(strDate.substring(0, 4))
    val month = Integer.parseInt(strDate.substring(5, 7))
    val day = Integer.parseInt(strDate.substring(8, 10))

    // 指定した年月日のカレンダーインスタンスを作成
    val cal = Calendar.getInstance()
    // Calendar months are zero-based, hence month - 1. For example, "2020-02-15" sets month index
    // 1, and the actual maximum returned is 29 for that leap February. Calendar is lenient by
    // default, so "2021-02-30" rolls into March and 31 is returned.
    cal.set(year, month - 1, day)

    // 月末日をセット
    return cal.getActualMaximum(Calendar.DATE)
}

/**
 * アプリ内プッシュ通知許可状態を保存する
 */
fun setAloowPushNotification(context: Context, value: Boolean) {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    val editor = pref.edit()
    editor.putBoolean(DATA_SET_KEY_ALLOW_PUSH_NOTIFICATION, value)
    editor.apply()
}

/**
 * アプリ内プッシュ通知許可状態を取得する
 */
fun getAloowPushNotification(context: Context): Boolean {
    val pref = context.getSharedPreferences(DATA_SET_NAME, Context.MODE_PRIVATE)
    // Defaults to true, so notifications count as allowed until the user turns them off.
    return pref.getBoolean(DATA_SET_KEY_ALLOW_PUSH_NOTIFICATION, true)
}

/**
 * プッシュ通知トークンを取得する
 */
fun requestGoogleToken(context: Context) {
    // Fetches the instance ID asynchronously, and the listener runs later on the main thread. A
    // failed task is ignored and not retried.
    FirebaseInstanceId.getInstance().getInstanceId()
        .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                if (!task.isSuccessful) {
                    return
                }
                val token = task.result?.getToken()
                Log.d("プッシュ通知トークン", token)
                // Comparing against the stored token means an unchanged token leaves the update
                // flag alone. The flag is raised only when the token differs, including the first
                // fetch, when nothing is stored yet.
                if (getGoogleToken(context) != token) {
                    // トークンが変わった場合、保存して更新フラグを立てる
                    setGoogleToken(context, token.toString())
                    setIsGoogleTokenUpdate(context, true)
                }
            }
        })
}

fun getContentsIntent(context: Context, contents: ContentsModel): Intent {
    var intent: Intent
    var intentValueModel: IntentValueModel
    // Logs a select-content event when the type or the title is non-empty. FirebaseLogger sends it
    // at once with the content ID, title and type.
    if (!contents.content_type_id.isNullOrEmpty() || !contents.title.isNullOrEmpty()) {
        FirebaseLogger.selectcontent(context, contents.contents_id, contents.title, contents.content_type_id)
    }

    // Free-content and URL-view items open in WebviewActivity. It receives only the content ID,
    // wrapped in an IntentValueModel under INTENT_KEY.
    if (contents.content_type_id == CONTENTS_TYPE_FREE_CONTENTS || contents.content_type_id == CONTENTS_TYPE_URL_VIEW) {
        intentValueModel = IntentValueModel()
        intentValueModel.contents_id = contents.contents_id
        intent = Intent(context, WebviewActivity::class.java)
        intent.putExtra(INTENT_KEY, intentValueModel)
        // NEW_TASK allows the start from a non-activity context. CLEAR_TOP together with
        // SINGLE_TOP reuses an instance of the target already in the task and delivers the intent
        // to it instead of stacking a duplicate.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

    } else if (contents.content_type_id== CONTENTS_TYPE_URL_LINK) {
        // External links are handed to whichever app handles ACTION_VIEW for the parsed URL.
        val uri = Uri.parse(contents.url)
        intent = Intent(Intent.ACTION_VIEW, uri)

    } else if (contents.content_type_id== CONTENTS_TYPE_NORMAL_COUPON || contents.content_type_id== CONTENTS_TYPE_DAILY_COUPON) {
        intentValueModel = IntentValueModel()
        intentValueModel.contents_id = contents.contents_id
        intent = Intent(context, QrCodeActivity::class.java)
        intent.putExtra(INTENT_KEY, intentValueModel)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    } else {
        // Any other type gets an Intent with no component or action, so callers always receive a
        // non-null Intent, even for unrecognized types.
        intent = Intent()
    }
    return intent
}

fun isError(json: String?, activity: Activity) : Boolean {
    try {
        // Any JSON whose error code can be read counts as an error: every branch shows an alert
        // and the function returns true. If parsing or reading the code throws, for instance on
        // malformed JSON, the catch returns false.
        val error = Gson().fromJson(json, ErrorModel::class.java)
        // Codes are compared as strings. 401, 402, 405 and 202 each map to their own message and
        // close the activity on OK. Any other code shows the unknown-error alert, which also
        // closes it.
        if (error.error.code == "401") {
            // The outer launch moves to the main thread, and then the alert function launches
            // again. The dialog therefore appears two dispatches later, after this function has
            // already returned true.
            GlobalScope.launch(Dispatchers.Main) {
                commonErrorAlert(
                    activity,
                    activity.resources.getString(R.string.title_error_401)
                )
            }
        } else if (error.error.code == "402") {
            GlobalScope.launch(Dispatchers.Main) {
                commonErrorAlert(
                    activity,
                    activity.resources.getString(R.string.title_error_402)
                )
            }
        } else if (error.error.code == "405") {
            GlobalScope.launch(Dispatchers.Main) {
                commonErrorAlert(
                    activity,
                    activity.resources.getString(R.string.title_error_405)
                )
            }
        } else if (error.error.code == "202") {
            GlobalScope.launch(Dispatchers.Main) {
                commonErrorAlert(
                    activity,
                    activity.resources.getString(R.string.title_error_202)
                )
            }
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                unknownErrorAlert(
                    activity
                )
            }
        }
        return true
    } catch (t :Exception) {
        t.printStackTrace()
    }
    return false
}

/**
 * Reports only the first field whose key carries a value, checked in the fixed order name, sex,
 * birthday, zipcode, prefecture, address, shop, jobs. Only that one message is shown, and the
 * activity stays open.
 */
fun isUserInfoRegError(json: String?, activity: Activity) : Boolean {
    try {
        // Shadows the string parameter. Input that cannot be parsed makes the constructor throw,
        // and the catch turns that into false.
        val json = JSONObject(json)
        // isNull is true both for a missing key and for an explicit JSON null, so only keys that
        // carry a value trigger a message.
        if (json.isNull("name") == false) {
            GlobalScope.launch(Dispatchers.Main) {
                unknownErrorAlertNotFinish(activity, "氏名が正しく入力されていません。")
            }
            return true
        }
        else if (json.isNull("sex") == false) {
            GlobalScope.launch(Dispatchers.Main) {
                unknownErrorAlertNotFinish(activity, "性別が正しく入力されていません。")
            }
            return true
        }
        else if (json.isNull("birthday") == false) {
            GlobalScope.launch(Dispatchers.Main) {
                unknownErrorAlertNotFinish(activity, "生年月日が正しく選択されていません。")
            }
            return true
        }
        else if (json.isNull("zipcode") == false) {
            GlobalScope.launch(Dispatchers.Main) {
                unknownErrorAlertNotFinish(activity, "郵便番号が正しく入力されていません。\n※数字7桁で入力してください。")
            }
            return true
        }
        else if (json.isNull("prefecture") == false) {
            GlobalScope.launch(Dispatchers.Main) {
                unknownErrorAlertNotFinish(activity, "都道府県が正しく選択されていません。")
            }
            return true
        }
        else if (json.isNull("address") == false) {
            GlobalScope.launch(Dispatchers.Main) {
                unknownErrorAlertNotFinish(activity, "住所が正しく入力されていません。")
            }
            return true
        }
        else if (json.isNull("shop") == false) {
            GlobalScope.launch(Dispatchers.Main) {
                unknownErrorAlertNotFinish(activity, "店舗が正しく選択されていません。")
            }
            return true
        }
        else if (json.isNull("jobs") == false) {
            GlobalScope.launch(Dispatchers.Main) {
                unknownErrorAlertNotFinish(activity, "職業が正しく選択されていません。")
            }
            return true
        }
    } catch (t :Exception) {
        t.printStackTrace()
    }
    // Reached when parsing failed or when none of the listed keys carries a value. An error body
    // about other fields therefore reports no error.
    return false
}

fun getUserInfoJson(context: Context): String {
    // アプリ内通知設定OFFの場合、トークンを空にする
    val token = if (getAloowPushNotification(context)) getGoogleToken(context) else ""

    // The arguments are positional and must follow the constructor's parameter order. They are the
    // plain (not _VAL) selections, the composed birthday, the possibly blanked token, and the LINE
    // ID wrapped in ExternalDataModel.
    val model = UserRegDateModel(
        getName(context),
        getSex(context),
        getBirthday(context),
        getPostCode(context),
        getPre(context),
        getAddress(context),
        getShop(context),
        getJob(context),
        token,
        getPhoneNum(context),
        getMail(context),
        ExternalDataModel(
            getLineId(context)
        )
    )
    val gson = Gson()

    // Gson output for the same unchanged model is identical, so the printed text matches the
    // returned payload.
    println("登録情報：" + gson.toJson(model))

    return gson.toJson(model)
}

// ドローアブルリソースからURIに変換する
fun convertUrlFromDrawableResId(context: Context, drawableResId: Int): String {
    return (ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
            + context.resources.getResourcePackageName(drawableResId)
            + '/' + context.resources.getResourceTypeName(drawableResId)
            + '/' + context.resources.getResourceEntryName(drawableResId))

}

fun getHttpClient(): OkHttpClient {
    // Initializing with a null KeyStore makes the factory use the platform's default trusted
    // certificates.
    val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    trustManagerFactory.init(null as KeyStore?)

    val trustManagers = trustManagerFactory.getTrustManagers()
    // Throws IllegalStateException unless the platform returns exactly one trust manager and it is
    // an X509TrustManager. OkHttp needs that X509 instance alongside the socket factory.
    check(!(trustManagers.size != 1 || trustManagers[0] !is X509TrustManager)) {
        ("Unexpected default trust managers:" + Arrays.toString(trustManagers))
    }

    val x509TrustManager =
        trustManagers[0] as X509TrustManager

    // The socket factory and the X509TrustManager passed to OkHttp both come from this one trust
    // manager, so the handshake and OkHttp's certificate handling use the same trust data.
    val sslContext: SSLContext = SSLContext.getInstance("SSL")
    sslContext.init(null, arrayOf<TrustManager>(x509TrustManager), SecureRandom())
    val sslSocketFactory: SSLSocketFactory = sslContext.getSocketFactory()

    // Each call builds a new client with its own connection pool. The top-level httpClient holds
    // one instance, built when this file's properties are first initialized, for sharing.
    return OkHttpClient.Builder()
        // SSL証明書を有効化
        .sslSocketFactory(sslSocketFactory, x509TrustManager).build()
}

/**
 * One client shared by the screens that import it; the JVM name keeps it apart from getHttpClient().
 */
@get:JvmName("httpClient")
val httpClient: OkHttpClient = getHttpClient()
