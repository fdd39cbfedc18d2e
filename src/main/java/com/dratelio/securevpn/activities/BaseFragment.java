/*
 * Holds static state shared across the app's screens (connection flags, selected country, a server
 * list, a chronometer) and static helpers that send purchase data to the backend and to analytics.
 * eventcheck posts a purchase token and its SKU. When the reply reports success it reads
 * paymentState, and a value of 1 copies the purchase into BaseActivity's plan fields and turns on
 * premium servers. It then logs analytics events chosen by SKU. For the yearly SKU without
 * paymentState 1, it also calls newpurchase and logs a trial start with zero revenue. The static
 * logger must be assigned before any reply arrives, since the event code uses it directly.
 */
package com.dratelio.securevpn.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.Chronometer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.Purchase;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dratelio.HelperClass;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.onesignal.OneSignal;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment {

    protected FragmentActivity contextCre;

    protected static Chronometer simpleChronometer;
    public static  String cr7;
    public static  Integer image_temp;
    public static Integer country_flag;
    public static Boolean realconnect = false;
    public static String country_selected = null;
    public static Boolean server_changed = false;
    public static Boolean ui_change_main = false;
    public static Boolean isConnected = false;
    public static String ip_temp ="";
    public static String country_temp ="";
    public static List<HashMap<String,String>> aListBase;
    public static Boolean isFirstTime = true;
    /**
     * Read by eventcheck and logStartTrialEvent; it must be assigned before either runs.
     */
    protected static AppEventsLogger logger;
    public static boolean isCount = false;


    /**
     * Posts the purchase token, first SKU and app name as form fields to the paid-content
     * endpoint. Each call creates its own request queue; network errors are ignored, and JSON
     * errors only print a stack trace.
     */
    public static void eventcheck(final Purchase listPurchases, FragmentActivity activity) {

        RequestQueue queue = Volley.newRequestQueue(activity);
        StringRequest postRequest = new StringRequest(Request.Method.POST, HelperClass.backendUrl +
                "/adminApi/getPaidContent/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jreponse = new JSONObject(response);
                            // The value is converted through its text, so only "true" in any
                            // letter case counts as success; a missing key throws a JSONException,
                            // which is caught below.
                            Boolean success = Boolean.valueOf(Boolean.parseBoolean(jreponse.get(
                                    "isSuccessful").toString()));

                            if (success) {

                                // The payload arrives as a JSON string nested in the reply, so it
                                // is parsed a second time.
                                String payload = jreponse.get("payload").toString();
                                JSONObject json_payload = new JSONObject(payload);
                                Log.d("izno", "paymentState: " + json_payload);

                                Integer paymentState = Integer.parseInt(json_payload.get("paymentState").toString());
                                String     skuplan= listPurchases.getSkus().get(0);
                                 // paymentState 1 is the only value that updates BaseActivity; the
                                 // plan name and the expiry date are derived from the SKU by
                                 // BaseActivity helpers.
                                 if (paymentState==1) {

                                    BaseActivity.currentSKUToken = listPurchases.getPurchaseToken();
                                    OneSignal.sendTag("VIP", skuplan);
                                    BaseActivity.currentSKU = BaseActivity.getPlanBySKU(skuplan);
                                    BaseActivity.experyDate = BaseActivity.calculateExperyDate(skuplan);
                                    BaseActivity.currentSKUPlan = skuplan;
                                    BaseActivity.premiumServers = true;
                                }
                                Bundle params = new Bundle();
                                // These three SKUs send analytics events whatever the
                                // paymentState, and other SKUs send none. The monthly branch logs
                                // a revenue of 13 USD with no parameters, while the six-month
                                // branch logs 60 USD together with its item_name bundle.
                                if (skuplan.equals("month.hotvpn.com")) {
                                    AdjustEvent adjustEvent = new AdjustEvent("9xd6n5");
                                    adjustEvent.addPartnerParameter("plan", "1MONTH");
                                    adjustEvent.setRevenue(13.00, "USD");
                                    adjustEvent.setOrderId(listPurchases.getOrderId());
                                    params.putString("item_name", "1MONTH");
                                    // Record an event with the purchase amount
                                    logger.logPurchase(BigDecimal.valueOf(13), Currency.getInstance("USD"),
                                            null);

                                    Adjust.trackEvent(adjustEvent);
                                } else if (skuplan.equals("6months.hotvpn.com")) {
                                    AdjustEvent adjustEvent = new AdjustEvent("9xd6n5");
                                    adjustEvent.addPartnerParameter("plan", "6MONTHS");
                                    adjustEvent.setRevenue(60.00, "USD");
                                    adjustEvent.setOrderId(listPurchases.getOrderId());
                                    params.putString("item_name", "6MONTHS");
                                    // Record an event with the purchase amount
                                    logger.logPurchase(BigDecimal.valueOf(60), Currency.getInstance("USD"),
                                            params);
                                    Adjust.trackEvent(adjustEvent);
                                } else if (skuplan.equals("year.hotvpn.com")) {
                                    Log.d("izno", "onResponse: " + paymentState);
                                    // For the yearly SKU, paymentState 1 logs a start-trial event
                                    // valued at 84 and a paid event with 84 USD revenue; any other
                                    // state takes the trial path below.
                                    if (paymentState==1) {
                                             logStartTrialEvent(listPurchases.getOrderId(), "USD", 84);
                                             AdjustEvent adjustEvent = new AdjustEvent("9xd6n5");
                                             adjustEvent.addPartnerParameter("plan", "1Year");
                                             adjustEvent.setRevenue(84.00, "USD");
                                             adjustEvent.setOrderId(listPurchases.getOrderId());
                                             Adjust.trackEvent(adjustEvent);
                                    } else {
                                        // not yet paid: report the purchase and a free trial start
                                        newpurchase(listPurchases.getOrderId(),
                                                listPurchases.getPurchaseToken(),
                                                BaseActivity.currentSKU,
                                                 activity);
                                        logStartTrialEvent(listPurchases.getOrderId(), "USD", 0);

                                        AdjustEvent adjustEvent = new AdjustEvent("71ajt6");
                                        adjustEvent.addPartnerParameter("plan", "1Year");
                                        adjustEvent.setRevenue(0.00, "USD");
                                        adjustEvent.setOrderId(listPurchases.getOrderId());
                                        Adjust.trackEvent(adjustEvent);
                                    }


                                }


                            }

                        }catch (JSONException ex){
                            ex.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            // Declares a form content type; Volley builds the body from getParams below as
            // form-encoded fields.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                // Runs when Volley builds the request body, reading the purchase token and its
                // first SKU at that time.
                Map<String, String> params = new HashMap<String, String>();


                params.put("skutoken", listPurchases.getPurchaseToken());
                 String skuId = listPurchases.getSkus().get(0);

                params.put("skuplan", skuId);

                params.put("appname", "HOTVPN");



                return params;
            }
        };
        queue.add(postRequest);


    }

    /**
     * Logs the standard start-trial event, with revenueAmount as its value and the order id and
     * currency as parameters. eventcheck passes 84 for a paid yearly plan and 0 for a trial.
     */
    public static void logStartTrialEvent( String orderId, String currency, double revenueAmount) {
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_ORDER_ID, orderId);
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        logger.logEvent(AppEventsConstants.EVENT_NAME_START_TRIAL, revenueAmount, params);
    }

    /**
     * Posts a purchase record with the Adjust advertising id, which is read when this method is
     * called. Both the response and any error are ignored.
     */
    public static void newpurchase(final String orderid, final String sku_token, final String plan,
                                   FragmentActivity activity) {

        final String advertisingId = Adjust.getAdid();
        RequestQueue queue = Volley.newRequestQueue(activity);
        final StringRequest stringRequest = new StringRequest(Request.Method.POST,
                HelperClass.backendUrl + "/userApi/newpurchase-android",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("order_id", orderid);
                // Side effect: the order id is stored in BaseActivity.GPA when the body is built,
                // not when newpurchase is called.
                BaseActivity.GPA = orderid;

                params.put("skutoken", sku_token);
                params.put("plan", plan);
                params.put("adid", advertisingId);
                params.put("appname", "HOTVPN");
                // The idfa field is sent only when BaseActivity.adInfo is set; otherwise the key
                // is left out.
                if (BaseActivity.adInfo!= null){
                params.put("idfa", BaseActivity.adInfo);
                }


                // Logs only the parameter names, not their values.
                for (String key: params.keySet()) {
                    Log.d("PURCHASETAG", key);
                }
                return params;
            }
        };
        queue.add(stringRequest);
    }


    /**
     * Instance method, unlike the helpers above: it needs this fragment's context, so it must run
     * while the fragment is attached. It posts the user id and current plan to the start-trial
     * endpoint and ignores the outcome.
     */
    public void start_trial(){

         RequestQueue queue = Volley.newRequestQueue(getContext());
        StringRequest postRequest = new StringRequest(Request.Method.POST, HelperClass.backendUrl +
                "/userApi/start-trial",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // No header override here, so Volley's default form content type applies; both
                // values are read from BaseActivity when the body is built.
                Map<String, String> params = new HashMap<String, String>();

                params.put("_id", BaseActivity.uid);
                params.put("plan", BaseActivity.currentSKU);

                return params;
            }
        };
        queue.add(postRequest);


    }

}
