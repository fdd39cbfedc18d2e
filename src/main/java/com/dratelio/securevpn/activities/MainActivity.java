/*
 * Builds the app's shell: a custom action bar holding the title and the premium pill, a drawer,
 * and a container in which one screen is shown at a time. onCreate fills the static view fields
 * that the screens and LogOut later write to. It then starts the backend loads of servers and
 * reviews and creates the billing client. Drawer items either replace the screen, with home
 * clearing the back stack and the others pushed onto it, or start another activity. Logging out
 * resets the shared plan and account state in BaseActivity and tells the backend that this device
 * left.
 */
package com.dratelio.securevpn.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.dratelio.DrawerLocker;
import com.dratelio.HelperClass;
import com.dratelio.securevpn.R;
import com.dratelio.securevpn.onboarding.OnBoardingActivity;
import com.dratelio.securevpn.util.iap.BillingClientLifecycle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * The launcher and the hub: the action bar with its title and the "go premium" pill, the screen
 * container and the navigation drawer. On create it loads the servers and the reviews, starts the
 * billing client and shows the home screen.
 */
public class MainActivity extends BaseActivity implements DrawerLocker, NavigationView.OnNavigationItemSelectedListener {

    // The views the screens set directly: the action bar's title, the drawer menu and the drawer
    // header.
    public static TextView actionBar;
    /**
     * The drawer menu, kept so that LogOut and the screens can retitle or check its items.
     */
    public static Menu menu;
    /**
     * The drawer header's views are set in onCreate and belong to the current instance, so a
     * recreated activity replaces them.
     */
    public static TextView email_txt;
    public static TextView device_txt;
    public static TextView currentPlan;
    public static Button Change_but;
    public static Button create_but;
    public static boolean first_time_sarah = true;

    /**
     * Set in onCreate; setDrawerEnabled and the back handling use it, so they must not run before
     * onCreate.
     */
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;

    /**
     * Reads the connection state from the bundled OpenVPN core rather than from any state kept
     * here.
     */
    public static boolean isVpnConnected() {
        return VpnStatus.isConnected();
    }

    /**
     * The text the drawer shows for a plan code; anything else is the free plan.
     */
    public static String getDesignPlan(String planCode) {
        // A null or unknown code falls through to the free plan: currentSKU is null on a fresh
        // start and "" after LogOut, and both give "Free plan". The codes matched are the ones
        // getPlanBySKU returns.
        if ("1WEEK".equals(planCode)) {
            return "Weekly plan";
        } else if ("1MONTH".equals(planCode)) {
            return "Monthly plan";
        } else if ("6MONTHS".equals(planCode)) {
            return "6 months plan";
        } else if ("1YEAR".equals(planCode)) {
            return "Yearly plan";
        }
        return "Free plan";
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker. With manufacturer "Maker", model "Maker M1" is returned as
        // is and "M1" becomes "Maker M1". The check is case-sensitive, so "maker M1" becomes
        // "Maker maker M1".
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    @Override
    public void setDrawerEnabled(boolean enabled) {
        // Locked closed, the drawer is closed and the user cannot open it; unlocking lets them
        // open it again.
        drawer.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set before any logout can run, because the logout request sends it as this device's
        // name.
        deviceName = getDeviceName();

        // The title and the pill sit in the window's action bar, where the screens find them by id.
        ActionBar bar = getSupportActionBar();
        // Inflated with the action bar's themed context. The custom view fills the bar, and the
        // default title is hidden so that only this view's title shows.
        View toolbarView = LayoutInflater.from(bar.getThemedContext()).inflate(R.layout.main_toolbar, null);
        bar.setCustomView(toolbarView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        // Static so that each screen can set the title; onNavigationItemSelected sets it to the
        // item's title, or clears it for home.
        actionBar = toolbarView.findViewById(R.id.toolbar_title);
        LinearLayout linearTitlePremium = toolbarView.findViewById(R.id.linearTitlePremium);
        // The pill pushes the upgrade screen onto the back stack, so back returns to the screen
        // beneath. The title and the drawer's checked item stay as they were.
        linearTitlePremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new UpgradeFromHomePageFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });

        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.main_drawer_open, R.string.main_drawer_close);
        drawer.addDrawerListener(toggle);
        bar.setDisplayHomeAsUpEnabled(true);
        // Runs after the listener is added and the home button is enabled, so the icon matches the
        // drawer's current state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        menu = navigationView.getMenu();
        // The same item logs out or opens the log-in screen; its title follows isLogin here, and
        // LogOut switches it back.
        menu.findItem(R.id.nav_logout).setTitle(isLogin ? "Log Out" : "Log In");

        View header = navigationView.getHeaderView(0);
        email_txt = header.findViewById(R.id.email_txt);
        device_txt = header.findViewById(R.id.device_txt);
        currentPlan = header.findViewById(R.id.currentPlan);
        // While no plan is loaded currentSKU is null, which shows "Free plan".
        currentPlan.setText(getDesignPlan(currentSKU));
        Change_but = header.findViewById(R.id.Change_but);
        Change_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes the same path as picking the upgrade item in the drawer, so the title, the
                // checked item and the back stack are handled the same way.
                onNavigationItemSelected(menu.findItem(R.id.nav_upgrade));
            }
        });
        create_but = header.findViewById(R.id.create_but);
        create_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closed first, so the drawer is shut when the user comes back from sign-up.
                drawer.closeDrawer(GravityCompat.START);
                startActivity(new Intent(MainActivity.this, SignUpActivity.class));
            }
        });

        // Both lists arrive asynchronously. HelperClass.AllServers and Reviews keep their earlier
        // value, null on the first start, until the responses come in.
        loadServersAndReviews();
        // Only the first call builds the client, which starts the store connection and then loads
        // the plan details; later calls return the same client.
        BillingClientLifecycle.getInstance(getApplication());

        // After a recreation the fragment manager restores the screen shown, so home is added only
        // on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new MainFragment())
                    .commit();
        }
    }

    private void loadServersAndReviews() {
        // A new queue on each call. The two requests run in parallel, and either may finish first.
        RequestQueue queue = Volley.newRequestQueue(this);

        JsonArrayRequest serversRequest = new JsonArrayRequest(Request.Method.GET, HelperClass.backendUrl + "/serverApi/get-all-servers", null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        HelperClass.AllServers = response;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed load is only logged, leaving the previous list in place.
                Log.d("main", "servers: " + error);
            }
        });

        JsonArrayRequest reviewsRequest = new JsonArrayRequest(Request.Method.GET, HelperClass.backendUrl + "/adminApi/get-reviews", null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        HelperClass.Reviews = response;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("main", "reviews: " + error);
            }
        });

        queue.add(serversRequest);
        queue.add(reviewsRequest);
    }

    /**
     * Signs out and resets the account and plan state, and tells the backend this device left the
     * account.
     */
    private void LogOut() {
        // Built before the account fields are reset below, so the backend receives the account's
        // email and this device's id; "login" false marks the device as leaving.
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("deviceName", deviceName);
            postParams.put("deviceKind", DeviceKind);
            postParams.put("_id", email);
            postParams.put("device", UUID);
            postParams.put("login", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent without waiting for an answer: the local sign-out below runs whether the request
        // succeeds or fails, and both callbacks do nothing.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, HelperClass.backendUrl + "/userApi/update-devices-by-email", postParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        Volley.newRequestQueue(this).add(request);

        MainFragment.isFirstTime = true;

        // Puts the plan and account fields back to the defaults in BaseActivity, except
        // currentSKU, which becomes "" instead of null; both show as the free plan.
        isLogin = false;
        email = "";
        premiumServers = false;
        currentSKU = "";
        currentSKUPlan = "due";
        currentSKUToken = "due";
        experyDate = "N/A";
        differentUser = false;
        areYouTheOwner = false;

        // Signs out only when a user is signed in; mAuth is then taken from getInstance again for
        // the screens that read it.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseAuth.getInstance().signOut();
        }
        LoginActivity.mAuth = FirebaseAuth.getInstance();

        // The drawer shows the logged-out state at once; with currentSKU now "", the header reads
        // "Free plan".
        menu.findItem(R.id.nav_logout).setTitle("Log In");
        currentPlan.setText(getDesignPlan(currentSKU));
        Change_but.setText(R.string.main_change_plan);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Stays null for items that start an activity; then no screen is replaced, no item is
        // checked and false is returned.
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        // Only the upgrade screens get this "message" argument; the other screens get none.
        bundle.putString("message", "from activity");

        switch (item.getItemId()) {
            case R.id.nav_home:
                fragment = new MainFragment();
                break;
            case R.id.nav_upgrade:
                fragment = new UpgradeFragmentThird();
                fragment.setArguments(bundle);
                break;
            case R.id.nav_account:
                fragment = new AccountFragment();
                break;
            case R.id.nav_about:
                fragment = new AboutFragment();
                break;
            case R.id.nav_policy:
                fragment = new PolicyFragment();
                break;
            case R.id.nav_plans_reviews:
                fragment = new UpgradeFragment();
                fragment.setArguments(bundle);
                break;
            case R.id.nav_plans_second:
                fragment = new UpgradeFragmentSecond();
                fragment.setArguments(bundle);
                break;
            case R.id.nav_plans_onboarding:
                fragment = new onBoardingAndUpgrade();
                fragment.setArguments(bundle);
                break;
            case R.id.nav_free_trial:
                fragment = new SevenFragment();
                break;
            case R.id.nav_renew:
                fragment = new SorryFragment();
                break;
            case R.id.nav_onboarding:
                startActivity(new Intent(this, OnBoardingActivity.class));
                break;
            case R.id.nav_policy_read:
                startActivity(new Intent(this, PolicyBeforeActivity.class));
                break;
            case R.id.nav_logout:
                // When logged in, logs out and returns home; otherwise opens the log-in screen and
                // leaves the current screen in place.
                if (isLogin) {
                    LogOut();
                    fragment = new MainFragment();
                } else {
                    startActivity(new Intent(this, RealLoginActivity.class));
                }
                break;
        }

        // Home first clears the whole back stack, so it becomes the root and back from it leaves
        // the activity. Home is not pushed onto the stack, and the title is cleared.
        if (fragment instanceof MainFragment) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
            actionBar.setText("");
            menu.findItem(R.id.nav_home).setChecked(true);
        } else if (fragment != null) {
            // The action bar is shown again because some screens hide it. Other screens are pushed
            // onto the back stack so back returns to the previous one, and the item's title
            // becomes the bar's title.
            getSupportActionBar().show();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit();
            actionBar.setText(item.getTitle());
            item.setChecked(true);
        }
        // Closed for every item, including those that start an activity.
        drawer.closeDrawer(GravityCompat.START);
        return fragment != null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toggle takes the home button to open or close the drawer; any other item gets the
        // default handling.
        if (toggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it pop a screen or
        // leave the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
