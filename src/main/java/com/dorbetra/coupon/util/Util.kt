package com.dorbetra.coupon.util

/**
 * Declares no members. The helpers in this package are top-level functions.
 */
class Util
