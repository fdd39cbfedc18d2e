/*
 * Drives the VPN home screen. A tap on the connect image asks the backend for a client certificate
 * for the chosen country, turns the Base64 reply into an OpenVPN profile, saves it and launches
 * it; a tap while connected stops the running service instead. Tunnel progress arrives through
 * updateState from VpnStatus, which moves the screen between three drawn states through showGif
 * and refreshes the public IP and country with get_location_ipHelper. which_state, realconnect,
 * onTransition and tryToConnect are shared by the click handler, the Volley callbacks and the
 * status callback, and decide whether a later event may redraw or unlock the button. The status
 * listener is registered in onResume and removed in onPause, while the static active flag and
 * disconnectedFromOutside counter follow onStart and onStop across instances.
 */
package com.dratelio.securevpn.activities;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dratelio.HelperClass;
import com.dratelio.securevpn.R;
import com.dratelio.securevpn.onboarding.OnBoardingContainerFragment;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.App;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment implements VpnStatus.StateListener, View.OnClickListener {


    /**
     * Set on the main thread by mConnection and polled from a worker thread in disconnect();
     * volatile lets that thread see the new binder without other synchronisation.
     */
    private volatile IOpenVPNServiceInternal mService;
    private ProgressBar progressBar;
    private ImageView gif;
    private TextView unprotected;
    private TextView tapconnect;
    private Button selectLocationButton;
    private TextView c_tv;
    private TextView ip_tv;
    private ImageView c_img;
    private TextView whatsNext;
    private String country_long_on_connection;
    private String country_short_on_connection;
    private String ip_on_connection;
    private UpgradeFragment upgradeFragment;
    private UpgradeFromHomePageFragment upgradeFromHomeFragment;
    private OnBoardingContainerFragment onBoardingContainerFragment;
    private TextView cur_loc;
    /**
     * Result of the random draw in setOnbFrag, from 0 to 2, made only while no onboarding flow is
     * stored yet.
     */
    public int randomNumber;
    private TextView country_tv;
    public SharedPreferences settings;
    /**
     * Static, so the onboarding timer started by timer_set belongs to the class rather than to one
     * instance of this fragment.
     */
    private static CountDownTimer countDownTimer;
    private LocationsFragment locFragmnt;
    private FragmentTransaction ft;
    public static final String PREFS_NAME = "MyPrefsFile";
    public static final String INSERT_FIRST_TIME = "FirstTime";
    /**
     * Static flag, true from onStart until onStop; the Volley callbacks and the timer check it so
     * they only draw or toast while the screen is visible.
     */
    static Boolean active = false;
    /**
     * Static count raised in onStart and lowered in onDestroyView, then reset to 1 at the end of
     * onStart. Example: a stop and restart with the view kept goes 1 to 2, so onStart rechecks the
     * tunnel; a restart after the view was destroyed goes 1 to 0 to 1 and skips that check.
     */
    private static Integer disconnectedFromOutside = 0;
    private onBoardingAndUpgrade onBoardingAndUpgrade;
    private TextView titleTextv;
    private LinearLayout parentPremiumLinlay;
    private ImageView speed_up;

    private ImageView animImage,animImage2;
    private Handler handlerAnimationCMG;

    private DrawerLayout drawerLayout;
    private Handler handler_check_connection;
    private boolean destroyView = false;
    private SevenFragment sevenFrag;
    /**
     * True between onDestroyView and the next onResume; the IP lookup reply checks it so it never
     * touches views of a destroyed layout.
     */
    private Boolean destr = false;
    /**
     * Screen state last drawn by showGif: 0 right after onCreateView, 1 disconnected, 2
     * connecting, 3 connected. Callbacks compare against it to avoid redrawing a state already on
     * screen.
     */
    public Integer which_state = 0;
    /**
     * Set in vpn_connect just before the profile is launched and cleared when the service reports
     * WAIT or VPN_GENERATE_CONFIG; while it is true, a NOPROCESS report does not reset the button.
     */
    Boolean tryToConnect = false;
    private boolean destroy = false;


    private Handler mHandler;
    private Runnable my_runnable;
    private ConfigParser cp;
    private BufferedReader bufferedReader;
    private ByteArrayInputStream inputStream;
    private VpnProfile vp;
    private ProfileManager pm;
    /**
     * True while a server change is in flight, and onClick ignores taps on the connect image while
     * it is set. It is cleared by the certificate reply, the certificate error, or any connect()
     * path that returns before asking for a certificate.
     */
    private Boolean onTransition = false;
    private String izno = "izno";
    ObjectAnimator progressAnimator;

    /**
     * Stops the tunnel in two background steps: one thread binds to OpenVPNService with
     * BIND_AUTO_CREATE, so the service is created if needed, and the other waits for mConnection
     * to store the binder, marks the connected profile as disconnected and calls stopVPN(false).
     * The method returns at once; the new state only reaches the screen when VpnStatus reports it.
     */
    private void disconnect() {


        // Read once on the calling thread so both worker threads share the context taken here.
        Context ctx = getContext();


        new Thread(new Runnable() {
            public void run() {
                Intent intent = new Intent(ctx, OpenVPNService.class);
                intent.setAction(OpenVPNService.START_SERVICE);
                getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

            }
        }).start();

        new Thread(new Runnable() {
            public void run() {
                // wait until the service connection has delivered the binder
                while (mService == null) {
                }
                // Reached only after the loop above ends, so the binder is already set at this
                // point.
                ProfileManager.setConntectedVpnProfileDisconnected(ctx);
                if (mService != null) {
                    try {
                        mService.stopVPN(false);
                    } catch (RemoteException e) {
                        VpnStatus.logException(e);
                    }
                }
            }
        }).start();



    }




    /**
     * Returns the hosting activity instead of the fragment's own context, so every getContext()
     * call in this class yields null once the fragment is detached.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    /**
     * Holds the service interface for disconnect(); onServiceDisconnected clears it, so a later
     * disconnect() waits for a fresh bind.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and keep the interface
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };


    /**
     * Marks the profile as a disallow-list of apps and names it after the device model. It then
     * saves it through ProfileManager and launches LaunchVPN with its UUID. The parser built from
     * a null reader is not used for the profile. A failure to save or launch fills a Bundle that
     * is not sent anywhere and is thrown on to the caller.
     */
    private void start_vpn(VpnProfile vp) {

        Bundle bun = new Bundle();
        bun.putString("device_id", App.device_id);
        bun.putString("city", "Paris");

        try {

            inputStream = null;

            bufferedReader = null;

            this.cp = new ConfigParser();
            try {

                this.cp.parseConfig(bufferedReader);

            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putString("device_id",App.device_id);
                bundle.putString("exception","MA13"+e.toString());
            }

            this.vp = vp;

            this.vp.mAllowedAppsVpnAreDisallowed = true;
            try {


                this.vp.mName = android.os.Build.MODEL;
            }
            catch (Exception e)
            {
                Bundle bundle = new Bundle();
                bundle.putString("device_id",App.device_id);
                bundle.putString("exception","MA15"+e.toString());
            }

            try {

                this.pm = ProfileManager.getInstance(getActivity());
                this.pm.addProfile(this.vp);
                this.pm.saveProfileList(getActivity());
                this.pm.saveProfile(getActivity(), this.vp);
                Intent intent = new Intent(this.getContext(), LaunchVPN.class);
                intent.putExtra(LaunchVPN.EXTRA_KEY, this.vp.getUUID().toString());
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);
                App.isStart = false;

            }
            catch (Exception e)
            {
                Bundle bundle = new Bundle();
                bundle.putString("device_id",App.device_id);
                bundle.putString("exception","MA16"+e.toString());
                throw e;
            }


        }
        catch (Exception e)
        {
            Bundle bun7 = new Bundle();
            bun7.putString("device_id", App.device_id);
            bun7.putString("exception", "MA17"+e.toString());
            // vpn_connect catches this and redraws the disconnected state.
            throw e;
        }

    }

    /**
     * Schedules one 1.5-second countdown whose onTick does nothing; only onFinish matters. The
     * alreadyLaunched flag is read once when the timer object is built, not when it fires.
     */
    private void timer_set() {
        // after a short delay, show onboarding or the account popup once
        countDownTimer = new CountDownTimer(1500, 3000) {
            SharedPreferences sharedPref2 = getActivity().getPreferences(Context.MODE_PRIVATE);
            Boolean alreadyLaunched = sharedPref2.getBoolean("alreadyLaunched", false);

            @Override
            public void onFinish() {
                Log.d("izno", "testeur10 onFinish: did count" + BaseActivity.premiumServers + active + alreadyLaunched);
                // A first launch (alreadyLaunched false) by a user without premium servers, with
                // the screen visible, opens onboarding; any other first launch shows the account
                // popup, and messageDialog stores alreadyLaunched as true.
                if (!BaseActivity.premiumServers && active && !alreadyLaunched) {
                    if (getActivity() != null) {
                        setOnbFrag();
                    }
                } else if (!alreadyLaunched) {
                    messageDialog("String title");
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * Called by VpnStatus for each state change while the listener is registered, possibly off the
     * main thread, so view changes here go through runOnUiThread. Only CONNECTED, AUTH_FAILED,
     * EXITING, NOPROCESS, WAIT and VPN_GENERATE_CONFIG change anything; other states are only
     * logged.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        Log.d("izno", "updateState: " + state);
        Log.d("StatusVPN_state", state);
        Log.d("StatusVPN_message", logmessage);
        Log.d("StatusVPN_localizedId", String.valueOf(localizedResId));
        Log.d("StatusVPN_level", String.valueOf(level));

        if (state.equals("CONNECTED")) {

            // realconnect makes the connected handling run once per connection even if CONNECTED
            // is reported again; the failure states below reset it.
            if (!realconnect) {
                realconnect = true;

                Log.d("izno", "updateState: " + state);
                if (which_state != 3) {


                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showGif(3);
                                gif.setClickable(true);
                            }
                        });
                    }


                }

                // Sleeps 100 ms on this callback's thread, then refreshes IP and country; that
                // reply also redraws state 3 and unlocks the button.
                get_time();

                Bundle bun = new Bundle();
                bun.putString("state_vpn", "SUCCESS");
                // Uses contextCre, the activity saved in onCreate, rather than getActivity(),
                // which can be null here.
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(contextCre);
                mFirebaseAnalytics.logEvent("vpn_connection_flow", bun);


            }

        } else if (state.equals("AUTH_FAILED")) {
            realconnect= false;

            // Skipped when the disconnected state is already drawn, so repeated failure reports do
            // not toast again.
            if (which_state != 1) {
                if (getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showGif(1);
                            gif.setClickable(true);
                            Toast toast = Toast.makeText(getContext(), "Oops connection failed, please try again.", Toast.LENGTH_LONG);
                            toast.show();

                        }
                    });
                }
            }

        } else if (state.equals("EXITING")) {
            realconnect = false;
            if (which_state != 1) {

                if (getActivity() != null) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showGif(1);
                            gif.setClickable(true);
                            Toast toast = Toast.makeText(getContext(), "Oops connection failed, please try again.", Toast.LENGTH_LONG);
                            toast.show();


                        }
                    });
                }
            }

        } else if (state.equals("NOPROCESS")) {

            realconnect = false;
            if (which_state != 1) {

                if (getActivity() != null) {
                    // While tryToConnect is set a NOPROCESS report is ignored and the connecting
                    // state stays on screen.
                    if (tryToConnect){
                    }
                    else{


                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showGif(1);
                            gif.setClickable(true);

                        }
                    });
                    }
                }
            }
        } else if (state.equals("WAIT") || state.equals("VPN_GENERATE_CONFIG")) {

            // Either state shows the launch is under way, so from here on a NOPROCESS report
            // resets the screen again; the certificate flag in settings is cleared at the same
            // time.
            tryToConnect = false;
            settings.edit().putBoolean("certificate", false).apply();

        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.connect_gif:
                // Debounces taps: the image stays locked until a certificate error, a state
                // callback or the IP lookup unlocks it, and taps during a server change are
                // ignored.
                if (!gif.isClickable() || onTransition) {
                    return;
                }

                gif.setClickable(false);
                Log.d(izno, "onClick: is not clickable");
                connect();
                break;
            case R.id.selectLocation:
                // The location list is only opened once the server list is loaded into
                // HelperClass.AllServers; until then the tap does nothing.
                if (HelperClass.AllServers != null) {
                    locFragmnt = new LocationsFragment();
                    // Slides the list in and adds the transaction to the back stack, so Back
                    // returns to this screen.
                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_up);
                    ft.replace(R.id.fragment_container, locFragmnt, "loc_frag");
                    ft.addToBackStack(null);
                    ft.commit();
                }
                break;
            case R.id.whats_next:

                Log.d("whatsnext","click");

                ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_up);
                ft.replace(R.id.fragment_container, new WhatsNextFragment(), "whatsnext_frag");
                ft.addToBackStack(null);
                ft.commit();
                break;
        }

        Log.d("jordan", "onClick: salut");
    }


    /**
     * Switches server by disconnecting, refreshing the location after 100 ms and reconnecting
     * after 400 ms. These delays only order the steps; they do not wait for the disconnect to
     * actually finish. onTransition blocks taps until the certificate response arrives, or until
     * connect() ends without asking for one.
     */
    public void change_server() {
        isConnected = false;
        disconnect();
        onTransition = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                get_location_ipHelper();
            }
        }, 100);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }, 400);
    }

    /**
     * Returns true when no network is connected, after offering a dialog whose button opens the
     * system Wi-Fi picker and after unlocking the connect image; returns false when a network is
     * connected. connect() stops on true. The local isConnected hides the field of the same name.
     */
    public boolean enableNetwork() { //Checking the internet connection

        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if (isConnected) {

            return false;

        } else {
            Log.d("casey", "check");
            new AlertDialog.Builder(getContext())
                    .setTitle("Enable Network")
                    .setMessage("Please enable the network connection to connect to this server.")

                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                            startActivity(intent);


                        }
                    })
                    .setIcon(R.drawable.ic_alert)
                    .show();

            gif.setClickable(true);
        }
        return true;
    }

    /**
     * Entry point for a tap on the connect image. Without premium servers it opens the upgrade
     * screen; when the tunnel is up it disconnects; otherwise it checks the network, starts the
     * first segment of the progress animation and requests a certificate for the selected country.
     */
    public void connect() {


        if (!BaseActivity.premiumServers){

            onTransition = false;
            show_alert_vip();



        } else {
            Bundle bundle = new Bundle();
            bundle.putString("state_vpn", "START");

            if (getActivity() != null) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                mFirebaseAnalytics.logEvent("vpn_connection_flow", bundle);
            }

            // Disconnect path: the location refresh 100 ms later redraws the button and unlocks
            // it, and the failure states in updateState reset realconnect.
            if (realconnect) {
                onTransition = false;
                isConnected = false;
                disconnect();


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        get_location_ipHelper();
                    }
                }, 100);
            } else {
                if (enableNetwork()) {
                    onTransition = false;
                    return;
                }



                progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#ffdc0c"), android.graphics.PorterDuff.Mode.SRC_IN);

                // First of three progress segments: 0 to 200 here, 200 to 400 in showGif(2) when
                // the certificate arrives, 400 to 1000 in showGif(3) once connected; showGif(1)
                // and the instant case of showGif(3) set 1000 directly.
                progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 200);
                progressAnimator.setDuration(1000);
                progressAnimator.setInterpolator(new DecelerateInterpolator());
                progressAnimator.start();




                // With no country chosen, the CountryShort of the first server in the list is
                // used; if the list is not loaded or that entry lacks the key, "FR" is used.
                // get_cert repeats this fallback so it holds for any caller.
                if (country_selected == null) {

                    try {

                        if (HelperClass.AllServers != null) {
                            country_selected = HelperClass.AllServers.getJSONObject(0).get("CountryShort").toString();
                        } else {

                            country_selected = "FR";

                        }
                    } catch (JSONException e) {
                        country_selected = "FR";
                    }


                }
                get_cert();
            }
        }
    }


    /**
     * Sends an asynchronous GET with the e-mail encoded as the _id parameter and returns
     * BaseActivity.NumberOfDevices at once, so the value returned is the one stored before this
     * reply arrives. A reply other than "email not found" is shown in the drawer as "Number of
     * devices:N/5" and stored for the next call; errors and exceptions leave both unchanged.
     */
    public String getNumberOfDevice(){
        String URL = HelperClass.backendUrl + "/userApi/getNumberOfDevices?_id=" + Uri.encode(BaseActivity.email);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (!response.equals("email not found")) {
                                MainActivity.device_txt.setText("Number of devices:" + response + "/5");
                                BaseActivity.NumberOfDevices = response;

                            }
                        } catch (Exception e) {

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        // Each call builds a new Volley queue for this single request.
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.add(stringRequest);

        return BaseActivity.NumberOfDevices;
    }


    /**
     * POSTs the selected country code as form field CountryShort to the certificate endpoint. The
     * reply is handed to vpn_connect, which decodes it as Base64; an error ends the transition,
     * unlocks the button and toasts while visible.
     */
    private void get_cert() {

        if (country_selected == null) {
            try {
                if (HelperClass.AllServers != null)
                    country_selected = HelperClass.AllServers.getJSONObject(0).get("CountryShort").toString();
                else {

                    country_selected = "FR";

                }
            } catch (JSONException e) {
                country_selected = "FR";
            }
        }

        // Without the activity saved in onCreate no queue can be built, so the attempt is dropped
        // and the button unlocked at once.
        if (contextCre == null) {
            Log.d("izno", "get_cert: cre nul");
            onTransition = false;
            gif.setClickable(true);
            return;
        }
        RequestQueue queue = Volley.newRequestQueue(contextCre);
        String url = HelperClass.backendUrl + "/serverApi/get-cert-client";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A server change ends when its certificate arrives; the button stays locked until
                // the connection state or the IP lookup unlocks it.
                if (onTransition) {
                    onTransition = false;
                    gif.setClickable(false);
                }

                // Draws the connecting state only while the screen is visible.
                if (active)
                    showGif(2);
                vpn_connect(response);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                onTransition = false;
                Log.d("izno", "onErrorResponse: get cert error");

                if (gif != null)
                    gif.setClickable(true);
                if (active) {
                    Toast toast = Toast.makeText(getActivity(), "Oops, It seems like this server is unavailable at the moment.", Toast.LENGTH_LONG);
                    toast.show();

                }

            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("CountryShort", country_selected);
                return params;
            }
        };

        queue.add(stringRequest);


    }

    /**
     * Decodes the reply as Base64, parses it with ConfigParser and converts it to a VpnProfile for
     * start_vpn. A decode or parse failure, or an exception from start_vpn, draws the disconnected
     * state and unlocks the button.
     */
    private void vpn_connect(String response) {
        VpnProfile vpnProfile = null;
        try {

            byte[] data = Base64.decode(response, Base64.DEFAULT);

            ConfigParser parser = new ConfigParser();

            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(data));
            parser.parseConfig(isr);
            vpnProfile = parser.convertProfile();
        } catch (Exception e) {

            if (active)
                showGif(1);
            if (gif != null)
                gif.setClickable(true);

            return;
        }
        try {

            // Both flags are set before launching so that a NOPROCESS report during the launch
            // keeps the connecting screen.
            isConnected = true;
            tryToConnect = true;
            start_vpn(vpnProfile);

        } catch (Exception e) {
            if (which_state != 1) {
                if (active)
                    showGif(1);
                if (gif != null)
                    gif.setClickable(true);
            }
        }
    }

    /**
     * Shows the account popup built from popup_card; the argument is used only as the dialog
     * title. The texts and the action of the first button depend on isLogin and premiumServers:
     * signed in with premium shows "Great!", which only closes, and signed out with premium opens
     * sign-up. Any exception while building it is caught and no popup appears.
     */
    public void messageDialog(String string) {

        try {

            final Dialog myDialog = new Dialog(getContext());
            myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            myDialog.setContentView(R.layout.popup_card);
            myDialog.setTitle(string);
            // Not cancelable, so it closes only through one of its buttons.
            myDialog.setCancelable(false);
            TextView message = myDialog.findViewById(R.id.popup_card_text);
            Button pos_but = myDialog.findViewById(R.id.popup_card_button1);
            Button neg_but = myDialog.findViewById(R.id.popup_card_button2);
            message.setMovementMethod(ScrollingMovementMethod.getInstance());
            TextView okbuttxt = myDialog.findViewById(R.id.popup_card_text_00);


            // Four cases: logged in with premium, premium only, logged in only, and neither; the
            // last two differ only in message text and both lead to the upgrade screen.
            if (BaseActivity.isLogin && BaseActivity.premiumServers) {
                message.setText("You can now gain access on all\n devices with your account details");
                pos_but.setText("Great!");
                neg_but.setVisibility(View.INVISIBLE);
                okbuttxt.setVisibility(View.VISIBLE);

            } else if (!BaseActivity.isLogin && BaseActivity.premiumServers) {
                message.setText("Create an account to gain access\n to your subscription on all devices");
                pos_but.setText("Sign Up!");
                neg_but.setVisibility(View.VISIBLE);
                okbuttxt.setVisibility(View.INVISIBLE);

            } else if (BaseActivity.isLogin) {
                message.setText("Choose a plan to gain access on\n all devices with your account");
                pos_but.setText("Get started");
                neg_but.setVisibility(View.VISIBLE);
                okbuttxt.setVisibility(View.INVISIBLE);

            } else {
                message.setText("Create an account to gain access\n to your subscription on all devices");
                pos_but.setText("Get started");
                neg_but.setVisibility(View.VISIBLE);
                okbuttxt.setVisibility(View.INVISIBLE);
            }


            pos_but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (BaseActivity.isLogin && BaseActivity.premiumServers) {
                        myDialog.dismiss();
                    } else if (!BaseActivity.isLogin && BaseActivity.premiumServers) {

                        Intent intent = new Intent(getContext(),SignUpActivity.class);
                        startActivity(intent);
                        myDialog.dismiss();

                    } else if (BaseActivity.isLogin) {

                        // Passes this fragment's own arguments on to the upgrade screen.
                        UpgradeFragmentThird frag = new UpgradeFragmentThird();
                        frag.setArguments(getArguments());
                        // Replace the fragment with my new fragment
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, frag).addToBackStack(null).commit();
                        myDialog.dismiss();

                    } else {

                        UpgradeFragmentThird frag = new UpgradeFragmentThird();
                        frag.setArguments(getArguments());
                        // Replace the fragment with my new fragment
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, frag).addToBackStack(null).commit();
                        myDialog.dismiss();
                    }
                }
            });

            neg_but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    myDialog.dismiss();
                }
            });


            // Save a boolean value to SharedPreferences
            SharedPreferences.Editor editor = this.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putBoolean("alreadyLaunched", true);
            editor.apply();

            myDialog.show();


        } catch (Exception e) {

        }
    }


    /**
     * Fetches the public IP, country name and country code from the IP service and shows them with
     * a flag; the result is also cached in country_temp, ip_temp and image_temp, which
     * onCreateView restores. After the reply or an error the button is redrawn to match
     * realconnect and unlocked, which is how connect(), change_server(), updateState and onStart
     * finish a transition.
     */
    public void get_location_ipHelper() {

        if (getActivity() == null)
            return;

        RequestQueue queue;

        queue = Volley.newRequestQueue(getActivity());

        String url = HelperClass.ipApiUrl + "/json?fields=status,countryCode,query,country";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {

                // Replies arriving after onDestroyView are dropped entirely, including the redraw
                // in finally.
                if (!destr) {
                    try {

                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(response);

                            ip_on_connection = jsonObject.get("query").toString();
                            country_long_on_connection = jsonObject.get("country").toString();
                            country_short_on_connection = jsonObject.get("countryCode").toString();
                            int id;
                            // The flag is a drawable named after the country code in lower case,
                            // so "FR" gives "fr", and a country name of "USA" maps to "us";
                            // getIdentifier returns 0 when no such drawable exists.
                            if (country_long_on_connection.equals("USA")) {


                                id = getResources().getIdentifier("@drawable/" + "us", null, "com.dratelio.securevpn");
                                if (!destr) {

                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (c_img != null) {
                                                    c_img.setImageResource(id);
                                                }

                                                if (c_tv != null && ip_tv != null) {
                                                    c_tv.setText(country_long_on_connection);

                                                    ip_tv.setText("Your IP: " + ip_on_connection);
                                                }

                                            }
                                        });
                                    }
                                }


                            } else {


                                id = getResources().getIdentifier("@drawable/" + country_short_on_connection.toLowerCase(), null, "com.dratelio.securevpn");
                                if (!destr) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (c_img != null) {
                                                    c_img.setImageResource(id);
                                                }

                                                if (c_tv != null && ip_tv != null) {
                                                    c_tv.setText(country_long_on_connection);

                                                    ip_tv.setText("Your IP: " + ip_on_connection);

                                                }

                                            }
                                        });
                                    }
                                }
                            }
                            Log.d("izno", "onResponse: pass over");
                            country_temp = country_long_on_connection;
                            ip_temp = "Your IP: " + ip_on_connection;
                            image_temp = id;

                        } catch (JSONException e) {
                            Log.d("izno", "onResponse: catch");

                            e.printStackTrace();
                        }

                    } finally {
                        // finally makes the redraw and unlock happen even when the JSON lacks a
                        // field; the check on which_state avoids restarting an animation for a
                        // state already shown.
                        if (active)
                            if (realconnect) {
                                if (which_state != 3) {
                                    showGif(3);
                                }
                            } else {
                                if (which_state != 1) {

                                    showGif(1);
                                }
                            }

                        if (gif != null)
                            gif.setClickable(true);
                    }


                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On a network error the location text stays as it was, but the button is still
                // redrawn and unlocked.
                if (active)

                    if (realconnect) {
                        if (which_state != 3) {
                            showGif(3);
                        }
                    } else {
                        if (which_state != 1) {

                            showGif(1);
                        }
                    }
                if (gif != null)
                    gif.setClickable(true);
                Log.d("casey", "onErrorResponse: " + error);
            }
        });
        queue.add(stringRequest);

    }

    /**
     * Called from updateState, so the sleep blocks that caller's thread for 100 ms before the
     * lookup is queued; an interrupt restores the flag and skips the lookup.
     */
    public void get_time() {
        try {
            Thread.sleep(100);
            get_location_ipHelper();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();  //Or throw again in a UTEH and catch it in the {run} method.
        }
    }

    /**
     * Launches LaunchVPN for a profile by UUID without adding or saving it first, unlike
     * start_vpn.
     */
    public void startVPN(VpnProfile startVp) {
        Intent intent;
        intent = new Intent(getActivity(), LaunchVPN.class);
        intent.putExtra(LaunchVPN.EXTRA_KEY, startVp.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);


    }

    /**
     * Picks the onboarding variant stored under FLOW in settings and shows
     * OnBoardingContainerFragment in place of this screen, with no back-stack entry. When nothing
     * is stored, a draw of 0 stores A and 1 or 2 stores B, so B comes about two times in three.
     * Only a stored B also hides the action bar, and a stored value other than A or B shows
     * nothing.
     */
    public void setOnbFrag() {
        Log.d("isfirpremiumServers", String.valueOf(BaseActivity.premiumServers));

        Bundle b = new Bundle();
        b.putString("message", "from onb");
        b.putBoolean("fromOnBoarding", true);

        String flow = settings.getString("FLOW", null);


        if (flow != null) {
            Log.d("isfiflow", "!= null");
            Log.d("isfiflow = ", flow);
            if (flow.equals("A")) {
                onBoardingContainerFragment = new OnBoardingContainerFragment();
                // Display the fragment as the main content
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                        .replace(R.id.fragment_container, onBoardingContainerFragment,"onb_frag").commit();


            } else if (flow.equals("B")) {

                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                Log.d("isfi", "before lunch");

                Log.d("alex flow1", "alex flow2");

                onBoardingContainerFragment = new OnBoardingContainerFragment();
                // Display the fragment as the main content
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                        .replace(R.id.fragment_container, onBoardingContainerFragment,"onb_frag").commit();
                Log.d("isfi", "here");

            }


        } else {
            Log.d("isfiflow", "== null");
            randomNumber = new Random().nextInt(3);
            Log.d("isfirandom", String.valueOf(randomNumber));

            if (randomNumber == 0) {
                SharedPreferences.Editor editor = settings.edit();
                // Store the value A in the shared preference with the key "FLOW"
                editor.putString("FLOW", "A");
                // commit() writes synchronously, so the chosen flow is persisted before the
                // transaction runs.
                editor.commit();

                onBoardingContainerFragment = new OnBoardingContainerFragment();
                // Display the fragment as the main content
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                        .replace(R.id.fragment_container, onBoardingContainerFragment,"onb_frag").commit();

            } else if (randomNumber == 1) {
                SharedPreferences.Editor editor = settings.edit();
                // Store the value B in the shared preference with the key "FLOW"
                editor.putString("FLOW", "B");
                editor.commit();

                Log.d("alex flow1", "alex flow3");

                onBoardingContainerFragment = new OnBoardingContainerFragment();
                // Display the fragment as the main content
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                        .replace(R.id.fragment_container, onBoardingContainerFragment,"onb_frag").commit();
            } else {

                SharedPreferences.Editor editor = settings.edit();
                // Store the value B in the shared preference with the key "FLOW"
                editor.putString("FLOW", "B");
                editor.commit();

                onBoardingContainerFragment = new OnBoardingContainerFragment();
                // Display the fragment as the main content
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                        .replace(R.id.fragment_container, onBoardingContainerFragment,"onb_frag").commit();
            }
        }

    }

    /**
     * Opens the upgrade screen on the back stack with the message "from click"; both flows lead to
     * the same screen, and nothing opens while FLOW is still unset.
     */
    public void setSevenFrag() {

        Bundle b = new Bundle();
        b.putString("message", "from click");

        String flow = settings.getString("FLOW", null);


        if (flow != null) {
            if (flow.equals("A")) {


                UpgradeFragmentThird frag = new UpgradeFragmentThird();
                frag.setArguments(b);
                // Replace the fragment with my new fragment
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, frag,"upfrag").addToBackStack(null).commit();

            } else if (flow.equals("B")) {

                Log.d("alex flow1", "alex flow1");

                UpgradeFragmentThird frag = new UpgradeFragmentThird();
                frag.setArguments(b);
                // Replace the fragment with my new fragment
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, frag,"upfrag").addToBackStack(null).commit();
            }

        }
    }


    /**
     * Syncs the toolbar and drawer with premium and login state: premium users see the plain
     * title, others the clickable premium banner. With premium servers and a known SKU the plan
     * text is set, and "1YEAR" renames the change button to "View plans"; the e-mail and
     * create-account views swap with login, and the device count shows only for logged-in premium
     * users.
     */
    public void changeTitleActivity() {

        if (BaseActivity.premiumServers) {
            titleTextv.setVisibility(View.VISIBLE);
            parentPremiumLinlay.setVisibility(View.GONE);
            parentPremiumLinlay.setClickable(false);
        } else {
            parentPremiumLinlay.setVisibility(View.VISIBLE);
            titleTextv.setVisibility(View.INVISIBLE);
            parentPremiumLinlay.setClickable(true);
        }
        // The e-mail and device views end up hidden here; only the logged-in branch below shows
        // them again.
        MainActivity.email_txt.setVisibility(View.VISIBLE);
        MainActivity.email_txt.setVisibility(View.GONE);
        MainActivity.device_txt.setVisibility(View.GONE);



        Log.d("alex","alexp55");
        if (!BaseActivity.isLogin) {
            if (BaseActivity.premiumServers){
                if (BaseActivity.currentSKU != null) {
                    Log.d("alex", "alexplan" + BaseActivity.currentSKU + BaseActivity.currentSKUPlan+ "robin3"  + BaseActivity.currentSKUToken);
                    MainActivity.currentPlan.setText(MainActivity.getDesignPlan(BaseActivity.currentSKU));
                    if ("1YEAR".equals(BaseActivity.currentSKU)) {
                        MainActivity.Change_but.setText("View plans");
                    }
                }
            }
            MainActivity.email_txt.setVisibility(View.GONE);
            MainActivity.device_txt.setVisibility(View.GONE);
            MainActivity.create_but.setVisibility(View.VISIBLE);
        } else {


            if (BaseActivity.premiumServers){
                if (BaseActivity.currentSKU != null) {
                    Log.d("alex", "alexplan" + BaseActivity.currentSKU + BaseActivity.currentSKUPlan + "robin4" + BaseActivity.currentSKUToken);
                    MainActivity.currentPlan.setText(MainActivity.getDesignPlan(BaseActivity.currentSKU));
                    if ("1YEAR".equals(BaseActivity.currentSKU)) {
                        MainActivity.Change_but.setText("View plans");
                    }
                }
            }
            MainActivity.email_txt.setVisibility(View.VISIBLE);
            MainActivity.email_txt.setText(BaseActivity.email);
            MainActivity.create_but.setVisibility(View.GONE);
            if (BaseActivity.premiumServers) {
                MainActivity.device_txt.setVisibility(View.VISIBLE);
            }
        }
    }


    public MainFragment() {
    }


    /**
     * Draws one of three states and records it in which_state: 1 disconnected, 2 connecting, 3
     * connected; any other value changes nothing. It uses the views bound in onCreateView and
     * contextCre, so it must not run before the view exists.
     */
    public void showGif(int conexion) {

        switch (conexion) {
            case 1:
                // isCount is true while the chronometer runs for a connection; stopping and
                // resetting it here makes the next connection count from zero.
                if (isCount) {
                    simpleChronometer.stop();
                    simpleChronometer.setBase(SystemClock.elapsedRealtime());
                    isCount = false;
                }
                Glide.with(contextCre).load(R.drawable.to_connect).apply(new RequestOptions().circleCrop()).into(gif);
                which_state = 1;
                tapconnect.setText("Tap to Connect");
                progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#eaeaea"), PorterDuff.Mode.SRC_IN);

                progressBar.setProgress(1000);
                if (which_state != 3) {
                    simpleChronometer.setVisibility(View.INVISIBLE);
                    whatsNext.setVisibility(View.INVISIBLE);
                }
                unprotected.setText(R.string.unprotected_connexion);
                cur_loc.setText("Current Location");

                // Stops the ring loop started by showGif(3).
                handlerAnimationCMG.removeCallbacks(runnableAnim);
                animImage.setVisibility(View.INVISIBLE);
                animImage2.setVisibility(View.INVISIBLE);



                break;

            case 2:
                which_state = 2;
                tapconnect.setText("Connecting...");
                simpleChronometer.setVisibility(View.VISIBLE);
                whatsNext.setVisibility(View.VISIBLE);
                // Resets the displayed time while connecting, without starting the chronometer.
                simpleChronometer.setBase(SystemClock.elapsedRealtime());

                progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#ffdc0c"), android.graphics.PorterDuff.Mode.SRC_IN);
                progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 200, 400);
                progressAnimator.setDuration(1000);
                progressAnimator.setInterpolator(new DecelerateInterpolator());
                progressAnimator.start();

                break;

            case 3:

                isCount = true;
                // Restarted from zero only when coming from the connecting state; when the screen
                // is redrawn for a tunnel already up, the base set in onStart is kept.
                if (which_state == 2) {
                    simpleChronometer.setBase(SystemClock.elapsedRealtime());
                    simpleChronometer.start();

                }
                unprotected.setText(R.string.protected_connexion);
                cur_loc.setText("Connected to");

                progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#ffdc0c"), android.graphics.PorterDuff.Mode.SRC_IN);

                // ui_change_main is set in onCreate when the tunnel was already up; the first such
                // redraw fills the bar at once instead of animating from 400, and clears the flag.
                if (ui_change_main && which_state != 2) {
                    progressBar.setProgress(1000);
                    ui_change_main = false;
                } else {
                    which_state = 3;
                    progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 400, 1000);
                    progressAnimator.setDuration(2000);
                    progressAnimator.setInterpolator(new DecelerateInterpolator());
                    progressAnimator.start();
                }
                which_state = 3;
                tapconnect.setText("Tap to Disconnect");
                Glide.with(contextCre).load(R.drawable.connected).apply(new RequestOptions().circleCrop()).into(gif);

                animImage.setVisibility(View.VISIBLE);
                animImage2.setVisibility(View.VISIBLE);
                // Starts the ring loop, which reposts itself until showGif(1) or onDestroyView
                // removes it.
                runnableAnim.run();

                break;
        }
    }


    /**
     * Opens the upgrade screen and unlocks the button, which onClick locked before calling
     * connect().
     */
    public void show_alert_vip() {
        setSevenFrag();
        gif.setClickable(true);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = AppEventsLogger.newLogger(getActivity());


        // Holds FLOW and the certificate flag used by setOnbFrag, setSevenFrag and updateState.
        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);


        contextCre = getActivity();


        // isFirstTime limits the onboarding timer to the first creation; it is cleared straight
        // after starting it.
        if (isFirstTime) {

            Log.d("isFirstTime", isFirstTime.toString());

            timer_set();
            isFirstTime = false;
        }

        // Only a fresh creation triggers the lookup, posted 100 ms later so it runs after this
        // lifecycle call returns; a recreated fragment shows the cached values restored in
        // onCreateView.
        if (savedInstanceState == null) {

            new Handler().postDelayed(new Runnable(

            ) {

                @Override
                public void run() {
                    get_location_ipHelper();
                }
            }, 100);


        }
        // Makes the first showGif(3) fill the bar without animating.
        if (MainActivity.isVpnConnected())
            ui_change_main = true;


    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.panth_main_frag, container, false);

        handlerAnimationCMG =  new Handler();

        animImage = view.findViewById(R.id.anim_gif);
        animImage2 = view.findViewById(R.id.anim_gif2);

        c_tv = view.findViewById(R.id.location_tv);
        ip_tv = view.findViewById(R.id.ip_tv);
        c_img = view.findViewById(R.id.imageView2);
        RelativeLayout loc_ly = view.findViewById(R.id.loc_ly);
        simpleChronometer = view.findViewById(R.id.simpleChronometer);

        selectLocationButton = view.findViewById(R.id.selectLocation);
        selectLocationButton.setOnClickListener(this);
        cur_loc = view.findViewById(R.id.current_loc);
        // Reset so the first showGif call below is never skipped as already drawn.
        which_state = 0;
        Log.d("izno", "onCreateView: " + which_state);
        tapconnect = view.findViewById(R.id.tapconnect);
        progressBar = view.findViewById(R.id.progress_bar);
        gif = view.findViewById(R.id.connect_gif);
        unprotected = view.findViewById(R.id.tv_unprotected);
        whatsNext = view.findViewById(R.id.whats_next);
        whatsNext.setOnClickListener(this::onClick);
        // The toolbar title and premium banner belong to the activity layout, so they are found
        // through the activity.
        titleTextv = getActivity().findViewById(R.id.toolbar_title);
        parentPremiumLinlay = getActivity().findViewById(R.id.linearTitlePremium);

        loc_ly.setOnClickListener(this);

        // Restores the last lookup result cached by get_location_ipHelper; these stay null until
        // the first reply.
        c_tv.setText(country_temp);
        ip_tv.setText(ip_temp);

        gif.setOnClickListener(this);


        contextCre = getActivity();




        // The tunnel state is read from MainActivity rather than this fragment, so a connection
        // made or lost while the view was gone is drawn correctly.
        realconnect = MainActivity.isVpnConnected();
        if (realconnect)
            showGif(3);
        else
            showGif(1);


         // For premium users the chronometer and link stay visible even in the disconnected state
         // drawn above.
         if (BaseActivity.premiumServers) {
             simpleChronometer.setVisibility(View.VISIBLE);
             whatsNext.setVisibility(View.VISIBLE);
        }

        changeTitleActivity();

        if (image_temp != null)
            c_img.setImageResource(image_temp);

        // The disconnected image, unless showGif(3) above has set the connected one.
        if (!realconnect)
            Glide.with(getActivity()).load(R.drawable.to_connect).apply(new RequestOptions().circleCrop()).into(gif);

        // The return value is not used here; the reply updates the drawer itself.
        getNumberOfDevice();

        return view;

    }


    // pulsing rings around the connect button, repeated every 1.4 s
    private Runnable runnableAnim = new Runnable() {
        @Override
        public void run() {
            animImage.animate().scaleX(3).scaleY(3).alpha(0)
                    .setDuration(1300)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            animImage.setScaleX(2);
                            animImage.setScaleY(2);
                            animImage.setAlpha(1);


                        }
                    });

            animImage2.animate().scaleX(3).scaleY(3).alpha(0)
                    .setDuration(900)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            animImage2.setScaleX(2);
                            animImage2.setScaleY(2);
                            animImage2.setAlpha(1);

                        }
                    });
            handlerAnimationCMG.postDelayed(runnableAnim,1400);
        }
    };




    @Override
    public void onDestroyView() {
        // Makes pending lookup replies drop instead of touching the released views.
        destr = true;
        disconnectedFromOutside -= 1;
        handlerAnimationCMG.removeCallbacks(runnableAnim);

        Log.d(izno, "onDestro: ");
        super.onDestroyView();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Restores the plain toolbar title while another screen is shown.
        parentPremiumLinlay.setVisibility(View.GONE);
        parentPremiumLinlay.setClickable(false);
        titleTextv.setVisibility(View.VISIBLE);
        // From here until onResume no VPN state reaches this fragment.
        VpnStatus.removeStateListener(MainFragment.this);
        Log.d("izno", "onPause: ");
    }


    /**
     * Registers for VPN state and acts on server_changed: with the tunnel up it switches server,
     * otherwise it connects with the button locked. The flag is cleared afterwards so each change
     * is acted on once.
     */
    @Override
    public void onResume() {
        super.onResume();

        changeTitleActivity();
        destr = false;
        destroyView = false;
        if (contextCre == null) {
            Log.d("izno", "onResume: null contextcre");
            contextCre = getActivity();
        }
        VpnStatus.addStateListener(MainFragment.this);

        Log.d(izno, "onResume: ");
        if (server_changed && realconnect) {

            change_server();
        } else if (server_changed) {
            gif.setClickable(false);
            connect();
        }
        server_changed = false;

    }

    /**
     * With a tunnel up, the chronometer base is moved back by HelperClass.getDifferenceDate()
     * milliseconds, so it shows that much time; a value of 90000 shows 01:30.
     */
    @Override
    public void onStart() {
        super.onStart();


        if (realconnect) {

            Log.d(izno, "onStart: " + HelperClass.getDifferenceDate());
            simpleChronometer.setBase(SystemClock.elapsedRealtime() - HelperClass.getDifferenceDate());
            simpleChronometer.start();
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#262022")));
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        destroyView = false;
        destroy = false;
        active = true;

        disconnectedFromOutside += 1;

        Log.d("izno", "onStart: real "+disconnectedFromOutside + "  " + realconnect.toString()+ "  " + isConnected.toString());

        // Runs only on a restart with the view kept, when the counter reaches 2, and only if
        // MainActivity no longer reports a tunnel although realconnect is still set; the location
        // is refreshed and isConnected cleared.
        if (disconnectedFromOutside > 1 && realconnect && !MainActivity.isVpnConnected()) {

            get_location_ipHelper();
            isConnected = false;

        }


        // Resets the counter so the next onStart is measured from this one.
        disconnectedFromOutside = 1;

        // A pending popup request in BaseActivity is shown once, then cleared.
        if (BaseActivity.showPopup) {
            messageDialog("");
            BaseActivity.showPopup = false;
        }



    }


    @Override
    public void onStop() {
        // Saves the wall-clock time and the chronometer's elapsed milliseconds in HelperClass
        // before the screen stops; a base 60000 ms before now gives mydate2 = 60000.
        if (realconnect) {
            HelperClass.mydate = Calendar.getInstance().getTime();
            HelperClass.mydate2 = SystemClock.elapsedRealtime() - simpleChronometer.getBase();


            Log.d(izno, "onStop: " + HelperClass.mydate2);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffdc0c")));
        active = false;
        Log.d(izno, "onStop: ");
        super.onStop();

    }

    /**
     * Part of the VPN state listener interface; this fragment takes no action on it.
     */
    @Override
    public void setConnectedVPN(String uuid) {

    }

}
