/*
 * Parses a purchase JSON string into typed fields and keeps the raw text and signature alongside
 * them; the constructor throws JSONException when the text is not a JSON object.
 */
package com.teldaria.app.t_forwarder.utils

import org.json.JSONException
import org.json.JSONObject

class PurchaseWrapper @Throws(JSONException::class) constructor(itemType: String, jsonPurchaseInfo: String, signature: String) {
    var itemType: String = itemType
        /**
         * Setters are internal, so only code in this module can change a parsed value.
         */
        internal set
    var originalJson: String = jsonPurchaseInfo
        internal set
    var orderId: String
        internal set
    var packageName: String
        internal set
    var sku: String
        internal set
    var purchaseTime: Long
        internal set
    var expiryTimeMillis: Long
        internal set
    var purchaseState: Int
        internal set
    var developerPayload: String
        internal set
    var token: String
        internal set
    var isAutoRenewing: Boolean
        internal set
    var signature: String
        internal set

    init {
        val jo = JSONObject(originalJson)

        // Missing keys yield defaults instead of errors: an empty string, zero or false.
        orderId = jo.optString("orderId")
        packageName = jo.optString("packageName")
        sku = jo.optString("productId")
        purchaseTime = jo.optLong("purchaseTime")
        expiryTimeMillis = jo.optLong("expiryTimeMillis")
        purchaseState = jo.optInt("purchaseState")
        developerPayload = jo.optString("developerPayload")
        // Falls back to purchaseToken when token is absent, so {"purchaseToken":"abc"} gives
        // "abc".
        token = jo.optString("token", jo.optString("purchaseToken"))
        isAutoRenewing = jo.optBoolean("autoRenewing")
        this.signature = signature
    }

    override fun toString(): String {
        return "PurchaseInfo(type:$itemType):$originalJson"
    }
}
