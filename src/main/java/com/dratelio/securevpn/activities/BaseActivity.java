package com.dratelio.securevpn.activities;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Base class for the app's activities. It holds the state the screens share: the plan bought and
 * its expiry, the signed-in account and this device.
 */
public class BaseActivity extends AppCompatActivity {

    // The plan: its code (1WEEK, 1MONTH, 6MONTHS, 1YEAR), its store SKU and purchase token, and
    // its expiry date as "MMM dd,yyyy". "due" and "N/A" mean no plan.
    public static String currentSKU;
    public static String currentSKUPlan = "due";
    public static String currentSKUToken = "due";
    public static String experyDate = "N/A";
    public static boolean premiumServers = false;
    public static boolean didTrial = false;
    public static String GPA;

    // The signed-in account.
    public static boolean isLogin = false;
    public static String email = "";
    public static String uid;
    public static String NumberOfDevices = "1";
    // The account's plan was bought on another device or by another user.
    public static boolean differentUser = false;
    public static boolean areYouTheOwner = false;

    // This device: its id (set at app start), its name and kind, and its advertising id.
    public static String UUID;
    public static String deviceName;
    public static String DeviceKind = "Android";
    public static String adInfo;

    // Whether the connection to the store is set up; no purchase starts without it.
    public static boolean isConnected_to_store = false;
    // Show the account popup when the home screen starts next.
    public static boolean showPopup = false;

    /**
     * The plan code of a store SKU, or of the plan name the backend keeps for it. Anything else is
     * returned as given.
     */
    public static String getPlanBySKU(String sku) {
        switch (sku) {
            case "week.hotvpn.com":
            case "hotvpn.1Week":
                return "1WEEK";
            case "month.hotvpn.com":
            case "hotvpn.1Month":
                return "1MONTH";
            case "6months.hotvpn.com":
            case "6MONTHS":
                return "6MONTHS";
            case "year.hotvpn.com":
            case "retriv.hotvpn.com":
            case "hotvpn.1Year":
                return "1YEAR";
            default:
                return sku;
        }
    }

    /**
     * Today plus the length of the SKU's plan, as "MMM dd,yyyy"; "N/A" for an unknown plan.
     */
    public static String calculateExperyDate(String sku) {
        Calendar calendar = Calendar.getInstance();
        switch (getPlanBySKU(sku)) {
            case "1WEEK":
                calendar.add(Calendar.DAY_OF_YEAR, 7);
                break;
            case "1MONTH":
                calendar.add(Calendar.MONTH, 1);
                break;
            case "6MONTHS":
                calendar.add(Calendar.MONTH, 6);
                break;
            case "1YEAR":
                calendar.add(Calendar.YEAR, 1);
                break;
            default:
                return "N/A";
        }
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd,yyyy");
        return formatter.format(calendar.getTime());
    }
}
