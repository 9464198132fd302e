/*
 * Shows the user's stored name, birthday, points and member barcode, and lets the user register a
 * barcode with the server or remove it. On each onResume, updateUserInfo starts a GET whose
 * response writes the barcode and birthday parts into local storage. The screen is then filled at
 * once from storage, which fetches points and chooses between showBarCode and hiddennBarcode. The
 * stored barcode is the state shared by all methods: the JSON body of both PUT requests is built
 * from it, and an empty string selects the hidden-barcode layout. OkHttp callbacks run off the
 * main thread and post view changes through GlobalScope coroutines on Dispatchers.Main.
 */
package com.dorbetra.coupon.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code39Writer
import com.dorbetra.coupon.R
import com.dorbetra.coupon.constant.RESULT_CODE_BARCODE
import com.dorbetra.coupon.constant.URL_ACTIVATE
import com.dorbetra.coupon.constant.URL_DEACTIVATE
import com.dorbetra.coupon.constant.URL_POINT
import com.dorbetra.coupon.constant.URL_USER
import com.dorbetra.coupon.fragment.FooterFragment
import com.dorbetra.coupon.model.BarCodeRegModel
import com.dorbetra.coupon.model.ErrorModel
import com.dorbetra.coupon.model.PointModel
import com.dorbetra.coupon.model.ResultModel
import com.dorbetra.coupon.model.UserDataModel
import com.dorbetra.coupon.util.FirebaseLogger
import com.dorbetra.coupon.util.commonErrorAlert
import com.dorbetra.coupon.util.commonErrorAlertNotFinish
import com.dorbetra.coupon.util.getBarcode
import com.dorbetra.coupon.util.getBirthday
import com.dorbetra.coupon.util.getHttpClient
import com.dorbetra.coupon.util.getIsAlredyRead
import com.dorbetra.coupon.util.getName
import com.dorbetra.coupon.util.getUUID
import com.dorbetra.coupon.util.isError
import com.dorbetra.coupon.util.setBarcode
import com.dorbetra.coupon.util.setDay
import com.dorbetra.coupon.util.setMonth
import com.dorbetra.coupon.util.setYear
import com.dorbetra.coupon.util.unknownErrorAlert
import com.dorbetra.coupon.util.unknownErrorAlertNotFinish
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

class UserInfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)

        // ユーザー情報変更ボタン
        val signUpUpdateButton = findViewById<Button>(R.id.userinfo_update_button)
        // CLEAR_TOP means that if UserInfoRegActivity is already in the task, the activities above
        // it are finished and that instance is reused instead of a second copy being stacked.
        signUpUpdateButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@UserInfoActivity, UserInfoRegActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent, null)
            }
        })

        // ログ
        FirebaseLogger.screenview(this, "UserInfoActivity")
    }

    /**
     * Runs every time the screen comes to the front, including on return from UserInfoRegActivity
     * or the scanner, so all three requests may be sent again on each return.
     */
    override fun onResume() {
        super.onResume()

        // ユーザーの情報をセットする
        updateUserInfo()
        // ユーザーのデータをセットする
        setUserInfo()

        // The barcode check reads the stored value, which updateUserInfo may overwrite after this
        // runs.
        // バーコードがすでに登録されていたら表示
        if(getBarcode(this).equals("")){
            hiddennBarcode()
        }else{
            showBarCode()
        }

        // A true flag shows the footer's red marker; INVISIBLE rather than GONE keeps the marker's
        // layout space either way.
        if(getIsAlredyRead(this)){
            var footerRedIcon = findViewById<LinearLayout>(R.id.footer_red_icon)
            footerRedIcon.setVisibility(View.VISIBLE)
        }else{
            var footerRedIcon = findViewById<LinearLayout>(R.id.footer_red_icon)
            footerRedIcon.setVisibility(View.INVISIBLE)
        }

        //フチャーの表示を処理
        val footer = supportFragmentManager.findFragmentById(R.id.footer_fragment) as FooterFragment
        footer.category_id = "2"
        footer.updateIcon()
    }
    // バーコード読み取り画面での処理
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //　バーコードを読み取れたかどうかを判断
        if (requestCode == RESULT_CODE_BARCODE && resultCode == Activity.RESULT_OK) {
            println("会員証から読み取ったバーコードをAPIへ登録")
            memberIdActivate()
        }
    }

    // バーコードAPIに登録
    fun memberIdActivate(){
        // All four requests build their URL the same way: api_url, then the endpoint constant,
        // then app_key, "/" and the device UUID. Only the constant segment differs.
        val url = resources.getString(R.string.api_url) + URL_ACTIVATE + resources.getString(R.string.app_key) + "/" + getUUID(this)
        var okHttpClient = getHttpClient()

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val jsonobject = getBarCodeJson()
        val requestBody = jsonobject.toRequestBody(mediaType)
        val request = Request.Builder()
            .url(url)
            .put(requestBody)
            .build()

        // ローディングスタート
        val progress = findViewById<FrameLayout>(R.id.progress_container)
        // The overlay is shown before enqueue, and every onFailure and onResponse in this class
        // hides it first, before handling the result.
        progress.setVisibility(View.VISIBLE)

        okHttpClient.newCall(request).enqueue(object : Callback {
            // Network failure clears the stored barcode, so later checks of getBarcode treat the
            // user as unregistered.
            override fun onFailure(call: Call, e: IOException) {
                // ローディング終了
                GlobalScope.launch(Dispatchers.Main) {
                    val progress = findViewById<FrameLayout>(R.id.progress_container)
                    progress.setVisibility(View.INVISIBLE)
                }
                val failureMesse = resources.getString(R.string.text_failure_reg_barcode)
                commonErrorAlertNotFinish(this@UserInfoActivity, failureMesse)
                // バーコード保存
                setBarcode(this@UserInfoActivity, "")
            }
            override fun onResponse(call: Call, response: Response) {
                // ローディング終了
                GlobalScope.launch(Dispatchers.Main) {
                    val progress = findViewById<FrameLayout>(R.id.progress_container)
                    progress.setVisibility(View.INVISIBLE)
                }

                // The body can be read only once, so this one string is reused for both parse
                // attempts below.
                val response_str = response.body?.string()
                // The body is first read as an error. Any exception from parsing it or reading
                // error.code sends control to the catch, which treats the same string as a normal
                // result. An error code other than 409, 405 or 408 matches none of the checks, so
                // the callback ends with no alert and the stored barcode unchanged.
                try {
                    var errorModel: ErrorModel = Gson().fromJson(response_str, ErrorModel::class.java)
                    // Each of the three recognised codes clears the stored barcode and shows its
                    // own message. Since one code is compared, at most one branch runs.
                    if(errorModel.error.code.equals("409") ){
                        GlobalScope.launch(Dispatchers.Main) {
                            setBarcode(this@UserInfoActivity,"")
                            var errorMessage = resources.getString(R.string.title_error_409)
                            unknownErrorAlertNotFinish(this@UserInfoActivity, errorMessage)
                        }
                    }
                    if(errorModel.error.code.equals("405") ){
                        GlobalScope.launch(Dispatchers.Main) {
                            setBarcode(this@UserInfoActivity,"")
                            var errorMessage = resources.getString(R.string.title_error_405)
                            unknownErrorAlertNotFinish(this@UserInfoActivity, errorMessage)
                        }
                    }

                    if(errorModel.error.code.equals("408") ){
                        GlobalScope.launch(Dispatchers.Main) {
                            setBarcode(this@UserInfoActivity,"")
                            var errorMessage = resources.getString(R.string.title_error_408)
                            unknownErrorAlertNotFinish(this@UserInfoActivity, errorMessage)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    //　通常の200の処理
                    try {
                        // A true result shows a non-cancelable dialog, so only OK closes it. OK
                        // calls showBarCode, which draws the barcode still held in storage.
                        var result = Gson().fromJson(response_str, ResultModel::class.java)
                        if(result.result){
                            GlobalScope.launch(Dispatchers.Main) {
                                // The outer coroutine only launches this inner one, so the dialog
                                // is built on the main thread one dispatch later.
                                GlobalScope.launch(Dispatchers.Main) {
                                    AlertDialog.Builder(this@UserInfoActivity)
                                        .setTitle(resources.getString(R.string.text_cofirm))
                                        .setMessage(resources.getString(R.string.text_success_reg_barcode))
                                        .setPositiveButton(R.string.text_ok,{dialog,which ->
                                            showBarCode()
                                        })
                                        .setCancelable(false)
                                        .show()
                                }
                            }
                        }else{
                            // A false result, like a parse failure below, clears the stored
                            // barcode and shows the generic alert.
                            setBarcode(this@UserInfoActivity,"")
                            unknownErrorAlertNotFinish(this@UserInfoActivity)
                        }
                    }catch (e: Exception) {
                        e.printStackTrace()
                        unknownErrorAlertNotFinish(this@UserInfoActivity)
                        setBarcode(this@UserInfoActivity,"")
                    }
                }
            }
        })
    }

    // バーコードAPIから消す
    fun memberIdDeActivate(){
        // The body is built from the barcode still in storage. Storage is cleared only after the
        // server answers true, so clearing earlier would send an empty barcode.
        val url = resources.getString(R.string.api_url) + URL_DEACTIVATE + resources.getString(R.string.app_key) + "/" + getUUID(this)
        var okHttpClient = getHttpClient()

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val jsonobject = getBarCodeJson()
        val requestBody = jsonobject.toRequestBody(mediaType)
        val request = Request.Builder()
            .url(url)
            .put(requestBody)
            .build()
        // ローディングスタート
        val progress = findViewById<FrameLayout>(R.id.progress_container)
        progress.setVisibility(View.VISIBLE)

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // ローディング終了
                GlobalScope.launch(Dispatchers.Main) {
                    val progress = findViewById<FrameLayout>(R.id.progress_container)
                    progress.setVisibility(View.INVISIBLE)
                }
                // Unlike activation, a failed removal leaves the stored barcode in place, so the
                // barcode stays on screen.
                val failureMesse = resources.getString(R.string.text_failure_de_reg_barcode)
                commonErrorAlertNotFinish(this@UserInfoActivity, failureMesse)
            }
            override fun onResponse(call: Call, response: Response) {

                // ローディング終了
                GlobalScope.launch(Dispatchers.Main) {
                    val progress = findViewById<FrameLayout>(R.id.progress_container)
                    progress.setVisibility(View.INVISIBLE)
                }

                val response_str = response.body?.string()
                println(response_str)
                // レスポンスの処理
                //　通常の200の処理
                try {
                    var result = Gson().fromJson(response_str, ResultModel::class.java)
                    // The stored barcode is cleared right away on the callback thread. The view
                    // changes only when OK calls hiddennBarcode. On false or a parse exception,
                    // storage is kept and the barcode remains shown.
                    if(result.result == true){
                        setBarcode(this@UserInfoActivity,"")
                        GlobalScope.launch(Dispatchers.Main) {
                            GlobalScope.launch(Dispatchers.Main) {
                                AlertDialog.Builder(this@UserInfoActivity)
                                    .setTitle(resources.getString(R.string.text_cofirm))
                                    .setMessage(resources.getString(R.string.text_success_de_reg_barcode))
                                    .setPositiveButton(R.string.text_ok,{dialog,which ->
                                        hiddennBarcode()
                                    })
                                    .setCancelable(false)
                                    .show()
                            }
                        }
                    }else{
                        unknownErrorAlertNotFinish(this@UserInfoActivity)
                    }
                }catch (e: Exception) {
                    e.printStackTrace()
                    unknownErrorAlertNotFinish(this@UserInfoActivity)
                }
            }
        })
    }

    // ユーザー情報を表示
    fun setUserInfo(){

        // Reads from local storage, not from updateUserInfo's response, which is still in flight
        // when onResume calls this.
        val name_textView = findViewById<TextView>(R.id.user_info_name_textView)
        name_textView.setText(getName(this))
        val birthday_textView = findViewById<TextView>(R.id.user_info_birthday_textView)
        var birthday = getBirthday(this)
        birthday_textView.setText(birthday)

        // バーコードに紐づくポイント数を見れるようにする
        if(!getBarcode(this).equals("")){
            getPoint()
        }
    }

    // バーコード登録用Json
    fun getBarCodeJson():String{
        // Built at call time from storage, so the body carries whichever barcode is stored when
        // the request is created.
        val barCodeRegModel = BarCodeRegModel(getBarcode(this))
        val gson = Gson()
        println("登録情報：" + gson.toJson(barCodeRegModel))
        return gson.toJson(barCodeRegModel)
    }

    /**
     * Renders the stored barcode as a Code 39 image plus its digits and enables the remove button.
     * It is called from onResume when a barcode is stored and from the OK button after
     * registration succeeds.
     */
    fun showBarCode(){
        var textView = findViewById<TextView>(R.id.guide_textView)
        textView.setVisibility(View.INVISIBLE)
        var number = getBarcode(this)
        val writer: Code39Writer = Code39Writer()
        try {
            // Code39Writer throws for empty content or characters it cannot encode; the catch then
            // shows the scan guide again and leaves the other views and screen brightness
            // unchanged.
            val bitMatrix = writer.encode(number, BarcodeFormat.CODE_39, 1000, 300)
            // These repeat the 1000 and 300 passed to encode. The loops index bitMatrix with them,
            // so both places must change together.
            val width = 1000
            val height = 300
            val pixels = IntArray(width * height)

            // ドットのパターンを作成
            for (y in 0 until height) {
                // Pixels are stored row by row: (x=5, y=2) lands at index 2*1000+5 = 2005.
                // setPixels with stride width reads this same layout.
                val offset = y * width
                for (x in 0 until width) {
                    // A set matrix bit becomes a black bar, and a clear bit becomes a white gap.
                    pixels[offset + x] = if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
                }
            }

            // 画像を作成
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)

            // 画像を表示
            val imageView = findViewById<ImageView>(R.id.barcode_image)
            imageView.setImageBitmap(bitmap)
            imageView.setVisibility(View.VISIBLE)

            // テキストも表示
            findViewById<TextView>(R.id.barcode_text).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.barcode_text).setText(getBarcode(this))
            println("バーコード数字：" + getBarcode( this))

            // 登録解除ボタンを表示
             var regButton = findViewById<Button>(R.id.barcode_de_reg_button)
                 regButton.setVisibility(View.VISIBLE)

            //　登録解除ボタンの処理
            var de_regButton = findViewById<Button>(R.id.barcode_de_reg_button)
            // setOnClickListener replaces any earlier listener, so calling showBarCode on every
            // resume leaves one handler on the button, not several.
            de_regButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    // OK starts memberIdDeActivate and Cancel does nothing. Because the dialog is
                    // cancelable, back or an outside tap also dismisses it without a request.
                    GlobalScope.launch(Dispatchers.Main) {
                        AlertDialog.Builder(this@UserInfoActivity)
                            .setTitle(resources.getString(R.string.text_cofirm))
                            .setMessage(resources.getString(R.string.text_confir_de_reg_barcode))
                            .setPositiveButton(R.string.text_ok,{dialog,which ->
                                memberIdDeActivate()
                            })
                            .setNegativeButton(R.string.text_cancel,{dialog,which ->
                            })
                            .setCancelable(true)
                            .show()
                    }

                }
            })
            // スクリーンのbrightness最大値に変更
            val layout = window.attributes
            // 1.0f sets this window to full brightness, overriding the system setting.
            // hiddennBarcode undoes it with -1.0f.
            layout.screenBrightness = 1.0f
            window.attributes = layout
        } catch (e: Exception) {
            e.printStackTrace()
            textView.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Fetches the point balance for this device's UUID. Error bodies are handled by isError, and
     * valid ones are parsed into PointModel and written to the point text view on the main thread.
     * Failures here use commonErrorAlert and unknownErrorAlert, not the NotFinish variants that
     * the barcode requests use.
     */
    fun getPoint(){
        val url = resources.getString(R.string.api_url) + URL_POINT + resources.getString(R.string.app_key) + "/" + getUUID(this)
        var okHttpClient = getHttpClient()
        val request = Request.Builder()
            .url(url)
            .build()

        // ローディングスタート
        val progress = findViewById<FrameLayout>(R.id.progress_container)
        progress.setVisibility(View.VISIBLE)

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // ローディング終了
                GlobalScope.launch(Dispatchers.Main) {
                    val progress = findViewById<FrameLayout>(R.id.progress_container)
                    progress.setVisibility(View.INVISIBLE)
                }
                var textError = resources.getString(R.string.text_failure_get_contents_data)
                commonErrorAlert(this@UserInfoActivity, textError)
            }
            override fun onResponse(call: Call, response: Response) {
                // ローディング終了
                GlobalScope.launch(Dispatchers.Main) {
                    val progress = findViewById<FrameLayout>(R.id.progress_container)
                    progress.setVisibility(View.INVISIBLE)
                }
                val response_str = response.body?.string()
                // もしエラーだった場合
                if(isError(response_str,this@UserInfoActivity)){
                    return
                }
                // レスポンスの処理
                try {
                    var pointModel: PointModel = Gson().fromJson(response_str, PointModel::class.java)
                    GlobalScope.launch(Dispatchers.Main) {
                        var point_textView = findViewById<TextView>(R.id.user_info_point_textView)
                        point_textView.setText(pointModel.point)
                    }
                }catch (e: Exception) {
                    e.printStackTrace()
                    unknownErrorAlert(this@UserInfoActivity)
                }
            }
        })
    }

    // バーコードを隠す
    fun hiddennBarcode(){
        // The image and digits become INVISIBLE and keep their space, while the remove button
        // becomes GONE and takes none.
        findViewById<ImageView>(R.id.barcode_image).setVisibility(View.INVISIBLE)
        findViewById<TextView>(R.id.barcode_text).setVisibility(View.INVISIBLE)
        var regButton = findViewById<Button>(R.id.barcode_de_reg_button)
        regButton.setVisibility(View.GONE)
        var textView = findViewById<TextView>(R.id.guide_textView)
        textView.setVisibility(View.VISIBLE)

        // バーコード読み取り
        findViewById<LinearLayout>(R.id.barcode_scan_tap_area).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@UserInfoActivity, BarCodeReadActivity::class.java)
                startActivityForResult(intent,RESULT_CODE_BARCODE)
            }
        })

        val layout = window.attributes
        // -1.0f lifts the window's brightness override and returns to the system brightness that
        // showBarCode replaced.
        layout.screenBrightness = -1.0f
        window.attributes = layout
    }

    // ユーザー情報の更新
    fun updateUserInfo(){

        // Reloads the user's record. The response only writes to storage and does not refresh any
        // view, so the new values appear on a later onResume or redraw.
        val url = resources.getString(R.string.api_url) + URL_USER + resources.getString(R.string.app_key) + "/" + getUUID(this)
        var okHttpClient = getHttpClient()
        val request = Request.Builder()
            .url(url)
            .build()

        // ローディングスタート
        val progress = findViewById<FrameLayout>(R.id.progress_container)
        progress.setVisibility(View.VISIBLE)

        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // ローディング終了
                GlobalScope.launch(Dispatchers.Main) {
                    val progress = findViewById<FrameLayout>(R.id.progress_container)
                    progress.setVisibility(View.INVISIBLE)
                }
                var textError = resources.getString(R.string.text_failure_get_contents_data)
                commonErrorAlert(this@UserInfoActivity, textError)
            }
            override fun onResponse(call: Call, response: Response) {
                // ローディング終了
                GlobalScope.launch(Dispatchers.Main) {
                    val progress = findViewById<FrameLayout>(R.id.progress_container)
                    progress.setVisibility(View.INVISIBLE)
                }
                val response_str = response.body?.string()

                try {
                    println(response_str)
                    var userDataModel = Gson().fromJson(response_str, UserDataModel::class.java)
                    println(userDataModel.external_id)
                    // A missing external_id is stored as an empty string, which onResume later
                    // reads as "no barcode registered".
                    if(userDataModel.external_id != null){
                       setBarcode(this@UserInfoActivity,userDataModel.external_id)
                    }else{
                        setBarcode(this@UserInfoActivity, "")
                    }
                    if(userDataModel.birthday != null){
                        // A date such as "1990-04-15" splits into "1990", "04" and "15" for year,
                        // month and day. A value like "1990" has one part: setYear runs, then
                        // dataArray[1] throws, and the catch shows the alert with only the year,
                        // and the barcode above, already written.
                        val dataArray = userDataModel.birthday!!.split("-").toTypedArray()
                        setYear(this@UserInfoActivity, dataArray[0])
                        setMonth(this@UserInfoActivity, dataArray[1])
                        setDay(this@UserInfoActivity, dataArray[2])
                    }else{
                        // With no birthday, zero-filled placeholders are stored in place of the
                        // year, month and day.
                        setYear(this@UserInfoActivity, "0000")
                        setMonth(this@UserInfoActivity, "00")
                        setDay(this@UserInfoActivity, "00")
                    }
                } catch (e: Exception) {
                    // Any parse or indexing exception ends here. Storage writes that ran before
                    // the exception are kept.
                    e.printStackTrace()
                    unknownErrorAlert(this@UserInfoActivity)
                }

            }
        })
    }
}
