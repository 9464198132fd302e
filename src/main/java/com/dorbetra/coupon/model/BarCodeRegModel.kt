/*
 * Serializable holder for one external_id string, set by the constructor.
 */
package com.dorbetra.coupon.model

import java.io.Serializable

class BarCodeRegModel : Serializable {

    lateinit var external_id:String;

    constructor(external_id:String) {
        this.external_id = external_id;
    }

}
