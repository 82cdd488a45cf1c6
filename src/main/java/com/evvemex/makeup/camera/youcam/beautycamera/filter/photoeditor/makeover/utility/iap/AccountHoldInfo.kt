/*
 * Holds one account-hold record that Gson fills from JSON; the private token can only be read
 * through decodeToken, which passes it to StringXORer.decode with DEFAULT_KEY, while purchaseId
 * can only be set by parsing.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.perfectcorp.billing.StringXORer

internal class AccountHoldInfo private constructor() {

    companion object Parser {
        fun parse(json: String): AccountHoldInfo {
            return Gson().fromJson(json, AccountHoldInfo::class.java)
        }
    }

    @SerializedName(value = "token")
    private var token: String? = null

    @SerializedName(value = "purchaseId")
    var purchaseId: String? = null
        private set

    fun decodeToken(): String {
        return StringXORer.decode(token, StringXORer.DEFAULT_KEY)
    }
}
