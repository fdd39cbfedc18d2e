/*
 * Offers one yearly subscription, starts the store billing flow for it, and checks each resulting
 * purchase with the app's backend before unlocking premium. In onCreate the fragment observes the
 * billing lifecycle's purchase updates and passes every unacknowledged purchase to
 * eventCheckSeven. That method POSTs the token and plan, reads paymentState from the reply, and on
 * a confirmed payment acknowledges the purchase, writes subscription state into static
 * BaseActivity fields and closes the screen if it is visible. A paymentState of 0 shows a pending
 * dialog instead. For the yearly SKU it also reports analytics events, with revenue or zero.
 */
package com.dratelio.securevpn.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.appevents.AppEventsLogger;
import com.dratelio.HelperClass;
import com.dratelio.securevpn.R;
import com.dratelio.securevpn.util.iap.BillingClientLifecycle;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SevenFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "ringo";

    private ImageView mGasImageView;
    private View mScreenMain;
    private View mScreenWait;
    private Button seven;
    private ImageView close;

    private static final String DIALOG_TAG = "dialog";

    /**
     * True only between onResume and onStop, so a verified purchase closes this screen only while
     * it is showing.
     */
    private Boolean isOnScreen = false;

    private BillingClientLifecycle billingClientLifecycle;
    private List<String> skuList;
    private BillingClient mBillingClient;
    private FragmentActivity context;
    /**
     * Captured in onCreate so the network callback can still reach the activity to post UI work.
     */
    private FragmentActivity sevenContext;
    private SkuDetails skuDetails1m;
    private SkuDetails skuDetails6m;
    private SkuDetails skuDetails1y;

    /**
     * Builds a new request queue per call. The purchase token and first SKU go in the form body,
     * and the reply must hold isSuccessful plus a JSON string payload carrying paymentState.
     */
    private void eventCheckSeven(Purchase purchase, FragmentActivity context){
        final RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest request = new StringRequest(Request.Method.POST, HelperClass.backendUrl + "/adminApi/getPaidContent/",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject j = new JSONObject(response);

                            // Any reply not marked successful is ignored, so no state changes and
                            // no analytics are sent.
                            if (Boolean.valueOf(Boolean.parseBoolean(j.get("isSuccessful").toString()))){
                                String payload = j.get("payload").toString();
                                JSONObject obj = new JSONObject(payload);
                                Log.d("izno", "paymentState: " + obj);

                                Integer paymentState = Integer.parseInt(obj.get("paymentState").toString());
                                // Only the first SKU of the purchase is used, both here and in the
                                // request body.
                                final String currentSKUPlan = purchase.getSkus().get(0);

                                // Premium is granted only when the backend says 1 and the store
                                // also reports purchase state 1.
                                if (paymentState == 1 && purchase.getPurchaseState() == 1) {
                                    // Acknowledging here means later purchase updates skip this
                                    // purchase, because onCreate filters on isAcknowledged.
                                    billingClientLifecycle.acknowledgePurchase(purchase.getPurchaseToken());

                                    BaseActivity.currentSKUToken = purchase.getPurchaseToken();
                                    OneSignal.sendTag("VIP", currentSKUPlan);
                                    BaseActivity.currentSKU = BaseActivity.getPlanBySKU(currentSKUPlan);
                                    BaseActivity.experyDate = BaseActivity.calculateExperyDate(currentSKUPlan);
                                    BaseActivity.currentSKUPlan = currentSKUPlan;
                                    BaseActivity.premiumServers = true;
                                    sevenContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(isOnScreen)
                                                if(getFragmentManager()!= null){
                                                    getFragmentManager().popBackStack();
                                                }
                                        }
                                    });
                                }
                                else if (paymentState == 0) {
                                    // Purchase still not validated.
                                    Handler mainHandler = new Handler();

                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            new AlertDialog.Builder(getContext())
                                                    .setTitle("Pending purchase")
                                                    .setMessage("Purchase still not validated.")
                                                    .setPositiveButton(android.R.string.yes, null)
                                                    .setIcon(R.drawable.ic_alert)
                                                    .show();
                                        }
                                    };
                                    mainHandler.post(myRunnable);
                                }

                                Bundle params1 = new Bundle();

                                // Analytics are sent only for the yearly SKU, and they are sent
                                // whatever paymentState is.
                                if (currentSKUPlan.equals("year.hotvpn.com")){
                                    // A payment confirmed by both sides is logged with 84.00 USD
                                    // revenue.
                                    if (paymentState == 1 && purchase.getPurchaseState() == 1){
                                        logStartTrialEvent(purchase.getOrderId(), "USD", 84.00);
                                        AdjustEvent event = new AdjustEvent("9xd6n5");

                                        event.addPartnerParameter("plan", "1Year");
                                        event.setRevenue(84.00, "USD");
                                        event.setOrderId(purchase.getOrderId());

                                        Adjust.trackEvent(event);
                                    } else {
                                        // Any other combination, such as paymentState 0 or a store
                                        // state other than 1, is recorded through newpurchase and
                                        // logged with zero revenue. The plan passed is whatever
                                        // BaseActivity.currentSKU already holds, because it is set
                                        // only in the confirmed branch.
                                        newpurchase(purchase.getOrderId(), purchase.getPurchaseToken(), BaseActivity.currentSKU, context);

                                        logStartTrialEvent(purchase.getOrderId(), "USD", 0.00);
                                        AdjustEvent event = new AdjustEvent("71ajt6");

                                        event.addPartnerParameter("plan", "1Year");
                                        event.setRevenue(0.00, "USD");
                                        event.setOrderId(purchase.getOrderId());

                                        Adjust.trackEvent(event);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The form content type makes Volley send getParams as a URL-encoded body.
                Map<String,String> params = new HashMap<String, String>();
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("skutoken", purchase.getPurchaseToken());
                params.put("skuplan", purchase.getSkus().get(0));
                params.put("appname", "HOTVPN");

                return params;
            }
        };

        queue.add(request);
    }

    @Override
    public void onClick(View v) {
        // The close button pops this fragment at once. The buy button goes through purchase, whose
        // result arrives later through the observer registered in onCreate.
        switch (v.getId()) {
            case R.id.close_btn:
                getFragmentManager().popBackStackImmediate();
                break;
            case R.id.seven_but:
                purchase();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger = AppEventsLogger.newLogger(getActivity());

        sevenContext = getActivity();

        // The billing lifecycle is a shared instance tied to the Application, so purchase updates
        // outlive this activity.
        billingClientLifecycle = BillingClientLifecycle.getInstance(getActivity().getApplication());
        // Observing with this fragment as owner delivers updates only while it is at least
        // started, and removes the observer when it is destroyed.
        billingClientLifecycle.purchaseUpdateEvent.observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purchases) {
                if (purchases.size() != 0) {
                    for (Purchase p : purchases) {
                        // A purchase that stays unacknowledged, for example while still pending,
                        // is sent to the backend again on each update that contains it.
                        if(!p.isAcknowledged()) {
                            eventCheckSeven(p, sevenContext);
                        }
                    }
                }
            }
        });

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both buttons share this fragment as their click listener, and onClick routes them by
        // view id.
        View view = inflater.inflate(R.layout.panth_seven_days, container, false);

        seven = view.findViewById(R.id.seven_but);
        seven.setOnClickListener(this);
        close = view.findViewById(R.id.close_btn);
        close.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is hidden while this full-screen offer is visible and shown again in
        // onStop.
        isOnScreen = true;
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
    }

    @Override
    public void onStop() {
        isOnScreen = false;
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        super.onStop();
    }

    public void purchase(){

        // Without a store connection the user gets a toast and no flow starts.
        if(!BaseActivity.isConnected_to_store){
            Toast.makeText(getActivity().getApplicationContext(),
                    "Please, connect to the Play Store to continue the purchase.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        BillingFlowParams flowParams = null;
        // If SKU details have not been loaded, the method returns quietly.
        if(HelperClass.skusWithSkuDetails == null) return;

        // The map is keyed by SKU, so at most one entry matches the yearly plan.
        for (Map.Entry<String, SkuDetails> entry : HelperClass.skusWithSkuDetails.getValue().entrySet()) {
            if (entry.getKey().equals("year.hotvpn.com"))
                flowParams = BillingFlowParams.newBuilder().setSkuDetails(entry.getValue()).build();
        }

        // If the yearly SKU is missing from the loaded details, nothing is launched and the user
        // gets no message.
        if (flowParams != null) {
            billingClientLifecycle.launchBillingFlow(getActivity(), flowParams);
        }
    }
}
