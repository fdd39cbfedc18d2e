/*
 * Lets the user compare the yearly, monthly and weekly subscription cards, highlight one and buy
 * it through Google Play Billing, and confirms each new purchase with a backend before recording
 * it in BaseActivity's static plan fields. onCreate sets up the analytics loggers and the billing
 * singleton and starts observing purchase updates. onCreateView binds the views and applies the
 * default yearly highlight, then the current-plan styling. onActivityCreated fills the two review
 * slots from HelperClass.Reviews. The selected plan lives in whichBut, which colorIt writes and
 * the upgrade button reads. When an unacknowledged purchase arrives, eventCheckUpgrade posts it to
 * the backend, acknowledges it and redraws the cards with setSku.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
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
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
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

/**
 * Acts as the click listener for its own three plan cards, the back arrow and the upgrade button,
 * all registered in onCreateView.
 */
public class UpgradeFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Number, price, savings and "current plan" badge labels of the plan cards, recoloured by
     * colorIt and setSku.
     */
    private TextView week_num, week_price, year_num, year_price, one_m_num, one_m_price,
	one_month_save, year_save, week_save, curr_oneyear, curr_oneweek, curr_onemo, start7daysfree;
    private RelativeLayout oneyear, oneweek, onemo;
    /**
     * Activity captured in onCreate; used for the Firebase instance, as the Volley context and to
     * run setSku on the UI thread from the response callback.
     */
    private FragmentActivity upgradeContext;
    private Button back;
    private LinearLayout linearLayoutReviews;
    private Button upgrade;
    /**
     * Backgrounds of the month, week and year cards, in that order; colorIt and setSku restyle the
     * cards by mutating these objects directly.
     */
    private GradientDrawable drawable1, drawable2, drawable3, drawable4;
    private FirebaseAnalytics mFirebaseAnalytics;
    private String seven_days;

    private TextView authorNameString1, userCommentString1, commentDateString1;
    private TextView authorNameString2, userCommentString2, commentDateString2;

    private RelativeLayout upgradeToPremiumLayout;

    private TextView one_m_num_third_ver, week_num_third_ver, year_num_third_ver,
	one_m_price_third_ver, week_price_third_ver, year_price_third_ver, one_month_save_third_ver,
	year_save_third_ver, curr_oneyear_third_ver, cur_plan_week_third_v;

    private RelativeLayout oneyear_third_ver, oneweek_third_ver, onemo_third_ver;

    private GradientDrawable drawable1_third_v, drawable2_third_v, drawable3_third_v, drawable4_third_v;

    private Button upgrade_third_v;

    private TextView authorNameString1_third_v, userCommentString1_third_v, commentDateString1_third_v,
	authorNameString2_third_v, userCommentString2_third_v, commentDateString2_third_v;

    private final static String TAG = "upgrade_tag";
    private BillingClientLifecycle billingClientLifecycle;
    private FragmentTransaction ft;
    private static final String DIALOG_TAG = "dialog";
    /**
     * Selected plan code: 1 = month, 7 = week, 12 = year. The default of 12 matches the
     * colorIt(12) call in onCreateView, so the upgrade button buys the yearly plan until another
     * card is tapped.
     */
    private Integer whichBut = 12;

    /**
     * Sends the purchase token, its first SKU and the app name as form fields to the backend's
     * paid-content endpoint. Only a reply whose isSuccessful is true and whose payload holds a
     * paymentState updates the plan state and logs purchase or trial analytics. The purchase is
     * acknowledged on a successful reply and also in the error listener.
     */
    private void eventCheckUpgrade(final Purchase purchase, final FragmentActivity activity){
	// A new request queue is built on every call rather than shared.
	RequestQueue queue = Volley.newRequestQueue(activity);

	// The drawer stays disabled until the response or the error listener turns it back on.
	if (getActivity() != null)
	    ((DrawerLocker) getActivity()).setDrawerEnabled(false);
	final String URL = HelperClass.backendUrl + "/adminApi/getPaidContent/";
	StringRequest postRequest = new StringRequest(Request.Method.POST, URL,
						      response -> {
		    try {
			JSONObject obj = new JSONObject(response);
			// The value is stringified and then parsed, so anything other than a case-insensitive
			// "true" counts as failure and nothing is recorded.
			Boolean success = Boolean.parseBoolean(obj.get("isSuccessful").toString());
			// Checking if ok

			if (success) {
			    // The payload is itself JSON text and is parsed a second time.
			    String response_payload = obj.get("payload").toString();
			    JSONObject json = new JSONObject(response_payload);

			    Log.d("payment_tag", "paymentState: " + json);
			    Integer paymentState = Integer.parseInt(json.get("paymentState").toString());
			    // Despite its name, this holds the purchase's first SKU id, which becomes the push
			    // tag, the plan lookup key and the stored plan.
			    String signature = purchase.getSkus().get(0);

			    billingClientLifecycle.acknowledgePurchase(purchase.getPurchaseToken());

			    BaseActivity.currentSKUToken = purchase.getPurchaseToken();
			    OneSignal.sendTag("VIP", signature);
			    // setSku compares this value against "1YEAR", "1MONTH" and "1WEEK", so whatever
			    // getPlanBySKU returns decides which cards get locked.
			    BaseActivity.currentSKU = BaseActivity.getPlanBySKU(signature);
			    BaseActivity.experyDate = BaseActivity.calculateExperyDate(signature);
			    BaseActivity.currentSKUPlan = signature;


			    BaseActivity.premiumServers = true;
			    Bundle bundle = new Bundle();

			    // Only the monthly SKU with paymentState 1 and a PURCHASED state logs revenue, at
			    // a fixed 13 USD. The weekly SKU matches neither branch and logs no revenue event.
			    if (signature.equals("month.hotvpn.com") && paymentState == 1 && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "1MONTH");
				BigDecimal bigD = BigDecimal.valueOf(13);
				Currency currency = Currency.getInstance("USD");
				BaseFragment.logger.logPurchase(bigD, currency, bundle);
				bundle.putDouble("value", 13.0);
				bundle.putString("currency", "USD");
				FirebaseAnalytics.getInstance(getContext()).logEvent("all_subscribtion_no_trial", bundle);
			    } else if (signature.equals("year.hotvpn.com") && paymentState == 2) {
				// Yearly plan started as a free trial
				newpurchase(purchase.getOrderId(), purchase.getPurchaseToken(), BaseActivity.currentSKU, activity);
				// The trial is reported with zero value, and the Adjust event below carries the
				// same order id and zero revenue.
				BaseFragment.logStartTrialEvent(purchase.getOrderId(), "USD", 0.00);
				AdjustEvent event = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
				event.addPartnerParameter("plan","1Year");
				event.setRevenue(0.00, "USD");
				event.setOrderId(purchase.getOrderId());
				Adjust.trackEvent(event);
			    }

			    // setSku touches views, so it runs through runOnUiThread after the static plan
			    // fields above have been updated.
			    upgradeContext.runOnUiThread(() -> setSku());

			}


		    } catch (JSONException e) {
			e.printStackTrace();
		    }

		    // Reached after a successful reply, a failed reply and a JSON parse error alike, so
		    // the drawer is unlocked in each of those cases.
		    if (getActivity() != null)
			((DrawerLocker) getActivity()).setDrawerEnabled(true);
		}, error -> {
		    // The error listener still acknowledges the purchase, so a backend failure does not
		    // leave the purchase unacknowledged.
		    billingClientLifecycle.acknowledgePurchase(purchase.getPurchaseToken());
		    if (getActivity() != null)
			((DrawerLocker) getActivity()).setDrawerEnabled(true);
		}) {
	    @Override
	    public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		return headers;
	    }

	    @Override
	    protected Map<String, String> getParams() {
		Map<String, String> params = new HashMap<>();
		params.put("skutoken", purchase.getPurchaseToken());
		params.put("skuplan", purchase.getSkus().get(0));
		params.put("appname", "HOTVPN");
		return params;
	    }
	};

	queue.add(postRequest);
    }

    /**
     * Turns a two-digit month into its English name and returns "Month day, year". For example,
     * month "04" with day "09" gives "April 09, " followed by the year; the day keeps its leading
     * zero. A month outside "01" to "12" is kept as given.
     */
    private StringBuilder setDateFormat(String year, String month, String day) {
    	// 40 is only the initial capacity; the builder grows if the parts are longer.
    	final StringBuilder builder =new StringBuilder(40);
    	switch(month) {
    		case "01":
    			month="January";
    			break;
    		case "02":
    			month="February";
    			break;
			case "03":
				month="March";
				break;
			case "04":
				month="April";
				break;
			case "05":
				month="May";
				break;
			case "06":
				month="June";
				break;
			case "07":
				month="July";
				break;
			case "08":
				month="August";
				break;
			case "09":
				month="September";
				break;
			case "10":
				month="October";
				break;
			case "11":
				month="November";
				break;
			case "12":
				month="December";
				break;
		}
		builder.append(month).append(" ").append(day).append(",").append(" ").append(year);

    	return builder;
	}


    /**
     * Locks the card of the current plan and every shorter plan. On the yearly plan all three
     * cards and the upgrade button are disabled and the year badge reads "CURRENT PLAN". On the
     * monthly plan the month and week cards are disabled, and on the weekly plan only the week
     * card is. Disabled views receive no clicks on Android. A null or unrecognised currentSKU
     * changes nothing, because equals is called on the literal.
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

    /**
     * Maps exact ratings of 4.0, 4.5 and 5.0 to star images; any other value, including 0, leaves
     * that image as it is. Integer ratings from getInt convert to these doubles exactly. The image
     * views are looked up through the activity, so the fragment's view must already be attached.
     */
    private void setStars(double reviewrate1, double reviewrate2) {
		int reviewimage1 = 0, reviewimage2 = 0;
		//5stars High LVL
		Integer star5 = R.drawable.ic_5stars;
		//4stars Mid LVL
		Integer star4 = R.drawable.ic_4stars;
		//4and_half_stars Low LVL
		Integer star4andhalf = R.drawable.ic_4andhalfstars;

		if (reviewrate1 == 4.0) {
			reviewimage1 = star4;
		} else if (reviewrate1 == 4.5) {
			reviewimage1 = star4andhalf;
		} else if (reviewrate1 == 5.0) {
			reviewimage1 = star5;
		}
		if (reviewimage1 != 0) {
			 ImageView IV = getActivity().findViewById(R.id.starsImageView1);
			IV.setImageResource(reviewimage1);
		}
		if (reviewrate2 == 4.0) {
			reviewimage2 = star4;
		} else if (reviewrate2 == 4.5) {
			reviewimage2 = star4andhalf;
		} else if (reviewrate2 == 5.0) {
			reviewimage2 = star5;
		}
		if (reviewimage2 != 0) {
			ImageView IV2 = getActivity().findViewById(R.id.starsImageView2);
			IV2.setImageResource(reviewimage2);
		}

    }

    /**
     * Highlights the chosen card with a 6-pixel grey stroke and a white fill, resets the other
     * cards to a flat grey fill and accent-coloured text, and records the choice in whichBut; any
     * code other than 1, 7 or 12 does nothing. Case 7 restyles the month card only while that card
     * is enabled, and case 12 checks the month and week cards the same way, so the greyed styling
     * setSku applied to a locked card survives a later selection.
     */
    public void colorIt(int x) {
		switch (x) {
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

				whichBut = 1;
				break;
			case 7:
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
				whichBut = 7;
				break;
			case 12:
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
				curr_oneyear.setBackgroundResource(R.drawable.shape_upgrade);
				one_m_num.setTextColor(Color.parseColor("#262022"));
				one_m_price.setTextColor(Color.parseColor("#262022"));
				one_month_save.setTextColor(Color.parseColor("#262022"));
				drawable3.setStroke(6, Color.parseColor("#d8d8d8"));
				drawable3.setColor(Color.parseColor("#ffffff"));
				whichBut = 12;
				break;
		}
    }

    /**
     * Converts dp to pixels, rounding to the nearest integer; for example, 10 dp at density 2.75
     * gives 27.5 + 0.5, which truncates to 28.
     */
    public Integer conversion(float dpValue) {
        float d = getResources().getDisplayMetrics().density;
        return (int)((dpValue*d) + 0.5f);
    }

    /**
     * Logs a "StartTrial" event through the inherited logger, with order id and currency under
     * fb_-prefixed keys.
     */
    public void logStartTrialEvent2(String orderId, String currency, double value) {
        Bundle args = new Bundle();
        args.putString("fb_order_id", orderId);
        args.putString("fb_currency", currency);
        logger.logEvent("StartTrial", value, args);
    }

    /**
     * Fills the two review slots from the last and second-to-last entries of HelperClass.Reviews,
     * or hides the review block when there are no reviews. Each commentDate is cut to its first 10
     * characters and split on '-' into year, month and day for setDateFormat. With only one entry,
     * the second lookup uses index -1 and throws a JSONException, which is caught; the first slot
     * stays filled and the star images are not set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	setStars(0, 0);
	setDateFormat("", "","");

	try {
		if (HelperClass.Reviews != null) {
			//Setting up the latest and second latest comments
			JSONObject obj1 = HelperClass.Reviews.getJSONObject(HelperClass.Reviews.length() - 1);
			String authorNameS1 = obj1.get("authorName").toString();
			Log.d("NAME",authorNameS1);
			String rawCommentDate1 = obj1.get("commentDate").toString().substring(0, 10);
			String[] commentDateArray1 = rawCommentDate1.split("-");
			StringBuilder commentDateS1 = setDateFormat(commentDateArray1[0], commentDateArray1[1], commentDateArray1[2]);
			String userCommentS1 = obj1.get("userComment").toString();
			int rate1 = obj1.getInt("rating");
			authorNameString1.setText(authorNameS1);
			userCommentString1.setText(userCommentS1);
			commentDateString1.setText(commentDateS1);

			JSONObject obj2 = HelperClass.Reviews.getJSONObject(HelperClass.Reviews.length() - 2);
			String authorNameS2 = obj2.get("authorName").toString();
			String rawCommentDate2 = obj2.get("commentDate").toString().substring(0, 10);
			String[] commentDateArray2 = rawCommentDate2.split("-");
			StringBuilder commentDateS2 = setDateFormat(commentDateArray2[0], commentDateArray2[1], commentDateArray2[2]);
			String userCommentS2 = obj2.get("userComment").toString();
			int rate2 = obj2.getInt("rating");
			authorNameString2.setText(authorNameS2);
			userCommentString2.setText(userCommentS2);
			commentDateString2.setText(commentDateS2);
			setStars(rate1, rate2);
		}
		else {
			linearLayoutReviews.setVisibility(View.GONE);
		}
	} catch (JSONException e) {
		e.printStackTrace();
	}

    }

    @Override
    public void onClick(View v) {
        // An empty bundle, because the purchase events carry no parameters.
        Bundle bundle = new Bundle();
		switch (v.getId()) {
			case R.id.arrow_back:
				// The action bar is shown again unless the fragment was opened with the message
				// "from location", which mirrors the hiding done in onCreateView.
				if (!"from location".equals(getArguments().getString("message"))) {
					((AppCompatActivity) getActivity()).getSupportActionBar().show();
				}

				getFragmentManager().popBackStackImmediate();
				break;
			case R.id.one_month_rl:
				// These checks test isClickable, not isEnabled; a card that setSku disabled does
				// not deliver clicks in the first place.
				if (onemo.isClickable())
					colorIt(1);
				break;
			case R.id.one_week_rl:
				if (oneweek.isClickable())
					colorIt(7);
				break;
			case R.id.one_year_rl:
				if (oneyear.isClickable())
					colorIt(12);
				break;
			case R.id.change_plan:

				// Maps whichBut to a store SKU and logs a matching Firebase event; the purchase
				// result arrives later through the observer set up in onCreate.
				if (upgrade.isEnabled()) {
					if (whichBut == 1) {
						mFirebaseAnalytics.logEvent("purchaseMonthUpgradeReviews",bundle);
						purchase("month.hotvpn.com");
					} else if (whichBut == 12) {
						mFirebaseAnalytics.logEvent("purchaseYearUpgradeReviews",bundle);
						purchase("year.hotvpn.com");
					} else if (whichBut == 7) {
						mFirebaseAnalytics.logEvent("purchaseWeekUpgradeReviews",bundle);
						purchase("week.hotvpn.com");
					}
				}
				break;
		}
    }

    /**
     * Creates the Facebook logger, captures the activity, and observes the billing singleton's
     * purchase updates with this fragment as the lifecycle owner. For each unacknowledged
     * purchase, it starts backend verification and reports the subscription to Adjust using the
     * price from the matching SkuDetails.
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
			public void onChanged(@Nullable List<Purchase> purchases) {
				if (purchases.size() != 0) {
					for (Purchase purchase : purchases) {
						if (!purchase.isAcknowledged()) {
							UpgradeFragment.this.eventCheckUpgrade(purchase, upgradeContext);
							// Returning here leaves onChanged entirely, so any remaining purchases
							// in the list are not processed in this call.
							if (HelperClass.skusWithSkuDetails == null) {
								return;
							}

							SkuDetails skuDetail = null;
							// Keeps the last SkuDetails whose key equals the purchase's first SKU.
							for (Map.Entry<String, SkuDetails> entry : HelperClass.skusWithSkuDetails.getValue().entrySet()) {
								if (entry.getKey().equals(purchase.getSkus().get(0))) {
									skuDetail = entry.getValue();
								}
							}

							// The price is taken in micros together with its currency code from
							// the store's SKU details, not from the amounts logged in
							// eventCheckUpgrade.
							AdjustPlayStoreSubscription subscription = new AdjustPlayStoreSubscription(
									skuDetail.getPriceAmountMicros(),
									skuDetail.getPriceCurrencyCode(),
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

    /**
     * Inflates the layout, binds the views, and takes the card backgrounds as GradientDrawables,
     * so the layout must give these cards shape backgrounds or the casts fail. colorIt(12) runs
     * before setSku so that the current-plan styling is applied on top of the default yearly
     * highlight.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState){
        View layout = inflater.inflate(R.layout.panth_upgrade_frag, container, false);
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("screenViewUpggradeReviews",bundle);
		authorNameString1 = layout.findViewById(R.id.authorName1);
        userCommentString1 = layout.findViewById(R.id.userComment1);
        commentDateString1 = layout.findViewById(R.id.commentDate1);
		authorNameString2 = layout.findViewById(R.id.authorName2);
        userCommentString2 = layout.findViewById(R.id.userComment2);
        commentDateString2 = layout.findViewById(R.id.commentDate2);
        onemo = layout.findViewById(R.id.one_month_rl);
        oneweek = layout.findViewById(R.id.one_week_rl);
        oneyear = layout.findViewById(R.id.one_year_rl);

        seven_days = "3 Days FREE\n1 Year - $6.99/Mo";

        drawable1 = (GradientDrawable) onemo.getBackground();
        drawable2 = (GradientDrawable) oneweek.getBackground();
        drawable3 = (GradientDrawable) oneyear.getBackground();

		year_num = layout.findViewById(R.id.year_num);
        week_num = layout.findViewById(R.id.one_week_num);
		one_m_num = layout.findViewById(R.id.one_months_num);
		one_month_save = layout.findViewById(R.id.one_month_sav);

		year_price = layout.findViewById(R.id.price_year_tv);
		week_price = layout.findViewById(R.id.one_week_dol);
		one_m_price = layout.findViewById(R.id.one_months_dol);

		year_save = layout.findViewById(R.id.one_year_sav);
		week_save = layout.findViewById(R.id.six_months_sav);

		curr_onemo = layout.findViewById(R.id.cur3_tv);
        curr_oneweek = layout.findViewById(R.id.cur1_tv);
		curr_oneyear = layout.findViewById(R.id.cur_tv);
		drawable4 = (GradientDrawable) curr_oneyear.getBackground();

		upgrade = layout.findViewById(R.id.change_plan);
        upgrade.setOnClickListener(this);
        oneyear.setOnClickListener(this);
        onemo.setOnClickListener(this);
        oneweek.setOnClickListener(this);
		back = layout.findViewById(R.id.arrow_back);
        back.setOnClickListener(this);
        linearLayoutReviews = layout.findViewById(R.id.linearLayoutReviews);

        upgradeToPremiumLayout = layout.findViewById(R.id.upgradeToPremium);
        // Any message other than "from activity", including a missing one, hides the action bar;
        // "from activity" keeps the bar and hides the upgrade-to-premium banner instead.
        if(!"from activity".equals(getArguments().getString("message"))) {
			((AppCompatActivity) getActivity()).getSupportActionBar().hide();
		}else{
			upgradeToPremiumLayout.setVisibility(View.GONE);
		}




        colorIt(12);
        setSku();
        return layout;
    }

	/**
	 * Starts the Play Billing flow for the given SKU. Without a store connection the user gets a
	 * toast, and when the SKU details are missing the method returns without a message. An SKU
	 * with no matching details leaves buyParams null, so no flow is launched. The outcome comes
	 * back through purchaseUpdateEvent.
	 */
	public void purchase(String sku) {
		if (!BaseActivity.isConnected_to_store) {
			Toast.makeText(getActivity().getApplicationContext(), "Please, connect to the Play Store to continue the purchase.", Toast.LENGTH_LONG).show();
			return;
		}

		BillingFlowParams buyParams = null;
		if (HelperClass.skusWithSkuDetails == null) {
			return;
		}

		// If several keys matched, the last one would decide the flow; each key is compared
		// exactly to the SKU string passed in.
		for (Map.Entry<String, SkuDetails> entry : HelperClass.skusWithSkuDetails.getValue().entrySet()) {
			if (entry.getKey().equals(sku)) {
				buyParams = BillingFlowParams.newBuilder().setSkuDetails(entry.getValue()).build();
			}
		}

		if (buyParams != null) {
			billingClientLifecycle.launchBillingFlow(getActivity(), buyParams);
		}
	}

}
