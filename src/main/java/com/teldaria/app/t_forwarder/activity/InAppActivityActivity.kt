/*
 * Handles one monthly subscription through the Play Billing client and reports verified purchases
 * to the app. onCreate builds the client and connects. Once setup succeeds, it loads the current
 * purchases and looks up the subscription's details, which makePurchase needs before it can start
 * a purchase. Purchases from the purchase flow, from refreshPurchases and from restorePurchase's
 * history query are each checked against the embedded RSA key. Bad ones disable premium and good
 * ones send their token to the backend check, and new purchases are also acknowledged. An intent
 * flag lets the activity finish itself once the purchase status has been handled.
 */
package com.teldaria.app.t_forwarder.activity

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.teldaria.app.t_forwarder.App
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

abstract class InAppActivityActivity : BaseActivity(), PurchasesUpdatedListener {

    /**
     * Set from the "need_to_check_iap" intent extra; when true, the activity finishes as soon as a
     * purchase list has been fully handled.
     */
    private var finishAfterGettingIAPStatus = false
    /**
     * True once handlePurchases or handleHistoryPurchases runs past its loop; refreshPurchases
     * resets it to false before querying again.
     */
    private var isPurchaseHandled = false

    private val TAG = "InApp"
    private val BASE_64_ENCODED_PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAh5vK85Mw+Rwb9NtpPT4gAGHdJ6V2bM+zzRpiqTJ9GzYDtrxvFC8U7jxRAHEuv7SQeLal6jDJX2X87iBmTYcZXQuAm5AOtXAff9I/7j25uGVg7PVZEMHis3Qn3sA3RpaUrkuzdi3RAR3uhy/LfEC2CGi0KxGumcanGowabyhSbMf2vQanNocQ8qnrL8+3uULKzhyje7qWz2gT5yUkUHY7DTfv+uNYsll5+Xlj04w2J3COO5fGp6IiwWWW6gA1ZmEtUz798ooo7od8YsBStowmog6HtTw0mLId5xg/HvfVfwRxk3KPeGCKlv2xJYICY2U33SIcbJZ9P5WxGihOCsYKFQIDAQAB"
    val SKU = "com.teldaria.app.t_forwarder.1_month"

    lateinit var billingClient: BillingClient
    /**
     * Stays null until the details query returns a match; makePurchase does nothing while it is
     * null.
     */
    var skuDetail: SkuDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResponseCode: BillingResult) {
                // Any other setup result leaves skuDetail null and purchases unchecked until a
                // later refreshPurchases call.
                if (billingResponseCode.responseCode == BillingResponseCode.OK) {
                    refreshPurchases()

                    val skuDetailParams = SkuDetailsParams.newBuilder()
                    val skuList = listOf(SKU)
                    skuDetailParams.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
                    // A null list leaves skuDetail null; if the list holds the SKU more than once,
                    // findLast keeps the last entry.
                    billingClient.querySkuDetailsAsync(skuDetailParams.build()) { _, skuDetailsList ->
                        skuDetail = skuDetailsList?.findLast { SKU == it?.sku }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.e("error", "onBillingServiceDisconnected")
            }
        })
    }

    /**
     * Opens the Play purchase screen over this activity; the outcome arrives later through
     * onPurchasesUpdated.
     */
    fun makePurchase() {
        if (skuDetail != null) {
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetail!!)
            billingClient.launchBillingFlow(this, billingFlowParams.build())
        }
    }

    fun restorePurchase() {
        // History records are re-verified and sent to the backend but never acknowledged, unlike
        // live purchases.
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS) { _, list ->
            handleHistoryPurchases(list)
        }
    }

    override fun onPurchasesUpdated(response: BillingResult, purchases: MutableList<Purchase>?) {
        // Only OK results reach handlePurchases; cancelled or other codes are just logged, so the
        // handled flag and the finish check are untouched.
        when (response.responseCode) {
            BillingResponseCode.OK -> handlePurchases(purchases)
            BillingResponseCode.USER_CANCELED -> Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
            else -> Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: ${response.responseCode}")
        }
    }

    private fun handleHistoryPurchases(purchases: List<PurchaseHistoryRecord>?) {
        // Because apply is inline, the return exits this method. An empty list therefore never
        // sets isPurchaseHandled and never finishes, while a null list skips the loop and still
        // does.
        purchases?.apply {
            if (isEmpty()) {
                return
            }
            for (purchase in this) {
                handleHistoryPurchase(purchase)
            }
        }
        isPurchaseHandled = true
        if (finishAfterGettingIAPStatus) {
            finish()
        }
    }

    private fun handleHistoryPurchase(purchase: PurchaseHistoryRecord) {
        val purchaseData = purchase.originalJson
        val signature = purchase.signature

        // A failed check disables premium for the whole app at once, whatever the other records in
        // the same list contain.
        if (!verifyValidSignature(purchaseData, signature)) {
            Log.i(TAG, "Got a purchase: $purchase; but signature is bad. Skipping...")
            App.instance.disablePremium()
            return
        }
        Log.d(TAG, "Got a verified purchase: $purchase")
        Log.d(TAG, "Purchase token: ${purchase.purchaseToken}")

        // Need to confirm premium on server
        App.instance.checkPurchaseOnBE(purchase.purchaseToken)
    }

    private fun handlePurchases(purchases: List<Purchase>?) {
        // Same flow as handleHistoryPurchases: an empty list returns before the flag is set, while
        // a null list is still marked as handled.
        purchases?.apply {
            if (isEmpty()) {
                return
            }
            for (purchase in this) {
                handlePurchase(purchase)
            }
        }
        isPurchaseHandled = true
        if (finishAfterGettingIAPStatus) {
            finish()
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        val purchaseData = purchase.originalJson
        val signature = purchase.signature

        if (!verifyValidSignature(purchaseData, signature)) {
            Log.i(TAG, "Got a purchase: $purchase; but signature is bad. Skipping...")
            App.instance.disablePremium()
            return
        }
        Log.d(TAG, "Got a verified purchase: $purchase")
        Log.d(TAG, "Purchase token: ${purchase.purchaseToken}")

        // Only PURCHASED items are acknowledged, and the acknowledge result is ignored; pending
        // purchases still have their token sent to the backend check below.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) {}
        }

        // Need to confirm premium on server
        App.instance.checkPurchaseOnBE(purchase.purchaseToken)
    }

    /**
     * Decodes the embedded key as an X.509 RSA public key and checks the purchase JSON's UTF-8
     * bytes against the decoded signature with SHA1withRSA. Empty data or signature returns false
     * without decoding. Malformed Base64 (IllegalArgumentException) and key or signature errors
     * are logged and also return false, so only the key-content check above can throw.
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR", false)) {
            throw RuntimeException("Please update your app's public key at: BASE_64_ENCODED_PUBLIC_KEY")
        }
        if (signedData.isEmpty() || signature.isEmpty()) {
            return false
        }
        return try {
            val keyBytes = Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT)
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes))
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(publicKey)
            verifier.update(signedData.toByteArray(Charsets.UTF_8))
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: GeneralSecurityException) {
            Log.e(TAG, "Signature verification failed", e)
            false
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Signature verification failed", e)
            false
        }
    }

    /**
     * The new intent replaces the flag. If a purchase list was already handled, the activity
     * finishes at once; otherwise it finishes after the next list is handled.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        finishAfterGettingIAPStatus = intent?.getBooleanExtra("need_to_check_iap", false) ?: false
        if (isPurchaseHandled && finishAfterGettingIAPStatus) {
            finish()
        }
    }

    /**
     * queryPurchases returns its result directly, so handlePurchases runs, and may finish the
     * activity, before this method returns.
     */
    fun refreshPurchases() {
        isPurchaseHandled = false
        val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        handlePurchases(purchasesResult.purchasesList)
    }

    /**
     * Callback for code that must react when the premium state turns on or off.
     */
    interface PremiumListener { fun onPremiumChanged(isPremium: Boolean) }
}
