/*
 * Keeps the Application instance in a static field when it is constructed, so applicationContext()
 * can reach it; calling that before creation throws.
 */
package com.dorbetra.coupon.util

import android.app.Application
import android.content.Context

class SingletonContext : Application() {

    init {
        instance = this
    }

    companion object {
        private var instance: SingletonContext? = null

        fun applicationContext(): Context {
            return instance!!.applicationContext
        }
    }
}
