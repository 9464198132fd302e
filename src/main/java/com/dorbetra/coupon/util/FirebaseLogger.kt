package com.dorbetra.coupon.util

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseLogger {
    /**
     * This bundle is shared by all calls. Each event gets a copy and the bundle is cleared after, so
     * keys set for one event are not sent with later ones.
     */
    val bundle = Bundle()

    fun logFirebase(context: Context, event: String) {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        firebaseAnalytics.logEvent(event, Bundle(bundle))
        bundle.clear()
    }

    fun selectcontent(context: Context, item_id: String, item_name: String, content_type: String) {
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item_id)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type)
        // The item name goes under the custom "content" key, not a standard param.
        bundle.putString("content", item_name)

        Log.i("Firebase", "selectcontent: $item_id , $item_name , $content_type")

        logFirebase(context, FirebaseAnalytics.Event.SELECT_CONTENT)
    }

    /**
     * Screen 이름을 직접 등록한다.
     */
    fun screenview(context: Context, name: String) {
        bundle.putString("screen_name", name)

        Log.i("Firebase", "screenview: $name")

        logFirebase(context, "screen_view")
    }
}
