/*
 * Shows a subscription upgrade screen with week, month and year plan tiles, and starts a Google
 * Play Billing purchase for the plan the user selects. colorIt highlights one tile and stores its
 * code in whichBut, and onClick reads whichBut when the upgrade button is pressed. onCreate
 * subscribes to the billing lifecycle's purchase updates and hands each unacknowledged purchase to
 * eventCheckUpgrade. eventCheckUpgrade posts the purchase to the backend; on a paid answer it
 * acknowledges the purchase, writes the plan into static BaseActivity fields, logs analytics and
 * calls setSku on the UI thread. setSku then greys out and disables the tiles covered by the
 * current plan, so it depends on the views bound in onCreateView.
 */
package com.dratelio.securevpn.activities;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dratelio.DrawerLocker;
import com.dratelio.HelperClass;
import com.dratelio.securevpn.R;
import com.dratelio.securevpn.util.iap.BillingClientLifecycle;
import com.onesignal.OneSignal;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeFragmentSecond extends BaseFragment implements View.OnClickListener {

    private static final String DIALOG_TAG = "dialog";
    private static final String TAG = "ringo";

    /**
     * Selected plan code: 1 for month, 7 for week, 12 for year. It starts at 12 to match the
     * colorIt(12) call in onCreateView, and only colorIt changes it.
     */
    private Integer whichBut = 12;
    private RelativeLayout upgradeToPremiumLayout;
    private Button back;
    private RelativeLayout onemo, oneweek, oneyear, oneyear_third_ver, oneweek_third_ver, onemo_third_ver;
    /**
     * Tile backgrounds that colorIt and setSku change in place to show selection: drawable1 comes
     * from the month tile, drawable2 from the week tile and drawable3 from the year tile.
     */
    private GradientDrawable drawable1, drawable2, drawable3, drawable4,
            drawable1_third_v,drawable2_third_v,drawable3_third_v,drawable4_third_v;
    private TextView year_price, year_num, one_m_num, week_num, one_month_save, week_price, one_m_price, year_save, week_save,
    cur_plan_week_third_v, year_price_third_ver, year_num_third_ver, one_m_num_third_ver, week_num_third_ver, one_month_save_third_ver,
    week_price_third_ver, one_m_price_third_ver, year_save_third_ver;

    private TextView userCommentString1_third_v,userCommentString2_third_v,authorNameString1_third_v,authorNameString2_third_v,
            commentDateString1_third_v,commentDateString2_third_v;

    private TextView curr_oneyear_third_ver;
    private Button upgrade,upgrade_third_v;
    private TextView curr_oneyear, curr_oneweek, curr_onemo;
    /**
     * Billing lifecycle obtained in onCreate. It supplies purchase updates and also launches
     * billing flows and acknowledges purchases.
     */
    private BillingClientLifecycle billingClientLifecycle;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Activity captured in onCreate. It is later used as the request queue context and to post
     * setSku back to the UI thread from the network callback.
     */
    private FragmentActivity upgradeContext;
    private TextView start7daysfree;
    private String seven_days;
    private TextView userCommentString1,userCommentString2,authorNameString1,authorNameString2,
            commentDateString1,commentDateString2;


    //SKU's
    private static final String MONTH_SKU = "month.hotvpn.com";
    /**
     * Product IDs, together with MONTH_SKU. purchase matches them against the keys of
     * HelperClass.skusWithSkuDetails, and eventCheckUpgrade matches them against a purchase's
     * first SKU.
     */
    private static final String WEEK_SKU = "week.hotvpn.com";
    private static final String YEAR_SKU = "year.hotvpn.com";


    /**
     * Verifies a purchase with the backend before granting it, by posting a form with skutoken,
     * skuplan and appname. The response must have isSuccessful true and a payload that parses as a
     * JSON object holding paymentState. The purchase counts as paid only when paymentState is 1 or
     * 2 and the Play state is PURCHASED.
     */
    private void eventCheckUpgrade(final Purchase purchase, final FragmentActivity activity) {
        // A new Volley queue is created on every call rather than shared.
        RequestQueue queue = Volley.newRequestQueue(activity);
        String url = HelperClass.backendUrl + "/adminApi/getPaidContent/";
        if (getActivity() != null) {
            DrawerLocker activity1 = (DrawerLocker) getActivity();
            // Locks the drawer while verification runs. Both the success and error listeners
            // unlock it again, provided the fragment is still attached.
            activity1.setDrawerEnabled(false);
        }

        StringRequest getRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // parseBoolean on the string form accepts a boolean true or the text
                            // "true" in any case. A missing key throws JSONException, which is
                            // caught below.
                            if (Boolean.parseBoolean(jsonObject.get("isSuccessful").toString())) {
                                // The payload is turned into text and parsed again, so it may
                                // arrive either as a nested object or as a JSON string.
                                String payload = jsonObject.get("payload").toString();
                                JSONObject paymentStateJson = new JSONObject(payload);
                                Log.d("izno", "paymentState: " + paymentStateJson);
                                // paymentState is read through its string form, so both 1 and "1"
                                // give 1.
                                Integer paymentState = Integer.parseInt(paymentStateJson.get("paymentState").toString());
                                // Example: paymentState 2 with a PURCHASED purchase is paid.
                                // paymentState 0 grants, acknowledges and logs nothing; only the
                                // drawer is unlocked.
                                boolean paid = (paymentState == 1 || paymentState == 2)
                                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                                if (paid) {
                                    // Only the first SKU of the purchase is considered, the same
                                    // one sent as skuplan.
                                    String sku = purchase.getSkus().get(0);
                                    // Acknowledged only after the backend confirms payment. The
                                    // error listener below acknowledges without granting anything.
                                    billingClientLifecycle.acknowledgePurchase(purchase.getPurchaseToken());
                                    // These static BaseActivity fields carry the plan state.
                                    // setSku compares currentSKU against plan names such as
                                    // "1YEAR", "1MONTH" and "1WEEK".
                                    BaseActivity.currentSKUToken = purchase.getPurchaseToken();

                                    // Tags the OneSignal user with the key "VIP" and the SKU as
                                    // its value.
                                    OneSignal.sendTag("VIP", sku);
                                    BaseActivity.currentSKU = BaseActivity.getPlanBySKU(sku);
                                    BaseActivity.experyDate = BaseActivity.calculateExperyDate(sku);
                                    BaseActivity.currentSKUPlan = sku;
                                    BaseActivity.premiumServers = true;

                                    Bundle params = new Bundle();
                                    // Revenue logging covers two cases. A month SKU with
                                    // paymentState 1 logs 13 USD to Facebook and Firebase. A year
                                    // SKU with paymentState 2 logs a trial start of 0 USD. Every
                                    // other combination, such as a week SKU, logs nothing here.
                                    if (sku.equals(MONTH_SKU) && (paymentState == 1) && (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)) {
                                        params.putString("item_name", "1MONTH");
                                        logger.logPurchase(BigDecimal.valueOf(13), Currency.getInstance("USD"), params);
                                        params.putDouble("value", 13.00);
                                        params.putString("currency", "USD");
                                        FirebaseAnalytics.getInstance(getContext()).logEvent("all_subscribtion_no_trial", params);

                                    } else if (sku.equals(YEAR_SKU) && (paymentState == 2)) {
                                        // Passes the order ID, the token and the plan name just
                                        // stored in BaseActivity.currentSKU.
                                        newpurchase(purchase.getOrderId(), purchase.getPurchaseToken(), BaseActivity.currentSKU, activity);

                                        logStartTrialEvent(purchase.getOrderId(), "USD", 0.00);
                                        // The Adjust event carries a plan partner parameter, zero
                                        // revenue and the order ID, which Adjust uses to drop
                                        // duplicate events.
                                        AdjustEvent adjustEvent = new AdjustEvent("6l5jrw");
                                        adjustEvent.addPartnerParameter("plan", "1Year");
                                        adjustEvent.setRevenue(0, "USD");
                                        adjustEvent.setOrderId(purchase.getOrderId());
                                        Adjust.trackEvent(adjustEvent);
                                    }
                                    // Volley delivers responses on the main thread by default; in
                                    // that case runOnUiThread runs setSku immediately.
                                    upgradeContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setSku();
                                        }
                                    });
                                }

                            }
                        } catch (JSONException e) {
                            // JSON errors are only printed, and the drawer is still unlocked
                            // afterwards.
                            e.printStackTrace();
                        }
                        if (getActivity() != null) {
                            DrawerLocker activity = (DrawerLocker) getActivity();
                            activity.setDrawerEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or HTTP error the purchase is acknowledged, but no plan
                        // state is set and setSku is not called.
                        billingClientLifecycle.acknowledgePurchase(purchase.getPurchaseToken());
                        if (getActivity() != null) {
                            DrawerLocker activity1 = (DrawerLocker) getActivity();
                            activity1.setDrawerEnabled(true);
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Matches getParams, which Volley encodes as a form body.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("skutoken", purchase.getPurchaseToken());
                // Uses the first SKU, as the response handler does.
                params.put("skuplan", purchase.getSkus().get(0));
                params.put("appname", "HOTVPN");

                return params;
            }
        };
        queue.add(getRequest);
    }


    /**
     * Shows the current plan from BaseActivity.currentSKU. A year plan disables the upgrade button
     * and every tile and labels the year badge CURRENT PLAN. A month plan disables the week and
     * month tiles, and a week plan disables the week tile. A null or unknown value changes
     * nothing, because the literal comes first in equals. Must only run after onCreateView has
     * bound the views.
     */
    private void setSku() {
        if ("1YEAR".equals(BaseActivity.currentSKU)) {
            upgrade.setEnabled(false);
            oneyear.setEnabled(false);
            oneweek.setEnabled(false);
            onemo.setEnabled(false);
            curr_oneyear.setText("CURRENT PLAN");
            curr_oneyear.setBackgroundResource(R.drawable.shape_up_black);
            curr_oneweek.setVisibility(View.INVISIBLE);
            curr_onemo.setVisibility(View.INVISIBLE);
            // Grey fill marks the year tile as the plan already owned.
            drawable3.setColor(Color.parseColor("#f2f2f2"));
        } else if ("1MONTH".equals(BaseActivity.currentSKU)) {
            oneweek.setEnabled(false);
            onemo.setEnabled(false);
            curr_oneweek.setVisibility(View.INVISIBLE);
            curr_onemo.setVisibility(View.VISIBLE);
            curr_oneyear.setVisibility(View.INVISIBLE);
            drawable2.setColor(Color.parseColor("#f2f2f2"));
        } else if ("1WEEK".equals(BaseActivity.currentSKU)) {
            oneweek.setEnabled(false);
            curr_oneweek.setVisibility(View.VISIBLE);
            curr_oneyear.setVisibility(View.INVISIBLE);
            drawable1.setColor(Color.parseColor("#f2f2f2"));
        }
    }

    @Override
    public void onClick(View v) {
        // Empty bundle, so the Firebase events below carry no parameters.
        Bundle bundle = new Bundle();

        switch (v.getId()) {
            default:break;
            case R.id.one_year_rl:
                // Each tile passes its plan code to colorIt: 12 for year, 1 for month, 7 for week.
                if (oneyear.isClickable()) {
                    colorIt(12);
                }
                break;
            case R.id.one_month_rl:
                if (onemo.isClickable()) {
                    colorIt(1);
                }
                break;
            case R.id.one_week_rl:
                if (oneweek.isClickable()) {
                    colorIt(7);
                }
                break;
            case R.id.change_plan:
                // setSku disables this button for year subscribers, so they cannot purchase here.
                // A whichBut value other than 1, 12 or 7 starts no purchase.
                if (upgrade.isEnabled()) {
                    if (whichBut == 1) {
                        mFirebaseAnalytics.logEvent("purchaseMonthUpgradeWithoutReviews", bundle);
                        purchase(MONTH_SKU);

                    } else if (whichBut == 12) {
                        mFirebaseAnalytics.logEvent("purchaseYearUpgradeWithoutReviews", bundle);
                        purchase(YEAR_SKU);

                    } else if (whichBut == 7) {
                        mFirebaseAnalytics.logEvent("purchaseWeekUpgradeWithoutReviews", bundle);
                        purchase(WEEK_SKU);
                    }
                }
                break;
            case R.id.arrow_back:
                // Shows the action bar again unless the "message" argument is "from location". The
                // arguments must be set, or this throws.
                if (!"from location".equals(getArguments().getString("message"))) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                }
                // Pops this fragment off the back stack synchronously.
                FragmentManager fm = getFragmentManager();
                fm.popBackStackImmediate();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // logger is inherited, and both logPurchase and logStartTrialEvent2 use it.
        logger = AppEventsLogger.newLogger(getActivity());
        upgradeContext = getActivity();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(upgradeContext);
        // Needs the fragment to be attached so that getActivity is non-null here.
        billingClientLifecycle = BillingClientLifecycle.getInstance(getActivity().getApplication());

        // Observing with the fragment as lifecycle owner means updates arrive only while it is
        // started, and the observer is removed when it is destroyed.
        billingClientLifecycle.purchaseUpdateEvent.observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purchases) {
                // Only unacknowledged purchases go to the backend, so ones already acknowledged
                // are not checked again.
                if (purchases.size() != 0) {
                    for (Purchase purchase : purchases) {
                        if (!purchase.isAcknowledged()) {
                            eventCheckUpgrade(purchase, upgradeContext);
                            if (HelperClass.skusWithSkuDetails == null) {
                                return;
                            }
                            for (Map.Entry<String, SkuDetails> mapEntry : HelperClass.skusWithSkuDetails.getValue().entrySet()) {
                                if (mapEntry.getKey().equals(purchase.getSkus())) {
                                    SkuDetails skuDetails = mapEntry.getValue();
                                }

                            }

                        }
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the view.
        View v = inflater.inflate(R.layout.panth_upgrade_frag_second_version, container, false);

        Bundle bundle = new Bundle();
        // Logs a screen-view event every time the view is created.
        mFirebaseAnalytics.logEvent("screenViewUpgradeWithoutReviews", bundle);

        onemo = v.findViewById(R.id.one_month_rl);
        oneweek = v.findViewById(R.id.one_week_rl);
        oneyear = v.findViewById(R.id.one_year_rl);
        upgradeToPremiumLayout = v.findViewById(R.id.upgradeToPremium);

        seven_days = "7 Days FREE\n1 Year - $6.99/Mo";

        // The casts require each tile background to be a GradientDrawable, or they throw
        // ClassCastException.
        drawable1 = (GradientDrawable) onemo.getBackground();
        drawable2 = (GradientDrawable) oneweek.getBackground();
        drawable3 = (GradientDrawable) oneyear.getBackground();

        back = v.findViewById(R.id.arrow_back);
        back.setOnClickListener(this);



        year_num = v.findViewById(R.id.year_num);
        week_num = v.findViewById(R.id.one_week_num);
        one_m_num = v.findViewById(R.id.one_months_num);
        one_month_save = v.findViewById(R.id.one_month_sav);
        year_price = v.findViewById(R.id.price_year_tv);
        week_price = v.findViewById(R.id.one_week_dol);
        one_m_price = v.findViewById(R.id.one_months_dol);
        year_save = v.findViewById(R.id.one_year_sav);
        week_save = v.findViewById(R.id.six_months_sav);
        curr_onemo = v.findViewById(R.id.cur3_tv);
        curr_oneweek = v.findViewById(R.id.cur1_tv);
        curr_oneyear = v.findViewById(R.id.cur_tv);
        drawable4 = (GradientDrawable) curr_oneyear.getBackground();
        upgrade = v.findViewById(R.id.change_plan);
        upgrade.setOnClickListener(this);
        oneyear.setOnClickListener(this);
        onemo.setOnClickListener(this);
        oneweek.setOnClickListener(this);


        // Hides the action bar unless the "message" argument is "from activity"; in that case the
        // upgrade banner is removed instead.
        if (!"from activity".equals(getArguments().getString("message"))) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } else {
            upgradeToPremiumLayout.setVisibility(View.GONE);
        }

        // colorIt selects the year tile first, then setSku greys the tiles covered by the current
        // plan. For example, a monthly subscriber sees year selected and month and week disabled.
        colorIt(12);
        setSku();
        return v;
    }


    /**
     * Highlights one tile with a 6px light-grey stroke, white fill and purple text. The other
     * tiles get no stroke, a grey fill and dark text. The code is then stored in the field
     * whichBut, which the parameter shadows. Codes other than 1, 7 and 12 change nothing, not even
     * whichBut.
     */
    public void colorIt(int whichBut) {

        switch (whichBut) {


            case 1:

                drawable1.setStroke(6, Color.parseColor("#d8d8d8"));
                drawable1.setColor(Color.parseColor("#ffffff"));

                one_m_num.setTextColor(Color.parseColor("#aa3ef6"));
                one_m_price.setTextColor(Color.parseColor("#aa3ef6"));
                one_month_save.setTextColor(Color.parseColor("#aa3ef6"));

                drawable2.setStroke(0, 0);
                drawable2.setColor(Color.parseColor("#f2f2f2"));

                drawable3.setStroke(0, 0);
                drawable3.setColor(Color.parseColor("#f2f2f2"));

                week_num.setTextColor(Color.parseColor("#262022"));
                week_price.setTextColor(Color.parseColor("#262022"));

                year_num.setTextColor(Color.parseColor("#262022"));
                year_price.setTextColor(Color.parseColor("#262022"));
                year_save.setTextColor(Color.parseColor("#262022"));

                curr_oneyear.setBackgroundResource(R.drawable.shape_upgrade_black);

                this.whichBut = 1;

                break;

            case 7:

                // The month tile and the year text are reset only while the month tile is enabled.
                // When setSku has disabled it, they keep their earlier styling.
                if (onemo.isEnabled()) {
                    one_m_num.setTextColor(Color.parseColor("#262022"));
                    one_m_price.setTextColor(Color.parseColor("#262022"));
                    one_month_save.setTextColor(Color.parseColor("#262022"));

                    week_num.setTextColor(Color.parseColor("#aa3ef6"));
                    week_price.setTextColor(Color.parseColor("#aa3ef6"));

                    drawable1.setStroke(0, 0);
                    drawable1.setColor(Color.parseColor("#f2f2f2"));
                    year_num.setTextColor(Color.parseColor("#262022"));
                    year_price.setTextColor(Color.parseColor("#262022"));
                    year_save.setTextColor(Color.parseColor("#262022"));

                    curr_oneyear.setBackgroundResource(R.drawable.shape_upgrade_black);
                }
                drawable2.setStroke(6, Color.parseColor("#d8d8d8"));
                drawable2.setColor(Color.parseColor("#ffffff"));

                drawable3.setStroke(0, 0);
                drawable3.setColor(Color.parseColor("#f2f2f2"));

                this.whichBut = 7;

                break;

            case 12:

                // The month and week backgrounds are reset only when enabled, which keeps the grey
                // that setSku gave to disabled tiles. The text colours below are reset regardless.
                if (onemo.isEnabled()) {

                    drawable1.setStroke(0, 0);
                    drawable1.setColor(Color.parseColor("#f2f2f2"));

                }
                if (oneweek.isEnabled()) {

                    drawable2.setStroke(0, 0);
                    drawable2.setColor(Color.parseColor("#f2f2f2"));

                }

                week_num.setTextColor(Color.parseColor("#262022"));
                week_price.setTextColor(Color.parseColor("#262022"));

                year_num.setTextColor(Color.parseColor("#aa3ef6"));
                year_price.setTextColor(Color.parseColor("#aa3ef6"));
                year_save.setTextColor(Color.parseColor("#aa3ef6"));

                // The year badge uses shape_upgrade while the year tile is selected and
                // shape_upgrade_black otherwise.
                curr_oneyear.setBackgroundResource(R.drawable.shape_upgrade);


                one_m_num.setTextColor(Color.parseColor("#262022"));
                one_m_price.setTextColor(Color.parseColor("#262022"));
                one_month_save.setTextColor(Color.parseColor("#262022"));

                drawable3.setStroke(6, Color.parseColor("#d8d8d8"));
                drawable3.setColor(Color.parseColor("#ffffff"));

                this.whichBut = 12;

                break;
        }

    }
    
    /**
     * Converts dp to pixels, rounding to the nearest whole pixel. Example: 10dp at density 2.75
     * gives 27.5 + 0.5 = 28.0, which becomes 28.
     */
    public Integer conversion(float a) {
        final float scale = getResources().getDisplayMetrics().density;
        int pixels = (int) (a * scale + 0.5f);

        return pixels;
    }


    /**
     * Logs a Facebook start-trial event with the price as its value to sum and the order ID and
     * currency as parameters.
     */
    public void logStartTrialEvent2(String orderID, String currency, double price) {

        Bundle params = new Bundle();
        params.putString("fb_order_id", orderID); // Transaction ID
        params.putString("fb_currency", currency);
        logger.logEvent(AppEventsConstants.EVENT_NAME_START_TRIAL, price, params);
    }

    /**
     * Starts the Play purchase flow for the given SKU. Without a store connection it shows a toast
     * and returns. It needs the fragment attached for getActivity.
     */
    public void purchase(String SKU) {

        if (!BaseActivity.isConnected_to_store) {
            Toast.makeText(getActivity().getApplicationContext(), "Please, connect to the Play Store to continue the purchase.", Toast.LENGTH_LONG).show();
            return;
        }

        BillingFlowParams flowParams = null;

        if (HelperClass.skusWithSkuDetails == null) {
            return;
        }

        // Looks up the cached SkuDetails for the SKU. Map keys are unique, so at most one entry
        // matches.
        for (Map.Entry<String, SkuDetails> mapEntry : HelperClass.skusWithSkuDetails.getValue().entrySet()) {
            if (mapEntry.getKey().equals(SKU)) {
                flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(mapEntry.getValue()).build();
            }
        }

        // If the SKU has no details yet, or the ID is unknown, nothing happens and the user sees
        // no message.
        if (flowParams != null) {
            billingClientLifecycle.launchBillingFlow(getActivity(), flowParams);
        }
    }
}
