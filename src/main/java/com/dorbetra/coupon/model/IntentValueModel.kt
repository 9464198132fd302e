/*
 * Carries contents_id, category_id and url, each starting as empty String.
 */
package com.dorbetra.coupon.model

import java.io.Serializable

class IntentValueModel : Serializable {
    var contents_id = ""
    var category_id = ""
    var url = ""
}
