/*
 * Runs a one-product upgrade screen: a tap starts a Play billing flow, and purchase updates come
 * back through a LiveData observer registered in onCreate. Each unacknowledged purchase goes to
 * the backend's getPaidContent endpoint via eventCheckUpgrade; a successful reply acknowledges it,
 * sets static plan state on BaseActivity and, for the hard-coded SKU, records the plan. Logged-in
 * users are recorded by email through UpdateDBPurchase; others go through
 * UpdateDBPurchaseWithOrderID and checkIfOrderIDInDB, keyed by BaseActivity.UUID. Paid purchases
 * on either path end in UpdateReceiptList. onCreate must run before the click, network and
 * observer code, because it sets upgradeContext, mFirebaseAnalytics and billingClientLifecycle.
 */
package com.dratelio.securevpn.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dratelio.DrawerLocker;
import com.dratelio.HelperClass;
import com.dratelio.securevpn.R;
import com.dratelio.securevpn.util.iap.BillingClientLifecycle;
import com.onesignal.OneSignal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that is its own click listener for the change_plan button; the back arrow has a
 * separate anonymous listener set up in onCreateView.
 */
public class UpgradeFromHomePageFragment extends BaseFragment implements View.OnClickListener{

    Button change_plan, back;
    RelativeLayout  upgradeToPremiumLayout;
    /**
     * Set in onCreate and used by onCreateView and purchase, so analytics calls depend on onCreate
     * having run first.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    TextView title;


    /**
     * Activity captured in onCreate; it is the Volley context for the purchase check and the
     * activity used for runOnUiThread and launchBillingFlow.
     */
    private FragmentActivity upgradeContext ;
    /**
     * Shared billing wrapper obtained from the Application in onCreate; both the purchase flow and
     * acknowledgement go through it.
     */
    private BillingClientLifecycle billingClientLifecycle;


    private boolean isOnScreen = false;
    /**
     * Parses experyDate with the given pattern and reformats it as "yyyy-MM-dd HH:mm:ss Z" in the
     * device's default zone. A date-only input such as "MMM dd,yyyy" text gets time 00:00:00 plus
     * the local offset. If parsing fails, date stays null, and the exception thrown when
     * formatting it reaches the caller.
     */
    public static String calculateExperyDateForDB(String experyDate, String pattern ){
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date date = null;
        try {
            date = sdf.parse(experyDate);
        } catch (ParseException e1) {
        }
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss Z");
        return sdf2.format(date);
    }
    /**
     * Sends the purchase token and first SKU to getPaidContent and, if the reply has isSuccessful
     * true, turns its payload into local plan state and backend updates. The drawer stays locked
     * until the success or error listener runs.
     */
    private void eventCheckUpgrade (com.android.billingclient.api.Purchase purchase, FragmentActivity fragmentActivity){
        String apiURL = HelperClass.backendUrl + "/adminApi/getPaidContent/";

        // Each network method in this class builds its own Volley queue from the activity it is
        // given.
        RequestQueue queue = Volley.newRequestQueue(fragmentActivity);

        // The host activity is cast to DrawerLocker, so only activities that implement it can host
        // this fragment.
        if (getActivity() != null)
            ((DrawerLocker) getActivity()).setDrawerEnabled(false);

        // Prepare for the request!
        StringRequest stringRequest = new StringRequest(Request.Method.POST, apiURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseRsf = new JSONObject(response);
                    // Boolean.valueOf on the text gives true only for "true" in any letter case;
                    // any other value skips all handling and goes straight to unlocking the drawer
                    // and popping the back stack.
                    Boolean isSuccessful = Boolean.valueOf(responseRsf.get("isSuccessful").toString());
                    if (isSuccessful) {
                        String payload = responseRsf.get("payload").toString();
                        JSONObject json = new JSONObject(payload);

                        Log.d("izno", "paymentState: " + json);
                        // paymentState is read from the verified payload; below, 1 together with a
                        // Purchase state of 1 takes the paid branch and 2 the trial branch.
                        Integer paymentState = Integer.parseInt(json.get("paymentState").toString());
                        // Only the first SKU of the purchase is used here and in getParams.
                        String skuID = purchase.getSkus().get(0);
                        // The acknowledgement is sent as soon as the backend confirms the
                        // purchase, for every SKU and before any of the payload fields below are
                        // read.
                        billingClientLifecycle.acknowledgePurchase(purchase.getPurchaseToken());
                        BaseActivity.currentSKUToken = purchase.getPurchaseToken();
                        OneSignal.sendTag("VIP", skuID);
                        BaseActivity.currentSKU = BaseActivity.getPlanBySKU(skuID);
                        BaseActivity.experyDate = BaseActivity.calculateExperyDate(skuID);
                        BaseActivity.currentSKUPlan = skuID;
                        BaseActivity.premiumServers = true;
                        // plan is the SKU mapped through UpgradeFragmentThird.getPlanByPurchase;
                        // the DB methods map it through that method again when they build their
                        // payloads.
                        String plan = UpgradeFragmentThird.getPlanByPurchase(skuID);
                        String orderID = (String) json.get("orderId");
                        Log.d("upgrade", "dana555orderID"+ orderID);
                        Log.d("upgrade", "dana555orderID "+ orderID);
                        String priceCurrencyCode = (String) json.get("priceCurrencyCode");
                        Boolean autoRenewing = (Boolean) json.get("autoRenewing");
                        String expiryDate = BaseActivity.experyDate;

                        String Amount = "";
                        try {
                            // Converts micros to whole currency units with integer division, so
                            // "29990000" gives 29 and the fraction is dropped. A missing field,
                            // non-numeric text or a value above Integer.MAX_VALUE throws, the
                            // catch swallows it, and Amount stays "".
                            int microamount = Integer.parseInt((String) json.get("priceAmountMicros"));
                            int realAmount = microamount / 1000000;
                            Amount = String.valueOf(realAmount);
                        }
                        catch (Exception e)
                        {

                        }
                        final Bundle params = new Bundle();
                        // Only this hard-coded SKU gets backend plan and receipt updates; other
                        // SKUs still get the acknowledgement and BaseActivity state set above.
                        if (skuID.equals("year.hotvpn.com")) {
                            // Paid case: the server's paymentState and the client Purchase state
                            // must both be 1; a paymentState of 1 with any other Purchase state
                            // records nothing.
                            if (paymentState == 1 && purchase.getPurchaseState() == 1) {
                                // Logged-in users are recorded by BaseActivity.email through
                                // update-plan-with_email; others are recorded by the device UUID
                                // through update-plan and then resolved by checkIfOrderIDInDB.
                                if (BaseActivity.isLogin) {
                                    Log.d("dan", "danafff+ ");
                                    UpdateDBPurchase(false, "Google play", Amount, priceCurrencyCode, autoRenewing, BaseActivity.email, plan, orderID, expiryDate, fragmentActivity);
                                } else {
                                    Log.d("dan", "danafff2+ ");
                                    UpdateDBPurchaseWithOrderID(false, "Google play", Amount, priceCurrencyCode, autoRenewing, BaseActivity.email, plan, orderID, expiryDate, fragmentActivity);
                                }
                            } else if (paymentState == 2) {
                                // trial
                                if (BaseActivity.isLogin) {
                                    UpdateDBPurchase(true, "Google play", Amount, priceCurrencyCode, autoRenewing, BaseActivity.email, plan, orderID, expiryDate, fragmentActivity);
                                    Log.d("upgrade", "dana555purchase2");
                                    Log.d("upgrade", "dana555purchase2 "+ skuID);
                                    Log.d("upgrade", "dana555purchase2 "+ json);
                                } else {
                                    Log.d("upgrade", "dananow mira ");
                                    UpdateDBPurchaseWithOrderID(true, "Google play", Amount, priceCurrencyCode, autoRenewing, BaseActivity.email, plan, orderID, expiryDate, fragmentActivity);
                                }

                                // Trial-only extras: newpurchase with the resolved plan, a
                                // start-trial event with zero USD revenue, and an Adjust event
                                // with zero revenue and the order ID.
                                newpurchase(purchase.getOrderId(), purchase.getPurchaseToken(), BaseActivity.currentSKU, fragmentActivity);
                                logStartTrialEvent(purchase.getOrderId(),"USD",0.0);


                                AdjustEvent eventTrial = new AdjustEvent("ADJUST_TRIAL_EVENT_TOKEN");
                                eventTrial.addPartnerParameter("plan", "1Year");
                                eventTrial.setRevenue(0.0, "USD");
                                eventTrial.setOrderId(purchase.getOrderId());
                                Adjust.trackEvent(eventTrial);
                            }
                        }
                        // Restores the action bar that onCreateView hid; it runs only after a
                        // successful check.
                        upgradeContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after success, after an unsuccessful reply and after a JSONException; the
                // fragment leaves the screen only when it is still attached.
                if (getActivity() != null){
                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                    getFragmentManager().popBackStackImmediate();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error the purchase is still acknowledged and the drawer
                // unlocked, but the fragment stays on screen and no local plan state changes.
                billingClientLifecycle.acknowledgePurchase(purchase.getPurchaseToken());
                if (getActivity() != null){
                    ((DrawerLocker) getActivity()).setDrawerEnabled(true);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // The body is form-encoded from getParams, not JSON.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Form fields: purchase token, first SKU and a fixed app name.
                Map<String, String> params = new HashMap<String, String>();
                params.put("skutoken", purchase.getPurchaseToken());
                params.put("skuplan", purchase.getSkus().get(0));

                params.put("appname", "HOTVPN");
                return params;
            }
        };

        // Make the request!
        queue.add(stringRequest);
    }

    /**
     * Records the plan for a logged-in user; only a non-trial purchase whose reply has a message
     * goes on to UpdateReceiptList. The email parameter is not read here; the record key comes
     * from BaseActivity.email.
     */
    public void UpdateDBPurchase(Boolean isTrial, String method, String amount, String priceCurrencyCode, Boolean autoRenewing, String email, String plan, String orderID, String expiryDate, FragmentActivity fragmentActivity){
        Log.d("dan", "dana10+ "+ isTrial);
        // expiryDate must match "MMM dd,yyyy"; if it does not, date stays null and the format call
        // below throws out of this method before any request is sent.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy");
        Date date = null;
        try {
            date = sdf.parse(expiryDate);
        } catch (ParseException e1) {
        }
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss Z");
        String formattedExpiryDate = sdf2.format(date);

        JSONObject payload = new JSONObject();
        try {
            payload.put("_id", BaseActivity.email);
            // orderID carries the device UUID; the Google Play order ID goes in GPA.
            payload.put("orderID", BaseActivity.UUID);
            payload.put("plan", UpgradeFragmentThird.getPlanByPurchase(plan));
            payload.put("expiry_date", formattedExpiryDate);
            payload.put("GPA", orderID);
            payload.put("isTrial", isTrial);

        } catch (JSONException e) {
            e.printStackTrace();

        }
        RequestQueue queue = Volley.newRequestQueue(fragmentActivity);

        // The reply's message is read with getString before the has check, so a reply without it
        // throws inside the try, the catch swallows it, and no receipt is written.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, HelperClass.backendUrl + "/userApi/update-plan-with_email", payload, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            Log.d("dan", "dana11+ "+ response.getString("message"));
                            if (response.has("message")) {
                                Log.d("dan", "dana12+ "+ String.valueOf(isTrial));
                                if(isTrial == false) {
                                    Log.d("dan", "dana13+ "+ String.valueOf(isTrial));
                                    UpdateReceiptList("Google play", amount, priceCurrencyCode, autoRenewing, BaseActivity.email, plan, orderID, expiryDate, fragmentActivity);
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
        queue.add(jsonObjectRequest);
    }

    /**
     * Records the plan for a user who is not logged in, keyed by the device UUID; the receipt step
     * continues only through checkIfOrderIDInDB.
     */
    public void UpdateDBPurchaseWithOrderID(Boolean isTrial, String method, String amount, String priceCurrencyCode, Boolean autoRenewing, String email, String plan, String orderID, String expiryDate, FragmentActivity fragmentActivity){
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy");
        Date date = null;
        try {
            date = sdf.parse(expiryDate);
        } catch (ParseException e1) {
        }
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss Z");
        String formattedExpiryDate = sdf2.format(date);

        JSONObject payload = new JSONObject();
        try {
            // type "orderID" tells update-plan to match the record by the orderID field, which
            // holds BaseActivity.UUID.
            payload.put("type", "orderID");
            payload.put("orderID", BaseActivity.UUID);
            payload.put("plan", UpgradeFragmentThird.getPlanByPurchase(plan));
            payload.put("expiry_date", formattedExpiryDate);
            payload.put("GPA", orderID);
            payload.put("isTrial", isTrial);
        } catch (JSONException e) {
            e.printStackTrace();

        }

        RequestQueue queue = Volley.newRequestQueue(fragmentActivity);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, HelperClass.backendUrl + "/userApi/update-plan", payload, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            Log.d("dana", "dananow "+ response);
                            if (response.has("message")) {
                                Log.d("dana", "dananow "+ response.get("message"));
                                // Continues only on this exact message text; any other text, or a
                                // failed request, ends the chain here.
                                if (response.get("message").equals("update plan successfully")) {
                                    checkIfOrderIDInDB(isTrial, "Google play", amount, priceCurrencyCode, autoRenewing, plan, orderID, expiryDate, fragmentActivity);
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
        queue.add(jsonObjectRequest);
    }

    /**
     * Builds and posts a paid receipt; it is called only for non-trial purchases, from
     * UpdateDBPurchase or checkIfOrderIDInDB. The reply is only logged.
     */
    public void UpdateReceiptList(String method, String amount, String priceCurrencyCode, Boolean autoRenewing, String email, String plan, String orderID, String expiryDate, FragmentActivity fragmentActivity){

        Log.d("izno", "dana14: "+ BaseActivity.GPA);
        // The "MMM dd,yyyy" expiry is converted to the DB format here, so callers pass the display
        // form.
        expiryDate = calculateExperyDateForDB(expiryDate, "MMM dd,yyyy");
        Date today = new Date();
        // The purchase time is the current moment: Date.toString text parsed back with a matching
        // pattern, then reformatted in the DB format.
        String purchaseddate = calculateExperyDateForDB(today.toString(), "EEE MMM dd HH:mm:ss Z yyyy");
        JSONObject payload = new JSONObject();
        try {
            payload.put("_id", email);
            payload.put("type", "orderID");
            payload.put("plan", UpgradeFragmentThird.getPlanByPurchase(plan));
            payload.put("expiry_date", expiryDate);
            payload.put("purchased_date", purchaseddate);
            payload.put("status", "paid");
            payload.put("amount", amount);
            // gpa comes from BaseActivity.GPA, not from the orderID parameter.
            payload.put("gpa", BaseActivity.GPA);
            payload.put("method", method);
            payload.put("autoRenew", autoRenewing);
            payload.put("priceCurrencyCode", priceCurrencyCode);
        } catch (JSONException e) {
            e.printStackTrace();

        }

        RequestQueue queue = Volley.newRequestQueue(fragmentActivity);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, HelperClass.backendUrl + "/userApi/update-list-receipts", payload, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            Log.d("izno", "dana15: "+ response.getString("message"));
                            if (response.has("message")) {
                                Log.d("izno", "dana55receipt: "+ response.get("message"));
                                Log.d("dan", "dana3+ "+ response.getString("message"));
                            }
                        } catch (Exception e) {
                        }
                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        queue.add(jsonObjectRequest);
    }

    /**
     * Same conversion as calculateExperyDateForDB with the pattern fixed to "MMM dd,yyyy";
     * unparseable input leaves date null, and the exception from formatting it reaches the caller.
     */
    public String calculateExpiryDateForDB(String experyDate){
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy");
        java.util.Date date = null;
        try {
            date = sdf.parse(experyDate);
        } catch (ParseException e1) {
        }
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss Z");
        return sdf2.format(date);
    }
    /**
     * Looks up the account tied to the device UUID. A reply with a message is only logged; a reply
     * with an _id and a non-trial purchase sends a receipt under that _id as the email.
     */
    public void checkIfOrderIDInDB(Boolean isTrial, String method, String Amount, String priceCurrencyCode, Boolean autoRenewing, String plan, String orderID, String expiryDate, FragmentActivity fragmentActivity) {
        JSONObject payload = new JSONObject();

        Log.d("dan", "dana1ss+ "+ isTrial);
        try {
            payload.put("type", "orderID");
            payload.put("orderID", BaseActivity.UUID);

        } catch (JSONException e) {
            e.printStackTrace();

        }
        RequestQueue queue = Volley.newRequestQueue(fragmentActivity);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, HelperClass.backendUrl + "/userApi/check-email-exists", payload, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // A message key means no record was returned, so a reply with both
                            // message and _id writes no receipt.
                            if (response.has("message")) {
                                Log.d("dan", "dana1ss+ "+ response.getString("message"));
                            } else {
                                if (response.has("_id")) {
                                    if(isTrial == false) {
                                        String email = (String) response.get("_id");
                                        Log.d("dan", "dana4+ " +response.getString("_id")+String.valueOf(isTrial));
                                        UpdateReceiptList("Google play", Amount, priceCurrencyCode, autoRenewing, email, plan, orderID, expiryDate, fragmentActivity);
                                    }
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
        queue.add(jsonObjectRequest);

    }
    @Override
    public void onClick(View v) {
        // change_plan is the only id this listener handles; other views are ignored.
        switch (v.getId()) {

            case R.id.change_plan:
                purchase();
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the Firebase Analytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(upgradeContext = getActivity());
        // Requires an attached activity, because getActivity().getApplication() is called
        // directly.
        billingClientLifecycle = BillingClientLifecycle.getInstance(getActivity().getApplication());

        // Passing this as the lifecycle owner delivers purchase updates only while the fragment is
        // active and drops the observer when it is destroyed.
        billingClientLifecycle.purchaseUpdateEvent.observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purchases) {

                // A null update is replaced by a list whose size is 0, so the size check below
                // skips it.
                if (purchases == null) {
                    purchases = new List<Purchase>() {
                        @Override
                        public int size() {
                            return 0;
                        }

                        @Override
                        public boolean isEmpty() {
                            return false;
                        }

                        @Override
                        public boolean contains(Object o) {
                            return false;
                        }

                        @NonNull
                        @Override
                        public Iterator<Purchase> iterator() {
                            return null;
                        }

                        @NonNull
                        @Override
                        public Object[] toArray() {
                            return new Object[0];
                        }

                        @NonNull
                        @Override
                        public <T> T[] toArray(@NonNull T[] a) {
                            return null;
                        }

                        @Override
                        public boolean add(Purchase purchase) {
                            return false;
                        }

                        @Override
                        public boolean remove(Object o) {
                            return false;
                        }

                        @Override
                        public boolean containsAll(@NonNull Collection<?> c) {
                            return false;
                        }

                        @Override
                        public boolean addAll(@NonNull Collection<? extends Purchase> c) {
                            return false;
                        }

                        @Override
                        public boolean addAll(int index, @NonNull Collection<? extends Purchase> c) {
                            return false;
                        }

                        @Override
                        public boolean removeAll(@NonNull Collection<?> c) {
                            return false;
                        }

                        @Override
                        public boolean retainAll(@NonNull Collection<?> c) {
                            return false;
                        }

                        @Override
                        public void clear() {

                        }

                        @Override
                        public Purchase get(int index) {
                            return null;
                        }

                        @Override
                        public Purchase set(int index, Purchase element) {
                            return null;
                        }

                        @Override
                        public void add(int index, Purchase element) {

                        }

                        @Override
                        public Purchase remove(int index) {
                            return null;
                        }

                        @Override
                        public int indexOf(Object o) {
                            return 0;
                        }

                        @Override
                        public int lastIndexOf(Object o) {
                            return 0;
                        }

                        @NonNull
                        @Override
                        public ListIterator<Purchase> listIterator() {
                            return null;
                        }

                        @NonNull
                        @Override
                        public ListIterator<Purchase> listIterator(int index) {
                            return null;
                        }

                        @NonNull
                        @Override
                        public List<Purchase> subList(int fromIndex, int toIndex) {
                            return null;
                        }
                    };
                }
                // Every unacknowledged purchase in the update is sent to the backend check;
                // acknowledged ones are skipped, so a purchase is not checked again once
                // acknowledged.
                if (purchases.size() != 0) {
                    for (Purchase purchase : purchases) {
                        if (!purchase.isAcknowledged()) {
                            eventCheckUpgrade(purchase, upgradeContext);
                            // With no SKU details loaded, this return ends the whole onChanged
                            // call, so later purchases in the same list are not checked.
                            if (HelperClass.skusWithSkuDetails == null)
                                return;
                            SkuDetails details = null;
                            // Linear scan for the details whose key equals the purchase's first
                            // SKU; with no match, details stays null.
                            for (Map.Entry<String, SkuDetails > entry : HelperClass.skusWithSkuDetails.getValue().entrySet()) {
                                if (entry.getKey().equals(purchase.getSkus().get(0))) {
                                    details = entry.getValue();
                                }
                            }

                            // The subscription is built from the listed price micros and currency
                            // and the purchase's own IDs, signature and token.
                            AdjustPlayStoreSubscription subscription = new AdjustPlayStoreSubscription(
                                    details.getPriceAmountMicros(),
                                    details.getPriceCurrencyCode(),
                                    purchase.getSkus().get(0),
                                    purchase.getOrderId(),
                                    purchase.getSignature(),
                                    purchase.getPurchaseToken());

                            subscription.setPurchaseTime(purchase.getPurchaseTime());

                            Adjust.trackPlayStoreSubscription(subscription);
                        }
                    }
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.panth_upgrade_frag_home_page, container, false);
        final Bundle params = new Bundle();
        // Each time the view is created, a view event is logged with an empty parameter bundle.
        mFirebaseAnalytics.logEvent("viewFlowA_7Trial", params);
        title = rootView.findViewById(R.id.start7daysTitle);
        // If the drawable background cannot be set, a solid color is used instead.
        try {
            title.setBackgroundResource(R.drawable.ic_vectorhighlight);
        }
        catch (Exception e){
            title.setBackgroundColor(Color.parseColor("#FFDC0C"));
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        // The action bar is hidden while this screen shows; it comes back on the back arrow or
        // after a successful check, but not after an error.
        change_plan = rootView.findViewById(R.id.change_plan);
        change_plan.setOnClickListener(this);
        upgradeToPremiumLayout =  rootView.findViewById(R.id.upgradeToPremium);

        back = rootView.findViewById(R.id.arrow_back);
        // Back restores the action bar and pops this fragment at once, without any purchase
        // handling.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("click", "show");
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();

                getFragmentManager().popBackStackImmediate();
            }
        });


        return rootView;
    }

    /**
     * Checks run in order: store connection, then the user check, then loaded SKU details; any
     * failing check ends the call before the flow starts.
     */
    public void purchase(){
        if (!BaseActivity.isConnected_to_store) {
            Toast.makeText(getActivity(),"Please, connect to the Play Store to continue the purchase." ,Toast.LENGTH_LONG).show();
            return;
        }
        if (BaseActivity.differentUser) {
            Toast.makeText(getActivity().getApplicationContext(),"Please log in to your own account." ,Toast.LENGTH_LONG).show();
            return;
        }
        BillingFlowParams billingFlowParams = null;
        // Missing SKU details end the call without a message or the purchase analytics event.
        if (HelperClass.skusWithSkuDetails == null)
            return;
        // Only the entry for the one hard-coded SKU produces billing parameters.
        for (Map.Entry<String, SkuDetails > entry : HelperClass.skusWithSkuDetails.getValue().entrySet()) {
            if (entry.getKey().equals("year.hotvpn.com")) {
                billingFlowParams = BillingFlowParams
                        .newBuilder()
                        .setSkuDetails(entry.getValue())
                        .build();
            }
        }
        // When no matching SKU is found, no flow starts, yet the purchase analytics event below is
        // still logged.
        if (billingFlowParams != null)
            billingClientLifecycle.launchBillingFlow(upgradeContext, billingFlowParams);
        final Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent("purchaseFlowA_7Trial", params);

    }
}
