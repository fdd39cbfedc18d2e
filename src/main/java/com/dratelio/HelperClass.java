package com.dratelio;

import androidx.lifecycle.LiveData;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONArray;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * State shared by the screens: the lists MainActivity loads from the backend, the SKU details the
 * billing wrapper loads, the connected time kept across the home screen's stops, and the addresses
 * of the backend and of the IP-location service.
 */
public class HelperClass {

    // Base address of the backend; every backend URL is this plus its path.
    public static String backendUrl = "https://api.backend.example";
    // Base address of the IP-location service.
    public static String ipApiUrl = "http://ip-api.com";

    public static JSONArray AllServers;
    public static JSONArray Reviews;

    // SKU -> details; stays null until the billing wrapper has loaded them from the store.
    public static LiveData<Map<String, SkuDetails>> skusWithSkuDetails;

    // When the home screen stopped, and the connected time its chronometer showed then.
    public static Date mydate;
    public static long mydate2;

    /**
     * The connected time in milliseconds: what the home screen showed when it stopped plus the
     * time since.
     */
    public static long getDifferenceDate() {
        if (mydate == null) {
            return mydate2;
        }
        return mydate2 + (Calendar.getInstance().getTime().getTime() - mydate.getTime());
    }
}
