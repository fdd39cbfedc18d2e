/*
 * Shows a four-page swipeable introduction whose last page reveals a button that starts a Google
 * Play purchase of one SKU. Purchase updates arrive through the shared BillingClientLifecycle
 * LiveData. Each unacknowledged purchase is posted to the backend, and the backend's reply decides
 * whether the purchase is acknowledged and whether the premium fields on BaseActivity are set.
 * Analytics go to the Facebook app-events logger and to Adjust. After the backend replies or
 * fails, the activity opens MainActivity and finishes, but the automatic move happens only while
 * isOnScreen is true.
 */
package com.dratelio.securevpn.onboarding;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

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
import com.google.android.material.tabs.TabLayout;
import com.dratelio.HelperClass;
import com.dratelio.ModelOnBoarding;
import com.dratelio.securevpn.R;
import com.dratelio.securevpn.activities.BaseActivity;
import com.dratelio.securevpn.activities.BaseFragment;
import com.dratelio.securevpn.activities.MainActivity;
import com.dratelio.securevpn.util.iap.BillingClientLifecycle;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBoardingActivity extends AppCompatActivity {

    /**
     * Page models, filled once in onCreate. The pager adapter reads its size and items from this
     * list, so the page count is this list's length, which is four.
     */
    List<ModelOnBoarding> modelOnBoardings;
    private ViewPager mViewPager;
    private TabLayout tabLayout;

    /**
     * Static so that the static logStartTrialEvent can reach it. It is assigned only in onCreate,
     * so that method needs an instance of this activity to have been created first.
     */
    private static AppEventsLogger logger;


    /**
     * True between onStart and onStop. It is read when a posted navigation runs, so no activity is
     * started from a screen that has stopped.
     */
    private boolean isOnScreen=false;

    private Button mLoginBut;
    private Button mSubscribe;
    private Button mSubscribeLat;


    /**
     * Sends the SDK's start-trial event with price as the event's value and with the order id and
     * currency as parameters. The callers in this file pass a fixed currency and a price of 84 or
     * 0.
     */
    public static void logStartTrialEvent(String orderId,  String currency, double price) {
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_ORDER_ID, orderId);
        bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        logger.logEvent(AppEventsConstants.EVENT_NAME_START_TRIAL, price, bundle);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panth_onboarding_layout);
        // Reassigned on every create, so the static logger always belongs to the most recently
        // created instance.
        logger = AppEventsLogger.newLogger(this);

        // Application-wide billing helper. The observer below and purchase() both go through it.
        billingClientLifecycle = BillingClientLifecycle.getInstance(this.getApplication());
        // Observed with this activity as lifecycle owner, so LiveData delivers updates only while
        // the activity is at least started and drops the observer on destroy.
        billingClientLifecycle.purchaseUpdateEvent.observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purchases) {
                // An empty update does nothing. Otherwise each purchase not yet acknowledged gets
                // its own backend check, and acknowledged ones are skipped so they are not
                // validated again.
                if (purchases.size() != 0) {
                    for (Purchase p : purchases) {
                        if (!p.isAcknowledged()) {
                            eventCheckSeven(p,OnBoardingActivity.this);
                        }
                    }
                }
            }
        });

        modelOnBoardings = new ArrayList<>();
        // getIdentifier looks up a drawable by name at run time and returns 0 when no such
        // resource exists. The models are added in display order, indices 0 to 3.
        ModelOnBoarding modelOnBoarding2 = new ModelOnBoarding(getResources().getIdentifier("@drawable/shieldnewnew", null, getPackageName()), "Control your privacy", "Protect your data on public Wifi");
        ModelOnBoarding modelOnBoarding3 = new ModelOnBoarding(getResources().getIdentifier("@drawable/rocketnewgiff", null, getPackageName()), "Ultra-Fast Connection", "Boost your connection speed 4X");
        ModelOnBoarding modelOnBoarding4 = new ModelOnBoarding(getResources().getIdentifier("@drawable/zerolognew", null, getPackageName()), "Leave no trace behind", "Our zero log policy keeps your identity secure");
        ModelOnBoarding modelOnBoarding5 = new ModelOnBoarding(getResources().getIdentifier("@drawable/globenew", null, getPackageName()), "Explore the world", "Enjoy worldwide VPN locations");
        modelOnBoardings.add(modelOnBoarding2);
        modelOnBoardings.add(modelOnBoarding3);
        modelOnBoardings.add(modelOnBoarding4);
        modelOnBoardings.add(modelOnBoarding5);

        tabLayout = findViewById(R.id.into_tab_layout);
        mViewPager = findViewById(R.id.crime_view_pager);
        mSubscribeLat = findViewById(R.id.subscribe_lat);
        // Apart from this click handler, this code touches the button only in onPageSelected,
        // where reaching the last page makes it visible.
        mSubscribeLat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase();
            }
        });
        // With autoRefresh set to true, the tabs rebuild when the adapter is attached below, so
        // this call can come before setAdapter.
        tabLayout.setupWithViewPager(mViewPager, true);


        FragmentManager fragmentManager=this.getSupportFragmentManager();

        // With this behavior only the page on screen is resumed and the other pages stay started.
        // Each page fragment is built from the model at its position.
        mViewPager.setAdapter(new FragmentStatePagerAdapter(fragmentManager,FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

            @Override
            public int getCount() {
                return modelOnBoardings.size();
            }

            @Override
            public Fragment getItem(int position) {
                return OnboardingFragment.newInstance(modelOnBoardings.get(position));
            }


        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Index 3 is the fourth and last page, so the subscribe button appears and the tab
                // dots go away. Nothing here reverses this, so swiping back keeps the button
                // shown.
                if(position == 3){
                    mSubscribeLat.setVisibility(View.VISIBLE);
                    tabLayout.setVisibility(View.GONE);
                }
            }



            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });



    }


    @Override
    protected void onStart() {
        super.onStart();
        getSupportActionBar().hide();
        isOnScreen=true;
    }



    @Override
    protected void onStop() {

        isOnScreen=false;
        super.onStop();
    }

    /**
     * Set in onCreate. purchase() and the validation callbacks all use it, so they must run after
     * onCreate.
     */
    private BillingClientLifecycle billingClientLifecycle;
    public void purchase() {
        // When the store-connection flag on BaseActivity is false, the method only shows a toast
        // and stops.
        if (!BaseActivity.isConnected_to_store) {
            Toast.makeText(this, "Please, connect to the Play Store to continue the purchase.", Toast.LENGTH_LONG).show();
            return;
        }

        BillingFlowParams flowParams = null;
        // Also returns silently when the SKU-details LiveData has not been created.
        if (HelperClass.skusWithSkuDetails == null) return;
        // Walks every entry of the SKU-details map and builds params only for the single key
        // compared below. If that key is absent, flowParams stays null and no billing flow starts.
        Iterator skusItr = HelperClass.skusWithSkuDetails.getValue().entrySet().iterator();

        while (skusItr.hasNext()) {
            Map.Entry mapElement = (Map.Entry) skusItr.next();

            if (mapElement.getKey().equals("year.hotvpn.com"))
                flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails((SkuDetails) mapElement.getValue())
                        .build();
        }
        if (flowParams != null) {
            // The purchase UI is launched from this activity. Its outcome comes back through
            // purchaseUpdateEvent, which onCreate observes, and from there to eventCheckSeven.
            billingClientLifecycle.launchBillingFlow(OnBoardingActivity.this, flowParams);
        }
    }


/*
 * Check the purchase result
 * */
    private void eventCheckSeven(final Purchase purchase, final FragmentActivity fragmentActivity) {

        // A new Volley queue is created for each check. The POST goes to the backend base URL held
        // in HelperClass.
        RequestQueue requestQueue = Volley.newRequestQueue(fragmentActivity);
        StringRequest sr = new StringRequest(Request.Method.POST, HelperClass.backendUrl + "/adminApi/getPaidContent/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The reply must be JSON with an isSuccessful field. Any text other than
                    // "true" (ignoring case) counts as false, and a missing field throws
                    // JSONException into the catch below.
                    Boolean isSuccessful = Boolean.parseBoolean(jsonObject.get("isSuccessful").toString());
                    if (isSuccessful) {
                        // The payload is read as JSON text and must contain a paymentState whose
                        // text parses as an integer.
                        String payload = jsonObject.get("payload").toString();
                        JSONObject payment = new JSONObject(payload);
                        Log.d("izno", "paymentState: " + payment);
                        Integer paymentState = Integer.parseInt(payment.get("paymentState").toString());


                        // Only the first SKU of the purchase is used, for the tag, the plan lookup
                        // and the analytics branch.
                        String product = purchase.getSkus().get(0);


                        // In the Play Billing library, purchase state 1 is PURCHASED. Premium is
                        // granted only when the backend and Play agree. Example: backend value 1
                        // with Play state 2 (pending) grants nothing here and lands in the else
                        // branch of the SKU check below.
                        if (paymentState == 1 && purchase.getPurchaseState() == 1) {

                            // This is the only path that acknowledges. The plan and expiry come
                            // from BaseActivity helpers fed with the SKU, and the results are kept
                            // in static fields shared with the rest of the app.
                            billingClientLifecycle.acknowledgePurchase(purchase.getPurchaseToken());
                            BaseActivity.currentSKUToken = purchase.getPurchaseToken();
                            OneSignal.sendTag("VIP", product);
                            BaseActivity.currentSKU = BaseActivity.getPlanBySKU(product);
                            BaseActivity.experyDate = BaseActivity.calculateExperyDate(product);
                            BaseActivity.currentSKUPlan = product;
                            BaseActivity.premiumServers = true;

                        } else if ( paymentState == 0 ) {

                            // A paymentState of 0 shows a dialog, posted to run after this
                            // callback, whose confirm button opens MainActivity and finishes. This
                            // path neither acknowledges nor sets premium fields.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {

                                    new AlertDialog.Builder(OnBoardingActivity.this)
                                            .setTitle("Pending purchase")
                                            .setMessage("Purchase still not validated.")
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    Intent i = new Intent(OnBoardingActivity.this, MainActivity.class);
                                                    OnBoardingActivity.this.startActivity(i);
                                                    OnBoardingActivity.this.finish();
                                                }
                                            })
                                            .setIcon(R.drawable.ic_alert).show();
                                }
                            });

                        }

                        // For the SKU that purchase() buys, a fully paid purchase is logged to
                        // both analytics SDKs with a revenue of 84 USD. Every other combination,
                        // such as backend 0 or Play state pending, records the purchase through
                        // BaseFragment.newpurchase and logs a trial with a revenue of 0.
                        if(product.equals("year.hotvpn.com")){
                            if (paymentState == 1 && purchase.getPurchaseState() == 1) {
                                logStartTrialEvent(purchase.getOrderId(),"USD", 84);

                                // Each branch sends its own literal Adjust event token, with the
                                // plan parameter and the revenue matching that branch.
                                AdjustEvent adjustEvent = new AdjustEvent("9xd6n5");
                                adjustEvent.addPartnerParameter("plan", "1Year");
                                adjustEvent.setRevenue(84, "USD");
                                adjustEvent.setOrderId(purchase.getOrderId());
                                Adjust.trackEvent(adjustEvent);
                            }else{
                                BaseFragment.newpurchase(purchase.getOrderId(),purchase.getPurchaseToken(),BaseActivity.currentSKU,fragmentActivity);

                                logStartTrialEvent(purchase.getOrderId(),"USD", 0);
                                AdjustEvent adjustEvent = new AdjustEvent("71ajt6");
                                adjustEvent.addPartnerParameter("plan", "1Year");
                                adjustEvent.setRevenue(0, "USD");
                                adjustEvent.setOrderId(purchase.getOrderId());
                                Adjust.trackEvent(adjustEvent);
                            }

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {

                    // The finally block runs after success, a JSON failure, or an unsuccessful
                    // response, so any reply moves on to MainActivity while the activity is on
                    // screen. The network error listener below does the same.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {

                            // The flag is read when the posted runnable runs, not when the reply
                            // arrived, so a screen stopped in between is left in place.
                            if(isOnScreen) {
                                Intent i = new Intent(OnBoardingActivity.this, MainActivity.class);
                                OnBoardingActivity.this.startActivity(i);
                                finish();
                            }
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // As on the other onboarding screens: acknowledged, no premium field set, moved on.
                billingClientLifecycle.acknowledgePurchase(purchase.getPurchaseToken());
                // Unlike the response path, this navigates directly inside the listener, with no
                // Handler post.
                if (isOnScreen) {
                    startActivity(new Intent(OnBoardingActivity.this, MainActivity.class));
                    finish();
                }
            }
        }) {
            // Declares a form-encoded body, whose fields are supplied by getParams.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            // Volley encodes this map as the POST body: the purchase token, the first SKU and a
            // fixed app name.
            protected Map<String, String> getParams() {


                Map<String, String> params = new HashMap<>();
                params.put("skutoken", purchase.getPurchaseToken());
                params.put("skuplan", purchase.getSkus().get(0));
                params.put("appname", "HOTVPN");
                return params;
            }
        };
        requestQueue.add(sr);
    }

}
