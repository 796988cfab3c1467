/*
 * Runs the subscription purchase screen on top of the Play Billing client. onCreate builds the
 * listeners, init creates the client and starts connecting, and a successful setup triggers a
 * query for the three subscription products through the handler. Tapping buy launches the billing
 * flow for the product picked in the radio group, loading products first if none are cached.
 * Purchase results arrive in purchasesUpdatedListener. It either reports an already acknowledged
 * purchase or acknowledges it through handlePurchase, and on success both paths post the purchase
 * on the bus tag and close the screen. connectionNum serves as both the connected flag and the
 * retry counter.
 */
package com.melteto.pdfexpert.activity

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.melteto.pdfexpert.R
import com.melteto.pdfexpert.utils.ActionHelper
import com.melteto.pdfexpert.utils.BUS_TAG_BUY_STATE_PURCHASED
import com.melteto.pdfexpert.utils.showInterstitialAd
import com.melteto.pdfexpert.view.getLoadingDialog

class SellActivity : AppCompatActivity() {
    /**
     * Holds the product details from the latest non-empty query. subscribe looks up the chosen
     * product here and refills the list when it is empty.
     */
    var skuDetailsList = arrayListOf<SkuDetails>()
    lateinit var billingClient: BillingClient
    lateinit var loadingDialog: Dialog
    lateinit var purchasesUpdatedListener: PurchasesUpdatedListener
    lateinit var billingClientStateListener: BillingClientStateListener
    lateinit var acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener
    /**
     * 0 means the last setup succeeded. clientConnection increments it on each attempt, so it also
     * counts failed attempts and selects the reConnect delay.
     */
    var connectionNum = 0
    // what 0: reconnect to Google Play, what 1: load the subscription options
    val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 0) {
                clientConnection()
            } else if (msg.what == 1) {
                querySku(false)
            }
        }
    }
    /**
     * Holds the last purchase recorded by the purchases listener or handlePurchase, and is posted
     * on the bus once acknowledged. purchaseTime is stored alongside it.
     */
    var temPurchase: Purchase? = null
    var purchaseTime = 0L
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sell)
        BarUtils.setStatusBarLightMode(this, false)
        BarUtils.transparentStatusBar(this)
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById<ImageView>(R.id.iv_close))
        loadingDialog = getLoadingDialog(this, null)
        setListener()
        // setListener must run first, because init hands purchasesUpdatedListener to the client
        // builder and connecting uses billingClientStateListener, both lateinit.
        init()
        ActionHelper.doAction("sellpage")
    }

    private fun setListener() {
        purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult: BillingResult, list: MutableList<Purchase>? ->
                LogUtils.i("PurchasesUpdatedListener:" + GsonUtils.toJson(billingResult) + "===>" + GsonUtils.toJson(list))
                loadingDialog.dismiss()
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !list.isNullOrEmpty()) {
                    // Set only by an acknowledged purchase. After the loop, temPurchase holds
                    // whichever purchase was handled last, which may be one sent to
                    // handlePurchase.
                    var purchased = false
                    list.forEach {
                        if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            if (it.isAcknowledged) {
                                purchaseTime = it.purchaseTime
                                temPurchase = it
                                purchased = true
                            } else {
                                // Unacknowledged entries, and entries not in the PURCHASED state,
                                // are acknowledged here. The acknowledge listener then posts the
                                // purchase and finishes on success.
                                handlePurchase(it)
                            }
                        } else {
                            handlePurchase(it)
                        }
                    }
                    if (purchased) {
                        BusUtils.post(
                            BUS_TAG_BUY_STATE_PURCHASED,
                            temPurchase!!
                        )
                        finish()
                    }
                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    ToastUtils.showShort("Transaction cancelled")
                    showInterstitialAd(this)
                } else {
                    ToastUtils.showShort(billingResult.debugMessage)
                }
            }

        billingClientStateListener = object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                reConnect()
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                loadingDialog.dismiss()
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Resetting the count marks the client as connected for buy and restarts the
                    // backoff for any later disconnect.
                    connectionNum = 0
                    // Products are loaded with doSub false, so no purchase flow starts on its own.
                    handler.sendEmptyMessage(1)
                } else {
                    reConnect()
                }
            }
        }


        acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener {
            loadingDialog.dismiss()
            if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                ActionHelper.doAction("buy_success")
                LogUtils.i("buy_success")
                temPurchase?.let { it1 ->
                    BusUtils.post(
                        BUS_TAG_BUY_STATE_PURCHASED,
                        it1
                    )
                }
                ToastUtils.showShort("success")
                finish()
            } else {
                ToastUtils.showShort(it.debugMessage)
            }
        }
        setOnClickListener()
    }

    private fun reConnect() {
        if (!isFinishing) {
            // Each attempt is counted before it runs. A failure after attempt 1 waits 5 s, after
            // attempt 2 waits 60 s and after attempt 3 waits 5 min; from attempt 4 on, no retry is
            // scheduled. A disconnect after a successful setup (count 0) waits 5 s.
            when (connectionNum) {
                0, 1 ->
                    handler.sendEmptyMessageDelayed(0, 1000L * 5)
                2 ->
                    handler.sendEmptyMessageDelayed(0, 1000L * 60)
                3 ->
                    handler.sendEmptyMessageDelayed(0, 1000L * 60 * 5)
            }
        }
    }

    private fun setOnClickListener() {
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.tv_btn_buy).setOnClickListener {
            buy()
        }
        findViewById<ImageView>(R.id.iv_resume_purchase).setOnClickListener {
            buy()
        }
    }

    private fun buy() {
        // Any nonzero count means setup has not succeeded. Tapping buy then starts another
        // attempt, which also raises the count and so lengthens the next retry delay.
        if (connectionNum == 0) {
            subscribe()
        } else {
            ToastUtils.showShort("Google Play not connected.")
            clientConnection()
        }
    }


    private fun init() {
        BusUtils.register(this)
        // Every purchase result from the billing flow is delivered to the purchasesUpdatedListener
        // set here.
        billingClient =
            BillingClient.newBuilder(this).setListener(purchasesUpdatedListener)
                .enablePendingPurchases().build()
        clientConnection()
    }

    private fun clientConnection() {
        if (!isFinishing) {
            loadingDialog.show()
            // The count is raised before connecting, so a failed setup sees this attempt's number
            // in reConnect.
            connectionNum++
            billingClient.startConnection(billingClientStateListener)
        }
    }


    private fun subscribe() {
        // With nothing cached, querySku(true) calls back into subscribe after a non-empty result.
        // An empty result only shows a toast, so this cannot loop.
        if (skuDetailsList.isEmpty()) {
            querySku(true)
            return
        }
        val sku = when (findViewById<RadioGroup>(R.id.rg_vip).checkedRadioButtonId) {
            R.id.rb_vip_month -> "pdfexpert_month"
            R.id.rb_vip_half_year -> "pdfexpert_halfyear"
            R.id.rb_vip_year -> "pdfexpert_year"
            else -> ""
        }
        // If no radio button is checked, the empty id matches no product and the method ends at
        // the "no options-" toast.
        val skuDetails = skuDetailsList.find {
            it.sku == sku
        }
        if (skuDetails == null) {
            ToastUtils.showShort("no options-$sku")
            return
        }
        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        // The returned response code is discarded; outcomes come back through
        // purchasesUpdatedListener.
        billingClient.launchBillingFlow(this, flowParams).responseCode
    }

    private fun querySku(doSub: Boolean) {
        billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        loadingDialog.show()

        val skuList = ArrayList<String>()
        skuList.add("pdfexpert_month")
        skuList.add("pdfexpert_halfyear")
        skuList.add("pdfexpert_year")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetails ->
            loadingDialog.dismiss()
            // The billing result code is not examined, and an empty or null list keeps the
            // previous cache.
            if (skuDetails == null || skuDetails.isEmpty()) {
                ToastUtils.showShort("no options")
            } else {
                // The list is replaced wholesale, so repeated queries do not duplicate entries.
                skuDetailsList.clear()
                skuDetailsList.addAll(skuDetails)
                if (doSub) {
                    subscribe()
                }
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Stored before the asynchronous acknowledge so its listener can post this purchase.
        purchaseTime = purchase.purchaseTime
        temPurchase = purchase
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        loadingDialog.show()
        billingClient.acknowledgePurchase(
            acknowledgePurchaseParams,
            acknowledgePurchaseResponseListener
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the billing connection and the bus registration made in init.
        billingClient.endConnection()
        BusUtils.unregister(this)
    }

    override fun onBackPressed() {
        // The real back navigation runs only in the callback given to showInterstitialAd, so
        // leaving the screen depends on that helper invoking it.
        showInterstitialAd(this) {
            super.onBackPressed()
        }
    }


}
