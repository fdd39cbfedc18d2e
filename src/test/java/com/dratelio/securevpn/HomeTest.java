package com.dratelio.securevpn;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.dratelio.securevpn.activities.BaseActivity;
import com.dratelio.securevpn.activities.BaseFragment;
import com.dratelio.securevpn.activities.LocationsFragment;
import com.dratelio.securevpn.activities.MainActivity;
import com.dratelio.securevpn.activities.MainFragment;
import com.dratelio.securevpn.activities.PolicyFragment;
import com.dratelio.securevpn.activities.RealLoginActivity;
import com.dratelio.securevpn.activities.UpgradeFragmentThird;
import com.dratelio.securevpn.activities.onBoardingAndUpgrade;
import com.dratelio.securevpn.onboarding.OnBoardingActivity;
import com.dratelio.securevpn.onboarding.OnBoardingContainerFragment;
import com.dratelio.securevpn.onboarding.OnBoardingLastPageV2Fragment;
import com.dratelio.securevpn.onboarding.OnboardingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import backend.BackendStub;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and home screen, first-run onboarding, connect / disconnect, locations, server change. */
@Config(qualifiers = "w360dp-h1200dp") // a tall screen: the whole server list is laid out
public class HomeTest extends AppTestBase {

    /**
     * The toast text the tests expect when a purchase is started; the base leaves
     * BaseActivity.isConnected_to_store false for every test.
     */
    private static final String STORE_MESSAGE = "Please, connect to the Play Store to continue the purchase.";

    /**
     * These fields are static, so without this reset one test's first-run flag, chosen country or
     * server-change flags would carry into the next test in the same process.
     */
    @Before
    public void freshStart() throws Exception {
        // the home screen's shared state as a new process has it
        BaseFragment.isFirstTime = true;
        BaseFragment.realconnect = false;
        BaseFragment.country_selected = null;
        BaseFragment.server_changed = false;
        BaseFragment.ui_change_main = false;
        BaseFragment.country_temp = "";
        BaseFragment.ip_temp = "";
        BaseActivity.showPopup = false;
    }

    @After
    public void tunnelDown() {
        // VpnStatus keeps its state across tests, so a test that connected would otherwise leave
        // the next one seeing a live tunnel from its start.
        VpnStatus.updateStateString("NOPROCESS", "test over", ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    @Test
    public void startShowsHomeWithLocationIpToolbarAndDrawer() {
        MainActivity activity = launch();
        assertTrue(current(activity) instanceof MainFragment);
        assertEquals("United States", text(activity, R.id.location_tv));
        assertEquals("Your IP: 127.0.0.1", text(activity, R.id.ip_tv));
        assertEquals("Tap to Connect", text(activity, R.id.tapconnect));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearTitlePremium).getVisibility());
        assertEquals("Log In", MainActivity.menu.findItem(R.id.nav_logout).getTitle().toString());
        // Clicking android.R.id.home in the shadow menu stands in for tapping the toolbar's drawer
        // button.
        shadowOf(activity).clickMenuItem(android.R.id.home); // the toolbar's drawer button
        advance(500);
        View window = activity.getWindow().getDecorView();
        // The window is drawn once into a throwaway bitmap of its own size, so the drawer gets a
        // draw pass between the two clock advances before its open state is checked.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        advance(10);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void firstRunShowsOnboardingPagerAndNextLeadsToTheLastPage() {
        // With isFirstTime true and no alreadyLaunched flag, the home screen gives way to the
        // onboarding container after 1500 ms of looper time.
        MainActivity activity = launch();
        assertTrue(current(activity) instanceof MainFragment);
        advance(1500);
        assertTrue(current(activity) instanceof OnBoardingContainerFragment);
        String flow = activity.getSharedPreferences(MainFragment.PREFS_NAME, Context.MODE_PRIVATE).getString("FLOW", null);
        // The flow letter is stored on first run, and the test accepts either of the two values.
        assertTrue(flow, "A".equals(flow) || "B".equals(flow));
        assertFalse(activity.getSupportActionBar().isShowing());
        ViewPager pager = activity.findViewById(R.id.crime_view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Three taps move the pager through pages 1, 2 and 3; a fourth tap on the last page leaves
        // the pager for the last-page screen.
        for (int page = 1; page < 4; page++) {
            activity.findViewById(R.id.nextButton).performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        activity.findViewById(R.id.nextButton).performClick();
        advance(100);
        assertTrue(current(activity) instanceof OnBoardingLastPageV2Fragment);
        // the pages went with the pager's screen
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof OnboardingFragment);
        }
    }

    @Test
    public void onboardingLastPageTermsLogInAndLater() {
        MainActivity activity = launch();
        advance(1500);
        // Four taps from page 0 reach the last-page screen, as traced in the test above.
        for (int page = 0; page < 4; page++) activity.findViewById(R.id.nextButton).performClick();
        advance(100);
        Fragment lastPage = current(activity);

        activity.findViewById(R.id.terms).performClick();
        advance(100);
        assertTrue(current(activity) instanceof PolicyFragment);
        activity.findViewById(R.id.close_pol).performClick();
        advance(100);
        // Equality on the fragment object checks that closing the policy returns to the same
        // last-page instance, not a new one.
        assertEquals(lastPage, current(activity));

        activity.findViewById(R.id.login_but).performClick();
        assertEquals(RealLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // "Later" returns home and shows the account popup, whose first button leads to the
        // upgrade screen.
        activity.findViewById(R.id.subscribe_lat_ver2).performClick();
        advance(100);
        assertTrue(current(activity) instanceof MainFragment);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.popup_card_button1).performClick(); // "Get started"
        advance(100);
        assertTrue(current(activity) instanceof UpgradeFragmentThird);
    }

    @Test
    public void firstRunWhenPremiumShowsTheAccountPopupInsteadOnce() {
        // When premium, the first run shows the popup instead of the pager and records
        // alreadyLaunched, which keeps the prompt from coming back.
        BaseActivity.premiumServers = true;
        MainActivity activity = launch();
        advance(1500);
        assertTrue(current(activity) instanceof MainFragment);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Sign Up!", ((TextView) popup.findViewById(R.id.popup_card_button1)).getText().toString());
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("alreadyLaunched", false));
    }

    @Test
    public void connectOrLocationWhenNotPremiumOpensUpgrade() {
        // returningUser marks the prompt as seen, so no onboarding interrupts the taps below.
        returningUser();
        MainActivity activity = launch();
        activity.findViewById(R.id.connect_gif).performClick();
        advance(100);
        // Without premium, the tap opens the upgrade screen and starts no activity, so no VPN
        // launch is queued.
        assertTrue(current(activity) instanceof UpgradeFragmentThird);
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.findViewById(R.id.selectLocation).performClick();
        advance(100);
        // Singapore is the auto location this server list gives; the check repeats after going
        // back to show the list is rebuilt the same way.
        assertEquals("Singapore", text(activity, R.id.countryAutoLocation));
        row(activity, "Germany").performClick();
        advance(100);
        assertTrue(current(activity) instanceof UpgradeFragmentThird);

        // back on the list: the same order and auto location
        activity.getSupportFragmentManager().popBackStackImmediate();
        advance(100);
        assertEquals("Singapore", text(activity, R.id.countryAutoLocation));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the pictures' pixels
    public void connectAndDisconnectWhenPremium() throws Exception {
        BaseActivity.premiumServers = true;
        returningUser();
        MainActivity activity = launch();
        tapConnect(activity);
        // The label changes as soon as the tap is handled, before runVpn replays the launch.
        assertEquals("Connecting...", text(activity, R.id.tapconnect));
        assertEquals("us1.vpn.example", runVpn(activity));
        assertEquals("Tap to Disconnect", text(activity, R.id.tapconnect));
        assertTrue(VpnStatus.isConnected());
        // back home from another screen: still the connected picture
        activity.findViewById(R.id.selectLocation).performClick();
        advance(100);
        activity.getSupportFragmentManager().popBackStackImmediate();
        settle();
        Bitmap picture = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.connect_gif)).getDrawable()).getBitmap();
        // The centre pixel of the connect picture must be that green after coming back from the
        // locations screen, i.e. the connected picture is restored.
        assertEquals(Color.parseColor("#2ecc71"), picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));

        activity.findViewById(R.id.connect_gif).performClick();
        // the service's binder comes a while after the tap, as on a phone
        Thread.sleep(500);
        settle();
        assertFalse(VpnStatus.isConnected());
        assertEquals("Tap to Connect", text(activity, R.id.tapconnect));
    }

    @Test
    public void chooseLocationAndConnectToIt() {
        BaseActivity.premiumServers = true;
        returningUser();
        MainActivity activity = launch();
        activity.findViewById(R.id.selectLocation).performClick();
        advance(100);
        assertTrue(current(activity) instanceof LocationsFragment);
        row(activity, "Germany").performClick();
        // Selecting a row only relabels the connect button; nothing connects until that button is
        // tapped.
        assertEquals("Connect to Germany", text(activity, R.id.seven_dayBut));
        activity.findViewById(R.id.seven_dayBut).performClick();
        advance(100);
        assertTrue(current(activity) instanceof MainFragment);
        // The certificate request for the chosen server runs over the network, so real time must
        // pass before the launch intent exists.
        settle();
        assertEquals("de1.vpn.example", runVpn(activity));
        assertEquals("Tap to Disconnect", text(activity, R.id.tapconnect));

        activity.findViewById(R.id.selectLocation).performClick();
        advance(100);
        // After connecting to Germany, the locations screen offers it as the recent location, and
        // the two taps below switch the button between the auto and recent choices.
        assertEquals("Germany", text(activity, R.id.countryRecentLocation));
        activity.findViewById(R.id.autoLocationTextInfo).performClick();
        assertEquals("Connect to " + text(activity, R.id.countryAutoLocation), text(activity, R.id.seven_dayBut));
        activity.findViewById(R.id.relativeLayoutRecentLocation).performClick();
        assertEquals("Connect to Germany", text(activity, R.id.seven_dayBut));
    }

    @Test
    public void changingServerWhenConnectedReconnectsToTheNewOne() throws Exception {
        BaseActivity.premiumServers = true;
        returningUser();
        MainActivity activity = launch();
        tapConnect(activity);
        assertEquals("us1.vpn.example", runVpn(activity));

        changeServerTo(activity, "Japan");
        // The old tunnel is already down right after the change; the reconnect needs a further 400
        // ms of looper time plus settle before its launch is queued.
        assertFalse(VpnStatus.isConnected());
        advance(400);
        settle();
        assertEquals("jp1.vpn.example", runVpn(activity));
        assertEquals("Tap to Disconnect", text(activity, R.id.tapconnect));
    }

    @Test
    public void serverChangeWhileOfflineLeavesTheButtonWorking() throws Exception {
        BaseActivity.premiumServers = true;
        returningUser();
        MainActivity activity = launch();
        tapConnect(activity);
        runVpn(activity);
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the server change below must still leave the button able to
        // start a launch once the network returns.
        shadowOf(network).setActiveNetworkInfo(null);

        changeServerTo(activity, "Japan");
        advance(400);
        assertFalse(VpnStatus.isConnected());

        shadowOf(network).setActiveNetworkInfo(online);
        tapConnect(activity);
        assertEquals("jp1.vpn.example", runVpn(activity));
    }

    @Test
    public void serverMissingFieldsIsListedAll() {
        // Brazil lacks the Message and LogType fields that Canada has; row throws if a country is
        // not listed, so both calls assert the country is present.
        backend.handle("/serverApi/get-all-servers", exchange -> BackendStub.send(exchange, 200, "application/json",
                "[{\"_id\":\"srv-br-1\",\"Hostname\":\"br1.vpn.example\",\"CountryLong\":\"Brazil\",\"CountryShort\":\"BR\","
                        + "\"img\":\"br\",\"Operator\":\"Rio Hosting\"},"
                        + "{\"_id\":\"srv-ca-1\",\"Hostname\":\"ca1.vpn.example\",\"CountryLong\":\"Canada\",\"CountryShort\":\"CA\","
                        + "\"img\":\"ca\",\"Message\":\"Streaming\",\"Operator\":\"North Hosting\",\"LogType\":\"No logs\"}]"));
        BaseActivity.premiumServers = true;
        returningUser();
        MainActivity activity = launch();
        activity.findViewById(R.id.selectLocation).performClick();
        advance(100);
        row(activity, "Brazil");
        row(activity, "Canada");
        // With this two-server list, the auto location the screen shows is Canada.
        assertEquals("Canada", text(activity, R.id.countryAutoLocation));
    }

    @Test
    public void unknownCountryOrUnreadableConfigLeavesTapToConnect() {
        // the server list names a country the certificate service doesn't know
        backend.handle("/serverApi/get-all-servers", exchange -> BackendStub.send(exchange, 200, "application/json",
                "[{\"_id\":\"srv-br-1\",\"Hostname\":\"br1.vpn.example\",\"CountryLong\":\"Brazil\",\"CountryShort\":\"BR\","
                        + "\"img\":\"br\",\"Message\":\"Gaming\",\"Operator\":\"Rio Hosting\",\"LogType\":\"No logs\"}]"));
        BaseActivity.premiumServers = true;
        returningUser();
        MainActivity activity = launch();
        tapConnect(activity);
        // The failure shows as a toast while the button label stays unchanged and no launch intent
        // is queued.
        assertEquals("Oops, It seems like this server is unavailable at the moment.", ShadowToast.getTextOfLatestToast());
        assertEquals("Tap to Connect", text(activity, R.id.tapconnect));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a config with no server in it
        String config = Base64.getEncoder().encodeToString("client\ndev tun\n".getBytes(StandardCharsets.UTF_8));
        backend.handle("/serverApi/get-cert-client", exchange -> BackendStub.send(exchange, 200, "text/plain", config));
        tapConnect(activity);
        assertEquals("Tap to Connect", text(activity, R.id.tapconnect));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After the failed attempt the connect picture must still take taps.
        assertTrue(activity.findViewById(R.id.connect_gif).isClickable());
    }

    @Test
    public void onboardingScreensFromTheDrawerStartThePurchase() {
        MainActivity activity = launch();
        activity.onNavigationItemSelected(MainActivity.menu.findItem(R.id.nav_onboarding));
        // The drawer item starts OnBoardingActivity by intent; building it from that same intent
        // runs it under Robolectric.
        OnBoardingActivity onboarding = Robolectric.buildActivity(OnBoardingActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        View subscribe = onboarding.findViewById(R.id.subscribe_lat);
        assertEquals(View.GONE, subscribe.getVisibility());
        ((ViewPager) onboarding.findViewById(R.id.crime_view_pager)).setCurrentItem(3);
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        subscribe.performClick();
        assertEquals(STORE_MESSAGE, ShadowToast.getTextOfLatestToast());

        activity.onNavigationItemSelected(MainActivity.menu.findItem(R.id.nav_plans_onboarding));
        advance(100);
        assertTrue(current(activity) instanceof onBoardingAndUpgrade);
        activity.findViewById(R.id.one_month_).performClick();
        activity.findViewById(R.id.continueBtn).performClick();
        // Two toasts by now, the one from OnBoardingActivity and this one, both carrying the store
        // message.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(STORE_MESSAGE, ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.loginBtn).performClick();
        assertEquals(RealLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A second run: the launch prompt was seen and the onboarding flow drawn. */
    private static void returningUser() {
        Context app = ApplicationProvider.getApplicationContext();
        // Activity.getPreferences names its file after the activity's class name relative to the
        // package, here activities.MainActivity; commit writes it before the launch reads it.
        app.getSharedPreferences("activities.MainActivity", Context.MODE_PRIVATE).edit().putBoolean("alreadyLaunched", true).commit();
        app.getSharedPreferences(MainFragment.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("FLOW", "A").commit();
    }

    /** Picks a country on the locations screen and taps its connect button; the old tunnel goes down. */
    private static void changeServerTo(MainActivity activity, String country) throws InterruptedException {
        activity.findViewById(R.id.selectLocation).performClick();
        advance(100);
        // Selecting the row only sets the choice; the connect button below starts the change.
        row(activity, country).performClick();
        activity.findViewById(R.id.seven_dayBut).performClick();
        advance(50);
        // Half a second of real time, as after the disconnect tap in
        // connectAndDisconnectWhenPremium, lets the service's answer arrive before settle drains
        // the looper.
        Thread.sleep(500);
        settle();
    }

    private static void tapConnect(MainActivity activity) {
        // settle waits for the certificate request the tap starts to be answered.
        activity.findViewById(R.id.connect_gif).performClick();
        settle();
    }

    /** Runs the VPN launch the app started; returns the host of the profile it connects. */
    private static String runVpn(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees only launches
        // made since the previous one.
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(LaunchVPN.class, launch).setup();
        settle();
        // EXTRA_KEY names the profile LaunchVPN was given; its mHost is the server that profile
        // connects to.
        return ProfileManager.get(activity, launch.getStringExtra(LaunchVPN.EXTRA_KEY)).mHost;
    }

    private static View row(MainActivity activity, String country) {
        // Only rows the RecyclerView has laid out are searched, which is why the class asks for a
        // tall screen.
        RecyclerView list = activity.findViewById(R.id.crime_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (country.equals(((TextView) row.findViewById(R.id.country)).getText().toString())) return row;
        }
        throw new AssertionError(country + " not in the list");
    }

    private static Fragment current(MainActivity activity) {
        // The fragment the activity currently shows in its container, used to check which screen
        // is on.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(MainActivity activity, int id) {
        // The view's text as a plain String so it can be compared with string literals.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
