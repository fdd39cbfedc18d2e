/*
 * Shows a screen offering one subscription and a support-email button, and follows up each new
 * unacknowledged purchase. onCreate observes the billing client's purchase updates. Each
 * unacknowledged purchase is posted to the backend by eventCheckSeven and, when its SKU details
 * are cached, reported to Adjust. A successful backend reply acknowledges the purchase, stores the
 * plan in BaseActivity's static fields and sends trial analytics. A successful reply or a network
 * error then replaces this fragment with MainFragment. Both the purchase button and the observer
 * read HelperClass.skusWithSkuDetails, so those SKU details must be loaded first.
 */
package com.dratelio.securevpn.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustPlayStoreSubscription
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.dratelio.HelperClass
import com.dratelio.securevpn.R
import com.dratelio.securevpn.util.iap.BillingClientLifecycle
import com.onesignal.OneSignal
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own View.OnClickListener, so both buttons wired in onCreateView share one onClick
 * dispatcher.
 */
class SorryFragment  : BaseFragment(), View.OnClickListener {

    /**
     * Obtained in onCreate. It launches purchases in purchase and acknowledges them once the
     * backend confirms.
     */
    private lateinit var billingClientLifecycle: BillingClientLifecycle
    /**
     * Hosting activity captured in onCreate, which the Volley callbacks use to reach the UI
     * thread.
     */
    private lateinit var sorryContext: FragmentActivity
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * Verifies a purchase by POSTing its token and first SKU to the backend as form fields, then
     * applies the reply. When isSuccessful is true, the purchase is acknowledged and the plan is
     * stored before moving to MainFragment. A network error also moves on, but with no plan
     * stored. A reply with isSuccessful false, or one that fails to parse, leaves the screen as it
     * is.
     */
    private fun eventCheckSeven(purchase: Purchase, fragmentActivity: FragmentActivity) {
        //Request a string response from the provided URL.
        val queue = Volley.newRequestQueue(fragmentActivity)

        val stringRequest = object : StringRequest(
            Request.Method.POST, HelperClass.backendUrl + "/adminApi/getPaidContent/",
            Response.Listener<String>
            { response ->
                try {
                    // The payload is read with toString and parsed again, which works whether the
                    // server sends it as a nested object or as a JSON-encoded string.
                    val obj = JSONObject(response)
                    // Any text other than true, ignoring case, counts as failure and skips every
                    // update below.
                    val status = obj["isSuccessful"].toString().toBoolean()
                    if (status){
                        val payload = obj["payload"].toString()
                        val obj = JSONObject(payload)
                        Log.d("izno", "paymentState: $obj")
                        // paymentState picks the branch below, where 2 is handled as a started
                        // free trial.
                        val paymentState = obj["paymentState"].toString().toInt()
                        // Only the first SKU of the purchase drives the plan lookups, the tag and
                        // the trial branch.
                        val sku = purchase.skus[0]
                        // Acknowledgement waits for the backend reply, and the observer in
                        // onCreate forwards only purchases still unacknowledged.
                        billingClientLifecycle.acknowledgePurchase(purchase.purchaseToken)
                        BaseActivity.currentSKUToken = purchase.purchaseToken
                        // Tags the push-notification user with the SKU under the key VIP.
                        OneSignal.sendTag("VIP", sku)
                        // Plan name and expiry are both derived from the same SKU through
                        // BaseActivity's helpers.
                        BaseActivity.currentSKU = BaseActivity.getPlanBySKU(sku)
                        BaseActivity.experyDate = BaseActivity.calculateExperyDate(sku)
                        BaseActivity.currentSKUPlan = sku
                        BaseActivity.premiumServers = true
                        val bundle = Bundle()
                        // Trial analytics are sent only for this SKU, the same one the subscribe
                        // button buys.
                        if (sku == "retriv.hotvpn.com") {
                            if (paymentState == 1 && purchase.purchaseState == 1) {
                            } else if (paymentState == 2) {
                                //Free Trial Started
                                newpurchase(purchase.orderId, purchase.purchaseToken, BaseActivity.currentSKU, fragmentActivity)
                                // A started trial is reported with zero revenue in USD.
                                logStartTrialEvent(purchase.orderId,"USD",0.00)
                                //Adjust implementation
                                val event = AdjustEvent("6l5jrw")
                                event.addPartnerParameter("plan", "1Year")
                                event.setRevenue(0.00, "USD")
                                event.orderId = purchase.orderId
                                //Adjust SDK Start trial
                                Adjust.trackEvent(event)
                            }
                        }
                        // The lifecycle check avoids committing a transaction after the fragment
                        // has stopped, which would fail once state is saved.
                        sorryContext.runOnUiThread {
                            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && fragmentManager != null) {
                                activity!!.supportFragmentManager
                                    .beginTransaction()
                                    .setCustomAnimations(
                                        R.anim.slide_in_up,
                                        R.anim.slide_out_up
                                    )
                                    .replace(
                                        R.id.fragment_container,
                                        MainFragment(),
                                        "onb_frag"
                                    )
                                    .commit()
                            }
                        }
                    }

                } catch (e: JSONException) {
                    // Parse errors are only printed, and the user stays on this screen.
                    e.printStackTrace()
                }
            },
            Response.ErrorListener {
                // A failed request still moves the user on to MainFragment, but no plan fields are
                // set.
                sorryContext.runOnUiThread {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && fragmentManager != null) {
                        activity!!.supportFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(
                                R.anim.slide_in_up,
                                R.anim.slide_out_up
                            )
                            .replace(
                                R.id.fragment_container,
                                MainFragment(),
                                "onb_frag"
                            )
                            .commit()
                    }
                }
            }) {
            // Declares the body as form-encoded, which is how Volley sends the map from getParams.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Content-Type"] = "application/x-www-form-urlencoded"
                return params
            }

            // Body fields for the backend lookup: the token, the first SKU and a fixed app name.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["skutoken"] = purchase.purchaseToken
                params["skuplan"] = purchase.skus[0]
                params["appname"] = "HOTVPN"
                return params
            }
        }
        // Queuing starts the request asynchronously, so the method returns before any reply
        // arrives.
        queue.add(stringRequest)

    }

    /**
     * Routes the two button clicks, and any other view or a null view is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.subscrib_but -> {
                // handle button 1 click
                purchase("retriv.hotvpn.com")
            }
            R.id.contact_but -> {
                // handle button 2 click
                write_us()
            }
        }
    }

    /**
     * Needs an attached FragmentActivity host, because both activity!! and the cast of context
     * throw without one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // with facebook
        logger = AppEventsLogger.newLogger(activity!!)
        sorryContext = context as FragmentActivity


        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(sorryContext)

        // Get the billing client instance.
        billingClientLifecycle = BillingClientLifecycle.getInstance(activity!!.application)

        // Track changes to the status of the user's entitlement, like a subscription.
        // Observe this event only while the activity is in the foreground so the app starts the
        // purchase flow only when the activity is visible.
        billingClientLifecycle.purchaseUpdateEvent.observe(this) { it ->
            it.let { purchases ->
                if (purchases.isNotEmpty())
                    for (item: Purchase in purchases) {
                        // Acknowledged purchases are skipped, so a purchase the backend already
                        // confirmed is not posted again.
                        if (!item.isAcknowledged) {
                            // Called when a purchase update event occurs.
                            var skuDetailsReport: SkuDetails? = null
                            // The backend check starts before the Adjust report and runs
                            // asynchronously alongside it.
                            eventCheckSeven(purchase = item, sorryContext)
                            // Without cached SKU details the whole observer returns, so later
                            // purchases in the same update are neither verified nor reported.
                            if (HelperClass.skusWithSkuDetails == null) {
                                return@observe
                            }
                            // Map keys are unique, so at most one entry matches the purchase's
                            // first SKU.
                            for ((key, value) in HelperClass.skusWithSkuDetails.value!!) {
                                if (key == item.skus[0]) {
                                    skuDetailsReport = value
                                }
                            }
                            // A purchase whose SKU has no cached details still gets the backend
                            // check, but no Adjust subscription report.
                            if (skuDetailsReport != null) {
                                // Create an Adjust PlayStore Subscription instance
                                val subscription = AdjustPlayStoreSubscription(
                                    skuDetailsReport.priceAmountMicros,
                                    skuDetailsReport.priceCurrencyCode,
                                    item.skus[0],
                                    item.orderId,
                                    item.signature,
                                    item.purchaseToken)
                                // Set the purchase time.
                                subscription.purchaseTime = item.purchaseTime
                                // The price comes from the cached details in micros, sent together
                                // with the purchase's signature and token.
                                Adjust.trackPlayStoreSubscription(subscription)
                            }
                        }
                    }
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated without attaching, and the fragment manager adds it to the
        // container.
        val view = inflater.inflate(
            R.layout.panth_sorry_layout,
            container,
            false
        )
        view.findViewById<Button>(R.id.contact_but).setOnClickListener(this)
        view.findViewById<Button>(R.id.subscrib_but).setOnClickListener(this)
        return view
    }


    /**
     * Starts the store purchase flow for the given SKU. It stops with a toast when the store
     * connection flag is false, and silently when the SKU details are not cached. For example,
     * plan "retriv.hotvpn.com" with no map key of that name leaves billingFlowParams null, and
     * nothing is launched.
     */
    fun purchase(plan : String){
        if (!BaseActivity.isConnected_to_store){
            Toast.makeText(
                this.activity!!.applicationContext,
                "Please, connect to the Play Store to continue the purchase.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        if (HelperClass.skusWithSkuDetails == null) {
            return
        }
        var billingFlowParams: BillingFlowParams? = null
        for ((key, value) in HelperClass.skusWithSkuDetails.value!!) {
            if (key == plan){
                billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(value)
                    .build()
            }
        }
        if (billingFlowParams != null) {
            billingClientLifecycle
                .launchBillingFlow(this.activity, billingFlowParams)
        }
    }

    /**
     * Opens a mail app with a prefilled support message. If the package lookup fails, the version
     * name falls back to an empty string. If no app can handle the intent, the exception is
     * swallowed and nothing is shown.
     */
    fun write_us() {
        var versionName = ""

        try {
            val pInfo = context!!.packageManager.getPackageInfo(context!!.packageName, 0)
            versionName = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        var emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:")
        val i = Intent(Intent.ACTION_SEND)
        i.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>("contact@support-mail.example"))
        i.putExtra(Intent.EXTRA_SUBJECT, "Contact support")
        // The leading blank lines leave room for the user's message above the device details.
        i.putExtra(Intent.EXTRA_TEXT, """
                
                
                
                Please do not remove content below.
                
                AppVersion : HotVPN $versionName
                App Device : ${MainActivity.deviceName}
                Platform: Android
                
                """.trimIndent())
        // The mailto ACTION_SENDTO selector limits the chooser to email apps, while the
        // ACTION_SEND intent carries the recipient, subject and body.
        i.selector = emailIntent
        try {
            startActivity(Intent.createChooser(i, "Send email..."))
        } catch (ex: ActivityNotFoundException) {
        }
    }
}
