/*
 * Shows a screen whose button opens UserInfoActivity with an IntentValueModel whose category_id is
 * "2". On every resume it refreshes the footer: it sets the red notice badge from getIsAlredyRead
 * and resets the footer fragment's category before redrawing its icons.
 */
package com.dorbetra.coupon.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.dorbetra.coupon.R
import com.dorbetra.coupon.constant.INTENT_KEY
import com.dorbetra.coupon.fragment.FooterFragment
import com.dorbetra.coupon.model.IntentValueModel
import com.dorbetra.coupon.util.getIsAlredyRead

class DeviceChangeActivity : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_change)

        findViewById<Button>(R.id.userinfo_button).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                val intentValuemodel: IntentValueModel = IntentValueModel()
                intentValuemodel.category_id = "2"
                val intent = Intent(this@DeviceChangeActivity, UserInfoActivity::class.java)
                intent.putExtra(INTENT_KEY, intentValuemodel)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // CLEAR_TOP together with SINGLE_TOP reuses an existing UserInfoActivity in the
                // task and removes the activities above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(intent, null)
                // Passing zero for both animations makes the switch to the next screen instant.
                overridePendingTransition(0, 0)
            }

       })

    }

    override fun onResume() {
        super.onResume()


        /**
         *通知の既読、未読の設定
         */

        if (getIsAlredyRead(this)){
            val footer_red_icon = findViewById<LinearLayout>(R.id.footer_red_icon)
            footer_red_icon.setVisibility(View.VISIBLE)
        }else{
            val footer_red_icon = findViewById<LinearLayout>(R.id.footer_red_icon)
            footer_red_icon.setVisibility(View.INVISIBLE)
        }

        /**
         *footerの設定
         */
        val fragment_footer =
            supportFragmentManager.findFragmentById(R.id.footer_fragment) as FooterFragment
        // The layout must contain a FooterFragment with this id, or the non-null cast above
        // throws. An empty category is set before updateIcon so the icons are drawn with no
        // category chosen.
        fragment_footer.category_id = ""
        fragment_footer.updateIcon()
    }
}
