/*
 * Shows the subscription upgrade screen as a fragment. The user picks a week, month or year box,
 * colorIt highlights it and stores the choice in whichBut, and the continue button passes the
 * matching Play Billing SKU to purchase, which launches the billing flow. Results come back
 * through the BillingClientLifecycle purchaseUpdateEvent that onCreate observes. eventCheckUpgrade
 * posts each unacknowledged purchase to the backend, acknowledges it, writes the plan into
 * BaseActivity's static fields, sends plan and receipt updates and logs analytics. setSku then
 * reads BaseActivity.currentSKU to grey out the current plan and every shorter one.
 */
package com.dratelio.securevpn.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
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
import androidx.lifecycle.Observer;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustPlayStoreSubscription;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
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
import com.google.firebase.auth.FirebaseAuth;
import com.dratelio.DrawerLocker;
import com.dratelio.HelperClass;
import com.dratelio.securevpn.R;
import com.dratelio.securevpn.util.iap.BillingClientLifecycle;
import com.onesignal.OneSignal;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class onBoardingAndUpgrade extends  BaseFragment implements View.OnClickListener  {

    /**
     * Views are bound in onCreateView and are null before it runs, so setSku and colorIt must not
     * be called earlier.
     */
    private Button returnBtn, continueBtn, login, subscribeLat;
    private RelativeLayout oneWeek, oneMonth, oneYear;
    private RelativeLayout upgradeToPremiumLayout;
    /**
     * Shared billing client obtained in onCreate; used both to launch the billing flow and to
     * acknowledge purchases once the backend has answered.
     */
    private BillingClientLifecycle billingClientLifecycle;
    private TextView weekly, monthly, yearly;
    private TextView weekPrice, monthPrice, yearPrice;
    private TextView startSevenDays;
    private TextView currentPlanWeek, currentPlanMonth, currentPlanYear;
    /**
     * Selected plan code: 7 is week, 1 is month and 12 is year. onClick maps it to a SKU when
     * continue is pressed. It starts at 12 to match the colorIt(12) call in onCreateView, which
     * pre-selects the yearly box.
     */
    private Integer whichBut = 12;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set in onCreate from getActivity(). It is kept so that Volley callbacks and UpdateDevice
     * have an activity even if getActivity() later returns null.
     */
    private FragmentActivity upgradeContext;


    /**
     * Verifies one purchase with the backend and applies the result. The drawer is locked while
     * the request is in flight and unlocked in both the success and the error listener. On a
     * successful response the purchase is acknowledged, BaseActivity's static plan fields are
     * filled, the plan and receipt endpoints are called for a paid purchase, and setSku refreshes
     * the boxes.
     */
    private void eventCheckUpgrade(final Purchase purchase, final FragmentActivity name) {
        RequestQueue queue = Volley.newRequestQueue(name);
        String url = HelperClass.backendUrl + "/adminApi/getPaidContent/";
        // The fragment may already be detached when a purchase event arrives, so the drawer is
        // only touched while an activity is attached.
        if (getActivity() != null) {
            // Disable Drawer
            DrawerLocker drawerLocker = (DrawerLocker) getActivity();
            drawerLocker.setDrawerEnabled(false);
        }
            StringRequest eventRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject obj = new JSONObject(response);
                                // The flag is parsed from its string form, so both a JSON boolean
                                // true and the string "true" count as success. Any other value
                                // skips every state change below, and no acknowledgement is sent.
                                if (Boolean.valueOf(Boolean.parseBoolean(obj.get("isSuccessful").toString()))) {
                                    // The payload arrives as a nested JSON string and must be
                                    // parsed a second time before its fields can be read.
                                    String jsonInString = obj.get("payload").toString();
                                    JSONObject payload = new JSONObject(jsonInString);
                                    Log.d("izno", "paymentState: " + payload);
                                    // In the branches below, a paymentState of 1 is treated as a
                                    // paid purchase and 2 as a started trial; other values change
                                    // only the shared fields set just below.
                                    Integer paymentState = Integer.parseInt(payload.get("paymentState").toString());
                                    List<String> prices = purchase.getSkus();
                                    // Only the first SKU of the purchase is used; this code
                                    // assumes one SKU per purchase.
                                    String id = prices.get(0);

                                    // Acknowledgement happens before the per-SKU checks, so it
                                    // runs for every successfully parsed response whatever its
                                    // paymentState. The observer in onCreate skips acknowledged
                                    // purchases, so this also prevents the same purchase from
                                    // being sent here again.
                                    billingClientLifecycle.acknowledgePurchase(purchase.getPurchaseToken());

                                    BaseActivity.currentSKUToken = purchase.getPurchaseToken();
                                    OneSignal.sendTag("VIP", id);

                                    // These static fields are shared across the app. setSku reads
                                    // currentSKU, and the Update* methods read experyDate, email,
                                    // UUID and GPA.
                                    BaseActivity.currentSKU = BaseActivity.getPlanBySKU(id);
                                    BaseActivity.experyDate = BaseActivity.calculateExperyDate(id);
                                    BaseActivity.currentSKUPlan = id;
                                    BaseActivity.premiumServers = true;
                                    Bundle params = new Bundle();
                                    // Monthly paid purchase: the backend must report paymentState
                                    // 1 and Play must report PURCHASED. Only this branch logs
                                    // revenue to the Facebook and Firebase loggers.
                                    if (id.equals("month.hotvpn.com") && paymentState == 1 && purchase.getPurchaseState() == PurchaseState.PURCHASED) {
                                        Log.d("upgrade", "alex555purchase");
                                        Log.d("upgrade", "alex555purchase "+id);
                                        Log.d("upgrade", "alex555purchase "+payload);

                                        // The mapped plan name is later passed through
                                        // getPlanByPurchase again inside the Update* methods. A
                                        // mapped name matches no case, so the default returns it
                                        // unchanged.
                                        String plan = onBoardingAndUpgrade.getPlanByPurchase(id);
                                        String orderId = (String) payload.get("orderId");
                                        // The Update* methods parse this string with the pattern
                                        // "MMM dd,yyyy", so experyDate must be in that form.
                                        String expyDate = BaseActivity.experyDate;

                                        // Logged-in users are updated by email through
                                        // UpdateDBPurchase; anonymous users are updated through
                                        // the order-ID endpoint.
                                        if (BaseActivity.isLogin) {
                                            UpdateDBPurchase(plan, orderId, expyDate, name);
                                        } else {
                                            UpdateDBPurchaseWithOrderID(plan, orderId, expyDate, name);
                                        }

                                        UpdateReceiptList(plan, orderId, expyDate, name);

                                        params.putString("item_name", "1MONTH");

                                        // The params bundle holds only item_name at this point, so
                                        // the Facebook purchase event gets just that key. value
                                        // and currency are added afterwards and reach only the
                                        // Firebase event.
                                        logger.logPurchase(BigDecimal.valueOf(13),Currency.getInstance("USD"),params);
                                        params.putDouble("value",13.00);
                                        params.putString("currency","USD");
                                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                                        mFirebaseAnalytics.logEvent("all_subscribtion_no_trial",params);

                                    }
                                    else if (id.equals("week.hotvpn.com") && paymentState == 1 && purchase.getPurchaseState() == PurchaseState.PURCHASED) {

                                        String plan = onBoardingAndUpgrade.getPlanByPurchase(id);
                                        String orderId = (String) payload.get("orderId");
                                        String expyDate = BaseActivity.experyDate;

                                        if (BaseActivity.isLogin) {
                                            Log.d("upgrade", "alex55purchase");
                                            UpdateDBPurchase(plan, orderId, expyDate, name);
                                        } else {
                                            UpdateDBPurchaseWithOrderID(plan, orderId, expyDate, name);
                                        }

                                        UpdateReceiptList(plan, orderId, expyDate, name);


                                    } else if (id.equals("year.hotvpn.com")) {
                                        if (paymentState == 1 && purchase.getPurchaseState() == PurchaseState.PURCHASED) {
                                            String plan = onBoardingAndUpgrade.getPlanByPurchase(id);
                                            String orderId = (String) payload.get("orderId");
                                            String expyDate = BaseActivity.experyDate;

                                            if (BaseActivity.isLogin) {
                                                UpdateDBPurchase(plan, orderId, expyDate, name);
                                            } else {
                                                UpdateDBPurchaseWithOrderID(plan, orderId, expyDate, name);
                                            }

                                            UpdateReceiptList(plan, orderId, expyDate, name);

                                        }
                                        else if(paymentState == 2){
                                            // Trial started
                                            newpurchase(purchase.getOrderId(),purchase.getPurchaseToken(), BaseActivity.currentSKU,name);

                                            logStartTrialEvent(purchase.getOrderId(),"USD",0.00);
                                            AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
                                            adjustEvent.addPartnerParameter("plan","1Year");
                                            adjustEvent.setRevenue(0.00,"USD");
                                            adjustEvent.setOrderId(purchase.getOrderId());
                                            Adjust.trackEvent(adjustEvent);
                                        }
                                    }

                                    // setSku changes views, so it is posted to the activity's UI
                                    // thread rather than run inside the network callback.
                                    upgradeContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setSku();
                                        }
                                    });
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Reached after success, after a JSON failure and after a
                            // non-successful response alike, so the drawer is always unlocked when
                            // a response arrives.
                            if (getActivity() != null) {
                                // Enable Drawer
                                DrawerLocker drawerLocker = (DrawerLocker) getActivity();
                                drawerLocker.setDrawerEnabled(true);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    // A network or server error still acknowledges the purchase, but none of the
                    // BaseActivity plan fields are updated on this path.
                    billingClientLifecycle.acknowledgePurchase(purchase.getPurchaseToken());
                    if (getActivity() != null) {
                        // Enable Drawer
                        DrawerLocker drawerLocker = (DrawerLocker) getActivity();
                        drawerLocker.setDrawerEnabled(true);
                    }

                }
            }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("skutoken", purchase.getPurchaseToken());
                    List<String> prices = purchase.getSkus();
                    String idu = prices.get(0);
                    params.put("skuplan", idu);
                    params.put("appname", "HOTVPN");
                    return params;
                }


            }; queue.add(eventRequest);


    }
    /**
     * Maps a store SKU id to the plan name the backend stores. Unknown ids, including names
     * already mapped, fall to the default and are returned unchanged, so applying the mapping
     * twice gives the same result.
     */
    public static String getPlanByPurchase(String id) {
        switch (id) {
            case "month.hotvpn.com":
                return "hotvpn.1Month";
            case "year.hotvpn.com":
                return "hotvpn.1Year";
            case "6months.hotvpn.com":
                return "6MONTHS";
            case "week.hotvpn.com":
                return "hotvpn.1Week";
            default:
                return id;
        }
    }

    /**
     * Greys out and disables the current plan and every shorter plan, so only upgrades stay
     * selectable. For a yearly subscriber the continue button is disabled as well. With an empty
     * or unknown currentSKU nothing changes, and all boxes stay as colorIt left them.
     */
    private void setSku() {
        if ("1YEAR".equals(BaseActivity.currentSKU)) {
            // A yearly plan has no upgrade, so purchasing is disabled entirely, and the "current
            // plan" label is shown on the year box only.
            continueBtn.setEnabled(false);
            oneYear.setEnabled(false);
            oneMonth.setEnabled(false);
            oneWeek.setEnabled(false);


            weekly.setTextColor(Color.parseColor("#636363"));
            weekPrice.setTextColor(Color.parseColor("#636363"));
            monthly.setTextColor(Color.parseColor("#636363"));
            monthPrice.setTextColor(Color.parseColor("#636363"));
            yearly.setTextColor(Color.parseColor("#636363"));
            yearPrice.setTextColor(Color.parseColor("#636363"));

            oneWeek.setBackgroundResource(R.drawable.gray_border);
            oneMonth.setBackgroundResource(R.drawable.gray_border);
            oneYear.setBackgroundResource((R.drawable.gray_border));

            currentPlanYear.setVisibility(View.VISIBLE);
            startSevenDays.setVisibility(View.GONE);
            currentPlanWeek.setVisibility(View.INVISIBLE);
            currentPlanMonth.setVisibility(View.INVISIBLE);


        } else if ("1MONTH".equals(BaseActivity.currentSKU)) {
            // Monthly plan: week and month are locked and yearly remains the only option.
            oneWeek.setEnabled(false);
            oneMonth.setEnabled(false);

            weekly.setTextColor(Color.parseColor("#636363"));
            weekPrice.setTextColor(Color.parseColor("#636363"));
            monthly.setTextColor(Color.parseColor("#636363"));
            monthPrice.setTextColor(Color.parseColor("#636363"));


            oneWeek.setBackgroundResource(R.drawable.gray_border);
            oneMonth.setBackgroundResource(R.drawable.gray_border);


            startSevenDays.setVisibility(View.INVISIBLE);
            currentPlanWeek.setVisibility(View.INVISIBLE);
            currentPlanMonth.setVisibility(View.VISIBLE);

            // The yearly box is re-selected so that whichBut points to the only plan that can
            // still be bought. colorIt leaves the grey borders of locked boxes alone.
            colorIt(12);

        }
        else if ("1WEEK".equals(BaseActivity.currentSKU)) {
            // Weekly plan: only the week box is locked.
            Log.d("sku","week");
            oneWeek.setEnabled(false);
            weekly.setTextColor(Color.parseColor("#636363"));
            weekPrice.setTextColor(Color.parseColor("#636363"));
            oneWeek.setBackgroundResource(R.drawable.gray_border);

            startSevenDays.setVisibility(View.INVISIBLE);
            currentPlanWeek.setVisibility(View.VISIBLE);

            colorIt(12);
        }

    }




        /**
         * Clears the session. UpdateDevice runs first because it reads BaseActivity.email, which
         * is blanked right after. The plan fields are then reset to the sentinel values "", "due"
         * and "N/A", Firebase is signed out if a user is present, and the menu entry is relabelled
         * for logging in.
         */
        public void LogOut() {
            UpdateDevice();

            MainFragment.isFirstTime = true;

            BaseActivity.email = "";
            BaseActivity.premiumServers = false;

            BaseActivity.currentSKU = "";
            BaseActivity.currentSKUPlan = "due";
            BaseActivity.currentSKUToken = "due";
            BaseActivity.experyDate = "N/A";
            BaseActivity.differentUser = false;
            BaseActivity.areYouTheOwner = false;

            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                FirebaseAuth.getInstance().signOut();

            }
            // A new logger is created so that events after logout are recorded through a fresh
            // instance.
            logger = AppEventsLogger.newLogger(getContext());

            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            // LoginActivity receives the current FirebaseAuth instance after sign-out.
            LoginActivity.mAuth = mAuth;

            MainActivity.menu.findItem(R.id.nav_logout).setTitle("Log In");

    }
    /**
     * Reformats the expiry date from the "MMM dd,yyyy" form into "yyyy-MM-dd HH:mm:ss Z", with a
     * midnight time and the device's zone offset, and posts the plan to the email-keyed endpoint.
     * The request runs asynchronously and neither the response nor an error changes any state.
     */
    public void UpdateDBPurchase(String plan, String orderId, String expiryDate, final FragmentActivity activity) {

        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd,yyyy");
        Date date = null;
        try {

            date = formatter.parse(expiryDate);
        } catch (ParseException e) {
        }
        SimpleDateFormat sdf = new SimpleDateFormat(("yyyy-MM-dd' 'HH:mm:ss Z"));

        String stringDate = sdf.format(date);
        String url = HelperClass.backendUrl + "/userApi/update-plan-with_email";
        JSONObject postParams1 = new JSONObject();
        try {

            // The user is identified by email in _id. The orderID field is filled from
            // BaseActivity.UUID, not from the orderId argument.
            postParams1.put("_id", BaseActivity.email);
            postParams1.put("orderID", BaseActivity.UUID);
            // plan is usually already mapped by the caller; mapping it again leaves it unchanged.
            postParams1.put("plan", getPlanByPurchase(plan));
            postParams1.put("expiry_date", stringDate);
            postParams1.put("GPA", BaseActivity.GPA);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final RequestQueue queue = Volley.newRequestQueue(activity);
        JsonObjectRequest eventRequest1 = new JsonObjectRequest(Request.Method.POST, url, postParams1,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        try {
                            obj.has("message");

                        } catch (Exception e) {

                        }


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }
        );

        queue.add(eventRequest1);
    }


    /**
     * Same date conversion as UpdateDBPurchase, but it posts to the update-plan endpoint with type
     * "orderID" and no email, which is the path used for users who are not logged in. The response
     * does not change any state.
     */
    public void UpdateDBPurchaseWithOrderID(String plan, String orderId, String expiryDate, FragmentActivity activity) {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd,yyyy");
        Date date = null;
        try {

            date = formatter.parse(expiryDate);
        } catch (ParseException e) {
        }
        SimpleDateFormat sdf = new SimpleDateFormat(("yyyy-MM-dd' 'HH:mm:ss Z"));

        String stringDate = sdf.format(date);
        String url = HelperClass.backendUrl + "/userApi/update-plan";
        JSONObject postParams1 = new JSONObject();
        try {
            postParams1.put("type", "orderID");
            postParams1.put("orderID", BaseActivity.UUID);
            postParams1.put("plan", getPlanByPurchase(plan));
            postParams1.put("expiry_date", stringDate);
            postParams1.put("GPA", BaseActivity.GPA);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final RequestQueue queue = Volley.newRequestQueue(activity);
        JsonObjectRequest eventRequest1 = new JsonObjectRequest(Request.Method.POST, url, postParams1,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        try {
                            if (obj.has("message")) {
                                obj.get("message").equals("update plan successfully");
                            }

                        } catch (Exception e) {

                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }
        );

        queue.add(eventRequest1);
    }

    /**
     * Tells the backend that this device, identified by BaseActivity.UUID and the user's email, is
     * no longer logged in. It uses upgradeContext, so onCreate must have run first.
     */
    public void UpdateDevice() {
        String url = HelperClass.backendUrl + "/userApi/update-devices-by-email";

        JSONObject postParams = new JSONObject();
        try {

            postParams.put("deviceName", BaseActivity.deviceName);
            postParams.put("deviceKind", BaseActivity.DeviceKind);
            postParams.put("_id", BaseActivity.email);
            postParams.put("device", BaseActivity.UUID);
            // A login value of false marks the device as logged out. LogOut relies on this call
            // being made while the email is still set.
            postParams.put("login", false);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        final RequestQueue queue = Volley.newRequestQueue(upgradeContext);

        JsonObjectRequest eventRequest = new JsonObjectRequest(Request.Method.POST, url, postParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        try {
                            obj.has("message");

                    } catch (Exception e) {

                    }

                }
    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }
            );

            queue.add(eventRequest);
}

    /**
     * Adds an entry to the user's receipt list, keyed by email, with the plan, the reformatted
     * expiry date and the device's current time as the purchase date. It is called for every paid
     * purchase, whether or not the user is logged in.
     */
    public void UpdateReceiptList(String plan, String orderId, String expiryDate, FragmentActivity activity) {
        Log.d("izno", "alex55receipt: ");

        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd,yyyy");
        Date date = null;
        try {

            date = formatter.parse(expiryDate);
        } catch (ParseException e) {
        }
        SimpleDateFormat sdf = new SimpleDateFormat(("yyyy-MM-dd' 'HH:mm:ss Z"));

        String stringDate = sdf.format(date);
        String url = HelperClass.backendUrl + "/userApi/update-list-receipts";
        JSONObject postParams1 = new JSONObject();
        try {

            postParams1.put("_id", BaseActivity.email);
            postParams1.put("type", "orderID");
            postParams1.put("plan", getPlanByPurchase(plan));
            postParams1.put("expiry_date", stringDate);
            // purchased_date is the current time as a Date object. It is not formatted through sdf
            // the way expiry_date is.
            postParams1.put("purchased_date", new Date());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final RequestQueue queue = Volley.newRequestQueue(activity);
        JsonObjectRequest eventRequest1 = new JsonObjectRequest(Request.Method.POST, url, postParams1,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        try {
                            obj.has("message");

                        } catch (Exception e) {

                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }
        );

        queue.add(eventRequest1);
    }



    /**
     * Highlights the chosen box with the yellow border, resets the other boxes to the standard
     * border and records the choice in whichBut. Boxes that setSku has locked for the current plan
     * keep their grey border; for example, colorIt(12) under a monthly plan repaints neither week
     * nor month. Any code other than 1, 7 or 12 changes nothing.
     */
    public void colorIt(int b) {
        switch (b) {
            case 1:
                oneMonth.setBackgroundResource(R.drawable.yellow_border_onboarding);
                // The week box is left alone only when it is the locked current plan.
                if (!"1WEEK".equals(BaseActivity.currentSKU)) {
                    oneWeek.setBackgroundResource(R.drawable.boxes_border);
                }
                 oneYear.setBackgroundResource(R.drawable.boxes_border);

                whichBut = 1;
                break;

            case 7:
                // Week can be selected only when no plan is active, since every plan locks the
                // week box, so the other two boxes are reset without checks.
                oneWeek.setBackgroundResource(R.drawable.yellow_border_onboarding);
                oneMonth.setBackgroundResource(R.drawable.boxes_border);
                oneYear.setBackgroundResource(R.drawable.boxes_border);
                whichBut = 7;
                break;

            case 12:
                oneYear.setBackgroundResource(R.drawable.yellow_border_onboarding);
                // The week box is locked under both a weekly and a monthly plan, so both must be
                // excluded before resetting it.
                if( !"1WEEK".equals(BaseActivity.currentSKU) & !"1MONTH".equals(BaseActivity.currentSKU)){
                    oneWeek.setBackgroundResource(R.drawable.boxes_border);
                }
                if(!"1MONTH".equals(BaseActivity.currentSKU)){
                    oneMonth.setBackgroundResource(R.drawable.boxes_border);
                }
                whichBut = 12;

        }
    }

    /**
     * Shows a one-time popup whose text and button actions depend on BaseActivity.isLogin and
     * premiumServers, giving four cases. The alreadyLaunched preference is written before the
     * dialog is shown, so the caller in onClick will not show it again. Any exception, such as a
     * missing context, is caught and simply leaves no dialog.
     */
    public void messageDialog(String y) {
        try {


            final Dialog myDialog = new Dialog(getContext());
            myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            myDialog.setContentView(R.layout.popup_card);
            myDialog.setTitle(y);
            myDialog.setCancelable(false);
            TextView yo = myDialog.findViewById(R.id.popup_card_text);
            Button ok = myDialog.findViewById(R.id.popup_card_button1);
            Button nop = myDialog.findViewById(R.id.popup_card_button2);
            yo.setMovementMethod(ScrollingMovementMethod.getInstance());

            final TextView gainAccess = myDialog.findViewById(R.id.popup_card_text_00);
            // Logged in and premium: confirmation only, so the second button is hidden and the
            // extra access line is shown.
            if (BaseActivity.isLogin && BaseActivity.premiumServers) {

                yo.setText("You can now gain access on all\n devices with your account details");

                ok.setText("Great!");
                nop.setVisibility(View.INVISIBLE);
                gainAccess.setVisibility(View.VISIBLE);

            } else if (!BaseActivity.isLogin && BaseActivity.premiumServers) {
                yo.setText("Create an account to gain access\n to your subscription on all devices");
                ok.setText("Sign Up!");
                nop.setVisibility(View.VISIBLE);
                gainAccess.setVisibility(View.INVISIBLE);

            } else if (BaseActivity.isLogin) {
                yo.setText("Choose a plan to gain access on\n all devices with your account");
                ok.setText("Get started");
                nop.setVisibility(View.VISIBLE);
                gainAccess.setVisibility(View.INVISIBLE);

            } else {
                yo.setText("Create an account to gain access\n to your subscription on all devices");
                ok.setText("Get started");
                nop.setVisibility(View.VISIBLE);
                gainAccess.setVisibility(View.INVISIBLE);

            }

            ok.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each branch here matches the branch used to set up the text above. The last
                    // two both open UpgradeFragmentThird with this fragment's arguments, adding it
                    // to the back stack.
                    if (BaseActivity.isLogin && BaseActivity.premiumServers) {

                        myDialog.dismiss();

                    } else if (!BaseActivity.isLogin && BaseActivity.premiumServers) {
                        Intent loginIntent = new Intent(getContext(), SignUpActivity.class);
                        startActivity(loginIntent);
                        myDialog.dismiss();

                    } else if (BaseActivity.isLogin == true) {
                        UpgradeFragmentThird Fragment = new UpgradeFragmentThird();
                        Fragment.setArguments(getArguments());

                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, Fragment).addToBackStack(null).commit();
                        myDialog.dismiss();

                    } else {

                        UpgradeFragmentThird Fragment = new UpgradeFragmentThird();
                        Fragment.setArguments(getArguments());
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, Fragment).addToBackStack(null).commit();

                        myDialog.dismiss();
                    }

                }
            });

            nop.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    myDialog.dismiss();
                }
            });
            // The flag is stored in the activity's own preferences, the same store that onClick
            // reads before deciding whether to show this dialog.
            SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("alreadyLaunched", true);
            editor.apply();
            myDialog.show();
        } catch (Exception e) {

        }
    }




        /**
         * Central click handler for every view registered in onCreateView. Plan boxes only change
         * the selection; continue turns whichBut into a SKU for purchase. Disabled boxes do not
         * deliver clicks, so the plans that setSku locked cannot be selected.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.one_week_:
                    if (oneWeek.isClickable()) {
                        colorIt(7);
                    }

                    break;
                case R.id.one_month_:
                    if (oneMonth.isClickable()) {
                        colorIt(1);
                    }

                    break;
                case R.id.one_year_:
                    if (oneYear.isClickable()) {
                        colorIt(12);
                    }

                    break;
                case R.id.continueBtn:
                    // Under a yearly plan setSku disables this button, so no purchase can start
                    // from here.
                    if (continueBtn.isEnabled()) {


                        // whichBut values map to SKUs as follows: 1 to monthly, 12 to yearly and 7
                        // to weekly. Any other value starts nothing.
                        if (whichBut == 1) {
                            purchase("month.hotvpn.com");
                        } else if (whichBut == 12) {
                            purchase("year.hotvpn.com");
                        } else if (whichBut == 7) {
                            purchase("week.hotvpn.com");
                        }
                    }
                    break;
                case R.id.loginBtn:

                    Intent startLoginOrRegisterActivity = new Intent(getActivity(), RealLoginActivity.class);
                    startActivity(startLoginOrRegisterActivity);
                    break;

                case R.id.arrow_back:
                    // The fragment requires arguments here. Coming from onboarding, back leads to
                    // the main screen instead of popping the back stack, because no earlier screen
                    // exists to return to.
                    if (getArguments().getBoolean("fromOnBoarding", false)) {
                        if (getFragmentManager() != null) {

                            // MainFragment replaces this fragment without being added to the back
                            // stack, and the transaction slides it in from below.
                            getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up).replace(R.id.fragment_container, new MainFragment(), "onb_frag").commit();

                            Boolean alRes = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("alreadyLaunched", false);
                            Log.d("alex,", "testeur2" + BaseActivity.premiumServers + MainFragment.active + alRes);
                            // The popup is shown only the first time, because messageDialog sets
                            // alreadyLaunched to true.
                            if (!alRes) {

                                    messageDialog("String title");
                                }


                        }
                    } else {
                        // Outside onboarding, this fragment was reached through a back-stack
                        // transaction, so back simply returns to the previous screen.
                        getFragmentManager().popBackStackImmediate();
                    }

                    break;
                default:
                    break;
            }
        }
    /**
     * Must run before onCreateView, which uses mFirebaseAnalytics, and before any network method,
     * which uses upgradeContext. The purchase observer is bound to this fragment's lifecycle, so
     * purchases are handled here only while the fragment is at least started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger = AppEventsLogger.newLogger(getActivity());
        upgradeContext = getActivity();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(upgradeContext);
        billingClientLifecycle = BillingClientLifecycle.getInstance(getActivity().getApplication());



        billingClientLifecycle.purchaseUpdateEvent.observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purs) {
                // Every unacknowledged purchase is checked with the backend, and its subscription
                // is then reported to Adjust with the price taken from the cached SKU details.
                if (purs.size() != 0) {
                    for (Purchase pur : purs) {
                        // Purchases that are already acknowledged are skipped; eventCheckUpgrade
                        // acknowledges each one it handles, so a purchase is not resent on later
                        // emissions.
                        if (!pur.isAcknowledged()) {
                            eventCheckUpgrade(pur, upgradeContext);

                            if(HelperClass.skusWithSkuDetails == null){
                                // This return ends the whole callback, so the rest of the
                                // purchases in the list are not processed either.
                                return;
                            }

                            SkuDetails skuDetails = null;
                            // Looks up the cached store details for the purchase's first SKU,
                            // because the Adjust subscription record needs the price in micros and
                            // the currency code.
                            for (Map.Entry<String, SkuDetails> entry : HelperClass.skusWithSkuDetails.getValue().entrySet()) {
                                if (entry.getKey().equals(pur.getSkus().get(0))){
                                    skuDetails = entry.getValue();
                                }
                            }

                            AdjustPlayStoreSubscription subscription = new AdjustPlayStoreSubscription(
                                    skuDetails.getPriceAmountMicros(),
                                    skuDetails.getPriceCurrencyCode(),
                                    pur.getSkus().get(0),
                                    pur.getOrderId(),
                                    pur.getSignature(),
                                    pur.getPurchaseToken());

                            // The purchase time is set separately because the constructor does not
                            // take it.
                            subscription.setPurchaseTime(pur.getPurchaseTime());
                            Adjust.trackPlayStoreSubscription(subscription);
                        }
                    }
                }
            }
        });

    }
    /**
     * Inflates the layout, logs a view event, binds the views and registers this fragment as their
     * click listener. colorIt(12) runs before setSku so that the grey borders setSku applies for
     * the current plan override the yellow default selection.
     */
    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        // Inflate the layout for the fragment
        View rootView = inflater.inflate(R.layout.activity_onboarding_and_upgrade, container, false);
        Bundle viewFlow = new Bundle();
        mFirebaseAnalytics.logEvent("viewFlowB_Android", viewFlow);

        upgradeToPremiumLayout = rootView.findViewById(R.id.upgradeToPremium);
        returnBtn = rootView.findViewById(R.id.arrow_back);
        returnBtn.setOnClickListener(this);

        continueBtn = rootView.findViewById(R.id.continueBtn);
        continueBtn.setOnClickListener(this);

        login = rootView.findViewById(R.id.loginBtn);
        login.setOnClickListener(this);
        oneYear = rootView.findViewById(R.id.one_year_);


        startSevenDays = rootView.findViewById(R.id.start7daysfree);

        currentPlanYear = rootView.findViewById(R.id.currentPlanYear);

        yearly = rootView.findViewById(R.id.yearly);
        yearPrice = rootView.findViewById(R.id.yearPrice);
        oneYear.setOnClickListener(this);
        oneMonth = rootView.findViewById(R.id.one_month_);

        currentPlanMonth = rootView.findViewById(R.id.currentPlanMonth);

        monthly = rootView.findViewById(R.id.monthly);
        monthPrice = rootView.findViewById(R.id.monthPrice);
        oneMonth.setOnClickListener(this);


        oneWeek = rootView.findViewById(R.id.one_week_);
        currentPlanWeek = rootView.findViewById(R.id.currentPlanWeek);
        weekly = rootView.findViewById(R.id.weekly);
        weekPrice = rootView.findViewById(R.id.weekPrice);

        oneWeek.setOnClickListener(this);

        // The message argument controls the chrome. Any value other than "from activity" hides the
        // action bar, "from activity" hides the upgrade header, and a missing value changes
        // neither.
        String message = getArguments().getString("message", null);

        if (message != null) {
            if (!"from activity".equals(message)) {
                AppCompatActivity mainActivity = (AppCompatActivity) getActivity();
                mainActivity.getSupportActionBar().hide();
            } else {
                upgradeToPremiumLayout.setVisibility(View.GONE);
            }
        }
        colorIt(12);

        setSku();

        return rootView;
    }
    /**
     * Repeats the action-bar handling from onCreateView because onStop shows the bar again;
     * returning to this fragment must hide it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        String message = getArguments().getString("message", null);

        if (message != null) {
            if (!"from activity".equals(message)) {
                AppCompatActivity mainActivity = (AppCompatActivity) getActivity();
                mainActivity.getSupportActionBar().hide();
            } else {
                upgradeToPremiumLayout.setVisibility(View.GONE);
            }
        }


    }
    /**
     * Restores the action bar only in the case where onCreateView or onStart hid it.
     */
    @Override
    public void onStop() {
        super.onStop();
        String message = getArguments().getString("message", null);

        if (message != null) {
            if (!"from activity".equals(message)) {
                AppCompatActivity mainActivity = (AppCompatActivity) getActivity();
                mainActivity.getSupportActionBar().show();
            }
        }


    }
    /**
     * Starts a Play Billing purchase for the given SKU id. It stops with a toast when the store is
     * not connected or another user's account is active, and it returns silently when no SKU
     * details are cached. The result does not return from here; it arrives later through the
     * purchaseUpdateEvent observer set up in onCreate.
     */
    public void purchase(String type) {
        Bundle params = new Bundle();
        if (!BaseActivity.isConnected_to_store){
            Toast.makeText(getActivity().getApplicationContext(), "Please, connect to the Play Store to continue the purchase.", Toast.LENGTH_LONG).show();
            return;
        }
        if (BaseActivity.differentUser){
            Toast.makeText(getActivity().getApplicationContext(), "Please log in to your own account.", Toast.LENGTH_LONG).show();
            return;
        }
        BillingFlowParams billingFlowParams = null;

        if(HelperClass.skusWithSkuDetails == null){
            return;
        }

        // The billing flow needs the SkuDetails object for the SKU, not just its id. If no cached
        // entry matches, billingFlowParams stays null and no flow is launched.
        for (Map.Entry<String, SkuDetails> entry : HelperClass.skusWithSkuDetails.getValue().entrySet()) {
            if (entry.getKey().equals(type)) {
                billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(entry.getValue())
                        .build();
            }
        }

        if (billingFlowParams != null) {
            billingClientLifecycle.launchBillingFlow(getActivity(), billingFlowParams);
        }

        // The flow event is logged even when no matching SKU details were found and no billing
        // flow was launched.
        switch (type) {
            case "year.hotvpn.com":
                mFirebaseAnalytics.logEvent("yearFlowB_Android", params);
                break;
            case "month.hotvpn.com":
                mFirebaseAnalytics.logEvent("monthFlowB_Android", params);
                break;
            case "week.hotvpn.com":
                mFirebaseAnalytics.logEvent("weekFlowB_Android", params);
                break;
            default:
                break;
        }
    }





}
