/*
 * Hosts the bottom-navigation screen and keeps a process-wide subscription status up to date
 * through the Play billing client. onCreate builds the dialog and listeners, then init wires
 * navigation, builds the billing client and starts a connection. A successful setup posts message
 * 1 to the main-thread handler, which queries subscriptions and rewrites the companion fields. A
 * failed setup or a disconnect schedules message 0 after a growing delay to reconnect, and message
 * 2 announces a state change on the bus and refreshes the ad view. connectionNum links these
 * steps: it is zero only after a successful setup, and while it is nonzero queryPurchases
 * reconnects instead of querying.
 */
package com.melteto.pdfexpert.activity

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.ui.NavigationUI
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.BusUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melteto.pdfexpert.R
import com.melteto.pdfexpert.utils.BUS_TAG_BUY_STATE_PURCHASED
import com.melteto.pdfexpert.utils.isPurchased
import com.melteto.pdfexpert.utils.updateAdView
import com.melteto.pdfexpert.view.FixFragmentNavigator
import com.melteto.pdfexpert.view.getLoadingDialog

class MainActivity : AppCompatActivity() {
    private lateinit var navController: NavController
    lateinit var billingClient: BillingClient
    lateinit var purchasesUpdatedListener: PurchasesUpdatedListener
    lateinit var billingClientStateListener: BillingClientStateListener
    lateinit var acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener
    lateinit var loadingDialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        BarUtils.setStatusBarLightMode(this, true)
        BarUtils.transparentStatusBar(this)
        // The dialog must exist before setListener and init run, because the setup listener and
        // clientConnection both show or dismiss it.
        loadingDialog = getLoadingDialog(this, null)
        // This has to come before init, because the billing client builder reads
        // purchasesUpdatedListener and an unset lateinit would throw.
        setListener()
        init()
    }

    fun setListener() {
        purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult: BillingResult, list: MutableList<Purchase>? ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !list.isNullOrEmpty()) {
                    for (purchase in list) {
                        //todo handle purchase
                    }
                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    ToastUtils.showShort("Transaction cancelled")
                } else {
                    ToastUtils.showShort(billingResult.debugMessage)
                }
            }
        billingClientStateListener = object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Every setup outcome closes the dialog that clientConnection opened.
                loadingDialog.dismiss()
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Resetting the counter lets queryPurchases go ahead, and message 1 runs that
                    // query on the main thread.
                    connectionNum = 0
                    handler.sendEmptyMessage(1)
                } else {
                    reConnect()
                }
            }

            override fun onBillingServiceDisconnected() {
                reConnect()
            }
        }
        acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener {
            // Only an OK acknowledgement marks the subscription as active, and message 2 then
            // spreads the new state.
            if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                //此处处理订阅成功之后的逻辑
                LogUtils.i("buy_success")
                purchased = true
                handler.sendEmptyMessage(2)
            }
        }
    }

    /**
     * Waits according to connectionNum, which clientConnection has already incremented. A
     * disconnect after a success (0) or a first failure (1) waits 5 s, a second failure waits 60 s
     * and a third waits 5 min. From the fourth failure on, no retry is scheduled until
     * queryPurchases, for example from onResume, calls clientConnection again.
     */
    private fun reConnect() {
        if (isFinishing) return
        when (connectionNum) {
            0, 1 -> handler.sendEmptyMessageDelayed(0, 1000 * 5)
            2 -> handler.sendEmptyMessageDelayed(0, 1000 * 60)
            3 -> handler.sendEmptyMessageDelayed(0, 1000 * 60 * 5)
        }
    }


    private fun init() {
        BusUtils.register(this)
        val hostFragment = supportFragmentManager.findFragmentById(R.id.fragment_host)
        navController = Navigation.findNavController(this, R.id.fragment_host)
        // The custom navigator uses the host fragment's child manager, and it is registered before
        // setGraph so the graph's destinations can resolve to it.
        navController.navigatorProvider.addNavigator(
            FixFragmentNavigator(this, hostFragment!!.childFragmentManager, R.id.fragment_host)
        )
        navController.setGraph(R.navigation.nav_main)
        NavigationUI.setupWithNavController(findViewById<BottomNavigationView>(R.id.bnv_main), navController)
        // A null tint list makes the menu icons show in their own colors instead of being tinted.
        findViewById<BottomNavigationView>(R.id.bnv_main).itemIconTintList = null
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
        clientConnection()
    }

    /**
     * Runs on the main looper, so work triggered from billing callbacks reaches the UI thread: 0
     * reconnects, 1 queries purchases, 2 announces the state and updates ads.
     */
    val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0 -> {
                    clientConnection()
                }
                1 -> {
                    queryPurchases()
                }
                2 -> {
                    BusUtils.post(BUS_TAG_UPDATE_PURCHASE_STATE)
                    updateAdView()
                }
            }
        }
    }

    private fun clientConnection() {
        if (isFinishing) return
        loadingDialog.show()
        // The counter counts attempts made since the last successful setup, which the backoff in
        // reConnect reads.
        connectionNum++
        billingClient.startConnection(billingClientStateListener)
    }

    var connectionNum: Int = 0

    private fun queryPurchases() {
        // A nonzero count means no setup has succeeded since the last reset. A call here, such as
        // onResume during a backoff wait, starts an attempt right away instead of querying.
        if (connectionNum != 0) {
            clientConnection()
            return
        }
        loadingDialog.show()
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { billingResult, purchases ->
            loadingDialog.dismiss()
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // The shared fields are cleared first, so after the loop they hold only an
                // acknowledged, purchased subscription from this result.
                purchased = false
                purchaseTime = 0L
                productId = ""
                if (purchases.isEmpty()) {
                    if (intent.getBooleanExtra("TurnToSell", false)) {
                        // Nothing is purchased: the sell page opens.
                        isPurchased(this)
                        // Removing the extra means a later resume will not open the sell page
                        // again.
                        intent.removeExtra("TurnToSell")
                    }
                } else {
                    for (purchase in purchases) {
                        when (purchase.purchaseState) {
                            Purchase.PurchaseState.PENDING -> {
                                //todo:用户正在支付
                                handlePurchase(purchase)
                            }
                            Purchase.PurchaseState.PURCHASED -> {
                                if (purchase.isAcknowledged) {
                                    purchased = true
                                    purchaseTime = purchase.purchaseTime
                                    productId = GsonUtils.toJson(purchase.skus)
                                } else {
                                    handlePurchase(purchase)
                                }
                            }
                            else -> {
                                //todo:未支付成功&待定
                                handlePurchase(purchase)
                            }
                        }
                    }
                }
                // This is posted after every OK query, including an empty one, so listeners also
                // learn when the status has been cleared.
                handler.sendEmptyMessage(2)
            } else {
                if (intent.getBooleanExtra("TurnToSell", false)) {
                    // No purchase could be found: the sell page opens.
                    isPurchased(this)
                    intent.removeExtra("TurnToSell")
                }
            }
        }
    }

    // Records the purchase and acknowledges it with the billing client
    private fun handlePurchase(purchase: Purchase) {
        // Time and product are recorded for any state, but acknowledgement is requested only for
        // PURCHASED; pending and other states return here.
        purchaseTime = purchase.purchaseTime
        productId = GsonUtils.toJson(purchase.skus)
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener)
    }

    @BusUtils.Bus(tag = BUS_TAG_BUY_STATE_PURCHASED, threadMode = BusUtils.ThreadMode.MAIN)
    fun purchase(purchase: Purchase) {
        purchased = true
        purchaseTime = purchase.purchaseTime
        productId = GsonUtils.toJson(purchase.skus)
        handler.sendEmptyMessage(2)
    }

    override fun onResume() {
        super.onResume()
        // Checks again each time the activity returns to the foreground, which also retries the
        // connection if the last setup failed.
        queryPurchases()
    }

    override fun onDestroy() {
        super.onDestroy()
        BusUtils.unregister(this)
        billingClient.endConnection()
    }

    /**
     * These fields are static and shared by the whole process. productId holds the purchase's SKU
     * list as JSON text, and it is empty when nothing is owned.
     */
    companion object {
        const val BUS_TAG_UPDATE_PURCHASE_STATE = "update_purchase_state"
        var purchased: Boolean = false
        var purchaseTime: Long = 0L
        var productId: String = ""
    }
}
