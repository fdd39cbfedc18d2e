/*
 * Runs the email and password sign-in screen. A valid submit disables the form, signs in with
 * Firebase Auth, gets a fresh ID token and asks the backend about the user's email. Based on the
 * JSON reply, the code then does one of two things. It may create the account. Or it enforces a
 * five-device limit and copies the server's subscription into the shared static fields of
 * BaseActivity (premium flag, plan, expiry, differentUser) before opening MainActivity and
 * reporting this device as logged in. Token-protected calls send the token as a Bearer header
 * built by authorizationHeaders, and setItemTo re-enables the form when a path fails or ends.
 */
package com.dratelio.securevpn.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.dratelio.HelperClass;
import com.dratelio.securevpn.R;
import com.onesignal.OneSignal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so onClick routes every button by view id. The view
 * fields are bound in onCreate, so setItemTo and onClick both depend on onCreate having run first.
 */
public class RealLoginActivity extends BaseActivity implements View.OnClickListener {


    private EditText email_et;
    private EditText pass_et;
    /**
     * Set in onCreate and used by the sign-in and token calls below. updateUINumberOfDevice reads
     * LoginActivity's static instance instead of this one.
     */
    private FirebaseAuth mAuth;


    /**
     * setItemTo toggles log, creat and forgot. loginLater and howToLink are never disabled.
     */
    private Button forgot, creat, loginLater, howToLink, log;


    /**
     * Maps four known purchase ids to plan names and returns any other string unchanged, so a
     * value already in plan form passes through as is. A null argument makes the string switch
     * throw NullPointerException.
     */
    public static String getPlanByPurchase(String PlanType) {

        switch (PlanType) {
            case "week.hotvpn.com":
                return "hotvpn.1Week";
            case "month.hotvpn.com":
                return "hotvpn.1Month";
            case "year.hotvpn.com":
                return "hotvpn.1Year";
            case "6months.hotvpn.com":
                return "6MONTHS";
            default:
                return PlanType;

        }
    }

    /**
     * Returns "1" when LoginActivity's auth has no current user. Otherwise it delegates to
     * getNumberOfDevice and passes the TextView along, but the TextView is never written to.
     */
    private String updateUINumberOfDevice(TextView NumberOfDevicesUsed) {
        FirebaseUser currentUser = LoginActivity.mAuth.getCurrentUser();

        Log.d("nora", "nora ok device 3" + currentUser);
        if (currentUser != null) {
            return getNumberOfDevice(NumberOfDevicesUsed);

        }
        return "1";
    }

    /**
     * Resets the shared subscription state to the signed-out defaults: no premium, empty SKU, plan
     * and token "due", expiry "N/A". It does not sign out of Firebase.
     */
    public void LogOut() {
        BaseActivity.premiumServers = false;
        currentSKU = "";
        BaseActivity.currentSKUPlan = "due";
        BaseActivity.currentSKUToken = "due";
        BaseActivity.experyDate = "N/A";
    }

    /**
     * Posts the current plan and expiry to the backend, keyed by the email stored at sign-in. The
     * request has no Authorization header, and the listeners do nothing with the reply or an
     * error.
     */
    public void UpdateDBPurchase(String currentSKUPlan, String orderID, String experyDate) {
        // Parses the display form written by get_user, for example a three-letter month, a
        // two-digit day, a comma and a four-digit year. The parser uses the device's default
        // locale, so month names must match that locale.
        SimpleDateFormat parser = new SimpleDateFormat("MMM dd,yyyy");
        Date parsed = null;
        try {
            parsed = parser.parse(experyDate);
        } catch (ParseException ignored) {
        }

        // Re-encodes the date in the backend form with a time and a zone offset. The parsed value
        // has no time of day, so it becomes midnight in the device's zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss Z");

        String dateStr = formatter.format(parsed);
        JSONObject jsonBody = new JSONObject();
        Log.d("TAG", "nora" + GPA);
        try {
            // _id is BaseActivity.email, and orderID sends BaseActivity.UUID, the same device id
            // used by the device and order-id calls.
            jsonBody.put("_id", BaseActivity.email);
            jsonBody.put("orderID", BaseActivity.UUID);
            // The plan goes through getPlanByPurchase, so a purchase id reaches the backend as a
            // plan name.
            jsonBody.put("plan", getPlanByPurchase(currentSKUPlan));
            jsonBody.put("expiry_date", dateStr);
            jsonBody.put("GPA", GPA);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String Url = HelperClass.backendUrl + "/userApi/update-plan-with_email";
        // A new Volley queue is created on each call. The request runs asynchronously, so this
        // method returns before it completes.
        RequestQueue queue = Volley.newRequestQueue(this);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("message")) {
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
     * Reports this device to the backend for the current user's email. It first forces a fresh ID
     * token with getIdToken(true) and posts only if that succeeds; if the token fetch fails,
     * nothing is sent. mAuth.getCurrentUser() is dereferenced directly, so a user must already be
     * signed in.
     */
    public void UpdateDevice(Boolean active) {
        FirebaseUser mUser = mAuth.getCurrentUser();
        mUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful()) {

                    JSONObject jsonBody = new JSONObject();
                    try {
                        jsonBody.put("deviceName", deviceName);
                        jsonBody.put("deviceKind", DeviceKind);
                        jsonBody.put("_id", mUser.getEmail());
                        jsonBody.put("device", BaseActivity.UUID);
                        // Every caller in this class passes true.
                        jsonBody.put("login", active);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String token = task.getResult().getToken();

                    String Url = HelperClass.backendUrl + "/userApi/update-devices-by-email";

                    // Uses the application context because some callers run this right after
                    // calling finish() on the activity.
                    RequestQueue queue = Volley.newRequestQueue(getApplicationContext());


                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Url, jsonBody,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        if (response.has("message")) {
                                        }
                                    } catch (Exception e) {
                                        Log.d("nora", "nora update error " + e);
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            // Sends the fresh ID token as a Bearer header so the backend can tie
                            // the device update to the signed-in user.
                            return authorizationHeaders(token);
                        }
                    };


                    queue.add(jsonObjectRequest);

                }

            }
        });


    }

    /**
     * Asks the existence endpoint about this device's UUID, with type "orderID" and no auth
     * header. If the reply has "message" and premium is already set locally, the local purchase is
     * pushed with UpdateDBPurchase. If the reply lacks "message", the subscription state is reset
     * and differentUser is set. Both branches open MainActivity, finish this activity and report
     * the device as logged in. An error reply does nothing, so the form stays in whatever state
     * the caller left it.
     */
    public void checkIfOrderIDInDB() {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("type", "orderID");
            jsonBody.put("orderID", BaseActivity.UUID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String Url = HelperClass.backendUrl + "/userApi/check-email-exists";

        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());


        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("message")) {
                                if (BaseActivity.premiumServers) {
                                    // Passes the static plan and expiry that get_user or an
                                    // earlier purchase left in BaseActivity.
                                    UpdateDBPurchase(currentSKUPlan, BaseActivity.UUID, experyDate);

                                } else {
                                    // Clears the same MainActivity flag that the other non-premium
                                    // paths clear.
                                    MainActivity.first_time_sarah = false;
                                }
                                Intent intent = new Intent(RealLoginActivity.this, MainActivity.class);
                                RealLoginActivity.this.startActivity(intent);


                                RealLoginActivity.this.finish();

                                // Runs after finish(). The request is asynchronous and uses the
                                // application context, so it still completes.
                                UpdateDevice(true);
                            }
                            //orderID is not exist
                            else {
                                // Resets the same fields as LogOut, and also marks differentUser
                                // and clears the MainActivity flag.
                                BaseActivity.differentUser = true;
                                BaseActivity.premiumServers = false;
                                currentSKU = "";
                                BaseActivity.currentSKUPlan = "due";
                                BaseActivity.currentSKUToken = "due";
                                BaseActivity.experyDate = "N/A";
                                MainActivity.first_time_sarah = false;
                                Intent intent = new Intent(RealLoginActivity.this, MainActivity.class);
                                RealLoginActivity.this.startActivity(intent);

                                RealLoginActivity.this.finish();

                                UpdateDevice(true);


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
     * Starts a GET for the stored email's device count. The email is URL-encoded so characters
     * such as '+' and '@' survive in the query string. The TextView parameter is not used.
     */
    public String getNumberOfDevice(TextView NumberOfDevicesUsed) {
        String url = HelperClass.backendUrl + "/userApi/getNumberOfDevices?_id=" + Uri.encode(BaseActivity.email);


        // Request a string response from the provided URL.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The literal body "email not found" leaves the cached count
                            // unchanged. Any other body is stored as-is, as the count string.
                            if (response.equals("email not found")) {
                                //wrong email address
                            } else {
                                Log.d("nora", "nora ok device 2" + response);
                                BaseActivity.NumberOfDevices = response;
                            }
                        } catch (Exception e) {

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        queue.add(stringRequest);
        // returns the last known value; the request above updates it asynchronously
        return BaseActivity.NumberOfDevices;

    }



    /**
     * Runs after a successful sign-in. It fetches a fresh ID token and queries the existence
     * endpoint with the user's email and type "_id". A reply with "message" goes to
     * send_user_to_new_database; any other reply is read as the account record and drives the
     * device check, the order and expiry handling, and the move to MainActivity. The form is
     * re-enabled on token failure, on a Volley error and in the finally block, so it does not stay
     * disabled once this finishes.
     */
    public void get_user() {

        FirebaseUser mUser = mAuth.getCurrentUser();
        mUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful()) {

                    JSONObject jsonBody = new JSONObject();
                    try {
                        jsonBody.put("_id", mUser.getEmail());
                        jsonBody.put("type", "_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String token = task.getResult().getToken();

                    String Url = HelperClass.backendUrl + "/userApi/check-email-exists";
                    RequestQueue queue = Volley.newRequestQueue(getApplicationContext());


                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Url, jsonBody,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // "message" sends the user down the account-creation path,
                                        // not the record-handling path.
                                        if (response.has("message")) {
                                            //store user
                                            send_user_to_new_database();

                                        } else {
                                            Log.w("firebase", "nora not exist in DB");
                                            // devices is an array of arrays, each holding a device
                                            // id at index 0. Only when there are five or more
                                            // entries must this device's UUID be among them. For
                                            // example, five stored ids that do not include this
                                            // UUID lead to a toast, isLogin false and a sign-out,
                                            // while four entries admit any device.
                                            if (response.has("devices")) {
                                                JSONArray devices = response.getJSONArray("devices");
                                                Integer sizeOfDevices = devices.length();

                                                if (sizeOfDevices >= 5) {
                                                    boolean isExist = false;
                                                    for (int i = 0; i < devices.length(); i++) {
                                                        JSONArray item = devices.getJSONArray(i);
                                                        Log.d("nora", "nora lol" + item.get(0));
                                                        Log.d("nora", "nora lol2" + BaseActivity.UUID);
                                                        // The comparison goes through String.equals(Object),
                                                        // so a non-string id in the array never matches.
                                                        if (BaseActivity.UUID.equals(item.get(0))) {
                                                            //this device is already registered
                                                            isExist = true;
                                                        }
                                                    }
                                                    //So if its number 5 and it has different uuid
                                                    if (!isExist) {
                                                        Toast.makeText(getApplicationContext(), "Sorry ,already 5 devices connected", Toast.LENGTH_LONG).show();
                                                        isLogin = false;
                                                        mAuth.signOut();
                                                        // The return still runs the finally block, so the
                                                        // form is re-enabled after the refused login.
                                                        return;
                                                    }


                                                }
                                            }
                                            if (response.has("_id")) {
                                                // Stores the record's _id into email.
                                                email = (String) response.get("_id");
                                            }

                                            if (response.has("orderID")) {

                                                // An orderID that differs from this device's UUID
                                                // marks differentUser. A matching orderID leaves the
                                                // flags unchanged and carries on to the expiry
                                                // check.
                                                if (!((String) response.get("orderID")).equals(BaseActivity.UUID)) {

                                                    Log.w("firebase", "nora not exist in DB");
                                                    Log.w("firebase", "nora " + BaseActivity.UUID);
                                                    Log.w("firebase", "nora " + (String) response.get("orderID"));
                                                    BaseActivity.differentUser = true;
                                                    MainActivity.first_time_sarah = false;

                                                }
                                            } else if (response.has("expiry_date")) {

                                                // A record with an expiry_date but no orderID is
                                                // also treated as belonging to another user.
                                                Log.w("firebase", "nora  exist in DB");
                                                Log.w("firebase", "nora " + BaseActivity.UUID);
                                                BaseActivity.differentUser = true;
                                            } else {
                                                // A record with neither orderID nor expiry_date
                                                // hands off to checkIfOrderIDInDB. That call opens
                                                // MainActivity itself, so this path returns before
                                                // the navigation below.
                                                checkIfOrderIDInDB();
                                                return;
                                            }

                                            if (response.has("expiry_date")) {


                                                String da = (String) response.get("expiry_date");
                                                // The server sends expiry as "yyyy-MM-dd HH:mm:ss
                                                // Z". It is converted to "MMM dd,yyyy" for
                                                // experyDate, the form UpdateDBPurchase later parses
                                                // back.
                                                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss Z");

                                                Log.w("firebase", "nora 5 exist in DB");
                                                Date parsed = null;
                                                try {
                                                    parsed = parser.parse(da);
                                                } catch (ParseException ignored) {
                                                }
                                                SimpleDateFormat formatter1 = new SimpleDateFormat("MMM dd,yyyy");
                                                String dateStr1 = formatter1.format(parsed);
                                                Date currentTime = new Date();
                                                // An expiry in the past resets the subscription
                                                // state and reports the device. A future expiry
                                                // turns premium on only if the record also has a
                                                // plan, converted with getPlanBySKU. Without a plan,
                                                // premium is left as it was.
                                                if (currentTime.after(parsed)) {
                                                    // subscription expired
                                                    BaseActivity.premiumServers = false;
                                                    currentSKU = "";
                                                    BaseActivity.currentSKUPlan = "due";
                                                    BaseActivity.currentSKUToken = "due";
                                                    BaseActivity.experyDate = "N/A";
                                                    MainActivity.first_time_sarah = false;
                                                    UpdateDevice(true);
                                                } else if (response.has("plan")) {

                                                    BaseActivity.premiumServers = true;
                                                    BaseActivity.currentSKU = getPlanBySKU((String) response.get("plan"));
                                                    BaseActivity.experyDate = dateStr1;
                                                }


                                            }

                                            // Every record path that reaches this point clears
                                            // didTrial, then opens MainActivity and finishes this
                                            // screen.
                                            BaseActivity.didTrial = false;
                                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                            RealLoginActivity.this.startActivity(intent);

                                            RealLoginActivity.this.finish();

                                            UpdateDevice(true);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Re-enables the form on success, on JSONException and on
                                        // the early device-limit return alike.
                                        setItemTo(true);
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // An HTTP or network failure from the backend is shown with the same
                            // message as a failed Firebase sign-in.
                            Toast.makeText(RealLoginActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                            setItemTo(true);
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            return authorizationHeaders(token);
                        }
                    };


                    queue.add(jsonObjectRequest);
                } else {
                    setItemTo(true);
                }
            }
        });

    }


    @Override
    public void onBackPressed() {
        // super finishes this activity first, then MainActivity is started, so Back always lands
        // on the main screen.
        super.onBackPressed();
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Finishes this screen so that going back from sign-up does not return to login.
            // Forgot password keeps it on the stack.
            case R.id.createCC_but:
                startActivity(new Intent(this, SignUpActivity.class));
                this.finish();
                break;
            case R.id.forgot_but:
                startActivity(new Intent(this, ForgotActivity.class));
                break;
            case R.id.HowToLink_but:
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens the help page in whatever app handles ACTION_VIEW for that URI.
                i.setData(Uri.parse("https://www.service.example/help-center/accountOfHelp/howDoYouLinkA"));
                startActivity(i);
                break;
            case R.id.LoginLater_but:
                // Opens MainActivity without signing in and without finishing this screen.
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.log_pressed:
                // Rejects input when either field is blank after trimming, or when the password
                // contains a space character. The email is sent trimmed and the password as typed,
                // and the email's format is not checked here.
                if (email_et.getText().toString().trim().equals("") || pass_et.getText().toString().trim().equals("") || pass_et.getText().toString().contains(" ")) {
                    Toast.makeText(this, "Invalid email or password", Toast.LENGTH_SHORT).show();
                } else {
                    // Disables the form before the asynchronous sign-in, so repeated taps cannot
                    // start a second one. Each failure or completion path calls setItemTo(true).
                    setItemTo(false);
                    signin(email_et.getText().toString().trim(), pass_et.getText().toString());
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panther_login_ly);
        email_et = findViewById(R.id.email_id);
        pass_et = findViewById(R.id.pass_id);

        creat = findViewById(R.id.createCC_but);
        creat.setOnClickListener(this);

        forgot = findViewById(R.id.forgot_but);
        forgot.setOnClickListener(this);

        howToLink = findViewById(R.id.HowToLink_but);
        howToLink.setOnClickListener(this);
        loginLater = findViewById(R.id.LoginLater_but);
        loginLater.setOnClickListener(this);

        log = findViewById(R.id.log_pressed);
        log.setOnClickListener(this);
        // mAuth is assigned last. It is only used after a click, and all click listeners fire
        // after onCreate returns.
        mAuth = FirebaseAuth.getInstance();
    }


    @Override
    public void onDestroy() {
        // Only delegates to the superclass. Requests and listeners already queued are not
        // cancelled here.
        super.onDestroy();
    }

    /**
     * Creates the backend account for the signed-in email with a token-authenticated POST. On
     * success it also runs checkIfOrderIDInDB if premium is already set locally. Every success
     * opens PolicyActivity without finishing this activity. A token or request failure re-enables
     * the form.
     */
    public void send_user_to_new_database() {

        // The queue is created before the token fetch and captured by the callback. The request is
        // added only once the token is available.
        RequestQueue queue = Volley.newRequestQueue(this);


        FirebaseUser mUser = mAuth.getCurrentUser();
        mUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    String token = task.getResult().getToken();

                    JSONObject jsonBody = new JSONObject();
                    try {
                        jsonBody.put("email", mUser.getEmail());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    String Url = HelperClass.backendUrl + "/userApi/create-account-details-ios-from-website";
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Url, jsonBody,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    if (BaseActivity.premiumServers) {
                                        // checkIfOrderIDInDB starts MainActivity and finishes this
                                        // activity on its own, in parallel with the PolicyActivity
                                        // launch below.
                                        checkIfOrderIDInDB();
                                    }
                                    Intent intent = new Intent(RealLoginActivity.this, PolicyActivity.class);
                                    startActivity(intent);

                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            setItemTo(true);
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = authorizationHeaders(token);
                            // Content-Type is added to the map returned by authorizationHeaders.
                            // That works because the helper returns a new HashMap on each call.
                            headers.put("Content-Type", "application/json");
                            return headers;
                        }
                    };
                    queue.add(jsonObjectRequest);
                } else {
                    setItemTo(true);

                }
            }
        });


    }

    /**
     * Enables or disables the submit, create and forgot buttons and both text fields as one unit.
     * A null argument would throw when unboxed.
     */
    public void setItemTo(Boolean val) {
        log.setEnabled(val);
        creat.setEnabled(val);
        forgot.setEnabled(val);
        email_et.setEnabled(val);
        pass_et.setEnabled(val);
    }

    /**
     * Signs in with Firebase. The listener is registered with this activity, so Play Services
     * removes it if the activity stops before the task completes. On success it stores uid and
     * email in BaseActivity, sets the OneSignal "signin" tag and hands off to get_user. On failure
     * it shows a toast and re-enables the form.
     */
    void signin(String email, String password) {

        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {

                            Log.d("firebase", "signInWithEmail:success");
                            OneSignal.sendTag("signin", "true");
                            BaseActivity.uid = task.getResult().getUser().getUid();
                            BaseActivity.email = task.getResult().getUser().getEmail();
                            get_user();

                            // Set right after get_user returns, which is before get_user's token
                            // and backend calls complete. The device-limit path in get_user can
                            // later set isLogin back to false.
                            isLogin = true;


                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w("firebase", "signInWithEmail:failure", task.getException());
                            Toast.makeText(RealLoginActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                            setItemTo(true);
                        }
                    }
                });
    }

    /** The header that carries the user's ID token to the backend's account calls. */
    private static Map<String, String> authorizationHeaders(String token) {
        // A new map is built on each call, so callers can add entries without affecting other
        // requests.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }
}
