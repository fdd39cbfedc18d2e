/*
 * Drives MainActivity under Robolectric to check the upgrade and purchase, account, about, renew,
 * policy and what's-next screens. The helpers reach a screen by selecting a drawer item or
 * clicking a view, then advance the clock 50 ms so fragment transactions and posted work run;
 * `current` reads the fragment in `fragment_container`. Purchase tests may register their own
 * handler for the paid-content path. They feed a store purchase straight into the billing
 * singleton's `onPurchasesUpdated`, then settle so the backend answer arrives and the static
 * `BaseActivity` fields can be checked. `launch`, `advance`, `settle` and `backend` are inherited,
 * and the `@After` method resets the billing singleton and the signed-in user between tests.
 */
package com.dratelio.securevpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dratelio.securevpn.activities.AboutFragment;
import com.dratelio.securevpn.activities.AccountFragment;
import com.dratelio.securevpn.activities.BaseActivity;
import com.dratelio.securevpn.activities.MainActivity;
import com.dratelio.securevpn.activities.MainFragment;
import com.dratelio.securevpn.activities.PolicyActivity;
import com.dratelio.securevpn.activities.PolicyBeforeActivity;
import com.dratelio.securevpn.activities.PolicyFragment;
import com.dratelio.securevpn.activities.UpgradeFragmentThird;
import com.dratelio.securevpn.activities.UpgradeFromHomePageFragment;
import com.dratelio.securevpn.activities.WhatsNextFragment;
import com.dratelio.securevpn.onboarding.OnBoardingActivity;
import com.dratelio.securevpn.util.iap.BillingClientLifecycle;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upgrade and purchase, account, about, policy and what's next, through MainActivity. */
public class UpgradeTest extends AppTestBase {

    /**
     * Toast text expected when the change-plan button is clicked while
     * `BaseActivity.isConnected_to_store` is false.
     */
    private static final String STORE_MESSAGE = "Please, connect to the Play Store to continue the purchase.";

    /**
     * The field is private static, so reflection is needed to null it; the next `getInstance` then
     * builds a fresh wrapper. `signOut` drops the user that the account test signs in, so later
     * launches start signed out.
     */
    @After
    public void forgetPurchasesAndUser() throws Exception {
        // the billing wrapper is a process singleton whose last purchases replay to every new screen
        Field instance = BillingClientLifecycle.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Goes through the activity's own drawer listener rather than a click on the drawer, reading
     * the static `MainActivity.menu`; the 50 ms advance lets the fragment transaction commit
     * before the container is read.
     */
    private static Fragment open(MainActivity activity, int navItem) {
        activity.onNavigationItemSelected(MainActivity.menu.findItem(navItem));
        advance(50);
        return current(activity);
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * A fragment gives its inflated view, and an activity its decor view, so ids are found
     * anywhere in the window, toolbar included, which is how `tap(activity, ...)` reaches the home
     * screen's premium title.
     */
    private static View root(Object screen) {
        return screen instanceof Fragment ? ((Fragment) screen).getView() : ((Activity) screen).getWindow().getDecorView();
    }

    /**
     * The view under the id must be a `TextView`, or the cast throws `ClassCastException`; a
     * missing id gives a `NullPointerException`.
     */
    private static String text(Object screen, int id) {
        return ((TextView) root(screen).findViewById(id)).getText().toString();
    }

    /**
     * `performClick` runs the listener at once; the advance lets any fragment switch or posted
     * work it started finish before the caller asserts.
     */
    private static void tap(Object screen, int id) {
        root(screen).findViewById(id).performClick();
        advance(50);
    }

    /** The store's report of a new, unacknowledged yearly purchase, fed to the billing callback. */
    private static void storeReportsPurchase(Activity activity) throws JSONException {
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"year.hotvpn.com\","
                + "\"purchaseToken\":\"token-1\",\"purchaseState\":0,\"acknowledged\":false}", "signature");
        BillingClientLifecycle.getInstance(activity.getApplication()).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        advance(50);
    }

    @Test
    public void upgradeFromDrawerShowsPlansAndBackendReviews() {
        // No handler is registered here, so the reviews come from the backend's default answer.
        MainActivity activity = launch();
        Fragment upgrade = open(activity, R.id.nav_upgrade);

        assertTrue(upgrade instanceof UpgradeFragmentThird);
        assertEquals("$59.99 / year", text(upgrade, R.id.price_year_tv_third_v));
        assertEquals("$9.99 / month", text(upgrade, R.id.one_months_dol_third_v));
        assertEquals("$2.99 / week", text(upgrade, R.id.one_week_dol_third_v));
        // the two newest reviews the backend sent
        assertEquals("Aiko S.", text(upgrade, R.id.authorName1_third_v));
        assertEquals("Connects in a second, great support.", text(upgrade, R.id.userComment1_third_v));
        assertEquals("April 21, 2024", text(upgrade, R.id.commentDate1_third_v));
        assertEquals("Tom B.", text(upgrade, R.id.authorName2_third_v));
    }

    @Test
    public void goPremiumWithoutStoreShowsStoreMessageAndStartsNothing() {
        // Clicking the premium title on the home screen opens the home-page upgrade fragment,
        // which hides the action bar.
        MainActivity activity = launch();
        tap(activity, R.id.linearTitlePremium);
        Fragment upgrade = current(activity);
        assertTrue(upgrade instanceof UpgradeFromHomePageFragment);
        assertFalse(activity.getSupportActionBar().isShowing());

        tap(upgrade, R.id.change_plan);

        // With no store connection, change-plan only toasts: it starts no activity and grants no
        // premium. The back arrow then restores `MainFragment` and the action bar.
        assertFalse(BaseActivity.isConnected_to_store);
        assertEquals(STORE_MESSAGE, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(BaseActivity.premiumServers);
        tap(upgrade, R.id.arrow_back);
        assertTrue(current(activity) instanceof MainFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void purchaseConfirmedPaidByBackendMakesUserPremium() throws Exception {
        // Captures the request body so the test can check that the purchase token and product id
        // were sent as the `skutoken` and `skuplan` form fields.
        AtomicReference<String> check = new AtomicReference<>();
        backend.handle("/adminApi/getPaidContent/", exchange -> {
            check.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A `paymentState` of 1 (payment received, in Google Play's subscription data) is
            // answered as paid; `priceAmountMicros` 84000000 is 84.00 in USD.
            BackendStub.send(exchange, 200, "application/json", "{\"isSuccessful\":true,\"payload\":{\"paymentState\":1,"
                    + "\"orderId\":\"GPA.1\",\"priceCurrencyCode\":\"USD\",\"autoRenewing\":true,\"priceAmountMicros\":\"84000000\"}}");
        });
        MainActivity activity = launch();
        Fragment upgrade = open(activity, R.id.nav_upgrade);

        // The store report goes in while the upgrade fragment is shown, so besides the static plan
        // fields, that screen must relabel the yearly plan as "Current plan" and disable its
        // change button.
        storeReportsPurchase(activity);
        settle();

        // Product id `year.hotvpn.com` must map to the plan name "1YEAR", and the expiry date must
        // move off "N/A".
        assertTrue(check.get().contains("skutoken=token-1") && check.get().contains("skuplan=year.hotvpn.com"));
        assertTrue(BaseActivity.premiumServers);
        assertEquals("1YEAR", BaseActivity.currentSKU);
        assertEquals("token-1", BaseActivity.currentSKUToken);
        assertNotEquals("N/A", BaseActivity.experyDate);
        assertEquals("Current plan", text(upgrade, R.id.one_year_sav_third_v));
        assertFalse(upgrade.getView().findViewById(R.id.change_plan_third_v).isEnabled());
    }

    @Test
    public void trialPurchaseHandsTheStoresOrderIdOn() throws Exception {
        // A `paymentState` of 2 (free trial, in Google Play's subscription data); only the order
        // id handed on is checked.
        backend.handle("/adminApi/getPaidContent/", exchange -> BackendStub.send(exchange, 200, "application/json",
                "{\"isSuccessful\":true,\"payload\":{\"paymentState\":2,\"orderId\":\"GPA.1\",\"priceCurrencyCode\":\"USD\",\"autoRenewing\":true}}"));
        MainActivity activity = launch();
        open(activity, R.id.nav_upgrade);

        storeReportsPurchase(activity);
        settle();

        // what the later backend calls send as the order id
        assertEquals("GPA.1", BaseActivity.GPA);
    }

    @Test
    public void purchaseAnsweredUnpaidByBackendGrantsNothing() throws Exception {
        // With no handler registered, the backend's default answer is taken as unpaid.
        MainActivity activity = launch();
        assertTrue(open(activity, R.id.nav_upgrade) instanceof UpgradeFragmentThird);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        storeReportsPurchase(activity);
        // Between the store report and the backend answer, the drawer stays locked closed; it
        // unlocks once the answer arrives.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        settle();

        // the stand-in's unpaid answer arrived: the drawer is free again, and no plan
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        assertFalse(BaseActivity.premiumServers);
        assertNull(BaseActivity.currentSKU);
    }

    @Test
    public void onboardingPurchaseWhoseCheckFailsMovesOnWithoutAPlan() throws Exception {
        // The paid-content check fails with HTTP 500.
        backend.handle("/adminApi/getPaidContent/", exchange -> BackendStub.send(exchange, 500, "application/json", "{}"));
        MainActivity activity = launch();
        // Selecting the onboarding item starts `OnBoardingActivity`; Robolectric does not run
        // started intents, so the test builds that activity from the recorded intent.
        activity.onNavigationItemSelected(MainActivity.menu.findItem(R.id.nav_onboarding));
        OnBoardingActivity onboarding = Robolectric.buildActivity(OnBoardingActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        storeReportsPurchase(onboarding);
        settle();

        // After the failed check, onboarding still finishes and starts MainActivity, with premium
        // left off.
        assertTrue(onboarding.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        assertFalse(BaseActivity.premiumServers);
    }

    @Test
    public void accountShowsSignedOutDefaultsAndSignedInPlanAndDevices() {
        MainActivity activity = launch();
        Fragment account = open(activity, R.id.nav_account);
        assertTrue(account instanceof AccountFragment);
        // Signed-out defaults: empty email, one device, expiry "N/A" and plan "Free"; the change
        // button leads to the upgrade screen.
        assertEquals("", text(account, R.id.email_id));
        assertEquals("1", text(account, R.id.act_tv));
        assertEquals("N/A", text(account, R.id.exp_on));
        assertEquals("Free", text(account, R.id.cur_plan_tv));
        tap(account, R.id.Change_but);
        assertTrue(current(activity) instanceof UpgradeFragmentThird);

        // `nanoTime` keeps the email new, because accounts live in the process-wide `FirebaseAuth`
        // instance and a repeated email fails to sign up.
        String email = "account" + System.nanoTime() + "@mail.example";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        // The signed-in state is written straight into the static `BaseActivity` fields the
        // account screen reads.
        BaseActivity.isLogin = true;
        BaseActivity.email = email;
        BaseActivity.currentSKU = "1YEAR";
        BaseActivity.experyDate = "Jun 01,2030";
        // Answers "3" only when the query is exactly `_id=<email>`, so seeing "3" on screen proves
        // the app asked about this user's email.
        backend.handle("/userApi/getNumberOfDevices", exchange -> BackendStub.send(exchange, 200, "text/plain",
                ("_id=" + email).equals(exchange.getRequestURI().getQuery()) ? "3" : "email not found"));
        account = open(activity, R.id.nav_account);
        settle();

        assertEquals(email, text(account, R.id.email_id));
        assertEquals("3", text(account, R.id.act_tv));
        assertEquals("Jun 01,2030", text(account, R.id.exp_on));
        assertEquals("1YEAR", text(account, R.id.cur_plan_tv));
        // With a plan set, the change button is hidden but still takes space (`INVISIBLE`, not
        // `GONE`).
        assertEquals(View.INVISIBLE, account.getView().findViewById(R.id.Change_but).getVisibility());
    }

    @Test
    public void aboutShowsCreditsAfterSevenTapsAndContactWritesMail() {
        // Set before launch so the about screen's contact button acts as a premium user's mail
        // button instead of "Subscribe now".
        BaseActivity.premiumServers = true;
        MainActivity activity = launch();
        Fragment about = open(activity, R.id.nav_about);
        assertTrue(about instanceof AboutFragment);
        String credits = activity.getString(R.string.credits);

        // Six clicks on the image leave the credits hidden; the seventh shows them.
        for (int i = 0; i < 6; i++) tap(about, R.id.panth_image);
        assertNotEquals(credits, text(about, R.id.bdbyml));
        tap(about, R.id.panth_image);
        assertEquals(credits, text(about, R.id.bdbyml));

        tap(about, R.id.contact);
        // Contact starts a chooser wrapping the `ACTION_SEND` mail, which carries a `mailto:`
        // selector, the support address and a body with the app version line.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("mailto:", mail.getSelector().getData().toString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("AppVersion : HotVPN 3.7.7\n"));
    }

    @Test
    public void renewContactWritesMailWithTheVersion() {
        MainActivity activity = launch();
        tap(open(activity, R.id.nav_renew), R.id.contact_but);

        // The renew screen's contact button builds the same kind of chooser-wrapped mail, with the
        // version line in its text.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("AppVersion : HotVPN 3.7.7\n"));
    }

    @Test
    public void aboutContactWhenNotPremiumLeadsToUpgrade() {
        MainActivity activity = launch();
        Fragment about = open(activity, R.id.nav_about);
        // When not premium, the contact button is labelled "Subscribe now" and leads to the
        // upgrade screen instead of writing mail.
        assertEquals("Subscribe now", text(about, R.id.contact));

        tap(about, R.id.contact); // no flow stored yet: no crash
        // Stores a `FLOW` value in `MyPrefsFile`; only after this does the contact click switch to
        // `UpgradeFragmentThird`, and neither click starts an activity.
        activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putString("FLOW", "A").commit();
        tap(about, R.id.contact);

        assertTrue(current(activity) instanceof UpgradeFragmentThird);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void policyIsAcceptedOnlyAfterScrollingToTheEnd() throws Exception {
        // Built on its own, without launching MainActivity first.
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        advance(50);
        ScrollView scroller = policy.findViewById(R.id.scroller);
        Button accept = policy.findViewById(R.id.startpurchase);
        // The content's bottom minus the viewport height is the largest scroll offset; it must be
        // positive, meaning the policy is taller than the screen.
        int end = scroller.getChildAt(0).getBottom() - scroller.getHeight();
        assertTrue(end > 0);
        // The observer's `dispatchOnScrollChanged` is not public, so it is called by reflection
        // after each `scrollTo` to make the observer's scroll listeners hear the new position.
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);

        // Half-way down leaves accept disabled; only the full offset enables it.
        scroller.scrollTo(0, end / 2);
        scrolled.invoke(scroller.getViewTreeObserver());
        assertFalse(accept.isEnabled());
        scroller.scrollTo(0, end);
        scrolled.invoke(scroller.getViewTreeObserver());
        assertTrue(accept.isEnabled());

        // Accepting stores `didacceptBool` in `MyPreferences`, starts MainActivity and finishes
        // the policy screen.
        accept.performClick();
        assertTrue(policy.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getBoolean("didacceptBool", false));
        assertEquals(MainActivity.class.getName(), shadowOf(policy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(policy.isFinishing());
    }

    @Test
    public void policyReadOnlyFromDrawerAndInApp() {
        MainActivity activity = launch();
        activity.onNavigationItemSelected(MainActivity.menu.findItem(R.id.nav_policy_read));
        // The drawer's read-only policy starts `PolicyBeforeActivity`, built here from the
        // recorded intent; it hides the accept button and its close button returns to
        // MainActivity.
        PolicyBeforeActivity readOnly = Robolectric.buildActivity(PolicyBeforeActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, readOnly.findViewById(R.id.startpurchase).getVisibility());
        tap(readOnly, R.id.close_pol);
        assertEquals(MainActivity.class.getName(), shadowOf(readOnly).getNextStartedActivity().getComponent().getClassName());
        assertTrue(readOnly.isFinishing());

        // The in-app policy fragment hides accept and close and the action bar; its back arrow
        // restores `MainFragment` and the action bar.
        Fragment inApp = open(activity, R.id.nav_policy);
        assertTrue(inApp instanceof PolicyFragment);
        assertEquals(View.GONE, inApp.getView().findViewById(R.id.startpurchase).getVisibility());
        assertEquals(View.INVISIBLE, inApp.getView().findViewById(R.id.close_pol).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        tap(inApp, R.id.arrow_back);
        assertTrue(current(activity) instanceof MainFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void whatsNextOpensFromHomeAndBackArrowReturns() {
        MainActivity activity = launch();
        // The home screen's what's-next view opens `WhatsNextFragment` with the action bar hidden;
        // its back arrow undoes both.
        tap(current(activity), R.id.whats_next);
        Fragment whatsNext = current(activity);
        assertTrue(whatsNext instanceof WhatsNextFragment);
        assertFalse(activity.getSupportActionBar().isShowing());

        tap(whatsNext, R.id.arrow_back);
        assertTrue(current(activity) instanceof MainFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
    }
}
