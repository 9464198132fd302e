/*
 * Declares one callback that passes on a request code and a result code.
 */
package com.dorbetra.coupon.activity

interface FragmentResultListener {
    fun onFragmentResult(requestCode: Int, resultCode: Int)

}
