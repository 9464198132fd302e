/*
 * Bundles a TextView, ImageView and LinearLayout as fixed references; not Serializable, unlike the
 * other models.
 */
package com.dorbetra.coupon.model

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class MenuViewModel(
    val textView: TextView,
    val imageView: ImageView,
    val container: LinearLayout
)
