/*
 * Fetches a coupon for one piece of content and shows its code as a QR image. onCreate reads the
 * contents id from the launching intent and calls getCoupons. getCoupons posts an empty JSON body
 * to a URL built from the API base, the id, an app key and the URL-encoded device UUID. OkHttp's
 * callback runs off the main thread, so every view change is posted to Dispatchers.Main through
 * GlobalScope. The progress overlay is shown before the call and hidden on both outcomes. The
 * confirmation text stays invisible until showQrCode has set a bitmap.
 */
package com.dorbetra.coupon.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.dorbetra.coupon.R
import com.dorbetra.coupon.constant.INTENT_KEY
import com.dorbetra.coupon.constant.URL_COUPON
import com.dorbetra.coupon.model.ContentsModel
import com.dorbetra.coupon.model.CouponModel
import com.dorbetra.coupon.model.IntentValueModel
import com.dorbetra.coupon.util.FirebaseLogger
import com.dorbetra.coupon.util.commonErrorAlert
import com.dorbetra.coupon.util.getUUID
import com.dorbetra.coupon.util.httpClient
import com.dorbetra.coupon.util.isError
import com.dorbetra.coupon.util.unknownErrorAlert
import java.net.URLEncoder
import kotlinx.android.synthetic.main.activity_qr.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import java.io.IOException

class QrCodeActivity : AppCompatActivity(){
    /**
     * Assigned in onCreate before getCoupons reads it as a path segment of the request URL.
     */
    var contents_id = ""
    val newsArr = mutableListOf<ContentsModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr)

        // The cast fails if the extra is absent or of another type, so the activity must be
        // started with an IntentValueModel under INTENT_KEY.
        val intentValue = intent.getSerializableExtra(INTENT_KEY) as IntentValueModel
        contents_id = intentValue.contents_id

        getCoupons()

        // This runs on the main thread before onCreate returns, so the Main-dispatched showQrCode
        // can only make the text visible after this line.
        confir_text.visibility = View.INVISIBLE

        FirebaseLogger.screenview(this,"QrCodeActivity")
    }

    fun getCoupons(){

        println("エンコード前：" + getUUID(this))
        println("エンコード後：" + URLEncoder.encode(getUUID(this) + "a", "UTF-8"))

        //APIのURL。コンテンツIDのパラメータ追加。
        val strUrl = resources.getString(R.string.api_url) + URL_COUPON + contents_id + "/" + resources.getString(R.string.app_key) + "/" + URLEncoder.encode(getUUID(this), "UTF-8")
        println("@1@URL:" + strUrl)

        //POSTパラメーター用のHTTPボディ作成
        val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaType()
        // リクエストボディは空
        val requestBody = "".toRequestBody(MEDIA_TYPE_JSON)
        // リクエスト作成
        val request = Request.Builder().url(strUrl).post(requestBody).build()
        // プログレスを表示
        progress_container.visibility = View.VISIBLE
        //通信実行
        httpClient.newCall(request).enqueue(object: Callback {
            // Any HTTP status arrives here, not only success, so isError decides from the body
            // whether to stop.
            override fun onResponse(call: Call, response: Response) {
                //プログレスを消す
                GlobalScope.launch(Dispatchers.Main) {
                    progress_container.visibility = View.INVISIBLE
                }
                val status = response.code.toString()
                // The body stream can be read only once, so it is kept in a variable for both the
                // log line and parsing.
                val body = response.body?.string()
                println("@1@0@" + status)    //ステータスログ出力
                println("@1@1@" + body)      //通信結果ログ出力

                //エラーチェック
                if (isError(body,this@QrCodeActivity)) return

                // Malformed JSON makes Gson throw, which lands in the catch and shows the generic
                // error alert.
                try  {
                    //JSONデータ解析
                    val gson = Gson()
                    val coupon: CouponModel = gson.fromJson(body, CouponModel::class.java)
                    // Parsing stays on the background thread, and only the view work moves to
                    // Main.
                    GlobalScope.launch(Dispatchers.Main) {
                        showQrCode(coupon.coupon_code)
                    }
                }catch(e: Exception) {
                    e.printStackTrace()
                    unknownErrorAlert(this@QrCodeActivity)
                }
            }

            // Called for I/O problems such as no connection or a timeout, when no HTTP response
            // was received.
            override fun onFailure(call: Call, e: IOException) {
                //プログレスを消す
                GlobalScope.launch(Dispatchers.Main) {
                    progress_container.visibility = View.INVISIBLE
                }
                //通信エラーアラート
                commonErrorAlert(
                    this@QrCodeActivity,
                    resources.getString(R.string.text_failure_get_coupon)
                )
            }
        })
    }

    fun showQrCode(couponCode: String){
        // An encoding or view failure skips the remaining steps, so the confirmation text stays
        // hidden and an alert is shown instead.
        try {
            //クーポンコードと大きさを指定してQRコードを取得
            val  bitmap = BarcodeEncoder().encodeBitmap(couponCode, BarcodeFormat.QR_CODE, 1024, 1024)

            //QRコードを表示
            qr_image.setImageBitmap(bitmap)

            //スクリーン輝度を上げる
            val  attrib  = window.attributes;
            // This sets the maximum brightness for this window only and leaves the system
            // brightness setting unchanged.
            attrib.screenBrightness = 1.0f // 0.0~1.0
            window.setAttributes(attrib)

            confir_text.visibility = View.VISIBLE
        }catch(e: Exception) {
            unknownErrorAlert(this)
        }
    }
}
