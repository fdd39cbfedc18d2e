/*
 * Drives the VPN app's account screens under Robolectric against the backend the test base runs
 * and Firebase Auth: log-in checks, plans and expiry read from the backend, the five-device limit,
 * sign-up, password reset, log-out, plan codes and drawer navigation. Each test starts
 * MainActivity, opens a screen from the drawer or a button, and follows the Intent it started into
 * the next activity. Results are read from toasts, the static fields of BaseActivity and
 * MainActivity, and the backend's own answers to calls the test makes. Helpers at the end hold the
 * shared steps: making an account, filling and submitting forms, and calling the backend directly.
 */
package com.dratelio.securevpn;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.dratelio.securevpn.activities.AboutFragment;
import com.dratelio.securevpn.activities.AccountFragment;
import com.dratelio.securevpn.activities.BaseActivity;
import com.dratelio.securevpn.activities.ForgotActivity;
import com.dratelio.securevpn.activities.MainActivity;
import com.dratelio.securevpn.activities.MainFragment;
import com.dratelio.securevpn.activities.PolicyActivity;
import com.dratelio.securevpn.activities.PolicyBeforeActivity;
import com.dratelio.securevpn.activities.PolicyFragment;
import com.dratelio.securevpn.activities.RealLoginActivity;
import com.dratelio.securevpn.activities.SevenFragment;
import com.dratelio.securevpn.activities.SignUpActivity;
import com.dratelio.securevpn.activities.SorryFragment;
import com.dratelio.securevpn.activities.UpgradeFragment;
import com.dratelio.securevpn.activities.UpgradeFragmentSecond;
import com.dratelio.securevpn.activities.UpgradeFragmentThird;
import com.dratelio.securevpn.activities.onBoardingAndUpgrade;
import com.dratelio.securevpn.onboarding.OnBoardingActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, sign up, forgot password, log out, plan codes and the drawer, reached from MainActivity. */
public class AccountTest extends AppTestBase {

    /**
     * Together with nanoTime, makes each account's email differ from every other in the run.
     */
    private static final AtomicInteger next = new AtomicInteger();
    private static final String PASSWORD = "secret12";
    // a plan's expiry as the backend keeps it: Jun 15,2031 at noon, local time
    private static final String EXPIRY = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z")
            .format(new GregorianCalendar(2031, Calendar.JUNE, 15, 12, 0).getTime());

    @Test
    public void logInRefusesEmptyOrInvalidFieldsAndWrongPassword() throws Exception {
        RealLoginActivity login = openLogIn(launch());
        // An empty email is refused before any sign-in is tried.
        submit(login, "", PASSWORD);
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        // A password containing a space is refused with the same toast.
        submit(login, "a@mail.example", "with space");
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());

        submit(login, signInAccount(), "wrong-pass");
        assertEquals("Authentication failed.", ShadowToast.getTextOfLatestToast());
        // On failure no activity is started, and the button is enabled again for another try.
        assertNull(lastStarted(login));
        assertTrue(login.findViewById(R.id.log_pressed).isEnabled());
    }

    @Test
    public void logInWithGoodAccountReachesMainWithTheBackendsPlan() throws Exception {
        String email = signInAccount();
        // The backend stores the plan as "hotvpn.1Month" with an expiry of 15 Jun 2031 at noon
        // local time.
        backendRecord(email, "hotvpn.1Month", EXPIRY);
        MainActivity main = logIn(email);

        assertTrue(BaseActivity.isLogin && BaseActivity.premiumServers);
        assertEquals("1MONTH", BaseActivity.currentSKU);
        // The expiry is shown in the format "MMM dd,yyyy".
        assertEquals("Jun 15,2031", BaseActivity.experyDate);
        assertEquals(email, MainActivity.email_txt.getText().toString());
        assertEquals(View.VISIBLE, MainActivity.email_txt.getVisibility());
        assertEquals("Monthly plan", MainActivity.currentPlan.getText().toString());
        assertEquals("Log Out", MainActivity.menu.findItem(R.id.nav_logout).getTitle().toString());
        // Logging in registered this device, so the count is 1.
        assertEquals("1", call("/userApi/getNumberOfDevices?_id=" + email, null));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
    }

    @Test
    public void logInWithExpiredPlanIsFree() throws Exception {
        String email = signInAccount();
        backendRecord(email, "hotvpn.1Year", "2020-01-01 12:00:00 +0000");
        // Sets premium values first, so the assertions show the expired plan clearing them.
        BaseActivity.premiumServers = true;
        BaseActivity.currentSKU = "1YEAR";
        logIn(email);

        assertFalse(BaseActivity.premiumServers);
        assertEquals("", BaseActivity.currentSKU);
        assertEquals("N/A", BaseActivity.experyDate);
        assertEquals("Free plan", MainActivity.currentPlan.getText().toString());
    }

    @Test
    public void logInOfAccountUnknownToTheBackendCreatesItsRecord() throws Exception {
        String email = signInAccount();
        RealLoginActivity login = openLogIn(launch());
        submit(login, email, PASSWORD);
        // An account the backend doesn't know goes to PolicyActivity after the backend creates its
        // record.
        assertEquals(PolicyActivity.class.getName(), lastStarted(login).getComponent().getClassName());
        assertTrue(call("/userApi/check-email-exists", "{\"type\":\"_id\",\"_id\":\"" + email + "\"}").contains("\"devices\""));
    }

    @Test
    public void logInSendsTheUsersIdTokenWithItsAccountCalls() {
        String email = signInAccount();
        Map<String, String> tokens = new ConcurrentHashMap<>();
        for (String path : new String[]{"/userApi/check-email-exists", "/userApi/create-account-details-ios-from-website",
                "/userApi/update-devices-by-email"}) {
            // Each handler answers a bare message the first time and the full record after that,
            // and stores the Authorization header it received.
            backend.handle(path, exchange -> {
                String answer = tokens.containsKey(path) ? "{\"_id\":\"" + email + "\",\"orderID\":\"order-1\"}" : "{\"message\":\"ok\"}";
                tokens.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
                BackendStub.send(exchange, 200, "application/json", answer);
            });
        }
        RealLoginActivity login = openLogIn(launch());
        // The bare answer from check-email-exists leaves the account unknown, so its record is
        // created.
        submit(login, email, PASSWORD); // unknown to the backend: its record is created
        // Now check-email-exists returns the record, so the device is registered instead.
        submit(login, email, PASSWORD); // known now: the device is registered
        // Every header must start with "Bearer ", the signed-in user's uid and a dot.
        String bearer = "Bearer " + FirebaseAuth.getInstance().getCurrentUser().getUid() + ".";
        // All three endpoints were reached, one entry each.
        assertEquals(3, tokens.size());
        tokens.values().forEach(token -> assertTrue(token, token.startsWith(bearer)));
    }

    @Test
    public void logInRefusesASixthDeviceButAdmitsOneOfTheFive() throws Exception {
        String email = signInAccount();
        backendRecord(email, null, null);
        // Fills the account's five device slots straight through the backend.
        for (int i = 1; i <= 5; i++) {
            call("/userApi/update-devices-by-email", "{\"_id\":\"" + email + "\",\"device\":\"dev" + i
                    + "\",\"deviceName\":\"Phone " + i + "\",\"deviceKind\":\"Android\",\"login\":true}");
        }
        RealLoginActivity login = openLogIn(launch());
        submit(login, email, PASSWORD);
        // This device's id isn't among the five, so log-in stops with a toast and the count stays
        // 5.
        assertEquals("Sorry ,already 5 devices connected", ShadowToast.getTextOfLatestToast());
        assertNull(lastStarted(login));
        assertEquals("5", call("/userApi/getNumberOfDevices?_id=" + email, null));

        // The app now presents itself as one of the five registered devices.
        BaseActivity.UUID = "dev3";
        submit(login, email, PASSWORD);
        assertEquals(MainActivity.class.getName(), lastStarted(login).getComponent().getClassName());
        // That device is admitted without taking a sixth slot.
        assertEquals("5", call("/userApi/getNumberOfDevices?_id=" + email, null));
    }

    @Test
    public void signUpFromTheDrawerHeader() {
        MainActivity main = launch();
        main.findViewById(R.id.create_but).performClick();
        SignUpActivity signUp = follow(main, SignUpActivity.class);
        String email = "new" + System.nanoTime() + "@mail.example";

        // An empty password is refused.
        signUp(signUp, email, "");
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        signUp(signUp, email, PASSWORD);
        assertEquals("Account created, please log in.", ShadowToast.getTextOfLatestToast());
        assertEquals(RealLoginActivity.class.getName(), lastStarted(signUp).getComponent().getClassName());
        // Sign-up ends on the log-in screen and closes itself.
        assertTrue(signUp.isFinishing());
        FirebaseAuth.getInstance().signOut();
        // The new account can sign in with its password.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD).isSuccessful());

        // Signing up the same email again fails, and the button is enabled again.
        signUp(signUp, email, PASSWORD);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sign up failed: "));
        assertTrue(signUp.findViewById(R.id.signup_button).isEnabled());
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void forgotPasswordFromTheLogInScreen() {
        String email = signInAccount();
        RealLoginActivity login = openLogIn(launch());
        login.findViewById(R.id.forgot_but).performClick();
        ForgotActivity forgot = follow(login, ForgotActivity.class);

        // An empty email asks for one before any request is sent.
        forgot(forgot, "");
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast());
        // An email with no account gets the error toast.
        forgot(forgot, "nobody" + System.nanoTime() + "@mail.example");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not send the reset email: "));
        forgot(forgot, email);
        assertEquals("A reset link was sent to " + email, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutFromTheDrawer() throws Exception {
        String email = signInAccount();
        backendRecord(email, "hotvpn.1Year", EXPIRY);
        MainActivity main = logIn(email);
        // Logging in registered one device, and logging out below takes it back to 0.
        assertEquals("1", call("/userApi/getNumberOfDevices?_id=" + email, null));

        drawer(main, R.id.nav_logout);
        settle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(BaseActivity.isLogin || BaseActivity.premiumServers);
        assertEquals("", BaseActivity.email);
        assertEquals("", BaseActivity.currentSKU);
        assertEquals("due", BaseActivity.currentSKUPlan);
        assertEquals("N/A", BaseActivity.experyDate);
        assertEquals("Log In", MainActivity.menu.findItem(R.id.nav_logout).getTitle().toString());
        assertEquals("Free plan", MainActivity.currentPlan.getText().toString());
        assertEquals(View.GONE, MainActivity.email_txt.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.create_but.getVisibility());
        assertEquals("0", call("/userApi/getNumberOfDevices?_id=" + email, null));
    }

    @Test
    public void planCodesAndExpiryDates() {
        // Each row is store SKU, backend plan name and plan code.
        String[][] codes = {{"week.hotvpn.com", "hotvpn.1Week", "1WEEK"}, {"month.hotvpn.com", "hotvpn.1Month", "1MONTH"},
                {"6months.hotvpn.com", "6MONTHS", "6MONTHS"}, {"year.hotvpn.com", "hotvpn.1Year", "1YEAR"}};
        // Plan lengths: 7 days, 1 month, 6 months and 1 year.
        int[][] lengths = {{Calendar.DAY_OF_YEAR, 7}, {Calendar.MONTH, 1}, {Calendar.MONTH, 6}, {Calendar.YEAR, 1}};
        SimpleDateFormat format = new SimpleDateFormat("MMM dd,yyyy");
        for (int i = 0; i < codes.length; i++) {
            String sku = codes[i][0];
            // Both the store SKU and the backend name map to the same plan code.
            assertEquals(sku, codes[i][2], BaseActivity.getPlanBySKU(sku));
            assertEquals(sku, codes[i][2], BaseActivity.getPlanBySKU(codes[i][1]));
            // A store SKU maps to its backend plan name.
            assertEquals(sku, codes[i][1], RealLoginActivity.getPlanByPurchase(sku));
            Calendar expiry = Calendar.getInstance();
            expiry.add(lengths[i][0], lengths[i][1]);
            // The expiry is today plus the plan's length, in the same format as the app shows.
            assertEquals(sku, format.format(expiry.getTime()), BaseActivity.calculateExperyDate(sku));
        }
        // This SKU also maps to the yearly plan.
        assertEquals("1YEAR", BaseActivity.getPlanBySKU("retriv.hotvpn.com"));
        // An unknown SKU passes through unchanged, and its expiry is "N/A".
        assertEquals("other.sku", BaseActivity.getPlanBySKU("other.sku"));
        assertEquals("N/A", BaseActivity.calculateExperyDate("other.sku"));
    }

    @Test
    public void drawerItemsAndPlansButtonOpenTheirScreens() {
        MainActivity main = launch();
        // Each row pairs a drawer item with the fragment or activity it opens.
        Object[][] screens = {{R.id.nav_upgrade, UpgradeFragmentThird.class}, {R.id.nav_account, AccountFragment.class},
                {R.id.nav_about, AboutFragment.class}, {R.id.nav_policy, PolicyFragment.class},
                {R.id.nav_plans_reviews, UpgradeFragment.class}, {R.id.nav_plans_second, UpgradeFragmentSecond.class},
                {R.id.nav_plans_onboarding, onBoardingAndUpgrade.class}, {R.id.nav_free_trial, SevenFragment.class},
                {R.id.nav_renew, SorryFragment.class}, {R.id.nav_home, MainFragment.class},
                {R.id.nav_onboarding, OnBoardingActivity.class}, {R.id.nav_policy_read, PolicyBeforeActivity.class},
                {R.id.nav_logout, RealLoginActivity.class}};
        for (Object[] screen : screens) {
            // Drains the record of started activities, so the check below sees only this item's.
            lastStarted(main);
            drawer(main, (Integer) screen[0]);
            Class<?> type = (Class<?>) screen[1];
            if (Fragment.class.isAssignableFrom(type)) {
                assertEquals(type, shown(main).getClass());
                // A fragment's title bar shows the item's title, except the home fragment, which
                // shows none.
                String title = type == MainFragment.class ? "" : MainActivity.menu.findItem((Integer) screen[0]).getTitle().toString();
                assertEquals(title, MainActivity.actionBar.getText().toString());
            } else {
                assertEquals(type.getName(), lastStarted(main).getComponent().getClassName());
            }
        }
        // The plans button opens UpgradeFragmentThird.
        main.findViewById(R.id.Change_but).performClick();
        advance(100);
        assertEquals(UpgradeFragmentThird.class, shown(main).getClass());
    }

    // --- the steps the tests share

    /** A sign-in account with the password PASSWORD, signed out again. */
    private static String signInAccount() {
        String email = "user" + next.incrementAndGet() + "." + System.nanoTime() + "@mail.example";
        // Creating the user signs it in, so it is signed out again and each test starts signed
        // out.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PASSWORD);
        FirebaseAuth.getInstance().signOut();
        return email;
    }

    /** The account's record on the backend, with a plan (its backend name and expiry) or none. */
    private void backendRecord(String email, String plan, String expiry) throws IOException {
        // The record is made first, and a plan is added only when one is given.
        call("/userApi/create-account-details-ios-from-website", "{\"email\":\"" + email + "\"}");
        if (plan != null) {
            call("/userApi/update-plan-with_email", "{\"_id\":\"" + email + "\",\"plan\":\"" + plan
                    + "\",\"expiry_date\":\"" + expiry + "\"}");
        }
    }

    /** Logs in from the drawer of a fresh start and returns the MainActivity the log-in opens. */
    private MainActivity logIn(String email) {
        RealLoginActivity login = openLogIn(launch());
        submit(login, email, PASSWORD);
        // A successful log-in closes the log-in screen.
        assertTrue(login.isFinishing());
        MainActivity main = follow(login, MainActivity.class);
        advance(200);
        settle();
        return main;
    }

    private RealLoginActivity openLogIn(MainActivity main) {
        drawer(main, R.id.nav_logout);
        return follow(main, RealLoginActivity.class);
    }

    private static void submit(RealLoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email_id)).setText(email);
        ((EditText) login.findViewById(R.id.pass_id)).setText(password);
        login.findViewById(R.id.log_pressed).performClick();
        settle();
    }

    private static void signUp(SignUpActivity signUp, String email, String password) {
        ((EditText) signUp.findViewById(R.id.signup_email)).setText(email);
        ((EditText) signUp.findViewById(R.id.signup_pass)).setText(password);
        signUp.findViewById(R.id.signup_button).performClick();
        advance(100);
    }

    private static void forgot(ForgotActivity forgot, String email) {
        ((EditText) forgot.findViewById(R.id.forgot_email)).setText(email);
        forgot.findViewById(R.id.forgot_send).performClick();
        advance(100);
    }

    private static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        advance(100);
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The activity started last (null if none), emptying the record of started activities. */
    private static Intent lastStarted(Activity any) {
        Intent intent, last = null;
        // Takes each queued start in turn, so the record ends up empty and the last one is kept.
        while ((intent = shadowOf(any).getNextStartedActivity()) != null) {
            last = intent;
        }
        return last;
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = lastStarted(from);
        // Fails when the last start was of another class, then builds that activity from the same
        // Intent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A call to the backend stand-in from the test itself (a JSON body makes it a POST). */
    private String call(String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        // A JSON body makes the request a POST; with null it is a GET.
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        // The response body is read as UTF-8; a failing status makes getInputStream throw an
        // IOException.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
