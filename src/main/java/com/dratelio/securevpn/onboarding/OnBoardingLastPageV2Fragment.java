/*
 * Runs the last onboarding screen, which shows the logo, terms and login links and two subscribe
 * buttons, and takes a Google Play subscription through to backend records. Tapping subscribe
 * starts the billing flow for the one SKU it finds in the shared SKU-details map. The billing
 * wrapper's purchase LiveData, observed in onCreate, then passes each unacknowledged purchase to
 * eventCheckSeven. That method has the backend verify the purchase, acknowledges it and fills
 * BaseActivity's static plan fields; for that SKU it also updates the plan by email when logged
 * in, or by device order ID otherwise, and those calls chain to receipt updates. When the verify
 * call returns, with success or error, the fragment replaces itself with MainFragment if
 * isOnScreen is set; onCreate must run before onCreateView, which uses the analytics instance it
 * creates.
 */
package com.dratelio.securevpn.onboarding;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dratelio.HelperClass;
import com.dratelio.ModelOnBoarding;
import com.dratelio.securevpn.R;
import com.dratelio.securevpn.activities.BaseActivity;
import com.dratelio.securevpn.activities.BaseFragment;
import com.dratelio.securevpn.activities.MainFragment;
import com.dratelio.securevpn.activities.PolicyFragment;
import com.dratelio.securevpn.activities.RealLoginActivity;
import com.dratelio.securevpn.activities.UpgradeFragmentThird;
import com.dratelio.securevpn.util.iap.BillingClientLifecycle;
import com.onesignal.OneSignal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBoardingLastPageV2Fragment extends BaseFragment implements View.OnClickListener {


    /**
     * Gate checked by both network callbacks before they replace this fragment with MainFragment;
     * it starts false.
     */
    private boolean isOnScreen = false;
    public int randomNumber;

    protected FragmentActivity mActivity;

    private TextView textlogo;

    private TextView mTerms;

    private Button mLoginBut;

    private Button mSubscribe;
    private Button mSubscribeLat;
    /**
     * Shared billing wrapper taken in onCreate, used to launch the purchase flow, acknowledge
     * purchases and observe purchase updates.
     */
    private BillingClientLifecycle billingClientLifecycle;
    /**
     * Activity captured in onCreate; network callbacks post their navigation through it and
     * purchase() launches billing with it.
     */
    private FragmentActivity onboardContext;
    private FirebaseAnalytics mFirebaseAnalytics;
    ImageView hands;
    ImageView line;

    List<ModelOnBoarding> modelOnBoardings;



    /**
     * Converts a date string from the given input pattern to the backend layout of year-month-day,
     * time and numeric zone offset, using the default locale and time zone. With "MMM dd,yyyy", a
     * month name, day and year become that day at 00:00:00 followed by the local offset.
     */
    public static String calculateExperyDateForDB(String dateRealease, String format) {
        SimpleDateFormat datePatternInput = new SimpleDateFormat(format);
        Date datee = null;
        try {
            datee = datePatternInput.parse(dateRealease);
        } catch (ParseException e) {
        }
        SimpleDateFormat datePatternOutput = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss Z");
        String expired_date = datePatternOutput.format(datee);
        return expired_date;
    }


    // Verifies the purchase with the server, stores the plan and then opens the main screen.
    private void eventCheckSeven(Purchase purchase, FragmentActivity context) {
        // Each call makes a new Volley queue. The POST sends the purchase token and first SKU as
        // form fields, and the success handler reads an isSuccessful flag and a JSON-encoded
        // payload string from the reply.
        RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest sr = new StringRequest(Request.Method.POST, HelperClass.backendUrl + "/adminApi//getPaidContent/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response2) {
                try {
                    JSONObject responseeeeeeeeeeee = new JSONObject(response2);
                    // The value goes through toString and parseBoolean, so a JSON true and the
                    // string "true" both count as success; any other value skips all handling,
                    // navigation included.
                    Boolean isSuccessful = Boolean.parseBoolean(responseeeeeeeeeeee.get("isSuccessful").toString());

                    if (isSuccessful) {

                        // payload arrives as a string holding JSON, so it is parsed a second time
                        // to reach the store fields paymentState, orderId, priceCurrencyCode,
                        // autoRenewing and priceAmountMicros.
                        final String payload = responseeeeeeeeeeee.get("payload").toString();
                        JSONObject json = new JSONObject(payload);
                        Log.d("izno", "paymentState: " + json);
                        Integer paymentState = Integer.parseInt(json.get("paymentState").toString());


                        // Only the first SKU of the purchase is used from here on.
                        String currentSKUd = purchase.getSkus().get(0);

                        // Acknowledgement happens whatever paymentState is, and before any
                        // database call. Play Billing refunds subscriptions that are not
                        // acknowledged within three days.
                        billingClientLifecycle.acknowledgePurchase(purchase.getPurchaseToken());
                        BaseActivity.currentSKUToken = purchase.getPurchaseToken();
                        OneSignal.sendTag("VIP", currentSKUd);
                        // These BaseActivity statics are the app-wide plan state. experyDate also
                        // becomes expiry_date for the database updates below, which parse it as
                        // "MMM dd,yyyy", so it has to be in that form.
                        BaseActivity.currentSKU = BaseActivity.getPlanBySKU(currentSKUd);
                        BaseActivity.experyDate = BaseActivity.calculateExperyDate(currentSKUd);
                        BaseActivity.currentSKUPlan = currentSKUd;
                        BaseActivity.premiumServers = true;


                        final String currentSKUPlan = UpgradeFragmentThird.getPlanByPurchase(currentSKUd);
                        // JSONObject.get throws JSONException when orderId, priceCurrencyCode or
                        // autoRenewing is missing; the outer catch then ends the handler before
                        // navigation.
                        final String orderID = (String) json.get("orderId");
                        Log.d("upgrade", "kelo555orderID" + orderID);
                        Log.d("upgrade", "kelo555orderID " + orderID);
                        final String priceCurrencyCode = (String) json.get("priceCurrencyCode");
                        final Boolean autoRenewing = (Boolean) json.get("autoRenewing");

                        final String expiry_date = BaseActivity.experyDate;
                        String amountMicros = "";


                        // Micros are units times one million, so integer division drops the
                        // fraction: "9990000" gives "9". If the field is not a string or exceeds
                        // int range, amountMicros stays empty.
                        try {
                            int priceAmounttt = Integer.parseInt((String) json.get("priceAmountMicros"));
                            amountMicros = String.valueOf((priceAmounttt / 1000000));
                        } catch (Exception e) {
                        }
                        Bundle params2 = new Bundle();

                        //this is year product
                        if (currentSKUd.equals("year.hotvpn.com")) {
                            // paymentState 1 with purchase state 1 is recorded as paid (isTrial
                            // false), and paymentState 2 as a trial (isTrial true). Logged-in
                            // users are updated by email, others by device order ID; any other
                            // state writes no records but still navigates.
                            if (paymentState == 1 && purchase.getPurchaseState() == 1) {

                                if (BaseActivity.isLogin) {
                                    Log.d("kel", "kelofff+ ");
                                    UpdateDBPurchase(false, "Google play", amountMicros, priceCurrencyCode, autoRenewing, BaseActivity.email, currentSKUPlan, orderID, expiry_date, context);
                                } else {
                                    Log.d("kel", "kelofff2+ ");
                                    UpdateDBPurchaseWithOrderID(false, "Google play", amountMicros, priceCurrencyCode, autoRenewing, BaseActivity.email, currentSKUPlan, orderID, expiry_date, context);
                                }
                            } else if (paymentState == 2) {


                                if (BaseActivity.isLogin) {
                                    UpdateDBPurchase(true, "Google play", amountMicros, priceCurrencyCode, autoRenewing, BaseActivity.email, currentSKUPlan, orderID, expiry_date, context);
                                    final String puchase =purchase.getSkus().get(0);
                                    Log.d("upgrade", "kelo555purchase2");

                                    Log.d("upgrade", "kelo555purchase2 "+puchase);
                                    Log.d("upgrade", "kelo555purchase2 "+json);
                                } else {
                                    Log.d("upgrade", "kelonow tamsin ");
                                    UpdateDBPurchaseWithOrderID(true, "Google play", amountMicros, priceCurrencyCode, autoRenewing, BaseActivity.email, currentSKUPlan, orderID, expiry_date, context);
                                }

                                // Only the trial branch reports to newpurchase, logStartTrialEvent
                                // and Adjust, each with zero revenue and the purchase's order ID.
                                newpurchase(purchase.getOrderId(),purchase.getPurchaseToken(),BaseActivity.currentSKU,context);
                                logStartTrialEvent(purchase.getOrderId(),"USD",0);
                                AdjustEvent adjustEvent = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
                                adjustEvent.addPartnerParameter("plan","1Year");
                                adjustEvent.setRevenue(0,"USD");
                                adjustEvent.setOrderId(purchase.getOrderId());
                                Adjust.trackEvent(adjustEvent);


                            }
                        }

                        // runOnUiThread runs the swap on the main thread. The check skips it when
                        // isOnScreen is false or the fragment has no fragment manager.
                        onboardContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (isOnScreen && getFragmentManager() != null) {

                                    Fragment mainFragment = new MainFragment();
                                    // replace without addToBackStack, so Back does not return to
                                    // onboarding; the tag "onb_frag" names the new fragment.
                                    getActivity().getSupportFragmentManager()
                                            .beginTransaction()
                                            .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                                            .replace(R.id.fragment_container, mainFragment, "onb_frag")
                                            .commit();
                                }
                            }
                        });
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On a network or server error the purchase is still acknowledged and the user
                // still moves to MainFragment. No plan statics or database records are set on this
                // path.
                billingClientLifecycle.acknowledgePurchase(purchase.getPurchaseToken());
                onboardContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        if (isOnScreen && getFragmentManager() != null) {

                            Fragment mainFragment = new MainFragment();
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                                    .replace(R.id.fragment_container, mainFragment, "onb_frag")
                                    .commit();
                        }
                    }
                });
            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams()
            {
                // Form body: purchase token, first SKU and a fixed app name.
                Map<String, String>  params = new HashMap<>();
                params.put("skutoken",  purchase.getPurchaseToken());
                params.put("skuplan",  purchase.getSkus().get(0));
                params.put("appname",  "HOTVPN");

                return params;
            }
        };

        queue.add(sr);
    }




    /**
     * Updates the logged-in user's plan record keyed by BaseActivity.email, then adds a receipt
     * only for paid purchases. expiry_date must be "MMM dd,yyyy" and is reformatted to the backend
     * layout before it is sent.
     */
    public void UpdateDBPurchase(Boolean isTrial, String method, String amount, String priceCurrencyCode, Boolean autoRenewing, String email, String currentSKUPlan, String orderID, String expiry_date, FragmentActivity context) {
        Log.d("kel", "kelo10+ " + isTrial);

        SimpleDateFormat date = new SimpleDateFormat("MMM dd,yyyy");

        Date dateee = null;
        try {
            dateee = date.parse(expiry_date);

        } catch (ParseException e) {

        }

        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss Z");
        String expired_date = outputFormat.format(dateee);

        JSONObject postData = new JSONObject();
        try {
            // _id carries the email, orderID the device UUID, GPA the store order ID, and plan the
            // name mapped from the SKU.
            postData.put("_id", BaseActivity.email);
            postData.put("orderID", BaseActivity.UUID);
            postData.put("plan", UpgradeFragmentThird.getPlanByPurchase(currentSKUPlan));
            postData.put("expiry_date", expired_date);
            postData.put("GPA", orderID);
            postData.put("isTrial", isTrial);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestQueue requestQueue = Volley.newRequestQueue(context);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, HelperClass.backendUrl + "/userApi/update-plan-with_email", postData, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d("kel", "kelo11+ " + response.getString("message"));
                    // Any reply that has a message counts as success here, whatever its text.
                    // UpdateDBPurchaseWithOrderID instead requires one exact text.
                    if (response.has("message")) {
                        {

                            Log.d("kel", "kelo12+ " + String.valueOf(isTrial));
                            // Trials get no receipt. Paid purchases pass the original expiry_date
                            // on, and UpdateReceiptList reformats it itself.
                            if (isTrial == false) {
                                Log.d("kel", "kelo13+ " + String.valueOf(isTrial));
                                UpdateReceiptList("Google play", amount, priceCurrencyCode, autoRenewing, BaseActivity.email, currentSKUPlan, orderID, expiry_date, context);

                            }
                        }}
                } catch (Exception e) {

                }


            }
        }, new Response.ErrorListener() {
            // A failed request ends the chain here, so no receipt is written.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });


        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Path for users who are not logged in: the plan record is keyed by the device UUID with type
     * orderID instead of an email, and sent to the update-plan endpoint.
     */
    public void UpdateDBPurchaseWithOrderID(Boolean isTrial, String method, String amount, String priceCurrencyCode, Boolean autoRenewing, String email, String currentSKUPlan, String orderID, String expiry_date, FragmentActivity context) {
        SimpleDateFormat date = new SimpleDateFormat("MMM dd,yyyy");

        Date dateee = null;
        try {
            dateee = date.parse(expiry_date);

        } catch (ParseException e) {

        }

        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss Z");
        String expired_date = outputFormat.format(dateee);

        JSONObject postData = new JSONObject();
        try {
            postData.put("type", "orderID");
            postData.put("orderID", BaseActivity.UUID);
            postData.put("plan", UpgradeFragmentThird.getPlanByPurchase(currentSKUPlan));
            postData.put("expiry_date", expired_date);
            postData.put("GPA", orderID);
            postData.put("isTrial", isTrial);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestQueue requestQueue = Volley.newRequestQueue(context);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, HelperClass.backendUrl + "/userApi/update-plan", postData, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d("kelo", "kelonow " + response);
                    if (response.has("message")) {

                        Log.d("kelo", "kelonow " + response.get("message"));

                        // Only the exact reply text "update plan successfully" continues to
                        // checkIfOrderIDInDB, which decides whether a receipt is written.
                        if (response.get("message").equals("update plan successfully")) {
                            checkIfOrderIDInDB(isTrial, "Google play", amount, priceCurrencyCode, autoRenewing, currentSKUPlan, orderID, expiry_date, context);
                        }
                    }
                } catch (Exception e) {

                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });


        requestQueue.add(jsonObjectRequest);
    }


    /**
     * Adds a paid receipt. The expiry is converted from "MMM dd,yyyy", and the purchase time from
     * Date.toString's text form, both into the backend layout.
     */
    public void UpdateReceiptList(String method, String amount, String priceCurrencyCode, Boolean autoRenewing, String email, String currentSKUPlan, String orderID, String expiry_date, FragmentActivity context) {
        Log.d("izno", "kelo14: " + BaseActivity.GPA);

        // Zero or more of these lines.
        String expiry_datee = calculateExperyDateForDB(expiry_date, "MMM dd,yyyy");

        // The current time is turned into Date.toString text and parsed back with the matching
        // pattern, then formatted like the expiry.
        String purchsed_date = calculateExperyDateForDB(new Date().toString(), "EEE MMM dd HH:mm:ss Z yyyy");
        JSONObject postData = new JSONObject();
        try {
            // _id is the email argument: BaseActivity.email on the logged-in path, or the _id
            // returned by checkIfOrderIDInDB on the order-ID path.
            postData.put("_id", email);
            postData.put("type", "orderID");
            postData.put("plan", UpgradeFragmentThird.getPlanByPurchase(currentSKUPlan));
            postData.put("expiry_date", expiry_datee);
            postData.put("purchased_date", purchsed_date);
            postData.put("status", "paid");
            postData.put("amount", amount);
            // gpa comes from the static BaseActivity.GPA, not from the orderID argument.
            postData.put("gpa", BaseActivity.GPA);
            postData.put("method", method);
            postData.put("autoRenew", autoRenewing);
            postData.put("priceCurrencyCode", priceCurrencyCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestQueue requestQueue = Volley.newRequestQueue(context);
        final String url = HelperClass.backendUrl + "/userApi/update-list-receipts";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, postData, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d("izno", "kelo15: " + response.getString("message"));
                    // The reply is only logged; nothing depends on it.
                    if (response.has("message")) {
                        {

                            Log.d("izno", "kelo55receipt: " + response.get("message"));
                            Log.d("kel", "kelo3+ " + response.getString("message"));
                        }
                    }
                } catch (Exception e) {

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });


        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Instance form of calculateExperyDateForDB with the input pattern fixed to "MMM dd,yyyy",
     * giving the same output layout.
     */
    public String calculateExpiryDateForDB(String dateRealease) {
        SimpleDateFormat datePatternInput = new SimpleDateFormat("MMM dd,yyyy");
        Date datee = null;
        try {
            datee = datePatternInput.parse(dateRealease);
        } catch (ParseException e) {
        }
        SimpleDateFormat datePatternOutput = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss Z");
        String expired_date = datePatternOutput.format(datee);
        return expired_date;
    }


    /**
     * Looks up the record for the device UUID. A reply with message is only logged, and that check
     * comes first. A reply with _id for a paid purchase writes a receipt against that _id, and
     * every other case ends the chain.
     */
    public void checkIfOrderIDInDB(Boolean isTrial, String method, String amount, String priceCurrencyCode, Boolean autoRenewing, String currentSKUPlan, String orderID, String expiry_date, FragmentActivity context) {
        JSONObject postData = new JSONObject();
        Log.d("kel", "kelo1ss+ " + isTrial);
        try {
            postData.put("type", "orderID");
            postData.put("orderID", BaseActivity.UUID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestQueue requestQueue = Volley.newRequestQueue(context);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, HelperClass.backendUrl + "/userApi/check-email-exists", postData, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.has("message")) {
                        Log.d("kel", "kelo1ss+ " + response.getString("message"));
                    } else if ((response.has("_id")) && isTrial == false) {
                        String ID = (String) response.get("_id");
                        {
                            Log.d("kel", "kelo4+ " + response.getString("_id") + String.valueOf(isTrial));
                            UpdateReceiptList("Google play", amount, priceCurrencyCode, autoRenewing, ID, currentSKUPlan, orderID, expiry_date, context);

                        }
                    }
                } catch (Exception e) {

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });


        requestQueue.add(jsonObjectRequest);
    }







    /**
     * Routes four buttons: terms opens the policy screen on top, login starts the login activity,
     * the secondary subscribe button skips to the main screen, and subscribe starts billing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.terms: {
                Fragment newFragment = new PolicyFragment();




                Bundle bundle = new Bundle();
                // PolicyFragment receives "fromonboarding" set to "yes" in its arguments.
                bundle.putString("fromonboarding", "yes");
                newFragment.setArguments(bundle);


                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
                // add plus addToBackStack keeps this fragment underneath, so Back returns here,
                // unlike the replace used to leave onboarding.
                fragmentTransaction.add(R.id.fragment_container, newFragment);

                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();


                break;
            }
            case R.id.login_but: {


                    Intent intent = new Intent(getActivity(), RealLoginActivity.class);
                    startActivity(intent);



                break;
            }
            case R.id.subscribe_lat_ver2: {
                Fragment mainFragment = new MainFragment();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                        .replace(R.id.fragment_container, mainFragment, "onb_frag")
                        .commit();
                // commit only schedules the transaction, so this flag is set before MainFragment
                // runs its lifecycle.
                BaseActivity.showPopup = true;
                break;


            }
            case R.id.subscribe: {


                purchase();


                break;
            }
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);




        logger = AppEventsLogger.newLogger(getActivity());
        FragmentActivity context = getActivity();
        onboardContext = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // getInstance takes the Application, so the wrapper outlives this fragment. The observer
        // is bound to this fragment's lifecycle and is removed when the fragment is destroyed.
        billingClientLifecycle = BillingClientLifecycle.getInstance(getActivity().getApplication());
        billingClientLifecycle.purchaseUpdateEvent.observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> allPurchases) {
                // Null or empty purchase lists are ignored.
                if (allPurchases == null || allPurchases.size() == 0) {
                    return;
                }
                // Only unacknowledged purchases are sent to the backend check; acknowledged ones
                // are skipped.
                for (Purchase purchase : allPurchases)
                    if (!purchase.isAcknowledged()) {


                        {
                            eventCheckSeven(purchase, onboardContext);
                        }

                        // the following lines report the subscription to Adjust.
                        // checking that the sku details are available
                        if (HelperClass.skusWithSkuDetails == null) {
                            // return leaves onChanged, so purchases later in the list are not
                            // processed.
                            return;
                        } else {
                            SkuDetails skuDetails = null;
                            // Linear scan for the SKU details matching the purchase's first SKU.
                            // The last match wins, and skuDetails stays null when nothing matches.
                            for (Map.Entry<String, SkuDetails> entry : HelperClass.skusWithSkuDetails.getValue().entrySet()) {
                                if (entry.getKey().equals(purchase.getSkus().get(0))) {
                                    skuDetails = entry.getValue();
                                }
                            }

                            // Adjust gets the list price from the SKU details, not the price
                            // verified by the backend.
                            AdjustPlayStoreSubscription subscription = new AdjustPlayStoreSubscription(
                                    skuDetails.getPriceAmountMicros(),        //price in micros
                                    skuDetails.getPriceCurrencyCode(),        //currency string
                                    purchase.getSkus().get(0),    //sku id string
                                    purchase.getOrderId(),                    //order id string
                                    purchase.getSignature(),                  //signature string
                                    purchase.getPurchaseToken()                     //purchase token string
                            );
                            subscription.setPurchaseTime(purchase.getPurchaseTime()); //optional long purchase time in milliseconds

                            Adjust.trackPlayStoreSubscription(subscription);


                        }


                    }

            }
        });

    }








    @SuppressLint("MissingPermission")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View onBoardingLastPageV2Page = inflater.inflate(R.layout.panth_onboarding_layout_second_version_last_page, container, false);


        Bundle params2 = new Bundle();
        // Logs a screen event each time the view is created; it needs mFirebaseAnalytics from
        // onCreate.
        mFirebaseAnalytics.logEvent("viewFlowA_OnBoardingAndroid", params2);
        textlogo = onBoardingLastPageV2Page.findViewById(R.id.textLogo);
        // The first part of the logo is bold through an HTML tag, which Html.fromHtml renders.
        String text = "<b>" + "hot" + "</b>" + "vpn";

        hands = onBoardingLastPageV2Page.findViewById(R.id.high_five);
        line = onBoardingLastPageV2Page.findViewById(R.id.yellowLine);
        // If setting either drawable throws, the layout's defaults remain and view creation
        // carries on.
        try {
            hands.setImageResource(R.drawable.ic_high_five);
            line.setImageResource(R.drawable.ic_vector_51);
        } catch (Exception e) {
        }

        textlogo = onBoardingLastPageV2Page.findViewById(R.id.textLogo);
        textlogo.setText(Html.fromHtml(text));




        mTerms = onBoardingLastPageV2Page.findViewById(R.id.terms);
        mTerms.setOnClickListener(this);

        mLoginBut = onBoardingLastPageV2Page.findViewById(R.id.login_but);
        mLoginBut.setOnClickListener(this);

        // The login button is hidden, keeping its space, when an email other than empty or "N/A"
        // is stored.
        if (BaseActivity.email != null && !BaseActivity.email.equals("") && !BaseActivity.email.equals("N/A")) {
            mLoginBut.setVisibility(View.INVISIBLE);
        }
        mSubscribeLat = onBoardingLastPageV2Page.findViewById(R.id.subscribe_lat_ver2);
        mSubscribeLat.setOnClickListener(this);


        mSubscribe = onBoardingLastPageV2Page.findViewById(R.id.subscribe);
        mSubscribe.setOnClickListener(this);

        FragmentManager fm = getFragmentManager();


        return onBoardingLastPageV2Page;
    }




    /**
     * Starts Play billing for the one SKU it looks for in the shared SKU-details map, after
     * checking the store connection and the differentUser flag; each failed check shows a toast.
     * Results come back through purchaseUpdateEvent, observed in onCreate.
     */
    public void purchase() {


        if (!BaseActivity.isConnected_to_store) {
            Toast.makeText(getActivity(), "Please, connect to the Play Store to continue the purchase.", Toast.LENGTH_LONG).show();
        } else {
            BillingFlowParams mInapp = null;

            if (BaseActivity.differentUser) {
                Toast.makeText(getActivity().getApplicationContext(), "Please log in to your own account.", Toast.LENGTH_LONG).show();
            } else{


            // Returning here also skips the analytics event below. A null map value or a missing
            // SKU still logs it but launches nothing.
            if (HelperClass.skusWithSkuDetails == null) {
                return;
            }

            if (HelperClass.skusWithSkuDetails.getValue() != null) {
                for (Map.Entry<String, SkuDetails> entry : HelperClass.skusWithSkuDetails.getValue().entrySet()) {
                    // The loop keeps scanning after a match; map keys are unique, so at most one
                    // entry matches.
                    if (entry.getKey().equals("year.hotvpn.com")) {
                        mInapp = BillingFlowParams.newBuilder()
                                .setSkuDetails(entry.getValue()).build();
                        final Bundle params = new Bundle();
                    }
                }
            }

            if (mInapp != null) {
                billingClientLifecycle.launchBillingFlow(onboardContext, mInapp);
            }
            final Bundle params3 = new Bundle();
            mFirebaseAnalytics.logEvent("purchaseFlowAOnB_android", params3);
        }
        }
    }
}
