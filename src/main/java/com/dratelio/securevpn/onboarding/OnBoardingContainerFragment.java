/*
 * Hosts a four-page onboarding pager as a fragment inside the activity's fragment_container. A
 * next button steps through the pages and, from the last page, replaces this fragment with
 * OnBoardingLastPageV2Fragment. onClick routes the login_but, subscribe, subscribe_lat and terms
 * ids. These open RealLoginActivity, start the Play purchase flow, swap in MainFragment, or stack
 * PolicyFragment on top. The purchase and backend check follow OnBoardingActivity, except that a
 * backend paymentState of 2 also grants premium, and navigation replaces fragments instead of
 * starting activities. isOnScreen, set in onStart and cleared in onStop, gates the transactions
 * from onClick and from the backend callbacks.
 */
package com.dratelio.securevpn.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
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
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dratelio.HelperClass;
import com.dratelio.ModelOnBoarding;
import com.dratelio.securevpn.R;
import com.dratelio.securevpn.activities.BaseActivity;
import com.dratelio.securevpn.activities.BaseFragment;
import com.dratelio.securevpn.activities.MainFragment;
import com.dratelio.securevpn.activities.PolicyFragment;
import com.dratelio.securevpn.activities.RealLoginActivity;
import com.dratelio.securevpn.util.iap.BillingClientLifecycle;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBoardingContainerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Read only in onCreateView, so it must be set before the view is created to have any effect.
     * It defaults to 0, which leaves swiping on.
     */
    public int randomNumber;
    /**
     * Host activity captured in onCreate. It serves as the Volley and billing context and as the
     * runner for runOnUiThread in the callbacks.
     */
    private FragmentActivity onboardContext;
    private ViewPager mViewPager;
    private TabLayout tabLayout;
    private FirebaseAnalytics mFirebaseAnalytics;
    List<ModelOnBoarding> modelOnBoardings;
    private TextView textlogo, mTerms;
    /**
     * True between onStart and onStop.
     */
    private boolean isOnScreen = false;

    private Button mLoginBut;
    private Button mSubscribe;
    private Button mSubscribeLat;

    private Button nxtButton;


    public OnBoardingContainerFragment() {
        // Required empty public constructor
    }


    /**
     * Index of the page i steps away from the current one. With four pages, getItem(+1) on page 3
     * gives 4, one past the end.
     */
    private int getItem(int i) {
        return mViewPager.getCurrentItem() + i;
    }

    /**
     * Handles clicks from views whose listener is this fragment, choosing the action by view id.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.login_but:
                Intent login = new Intent(getActivity(), RealLoginActivity.class);
                startActivity(login);
                break;
            case R.id.subscribe:
                purchase();
                break;
            case R.id.subscribe_lat:

                // getFragmentManager() is null once the fragment is detached, so this check and
                // isOnScreen keep the transaction off a fragment that has left the screen. The
                // replacement is tagged "onb_frag" and is not put on the back stack, so Back does
                // not return to onboarding.
                if (isOnScreen && getFragmentManager() != null) {
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_up,R.anim.slide_out_up)
                            .replace(R.id.fragment_container, new MainFragment(), "onb_frag")
                            .commit();

                }
                break;

            case R.id.terms:


                if (isOnScreen && getFragmentManager() != null) {

                    // PolicyFragment is added on top instead of replacing, and it goes on the back
                    // stack, so Back pops it and shows the pager again. The "fromonboarding"
                    // argument tells it where it was opened from.
                    PolicyFragment policyFragment = new PolicyFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("fromonboarding", "yes");
                    policyFragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_up,R.anim.slide_out_up)
                            .add(R.id.fragment_container, policyFragment)
                            .addToBackStack(null)
                            .commit();
                }
                break;

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // logger is not declared in this class, so it is an inherited field. Here it is bound to
        // the host activity.
        logger = AppEventsLogger.newLogger(getActivity());
        onboardContext = getActivity();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(onboardContext);

        // Same application-wide billing helper as OnBoardingActivity. Because it goes through
        // getActivity(), the fragment must already be attached.
        billingClientLifecycle = BillingClientLifecycle.getInstance(getActivity().getApplication());

        // Built in onCreate rather than onCreateView, so a recreated view reuses the same list of
        // four pages, indices 0 to 3.
        modelOnBoardings = new ArrayList<>();
        ModelOnBoarding modelOnBoarding2 = new ModelOnBoarding(getResources().getIdentifier("@drawable/shieldnewnew", null, getActivity().getPackageName()), "Control your privacy", "Protect your data on public Wifi");
        ModelOnBoarding modelOnBoarding3 = new ModelOnBoarding(getResources().getIdentifier("@drawable/rocketfixgif", null, getActivity().getPackageName()), "Ultra-Fast Connection", "Boost your connection speed 4X");
        ModelOnBoarding modelOnBoarding4 = new ModelOnBoarding(getResources().getIdentifier("@drawable/zerolognew", null, getActivity().getPackageName()), "Leave no trace behind", "Our zero log policy keeps your identity secure");
        ModelOnBoarding modelOnBoarding5 = new ModelOnBoarding(getResources().getIdentifier("@drawable/globenew", null, getActivity().getPackageName()), "Explore the world", "Enjoy worldwide VPN locations");
        modelOnBoardings.add(modelOnBoarding2);
        modelOnBoardings.add(modelOnBoarding3);
        modelOnBoardings.add(modelOnBoarding4);
        modelOnBoardings.add(modelOnBoarding5);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.panth_onboarding_layout_second_version, container, false);

        nxtButton = view.findViewById(R.id.nextButton);
        nxtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d("item number", String.valueOf(getItem(+1)));

                // Past the last page, move on to the final onboarding screen
                if(getItem(+1)==4){
                    // Not put on the back stack, so Back does not bring the pager back after this
                    // swap.
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.beginTransaction().setCustomAnimations(R.anim.slide_in_up,R.anim.slide_out_up).replace(R.id.fragment_container,new OnBoardingLastPageV2Fragment()).commit();
                }
                // Runs even after the replace above. ViewPager clamps 4 to the last index, 3, and
                // the commit applies asynchronously, so the pager simply stays on page 3 until it
                // is removed.
                mViewPager.setCurrentItem(getItem(+1), true);
            }
        });

        String text = "<b>" + "hot" + "</b>" + "vpn";
        textlogo = view.findViewById(R.id.textLogo);
        // Html.fromHtml renders the first part of the logo text in bold.
        textlogo.setText(Html.fromHtml(text));

        tabLayout = view.findViewById(R.id.into_tab_layout);

        mViewPager = view.findViewById(R.id.crime_view_pager);
        // Swiping is disabled in this variant; paging only via the next button
        if (randomNumber == 1) {
            // Returning true consumes every touch before the pager can handle it.
            mViewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

        }
        // With autoRefresh set to true, the tabs rebuild once the adapter below is attached.
        tabLayout.setupWithViewPager(mViewPager, true);


        // The pages live in this fragment's child manager, so they go when it is replaced.
        FragmentManager fragmentManager = getChildFragmentManager();
        // Same page source and resume behavior as the pager in OnBoardingActivity.
        mViewPager.setAdapter(new FragmentStatePagerAdapter(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

            @Override
            public int getCount() {
                return modelOnBoardings.size();
            }

            @Override
            public Fragment getItem(int position) {
                return OnboardingFragment.newInstance(modelOnBoardings.get(position));
            }


        });




        return view;


    }


    @Override
    public void onStart() {
        // The cast below requires the host to be an AppCompatActivity.
        super.onStart();
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        isOnScreen = true;
    }


    @Override
    public void onStop() {
        super.onStop();
        isOnScreen = false;
    }

    private BillingClientLifecycle billingClientLifecycle;

    public void purchase() {
        // Same guards as OnBoardingActivity.purchase(): a toast when the store flag is false, and
        // a silent return when the SKU-details LiveData is missing.
        if (!BaseActivity.isConnected_to_store) {
            Toast.makeText(getActivity(), "Please, connect to the Play Store to continue the purchase.", Toast.LENGTH_LONG).show();
            return;
        }

        BillingFlowParams flowParams = null;
        if (HelperClass.skusWithSkuDetails == null) return;
        Iterator skusItr = HelperClass.skusWithSkuDetails.getValue().entrySet().iterator();

        while (skusItr.hasNext()) {
            Map.Entry mapElement = (Map.Entry) skusItr.next();

           if (mapElement.getKey().equals("year.hotvpn.com")) {

                flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails((SkuDetails) mapElement.getValue())
                        .build();

                // The Firebase event is logged as soon as the SKU is found, before the flow is
                // launched. Its bundle carries no parameters.
                Bundle params = new Bundle();
                mFirebaseAnalytics.logEvent("purchaseObBoardingV2", params);
            }
        }
        if (flowParams != null) {
            // Launched with onboardContext, the activity captured in onCreate.
            billingClientLifecycle.launchBillingFlow(onboardContext, flowParams);
        }
    }



    /*
     * Check the purchase result
     * */
    private void eventCheckSeven(final Purchase purchase, final FragmentActivity fragmentActivity) {
        // Posts the purchase to the same backend endpoint as OnBoardingActivity and acts on the
        // paymentState that comes back.
        RequestQueue requestQueue = Volley.newRequestQueue(fragmentActivity);
        StringRequest sr = new StringRequest(Request.Method.POST, HelperClass.backendUrl + "/adminApi/getPaidContent/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // isSuccessful must read "true", ignoring case. Otherwise nothing below runs,
                    // and because navigation sits inside this check, the fragment stays where it
                    // is.
                    Boolean isSuccessful = Boolean.parseBoolean(jsonObject.get("isSuccessful").toString());
                    if (isSuccessful) {
                        String payload = jsonObject.get("payload").toString();
                        JSONObject payment = new JSONObject(payload);
                        Log.d("izno", "paymentState: " + payment);
                        Integer paymentState = Integer.parseInt(payment.get("paymentState").toString());


                        String product = purchase.getSkus().get(0);


                        // Premium is granted either when backend 1 meets Play state PURCHASED, or
                        // when the backend reports 2 whatever the Play state. Example: backend 2
                        // with Play state 2 (pending) still acknowledges and sets the BaseActivity
                        // fields.
                        if ((paymentState == 1 && purchase.getPurchaseState() == 1) || paymentState == 2) {
                            billingClientLifecycle.acknowledgePurchase(purchase.getPurchaseToken());
                            BaseActivity.currentSKUToken = purchase.getPurchaseToken();
                            OneSignal.sendTag("VIP", product);
                            BaseActivity.currentSKU = BaseActivity.getPlanBySKU(product);
                            BaseActivity.experyDate = BaseActivity.calculateExperyDate(product);
                            BaseActivity.currentSKUPlan = product;
                            BaseActivity.premiumServers = true;
                        }

                        Bundle bundle = new Bundle();

                        if(product.equals("year.hotvpn.com")){
                            // For backend 1 with a purchased Play state nothing is logged here.
                            // Only backend 2 records the purchase through newpurchase and sends
                            // zero-revenue trial events. Both calls are unqualified, so they
                            // resolve to members inherited from BaseFragment.
                            if (paymentState == 1 && purchase.getPurchaseState() == 1) {

                            } else if (paymentState == 2) {
                                newpurchase(purchase.getOrderId(), purchase.getPurchaseToken(), BaseActivity.currentSKU, fragmentActivity);
                                logStartTrialEvent(purchase.getOrderId(), "USD", 0);
                                AdjustEvent adjustEvent = new AdjustEvent("6l5jrw");
                                adjustEvent.addPartnerParameter("plan", "1Year");
                                adjustEvent.setRevenue(0, "USD");
                                adjustEvent.setOrderId(purchase.getOrderId());
                                Adjust.trackEvent(adjustEvent);
                            }

                        }


                        // runOnUiThread runs the transaction on the main thread, at once if
                        // already there. It performs the same replace, tagged "onb_frag", as the
                        // subscribe_lat click.
                        onboardContext.runOnUiThread(new Runnable() {
                            public void run() {
                                if (isOnScreen) {
                                    if (getFragmentManager() != null) {
                                        getActivity().getSupportFragmentManager().beginTransaction()
                                                .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                                                .replace(R.id.fragment_container, new MainFragment(), "onb_frag")
                                                .commit();
                                    }
                                }
                            }
                        });
                    }

                } catch (JSONException e) {
                    // A JSONException is only printed. Unlike OnBoardingActivity there is no
                    // finally block here, so a malformed reply leaves onboarding on screen.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {

                // A network or HTTP error still acknowledges the purchase but sets no premium
                // fields. It then moves to MainFragment under the same on-screen and attached
                // checks.
                billingClientLifecycle.acknowledgePurchase(purchase.getPurchaseToken());
                onboardContext.runOnUiThread(new Runnable() {
                    public void run() {

                        if (isOnScreen) {
                            if (getFragmentManager() != null) {
                                getActivity().getSupportFragmentManager()
                                        .beginTransaction()
                                        .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                                        .replace(R.id.fragment_container, new MainFragment(), "onb_frag")
                                        .commit();
                            }
                        }
                    }
                });

            }
        }) {
            // Form-encoded Content-Type header for the POST.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            // The body fields match OnBoardingActivity's request: the purchase token, the first
            // SKU and a fixed app name.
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
