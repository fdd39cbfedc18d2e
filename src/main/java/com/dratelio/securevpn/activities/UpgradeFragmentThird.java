/*
 * Shows a weekly, monthly and yearly subscription picker, starts a Play Billing purchase for the
 * chosen plan, then verifies and records each new purchase with the app backend. onCreateView
 * binds the plan rows, preselects the yearly row through colorIt and then lets setSku lock or
 * relabel rows for the plan held in BaseActivity.currentSKU. onClick turns row taps into whichBut
 * and the purchase button into purchase(). Purchases reported to the BillingClientLifecycle
 * observer registered in onCreate go through eventCheckUpgrade, which posts the token to the
 * backend, acknowledges it, updates the static plan state in BaseActivity and logs analytics. It
 * then chains Volley calls: UpdateDBPurchase for logged-in users, or UpdateDBPurchaseWithOrderID
 * followed by checkIfOrderIDInDB otherwise, with UpdateReceiptList adding a receipt for non-trial
 * purchases.
 */
package com.dratelio.securevpn.activities;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustPlayStoreSubscription;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every click listener set in onCreateView is this fragment, so all taps arrive in onClick and are
 * told apart by view id.
 */
public class UpgradeFragmentThird extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "devlog";
    private RelativeLayout oneweek;
    private TextView curr_oneyear;
    private String seven_days;
    private TextView curr_oneweek;
    private TextView curr_onemo;
    private GradientDrawable drawable1;
    private GradientDrawable drawable2;
    private GradientDrawable drawable3;
    private RelativeLayout oneweek_third_ver;
    private GradientDrawable drawable3_third_v;
    private TextView cur_plan_week_third_v;
    private GradientDrawable drawable4;
    private RelativeLayout oneyear;
    private TextView start7daysfree;
    private RelativeLayout curr_oneyear_third_ver;
    private TextView year_price_third_ver;
    private TextView year_num_third_ver;
    private TextView year_save_third_ver;
    private TextView one_m_num_third_ver;
    private TextView one_m_price_third_ver;
    private TextView one_month_save_third_ver;
    private TextView week_num_third_ver;
    private TextView week_price_third_ver;
    private RelativeLayout oneyear_third_ver;
    private RelativeLayout onemo;
    private RelativeLayout onemo_third_ver;
    private Button upgrade_third_v;
    private GradientDrawable drawable4_third_v;
    private LayerDrawable drawable2_third_v;
    private LayerDrawable drawable1_third_v;
    private TextView userCommentString1;
    private TextView userCommentString1_third_v;
    private TextView userCommentString2;
    private TextView userCommentString2_third_v;
    private LinearLayout linearLayoutReviews;
    private FirebaseAnalytics mFirebaseAnalytics;
    private TextView authorNameString1;
    private TextView authorNameString1_third_v;
    private TextView authorNameString2_third_v;
    private TextView authorNameString2;
    private TextView commentDateString1;
    private TextView commentDateString1_third_v;
    private TextView commentDateString2;
    private TextView commentDateString2_third_v;
    private TextView year_num;
    private TextView year_price;
    private TextView year_save;
    private TextView one_m_num;
    private TextView one_m_price;
    private TextView one_month_save;
    private TextView week_num;
    private TextView week_price;
    private TextView week_save;
    /**
     * Selected plan code read by the purchase button: 12 means yearly, 1 monthly, 7 weekly. It
     * starts at 12 to match the colorIt(12) call at the end of onCreateView, and colorIt is the
     * only method that changes it.
     */
    private Integer whichBut = 12;
    private Button upgrade;
    private Button back;
    private RelativeLayout upgradeToPremiumLayout;
    /**
     * Host activity captured in onCreate. The billing observer passes it to eventCheckUpgrade as
     * the Volley context, and the success handler there uses it for runOnUiThread.
     */
    private FragmentActivity upgradeContext;

    /**
     * Shared billing wrapper obtained in onCreate from the application. It is used to launch the
     * purchase flow and to acknowledge purchase tokens after the backend check.
     */
    private BillingClientLifecycle billingClientLifecycle;
    private static final String DIALOG_TAG = "dialog";

    /**
     * Maps a store SKU id to the plan label sent to the backend. Any id not listed is returned
     * unchanged, so "year.hotvpn.com" becomes "hotvpn.1Year" while an already mapped label such as
     * "hotvpn.1Year" passes straight through. A null id throws, because a switch on a String
     * dereferences it.
     */
    public static String getPlanByPurchase(String skuID) {

        String res;
        switch (skuID) {
            case "week.hotvpn.com":
                res = "hotvpn.1Week";
                break;
            case "month.hotvpn.com":
                res = "hotvpn.1Month";
                break;
            case "year.hotvpn.com":
                res = "hotvpn.1Year";
                break;
            case "6months.hotvpn.com":
                res = "6MONTHS";
                break;
            default:
                res = skuID;
                break;
        }
        return res;
    }

    /**
     * Builds a display date such as "March D, Y" from the parts ("Y", "03", "D"). The month must
     * be a two-digit string with a leading zero to be replaced by its English name. Any other
     * month text, including an empty string, is appended exactly as given.
     */
    private StringBuilder setDateFormat(String year, String month, String day) {
        StringBuilder sb = new StringBuilder(40);
        switch (month) {
            case "01":
                month = "January";
                break;
            case "02":
                month = "February";
                break;
            case "03":
                month = "March";
                break;
            case "04":
                month = "April";
                break;
            case "05":
                month = "May";
                break;
            case "06":
                month = "June";
                break;
            case "07":
                month = "July";
                break;
            case "08":
                month = "August";
                break;
            case "09":
                month = "September";
                break;
            case "10":
                month = "October";
                break;
            case "11":
                month = "November";
                break;
            case "12":
                month = "December";
                break;
        }
        // The comma directly follows the day and a space separates it from the year, so empty
        // parts produce " , ".
        sb.append(month);
        sb.append(" ").append(day).append(",").append(" ").append(year);
        return sb;
    }

    /**
     * Adjusts the plan rows to the plan the user already holds, read from the static
     * BaseActivity.currentSKU. It must run after onCreateView has bound the views. It runs at the
     * end of onCreateView and again after a purchase is confirmed. A value other than the three
     * handled codes leaves the rows as colorIt last styled them.
     */
    private void setSku() {
        if ("1YEAR".equals(BaseActivity.currentSKU)) {
            // With a yearly plan every row and the purchase button are disabled, and the yearly
            // row is relabelled "Current plan" with all rows on the unselected background.
            upgrade_third_v.setEnabled(false);
            oneyear_third_ver.setEnabled(false);
            oneweek_third_ver.setEnabled(false);
            onemo_third_ver.setEnabled(false);
            curr_oneyear_third_ver.setVisibility(View.INVISIBLE);
            year_save_third_ver.setText("Current plan");
            one_month_save_third_ver.setVisibility(View.INVISIBLE);
            oneweek_third_ver.setBackgroundResource(R.drawable.layout_upgrade_third_version);
            onemo_third_ver.setBackgroundResource(R.drawable.layout_upgrade_third_version);
            oneyear_third_ver.setBackgroundResource(R.drawable.layout_upgrade_third_version);
            year_price_third_ver.setTextColor(Color.parseColor("#262022"));
            year_num_third_ver.setTextColor(Color.parseColor("#262022"));
            year_save_third_ver.setTextColor(Color.parseColor("#262022"));
            week_num_third_ver.setTextColor(Color.parseColor("#C5C3C3"));
            week_price_third_ver.setTextColor(Color.parseColor("#C5C3C3"));
            one_m_num_third_ver.setTextColor(Color.parseColor("#C5C3C3"));
            one_m_price_third_ver.setTextColor(Color.parseColor("#C5C3C3"));
            one_month_save_third_ver.setTextColor(Color.parseColor("#C5C3C3"));


        } else if ("1MONTH".equals(BaseActivity.currentSKU)) {
            // With a monthly plan the weekly and monthly rows are locked and the yearly row stays
            // selectable.
            oneweek_third_ver.setEnabled(false);
            onemo_third_ver.setEnabled(false);
            // colorIt(12) runs first so the yearly row is highlighted; the lines after it then
            // override the weekly row's background and text colours and hide the week badge.
            colorIt(12);
            oneweek_third_ver.setBackgroundResource(R.drawable.layout_upgrade_third_version);
            week_num_third_ver.setTextColor(Color.parseColor("#C5C3C3"));
            week_price_third_ver.setTextColor(Color.parseColor("#C5C3C3"));
            cur_plan_week_third_v.setVisibility(View.INVISIBLE);
            one_month_save_third_ver.setText("Current plan");
            curr_oneyear_third_ver.setVisibility(View.INVISIBLE);
        } else if ("1WEEK".equals(BaseActivity.currentSKU)) {
            // With a weekly plan only the weekly row is locked. Its "current plan" badge is shown
            // and the yearly row is preselected.
            cur_plan_week_third_v.setVisibility(View.VISIBLE);
            curr_oneyear_third_ver.setVisibility(View.INVISIBLE);
            oneweek_third_ver.setEnabled(false);
            colorIt(12);

        }
    }

    /**
     * Picks a star image for each of the two review cards. Only ratings of exactly 4, 4.5 or 5 map
     * to a drawable. Any other value leaves the result at 0, and that card's image is not touched.
     * The images are looked up through getActivity(), so the fragment must be attached with its
     * view in the activity hierarchy.
     */
    private void setStars(double r1, double r2) {
        Integer res1 = 0;
        Integer res2 = 0;

        Integer _4_stars = R.drawable.ic_4stars;
        Integer _5_stars = R.drawable.ic_5stars;
        Integer _4andHalf_stars = R.drawable.ic_4andhalfstars;

        if (r1 == 4) {
            res1 = _4_stars;
        } else if (r1 == 4.5) {
            res1 = _4andHalf_stars;

        } else if (r1 == 5) {
            res1 = _5_stars;
        }
        Log.d("stars", String.valueOf(res1));

        // A result of 0 means no rating matched, since no drawable id is 0.
        if (res1 != 0) {
            ImageView imageView = getActivity().findViewById(R.id.starsImageView1_third_v);
            imageView.setImageResource(res1);
        }

        if (r2 == 4) {
            res2 = _4_stars;
        } else if (r2 == 4.5) {
            res2 = _4andHalf_stars;

        } else if (r2 == 5) {
            res2 = _5_stars;
        }
        Log.d("stars", String.valueOf(res1));

        if (res2 != 0) {
            ImageView imageView2 = getActivity().findViewById(R.id.starsImageView2_third_v);
            imageView2.setImageResource(res2);
        }
    }

    /**
     * Re-formats a date string from the given pattern into the backend pattern "yyyy-MM-dd
     * HH:mm:ss Z", using the default time zone and locale for both. A ParseException is swallowed
     * and leaves result null, and formatting a null Date then throws instead of returning.
     */
    public static String calculateExperyDateForDB(String exp, String format) {

        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date result = null;
        try {
            result = sdf.parse(exp);

        } catch (ParseException ex) {
        }
        // The literal space between the quotes separates date and time, and Z writes the offset as
        // in +0000.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss Z");
        String inputText = inputFormat.format(result);

        return inputText;
    }

    /**
     * Verifies one unacknowledged purchase with the backend and then applies it. It POSTs the
     * token and SKU as form fields. On a successful reply it acknowledges the token, stores the
     * new plan in BaseActivity's static fields, forwards the purchase to the database methods by
     * SKU, login state and payment state, logs analytics, and finally refreshes the rows with
     * setSku.
     */
    private void eventCheckUpgrade(Purchase param_feature, FragmentActivity param_feature_upgradeContext) {
        Purchase feature = param_feature;
        // This local shadows the upgradeContext field. The Volley calls below use the parameter,
        // while the runOnUiThread call further down names the field explicitly.
        FragmentActivity upgradeContext = param_feature_upgradeContext;

        final Purchase finalFeature = feature;

        RequestQueue my_req = Volley.newRequestQueue(upgradeContext);
        String url = HelperClass.backendUrl + "/adminApi/getPaidContent/";

        // The drawer stays locked while the request is in flight. Both listeners unlock it again,
        // each only if the fragment is still attached.
        if (getActivity() != null)
            ((DrawerLocker) getActivity())
                    .setDrawerEnabled(false);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);

                            // The reply must be a JSON object whose isSuccessful value reads as
                            // the text "true" and whose payload field is itself a JSON object. Any
                            // other reply skips all purchase handling, but the drawer is still
                            // unlocked below.
                            Boolean successful = Boolean.parseBoolean(obj.get("isSuccessful").toString());
                            if (successful) {
                                //success


                                String payload = obj.get("payload").toString();

                                JSONObject payloadJS = new JSONObject(payload);
                                Log.d("izno", "paymentState: " + payloadJS);


                                // Payment state decides the branches below: 1 is treated as a paid
                                // purchase and 2, checked only for the yearly SKU, as a trial.
                                Integer paymentState = Integer.parseInt(payloadJS.get("paymentState").toString());

                                // Only the first SKU of the purchase is considered, both here and
                                // in the form fields sent to the backend.
                                String sku = finalFeature.getSkus().get(0).toString();
                                Log.d("upgrade", "trace555purchase");
                                Log.d("upgrade", "trace555purchase " + sku);
                                Log.d("upgrade", "trace555purchase " + payloadJS);
                                // The token is acknowledged as soon as the backend reports
                                // success, before any database update is attempted. A failure in
                                // those later calls does not undo the acknowledgement.
                                billingClientLifecycle.acknowledgePurchase(finalFeature.getPurchaseToken());

                                BaseActivity.currentSKUToken = finalFeature.getPurchaseToken();

                                OneSignal.sendTag("VIP", sku);

                                // These static fields are read elsewhere, for example by setSku
                                // and by purchase's account checks, so they must be set before
                                // setSku runs at the end of this handler.
                                BaseActivity.currentSKU = BaseActivity.getPlanBySKU(sku);
                                BaseActivity.experyDate = BaseActivity.calculateExperyDate(sku);
                                Log.d("upgrade", "trace555purchaseSku " + sku);
                                Log.d("upgrade", "trace555purchaseSku2 " + BaseActivity.experyDate);
                                BaseActivity.currentSKUPlan = sku;
                                BaseActivity.premiumServers = true;

                                String price = "";
                                // skuPlan is already a plan label, and the database methods map it
                                // again through getPlanByPurchase, which returns it unchanged.
                                String skuPlan = getPlanByPurchase(sku);

                                String orderId = (String) payloadJS.get("orderId");
                                Log.d("upgrade", "trace555orderID" + orderId);
                                Log.d("upgrade", "trace555orderID " + orderId);

                                String priceCurrencyCode = (String) payloadJS.get("priceCurrencyCode");
                                // The casts require the payload to hold orderId and
                                // priceCurrencyCode as strings and autoRenewing as a boolean.
                                // Otherwise a ClassCastException escapes the JSONException catch
                                // below.
                                Boolean autoRenewing = (Boolean) payloadJS.get("autoRenewing");
                                String expiry_Date = BaseActivity.experyDate;

                                Log.d(TAG, "trace purchaseToken onResponse: " + payloadJS);

                                try {
                                    String priceAmountMicros = (String) payloadJS.get("priceAmountMicros");
                                    // Micros are divided with integer division, so "12990000"
                                    // gives "12". A non-string value, or one above
                                    // Integer.MAX_VALUE such as "3000000000", throws into the
                                    // catch, and price stays the empty string.
                                    price = String.valueOf(Integer.parseInt(priceAmountMicros) / 1000000);
                                    Log.d("upgrade", "trace555error" + priceAmountMicros);
                                    Log.d("upgrade", "trace555error" + price);
                                } catch (Exception invalid) {
                                    Log.d("upgrade", "trace555error" + invalid);
                                }

                                // This one Bundle collects the monthly purchase parameters, first
                                // item_name for the purchase log and then value and currency for
                                // the Firebase event.
                                Bundle params = new Bundle();

                                // Monthly purchase: handled only when the backend reports payment
                                // state 1 and Play reports the purchase as PURCHASED.
                                if (sku.equals("month.hotvpn.com") && (paymentState == 1) && finalFeature.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    Log.d("trc", "tracefff+ " + BaseActivity.isLogin);

                                    // Logged-in users are updated by email. Otherwise the record
                                    // is keyed by the device order id, which then leads to
                                    // checkIfOrderIDInDB.
                                    if (BaseActivity.isLogin) {
                                        //login

                                        Log.d("trc", "tracefff+ ");
                                        UpdateDBPurchase(false, "Google play", price, priceCurrencyCode, autoRenewing, BaseActivity.email, skuPlan, orderId, expiry_Date, upgradeContext);

                                    } else {
                                        //no login
                                        Log.d("trc", "tracefff2+ ");
                                        UpdateDBPurchaseWithOrderID(false, "Google play", price, priceCurrencyCode, autoRenewing, BaseActivity.email, skuPlan, orderId, expiry_Date, upgradeContext);
                                    }


                                    params.putString("item_name", "1MONTH");
                                    // The logged revenue is the fixed amount 13 in USD, not the
                                    // price parsed from the payload.
                                    logger.logPurchase(BigDecimal.valueOf(13), Currency.getInstance("USD"), params);

                                    params.putDouble("value", 13.00);
                                    params.putString("currency", "USD");
                                    FirebaseAnalytics.getInstance(getContext()).logEvent("all_subscribtion_no_trial", params);

                                } else if (sku.equals("week.hotvpn.com") && (paymentState == 1) && finalFeature.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                                    // Weekly purchase: the same login split as the monthly branch,
                                    // with no analytics event.
                                    if (BaseActivity.isLogin) {
                                        UpdateDBPurchase(false, "Google play", price, priceCurrencyCode, autoRenewing, BaseActivity.email, skuPlan, orderId, expiry_Date, upgradeContext);

                                    } else {
                                        //no login
                                        UpdateDBPurchaseWithOrderID(false, "Google play", price, priceCurrencyCode, autoRenewing, BaseActivity.email, skuPlan, orderId, expiry_Date, upgradeContext);
                                    }

                                } else if (sku.equals("year.hotvpn.com")) {
                                    // Yearly purchase: payment state 1 with PURCHASED is recorded
                                    // as a paid plan, with isTrial false so a receipt follows.
                                    // Payment state 2 is recorded as a trial with isTrial true, so
                                    // no receipt is added.
                                    if ((paymentState == 1) && finalFeature.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                                        //no trial yearly
                                        if (BaseActivity.isLogin) {
                                            //login
                                            UpdateDBPurchase(false, "Google play", price, priceCurrencyCode, autoRenewing, BaseActivity.email, skuPlan, orderId, expiry_Date, upgradeContext);
                                            Log.d("upgrade", "trace555purchase2");
                                            Log.d("upgrade", "trace555purchase2 " + sku);
                                            Log.d("upgrade", "trace555purchase2 " + payloadJS);

                                        } else {
                                            //not login

                                            UpdateDBPurchaseWithOrderID(false, "Google play", price, priceCurrencyCode, autoRenewing, BaseActivity.email, skuPlan, orderId, expiry_Date, upgradeContext);

                                        }


                                    } else if (paymentState == 2) {
                                        // yearly plan in trial
                                        newpurchase(finalFeature.getOrderId(), finalFeature.getPurchaseToken(),
                                                BaseActivity.currentSKU, upgradeContext);
                                        // The trial branch also calls newpurchase with the Play
                                        // order id, the token and the freshly mapped
                                        // BaseActivity.currentSKU, before the same login split.
                                        if (BaseActivity.isLogin) {
                                            UpdateDBPurchase(true, "Google play", price, priceCurrencyCode, autoRenewing, BaseActivity.email, skuPlan, orderId, expiry_Date, upgradeContext);
                                            Log.d("upgrade", "trace555purchase2");
                                            Log.d("upgrade", "trace555purchase2 " + sku);
                                            Log.d("upgrade", "trace555purchase2 " + payloadJS);

                                        } else {
                                            Log.d("upgrade", "tracenow dev ");

                                            UpdateDBPurchaseWithOrderID(true, "Google play", price, priceCurrencyCode, autoRenewing, BaseActivity.email, skuPlan, orderId, expiry_Date, upgradeContext);

                                        }

                                        // The trial start is reported to Firebase, to the app
                                        // events logger through the inherited logStartTrialEvent,
                                        // and to Adjust with zero revenue and the Play order id.
                                        Bundle params1 = new Bundle();
                                        mFirebaseAnalytics.logEvent("start_trial", params1);

                                        BaseFragment.logStartTrialEvent(finalFeature.getOrderId(), "USD", 0.00);

                                        AdjustEvent adjustEvent = new AdjustEvent("6l5jrw");
                                        adjustEvent.addPartnerParameter("plan", "1Year");
                                        adjustEvent.setRevenue(0.0, "USD");
                                        adjustEvent.setOrderId(finalFeature.getOrderId());
                                        Adjust.trackEvent(adjustEvent);


                                    }
                                }

                                // setSku touches views, so it is run through the host activity's
                                // runOnUiThread after all the static plan fields above have been
                                // updated.
                                UpgradeFragmentThird.this.upgradeContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setSku();

                                    }
                                });


                            }
                        } catch (JSONException e) {
                            // A malformed reply is only printed. Execution continues to the drawer
                            // unlock below.
                            e.printStackTrace();
                        }
                        if (getActivity() != null)
                            ((DrawerLocker) getActivity())
                                    .setDrawerEnabled(true);
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On a network or server error the purchase is still acknowledged, but no plan
                // state is changed and no database call is made.
                billingClientLifecycle.acknowledgePurchase(finalFeature.getPurchaseToken());

                if (getActivity() != null)
                    ((DrawerLocker) getActivity())
                            .setDrawerEnabled(true);
            }
        }
        ) {

            // The form content type goes with the body that Volley builds from getParams.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }


            @Override
            protected Map<String, String> getParams() {
                // The backend receives the purchase token, the first SKU and a fixed app name.
                Map<String, String> params = new HashMap<>();
                params.put("skutoken", finalFeature.getPurchaseToken());
                params.put("skuplan", finalFeature.getSkus().get(0));
                params.put("appname", "HOTVPN");


                return params;
            }

        };
        // Each call builds a fresh request queue from the given context instead of sharing one.
        my_req.add(postRequest);

    }

    /**
     * Records the new plan for a logged-in user, keyed by BaseActivity.email, on the
     * update-plan-with_email endpoint. On any reply with a message, a non-trial purchase continues
     * to UpdateReceiptList with the same values. The expiry date must be in the "MMM dd,yyyy"
     * pattern, with a three-letter month and no space after the comma, or the formatting below
     * throws.
     */
    public void UpdateDBPurchase(Boolean isTrial, String method, String amount, String currencyCode, Boolean autoRenew, String email, String plan, String orderID, String expiry_date, FragmentActivity context) {

        Log.d("trc", "trace10+ " + isTrial);

        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy");
        Date result = null;
        try {
            result = sdf.parse(expiry_date);

        } catch (ParseException ex) {
        }
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss Z");
        String expiry_date_ = inputFormat.format(result);

        JSONObject param1;
        param1 = new JSONObject();
        try {
            // The _id and orderID fields come from the static BaseActivity.email and
            // BaseActivity.UUID, not from the email parameter. The Play order id goes in GPA.
            param1.put("_id", BaseActivity.email);
            param1.put("orderID", BaseActivity.UUID);
            // plan is normally already a label, such as "hotvpn.1Month", and passes through
            // getPlanByPurchase unchanged.
            param1.put("plan", getPlanByPurchase(plan));
            param1.put("expiry_date", expiry_date_);
            param1.put("GPA", orderID);
            param1.put("isTrial", isTrial);

        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        RequestQueue my_req = Volley.newRequestQueue(context);

        String url = HelperClass.backendUrl + "/userApi/update-plan-with_email";
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST, url, param1,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getString runs before the has check, so a reply without a message
                            // throws here and the empty catch ends the handler without a receipt.
                            Log.d("trc", "trace11+ " + response.getString("message"));

                            if (response.has("message")) {

                                Log.d("trc", "trace12+ " + String.valueOf(isTrial));
                                // Trials stop after the plan update; only paid purchases get a
                                // receipt entry.
                                if (!isTrial) {
                                    Log.d("trc", "trace13+ " + String.valueOf(isTrial));

                                    UpdateReceiptList("Google play", amount, currencyCode, autoRenew, BaseActivity.email, plan, orderID, expiry_date, context);

                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            // Network errors are ignored; the plan stays unrecorded and nothing retries.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        my_req.add(getRequest);

    }

    /**
     * Records the new plan for a user who is not logged in, keyed by the device order id
     * BaseActivity.UUID, on the update-plan endpoint. The expiry date must use the same "MMM
     * dd,yyyy" pattern as in UpdateDBPurchase. Only a reply whose message equals "update plan
     * successfully" continues to checkIfOrderIDInDB.
     */
    public void UpdateDBPurchaseWithOrderID(Boolean isTrial, String method, String amount, String currencyCode, Boolean autoRenew, String email, String plan, String orderID, String expiry_date, FragmentActivity context) {

        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy");
        Date result = null;
        try {
            result = sdf.parse(expiry_date);

        } catch (ParseException ex) {
        }
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss Z");
        String expiry_date_ = inputFormat.format(result);


        JSONObject param1;
        param1 = new JSONObject();
        try {

            // The type field tells the backend that orderID holds the device order id rather than
            // an email.
            param1.put("type", "orderID");
            param1.put("orderID", BaseActivity.UUID);
            param1.put("plan", getPlanByPurchase(plan));
            param1.put("expiry_date", expiry_date_);
            param1.put("GPA", orderID);
            param1.put("isTrial", isTrial);

        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        RequestQueue my_req = Volley.newRequestQueue(context);

        String url = HelperClass.backendUrl + "/userApi/update-plan";
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST, url, param1,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("trace", "tracenow " + response);

                            if (response.has("message")) {
                                Log.d("trace", "tracenow " + response.get("message"));

                                // The message must match this text exactly, including case; any
                                // other message stops the chain.
                                if (response.get("message").equals("update plan successfully")) {
                                    checkIfOrderIDInDB(isTrial, "Google play", amount, currencyCode, autoRenew, plan, orderID, expiry_date, context);

                                }

                            }
                        } catch (Exception e) {
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        my_req.add(getRequest);

    }

    /**
     * Adds a paid receipt entry for the account given as email. The expiry date is re-formatted
     * from "MMM dd,yyyy", and the purchase time is taken from the device clock. The reply is only
     * logged, and errors are ignored.
     */
    public void UpdateReceiptList(String method, String amount, String currencyCode, Boolean autoRenew, String email, String plan, String orderID, String expiry_date, FragmentActivity context) {

        Log.d("izno", "trace14: " + BaseActivity.GPA);


        // Fails with an exception in the same way as the other converters if expiry_date does not
        // follow "MMM dd,yyyy".
        String expiry_date_ = calculateExpiryDateForDB(expiry_date);

        Date now = new Date();
        // The current time goes through Date.toString and is parsed back with the matching
        // pattern, so purchased_date ends up in the same backend pattern as expiry_date.
        String purchasedDate = calculateExperyDateForDB(now.toString(),
                "EEE MMM dd HH:mm:ss Z yyyy");

        JSONObject param1;
        param1 = new JSONObject();
        try {

            param1.put("_id", email);
            param1.put("type", "orderID");
            param1.put("plan", getPlanByPurchase(plan));
            param1.put("expiry_date", expiry_date_);
            param1.put("purchased_date", purchasedDate);
            param1.put("status", "paid");
            param1.put("amount", amount);
            // The gpa field is read from the static BaseActivity.GPA; the orderID argument itself
            // is not placed in the body.
            param1.put("gpa", BaseActivity.GPA);
            param1.put("method", method);
            param1.put("autoRenew", autoRenew);
            param1.put("priceCurrencyCode", currencyCode);


        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        RequestQueue my_req = Volley.newRequestQueue(context);

        String url = HelperClass.backendUrl + "/userApi/update-list-receipts";
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST, url, param1,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("izno", "trace15: " + response.getString("message"));

                            // The reply is only logged; nothing on this screen depends on it.
                            if (response.has("message")) {

                                    Log.d("izno", "trace55receipt: " + response.get("message"));
                                    Log.d("trc", "trace3+ " + response.getString("message"));

                            }
                        } catch (Exception e) {
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        my_req.add(getRequest);

    }

    /**
     * Same conversion as calculateExperyDateForDB with the pattern fixed to "MMM dd,yyyy". A
     * string that does not parse leaves result null, and formatting it throws.
     */
    public String calculateExpiryDateForDB(String exp) {

        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy");
        Date result = null;
        try {
            result = sdf.parse(exp);

        } catch (ParseException ex) {
        }
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss Z");
        String expDate = inputFormat.format(result);

        return expDate;

    }

    /**
     * Asks the backend which account the device order id BaseActivity.UUID belongs to. A reply
     * with a message ends the chain after logging. A reply with an _id, for a purchase that is not
     * a trial, continues to UpdateReceiptList with that _id as the account. Errors are ignored.
     */
    public void checkIfOrderIDInDB(Boolean isTrial, String method, String amount, String currencyCode, Boolean autoRenew, String plan, String orderID, String expiry_date, FragmentActivity context) {

        JSONObject param1;
        param1 = new JSONObject();

        Log.d("trc", "trace1ss+ " + isTrial);
        try {
            param1.put("type", "orderID");
            param1.put("orderID", BaseActivity.UUID);

        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        RequestQueue my_req = Volley.newRequestQueue(context);

        String url = HelperClass.backendUrl + "/userApi/check-email-exists";
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST, url, param1,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The message check comes first, so a reply carrying both message and
                            // _id never reaches the receipt call.
                            if (response.has("message")) {
                                Log.d("trc", "trace1ss+ " + response.getString("message"));

                            } else if (response.has("_id") && !isTrial) {
                                // The cast requires _id to be a string; any other type throws into
                                // the empty catch.
                                String emailDb = (String) response.get("_id");

                                Log.d("trc", "trace4+ " + response.getString("_id") + String.valueOf(isTrial));

                                UpdateReceiptList("Google play", amount, currencyCode, autoRenew, emailDb, plan, orderID, expiry_date, context);
                            }
                        } catch (Exception e) {
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        my_req.add(getRequest);
    }

    /**
     * Highlights one plan row and records it in whichBut: 12 selects the yearly row, 1 the monthly
     * row and 7 the weekly row. The selected row gets the gray background and highlight text, and
     * the other rows get the plain background and dark text. Any other value changes nothing,
     * whichBut included.
     */
    public void colorIt(int btn) {

        switch (btn) {
            case 12:
                // highlight the yearly plan
                oneweek_third_ver.setBackgroundResource(R.drawable.layout_upgrade_third_version);
                week_num_third_ver.setTextColor(Color.parseColor("#262022"));
                week_price_third_ver.setTextColor(Color.parseColor("#262022"));

                oneyear_third_ver.setBackgroundResource(R.drawable.gray_layout_third_version);
                onemo_third_ver.setBackgroundResource(R.drawable.layout_upgrade_third_version);
                cur_plan_week_third_v.setTextColor(Color.parseColor("#262022"));
                one_m_num_third_ver.setTextColor(Color.parseColor("#262022"));
                one_m_price_third_ver.setTextColor(Color.parseColor("#262022"));
                one_month_save_third_ver.setTextColor(Color.parseColor("#262022"));

                year_num_third_ver.setTextColor(Color.parseColor("#FFDC0C"));
                year_price_third_ver.setTextColor(Color.parseColor("#FFDC0C"));
                year_save_third_ver.setTextColor(Color.parseColor("#FFDC0C"));
                // While a monthly plan is held, the weekly row keeps its greyed, locked look even
                // when the yearly row is selected.
                if ("1MONTH".equals(BaseActivity.currentSKU)) {
                    oneweek_third_ver.setBackgroundResource(R.drawable.layout_shadow);
                    week_num_third_ver.setTextColor(Color.parseColor("#C5C3C3"));
                    week_price_third_ver.setTextColor(Color.parseColor("#C5C3C3"));
                }

                whichBut = 12;
                break;

            case 1:
                // highlight the monthly plan
                oneyear_third_ver.setBackgroundResource(R.drawable.layout_upgrade_third_version);
                onemo_third_ver.setBackgroundResource(R.drawable.gray_layout_third_version);
                oneweek_third_ver.setBackgroundResource(R.drawable.layout_upgrade_third_version);

                one_m_num_third_ver.setTextColor(Color.parseColor("#FFDC0C"));
                one_m_price_third_ver.setTextColor(Color.parseColor("#FFDC0C"));
                one_month_save_third_ver.setTextColor(Color.parseColor("#FFDC0C"));

                week_num_third_ver.setTextColor(Color.parseColor("#262022"));
                week_price_third_ver.setTextColor(Color.parseColor("#262022"));

                year_num_third_ver.setTextColor(Color.parseColor("#262022"));
                year_price_third_ver.setTextColor(Color.parseColor("#262022"));
                year_save_third_ver.setTextColor(Color.parseColor("#262022"));

                cur_plan_week_third_v.setTextColor(Color.parseColor("#262022"));

                // Selecting the monthly row does not test whether it is enabled here; onClick only
                // checks isClickable before calling.
                whichBut = 1;
                break;
            case 7:
                // highlight the weekly plan
                if (onemo_third_ver.isEnabled()) {

                    oneyear_third_ver.setBackgroundResource(R.drawable.layout_upgrade_third_version);
                    onemo_third_ver.setBackgroundResource(R.drawable.layout_upgrade_third_version);
                    oneweek_third_ver.setBackgroundResource(R.drawable.gray_layout_third_version);

                    week_num_third_ver.setTextColor(Color.parseColor("#FFDC0C"));
                    week_price_third_ver.setTextColor(Color.parseColor("#FFDC0C"));

                    one_m_num_third_ver.setTextColor(Color.parseColor("#262022"));
                    one_m_price_third_ver.setTextColor(Color.parseColor("#262022"));
                    one_month_save_third_ver.setTextColor(Color.parseColor("#262022"));

                    year_num_third_ver.setTextColor(Color.parseColor("#262022"));
                    year_price_third_ver.setTextColor(Color.parseColor("#262022"));
                    year_save_third_ver.setTextColor(Color.parseColor("#262022"));

                }
                whichBut = 7;
                break;
        }

    }

    /**
     * Converts dp to whole pixels, rounding to nearest: 10 dp at density 1.75 gives 17.5 + 0.5 =
     * 18.
     */
    public Integer conversion(float dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) ((dp * displayMetrics.density) + 0.5F);
    }

    /**
     * Logs a start-trial event on the logger created in onCreate, with the order id and currency
     * as parameters and price as the value.
     */
    public void logStartTrialEvent2(String orderID, String currencyCode, double price) {
        Bundle params = new Bundle();
        //a unique ID for the transaction, so it is not double counted
        params.putString(AppEventsConstants.EVENT_PARAM_ORDER_ID, orderID);
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currencyCode);
        logger.logEvent(AppEventsConstants.EVENT_NAME_START_TRIAL, price, params);

    }

    /**
     * Fills the two review cards from the shared HelperClass.Reviews array, using its last entry
     * for the first card and the one before it for the second. When the array is null the whole
     * review block is hidden.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setStars(0.0, 0.0);

        setDateFormat("", "", "");

        try {
            if (HelperClass.Reviews != null) {
                // An array with fewer than two entries makes one of these index lookups fail with
                // a JSONException. With exactly one entry the first card is filled, and then the
                // catch skips the second card and the stars.
                JSONObject reviewsJSONObject1 = HelperClass.Reviews.getJSONObject((HelperClass.Reviews.length()) - 1);
                String authorNameS1 = reviewsJSONObject1.get("authorName").toString();
                // commentDate must start with a "YYYY-MM-DD" style prefix of at least 10
                // characters. The first 10 are split on "-" into year, month and day for
                // setDateFormat.
                String commentDateS1 = reviewsJSONObject1.get("commentDate").toString().substring(0, 10);
                String[] splitDate1 = commentDateS1.split("-");
                StringBuilder date1 = setDateFormat(splitDate1[0], splitDate1[1], splitDate1[2]);

                String userCommentS1 = reviewsJSONObject1.get("userComment").toString();
                int rating1 = reviewsJSONObject1.getInt("rating");
                authorNameString1_third_v.setText(authorNameS1);
                userCommentString1_third_v.setText(userCommentS1);
                commentDateString1_third_v.setText(date1);

                JSONObject reviewsJSONObject2 = HelperClass.Reviews.getJSONObject((HelperClass.Reviews.length()) - 2);
                String authorNameS2 = reviewsJSONObject2.get("authorName").toString();
                String commentDateS2 = reviewsJSONObject2.get("commentDate").toString().substring(0, 10);
                String[] splitDate2 = commentDateS2.split("-");
                StringBuilder date2 = setDateFormat(splitDate2[0], splitDate2[1], splitDate2[2]);

                String userCommentS2 = reviewsJSONObject2.get("userComment").toString();
                int rating2 = reviewsJSONObject2.getInt("rating");
                authorNameString2_third_v.setText(authorNameS2);
                userCommentString2_third_v.setText(userCommentS2);
                commentDateString2_third_v.setText(date2);

                // Ratings are read as ints, so a card shows stars only for ratings 4 and 5.
                setStars(rating1, rating2);

            } else {
                linearLayoutReviews.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // A missing field or a short array is only printed; any card already filled keeps its
            // text.
            e.printStackTrace();
        }
    }

    /**
     * Routes every registered click by view id. Row taps restyle the selection through colorIt,
     * the back arrow leaves the screen, and the purchase button buys the SKU matching whichBut.
     */
    @Override
    public void onClick(View v) {
        Bundle param = new Bundle();

        switch (v.getId()) {
            case R.id.one_month_rl_third_v:

                // Row taps only change the highlight; nothing is bought until the purchase button
                // is pressed.
                if (onemo_third_ver.isClickable()) {

                    colorIt(1);
                }

                break;

            case R.id.one_week_rl_third_v:

                if (oneweek_third_ver.isClickable()) {


                    colorIt(7);
                }
                break;

            case R.id.one_year_rl_third_v:
                if (oneyear_third_ver.isClickable()) {


                    colorIt(12);
                }

                break;

            // Leaves the screen by popping the back stack. Unless the fragment was opened with the
            // message "from location", the action bar is shown again first.
            case R.id.arrow_back:
                try {
                    if (!"from location".equals(getArguments().getString("message"))) {
                        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                    }

                    getFragmentManager().popBackStackImmediate();
                } catch (Exception e) {

                    // Any exception above, such as missing arguments or no action bar, falls back
                    // to replacing the fragment container with a new MainFragment.
                    MainFragment mainFragment = new MainFragment();

                    getActivity()
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                            .replace(R.id.fragment_container, mainFragment, "onb_frag")
                            .commit();
                }

                break;
            case R.id.change_plan_third_v:
                // The button is disabled by setSku when a yearly plan is held, so no purchase can
                // start then. whichBut picks the SKU, and any other value does nothing.
                if (upgrade_third_v.isEnabled()) {

                    Log.d("upgrade", "enable");

                    Log.d("whichBut", whichBut.toString());
                    if (whichBut == 1) {

                        purchase("month.hotvpn.com");

                    } else if (whichBut == 12) {

                        purchase("year.hotvpn.com");

                    } else if (whichBut == 7) {

                        purchase("week.hotvpn.com");
                    }
                }
                break;
        }


    }

    /**
     * Creates the analytics loggers, captures the host activity and subscribes to purchase updates
     * from the billing wrapper. These steps run before onCreateView, so mFirebaseAnalytics is
     * ready when the view logs its screen event. The observer is tied to this fragment's lifecycle
     * and is removed with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = AppEventsLogger.newLogger(getActivity());
        upgradeContext = getActivity();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());


        // initialize billing
        billingClientLifecycle = BillingClientLifecycle.getInstance(getActivity().getApplication());
        billingClientLifecycle.purchaseUpdateEvent.observe(this, new Observer<List<Purchase>>() {

            @Override
            public void onChanged(List<Purchase> purchases) {


                // A null update is replaced by an anonymous List whose size() returns 0, so the
                // size check below skips the loop.
                if (purchases == null) {
                    purchases = new java.util.List<com.android.billingclient.api.Purchase>() {
                        @Override
                        public void add(int location, Purchase object) {

                        }

                        @Override
                        public boolean add(Purchase object) {
                            return false;
                        }

                        @Override
                        public boolean addAll(int location, Collection<? extends Purchase> collection) {
                            return false;
                        }

                        @Override
                        public boolean addAll(Collection<? extends Purchase> collection) {
                            return false;
                        }

                        @Override
                        public void clear() {

                        }

                        @Override
                        public boolean contains(Object object) {
                            return false;
                        }

                        @Override
                        public boolean containsAll(Collection<?> collection) {
                            return false;
                        }

                        @Override
                        public Purchase get(int location) {
                            return null;
                        }

                        @Override
                        public int indexOf(Object object) {
                            return 0;
                        }

                        @Override
                        public boolean isEmpty() {
                            return false;
                        }

                        @Override
                        public Iterator<Purchase> iterator() {
                            return null;
                        }

                        @Override
                        public int lastIndexOf(Object object) {
                            return 0;
                        }

                        @Override
                        public ListIterator<Purchase> listIterator() {
                            return null;
                        }

                        @Override
                        public ListIterator<Purchase> listIterator(int location) {
                            return null;
                        }

                        @Override
                        public Purchase remove(int location) {
                            return null;
                        }

                        @Override
                        public boolean remove(Object object) {
                            return false;
                        }

                        @Override
                        public boolean removeAll(Collection<?> collection) {
                            return false;
                        }

                        @Override
                        public boolean retainAll(Collection<?> collection) {
                            return false;
                        }

                        @Override
                        public Purchase set(int location, Purchase object) {
                            return null;
                        }

                        @Override
                        public int size() {
                            return 0;
                        }

                        @Override
                        public List<Purchase> subList(int start, int end) {
                            return null;
                        }

                        @Override
                        public Object[] toArray() {
                            return new Object[0];
                        }

                        @Override
                        public <T> T[] toArray(T[] array) {
                            return null;
                        }
                    };
                }

                if (purchases.size() != 0) {
                    for (Purchase feature : purchases) {

                        // Only unacknowledged purchases are handled. eventCheckUpgrade
                        // acknowledges them, so a later update carrying the same purchase is not
                        // processed twice.
                        if (!feature.isAcknowledged()) {
                            eventCheckUpgrade(feature, upgradeContext);

                            // Without loaded SKU details the whole handler returns here, so any
                            // remaining purchases in this update are not examined.
                            if (HelperClass.skusWithSkuDetails == null)
                                return;

                            // iterate a map
                            SkuDetails skuPrice;
                            skuPrice = null;
                            // The details whose key equals the purchase's first SKU are picked; if
                            // several keys were equal, the last one would win.
                            for (Map.Entry<String, SkuDetails> entry : HelperClass.skusWithSkuDetails.getValue().entrySet()) {
                                if (entry.getKey().equals(feature.getSkus().get(0))) {
                                    skuPrice = entry.getValue();
                                }
                            }

                            // The purchased SKU must be a key of the details map, since skuPrice
                            // is used here without a null check.
                            AdjustPlayStoreSubscription de2 = new AdjustPlayStoreSubscription(
                                    skuPrice.getPriceAmountMicros(),
                                    skuPrice.getPriceCurrencyCode(),
                                    feature.getSkus().get(0),
                                    feature.getOrderId(),
                                    feature.getSignature(),
                                    feature.getPurchaseToken());
                            de2.setPurchaseTime(feature.getPurchaseTime());
                            Adjust.trackPlayStoreSubscription(de2);
                        }
                    }
                }
            }

        });
    }

    /**
     * Inflates the layout, binds the plan rows, labels and review fields, and registers this
     * fragment as their click listener. It then applies the default selection and the current-plan
     * state. The view must be built before onActivityCreated fills the reviews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v2 = inflater.inflate(R.layout.panth_upgrade_frag_third_version, container, false);


        Bundle params = new Bundle();
        // This uses mFirebaseAnalytics, so onCreate must have run first, as the fragment lifecycle
        // ensures.
        mFirebaseAnalytics.logEvent("screenFlowA", params);
        oneyear_third_ver = v2.findViewById(R.id.one_year_rl_third_v);
        curr_oneyear_third_ver = v2.findViewById(R.id.sevenDaysRelative);


        year_num_third_ver = v2.findViewById(R.id.year_num_third_v);
        year_price_third_ver = v2.findViewById(R.id.price_year_tv_third_v);
        year_save_third_ver = v2.findViewById(R.id.one_year_sav_third_v);

        onemo_third_ver = v2.findViewById(R.id.one_month_rl_third_v);
        upgradeToPremiumLayout = v2.findViewById(R.id.upgradeToPremium);


        back = v2.findViewById(R.id.arrow_back);
        back.setOnClickListener(this);
        linearLayoutReviews = v2.findViewById(R.id.linearLayoutReviewsThirdVer);
        one_m_num_third_ver = v2.findViewById(R.id.one_months_num_third_v);
        one_m_price_third_ver = v2.findViewById(R.id.one_months_dol_third_v);
        one_month_save_third_ver = v2.findViewById(R.id.one_month_sav_third_v);

        oneweek_third_ver = v2.findViewById(R.id.one_week_rl_third_v);
        week_num_third_ver = v2.findViewById(R.id.one_week_num_third_v);
        week_price_third_ver = v2.findViewById(R.id.one_week_dol_third_v);
        cur_plan_week_third_v = v2.findViewById(R.id.current_plan_week_third_v);

        // These casts require the month and week row backgrounds to be LayerDrawables and the year
        // row background a GradientDrawable, or a ClassCastException stops view creation.
        drawable1_third_v = (LayerDrawable) onemo_third_ver.getBackground();
        drawable2_third_v = (LayerDrawable) oneweek_third_ver.getBackground();
        drawable3_third_v = (GradientDrawable) oneyear_third_ver.getBackground();

        upgrade_third_v = v2.findViewById(R.id.change_plan_third_v);
        upgrade_third_v.setOnClickListener(this);

        // One year rl click
        oneyear_third_ver.setOnClickListener(this);

        // One month rl click
        onemo_third_ver.setOnClickListener(this);

        // One week rl click
        oneweek_third_ver.setOnClickListener(this);


        authorNameString1_third_v = v2.findViewById(R.id.authorName1_third_v);
        userCommentString1_third_v = v2.findViewById(R.id.userComment1_third_v);
        commentDateString1_third_v = v2.findViewById(R.id.commentDate1_third_v);
        authorNameString2_third_v = v2.findViewById(R.id.authorName2_third_v);
        userCommentString2_third_v = v2.findViewById(R.id.userComment2_third_v);
        commentDateString2_third_v = v2.findViewById(R.id.commentDate2_third_v);

        try {

            // Unless opened with the message "from activity", the action bar is hidden and later
            // shown again by the back arrow. With that message the upgrade banner is hidden
            // instead. Missing arguments throw into the catch and change neither.
            if (!"from activity".equals(getArguments().getString("message"))) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            } else {
                upgradeToPremiumLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        // Order matters: colorIt(12) sets the default yearly selection, and setSku then overrides
        // it for the plan already held.
        colorIt(12);
        setSku();

        return v2;
    }

    /**
     * Starts the Play purchase flow for the given SKU id. It stops with a toast when the store is
     * not connected or another user's account is active, and stops silently when SKU details are
     * not loaded. The result arrives later through the purchase observer registered in onCreate,
     * not from this method.
     */
    public void purchase(String whichSubscribe) {

        if (!BaseActivity.isConnected_to_store) {
            Toast.makeText(getActivity().getApplicationContext(), "Please, connect to the Play Store to continue the purchase.", Toast.LENGTH_LONG).show();
            return;
        }

        if (BaseActivity.differentUser) {
            Toast.makeText(getActivity().getApplicationContext(), "Please log in to your own account.", Toast.LENGTH_LONG).show();
            return;
        }

        BillingFlowParams billingFlowParams = null;

        if (HelperClass.skusWithSkuDetails == null)
            return;

        // iterate a map
        for (Map.Entry<String, SkuDetails> entry : HelperClass.skusWithSkuDetails.getValue().entrySet()) {
            // The flow parameters are built from the details whose key equals the requested SKU
            // id.
            if (entry.getKey().equals(whichSubscribe)) {
                billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(entry.getValue())
                        .build();
            }
        }

        // With no matching details no flow is launched, but the analytics event below is still
        // logged.
        if (billingFlowParams != null) {

            billingClientLifecycle.launchBillingFlow(getActivity(), billingFlowParams);
        }

        // One Firebase event per plan records that a purchase was started; any other SKU id logs
        // nothing.
        Bundle params = new Bundle();
        switch (whichSubscribe) {
            case "month.hotvpn.com":
                mFirebaseAnalytics.logEvent("monthFlowA_Android", params);

                break;
            case "week.hotvpn.com":
                mFirebaseAnalytics.logEvent("weekFlowA_Android", params);

                break;

            case "year.hotvpn.com":
                mFirebaseAnalytics.logEvent("yearFlowA_Android", params);

                break;
        }

    }
}
