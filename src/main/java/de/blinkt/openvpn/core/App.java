package de.blinkt.openvpn.core;

import android.app.Application;
import android.content.SharedPreferences;

import com.dratelio.securevpn.activities.BaseActivity;
import com.facebook.FacebookSdk;

import java.util.UUID;

/**
 * The app's Application class: before any screen starts, it gives this device its id and sets up
 * the Facebook SDK that the screens' AppEventsLogger needs.
 */
public class App extends Application {

    // This device's id, made once and kept in the preferences.
    public static String device_id;
    // Cleared once the home screen has started a VPN connection.
    public static boolean isStart = true;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        device_id = preferences.getString("device_id", null);
        if (device_id == null) {
            device_id = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", device_id).apply();
        }
        BaseActivity.UUID = device_id;

        FacebookSdk.sdkInitialize(getApplicationContext());
    }
}
