/*
 * Scans one barcode with the camera, saves its text through setBarcode and closes, returning
 * RESULT_OK to the caller only when saving succeeded. onCreate checks the camera permission. If it
 * is granted, the scanner view is set up at once. If not, requestCameraPermission asks for it, and
 * onRequestPermissionsResult then sets up the view, asks again, or sends the user to this app's
 * settings page. mBarcodeView stays null until setBarcodeView runs, so the null-safe resume and
 * pause calls do nothing before then.
 */
package com.dorbetra.coupon.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker

import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.dorbetra.coupon.R
import com.dorbetra.coupon.util.setBarcode

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BarCodeReadActivity : AppCompatActivity() {

    private var mBarcodeView: CompoundBarcodeView? = null
    /**
     * Tags the camera request so onRequestPermissionsResult can tell its answer apart from others,
     * which go to super.
     */
    private val REQUEST_CODE_CAMERA_PERMISSION = 1001

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activitu_barcoderead)

        if(
            PermissionChecker.checkSelfPermission( this, android.Manifest.permission.CAMERA )
            != PermissionChecker.PERMISSION_GRANTED ){
            //まだこのAPPにパーミッションが付与されていない場合
            requestCameraPermission()


        }else{
            // This toast appears only when the permission was already held at launch, not after
            // granting it in the dialog.
            Toast.makeText(this, "カメラ権限取得済み", Toast.LENGTH_LONG).show()
            setBarcodeView()
        }

    }

    override fun onResume() {
        super.onResume()
        mBarcodeView?.resume()
    }

    override fun onPause() {
        super.onPause()
        mBarcodeView?.pause()
    }

    private fun requestCameraPermission() {

        // This is true when the user has denied the permission before without blocking it, so an
        // explanation dialog comes first and the system request is made only after OK is pressed.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                android.Manifest.permission.CAMERA)) {
            // ユーザーが、以前このパーミッションを拒否したことがある場合
            android.app.AlertDialog
                .Builder(this)
                .setTitle(resources.getString(R.string.string_camera_permission_request_title))
                .setMessage(resources.getString(R.string.string_camera_permission_request_description))
                .setPositiveButton(android.R.string.ok,
                    DialogInterface.OnClickListener { _, _ ->
                        // 許可を求めるダイアログを出す
                        ActivityCompat.requestPermissions(
                            this@BarCodeReadActivity,
                            arrayOf(android.Manifest.permission.CAMERA),
                            REQUEST_CODE_CAMERA_PERMISSION)
                    })
                .create().show()
        } else {
            // パーミッションを取得する
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.CAMERA),
                REQUEST_CODE_CAMERA_PERMISSION)
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            // Only one permission is requested, so exactly one result is expected. An empty array,
            // which is what an interrupted request gives, counts as a denial.
            if( grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                // このアプリにカメラ権限が取得できた場合
                setBarcodeView()
            } else {

                // If a rationale can still be shown, the user is asked again, so repeated plain
                // denials loop back to the explanation dialog. If none can be shown after a
                // denial, the request is blocked and only the settings screen can grant it.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        android.Manifest.permission.CAMERA)) {
                    //まだ「許可しない」を押していない場合
                    requestCameraPermission()
                } else {
                    //「許可しない」が押された場合
                    android.app.AlertDialog
                        .Builder(this)
                        .setTitle(resources.getString(R.string.string_camera_permission_request_title_error))
                        .setMessage(resources.getString(R.string.string_camera_permission_request_title_error_description))
                        .setPositiveButton(android.R.string.ok,
                            DialogInterface.OnClickListener { _, _ ->
                                finish()
                                // App Info
                                val intent = Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                // The package URI makes the settings screen open on this app's own
                                // details page. Because finish ran first without setResult, the
                                // caller receives RESULT_CANCELED.
                                intent.data = Uri.fromParts("package", packageName, null)
                                startActivity(intent)

                            })
                        .create().show()
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun setBarcodeView(){

        try{
            // The view is looked up only after permission exists, so the camera never starts
            // without it.
            mBarcodeView = findViewById<CompoundBarcodeView>(R.id.barcodeView)
            // decodeSingle delivers at most one result, so the callback body runs once per scan.
            mBarcodeView!!.decodeSingle(object : BarcodeCallback {
                override fun barcodeResult(barcodeResult: BarcodeResult) {
                    // Saving and finishing run in a coroutine launched from GlobalScope, so that
                    // work is not bound to this activity's lifecycle.
                    GlobalScope.launch {
                        Log.i("バーコード", "RESULT:" + barcodeResult.text)
                        // RESULT_OK is set only once the barcode is stored; otherwise the caller
                        // gets the default RESULT_CANCELED.
                        try{
                            setBarcode(this@BarCodeReadActivity, barcodeResult.text)
                            val intent = Intent()
                            setResult(Activity.RESULT_OK, intent)
                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                        // finish runs whether or not saving threw, so a failed save still closes
                        // the scanner.
                        finish()
                    }

                }

                // Candidate points found during scanning are ignored, so nothing is drawn or
                // logged for them.
                override fun possibleResultPoints(list: List<ResultPoint>) {

                }
            })
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
}
