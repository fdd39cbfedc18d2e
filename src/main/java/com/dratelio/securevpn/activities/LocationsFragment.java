/*
 * Shows a list of server countries built from HelperClass.AllServers, plus an auto-location row
 * (the first entry of the country array) and a recent-location row found from the saved country
 * code. onCreate builds the Country array once. onCreateView finds the views, fills the recent row
 * for premium users and attaches the adapter, which reverses that same array in place. Taps on a
 * list row, the auto row or the recent row set the inherited country_selected and move the check
 * marks. The connect button saves country_selected under COUNTRY_CODE, sets server_changed and
 * pops the back stack; for non-premium users these taps open UpgradeFragmentThird instead.
 */
package com.dratelio.securevpn.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dratelio.Country;
import com.dratelio.HelperClass;
import com.dratelio.securevpn.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class LocationsFragment extends BaseFragment implements View.OnClickListener {

    private Button back;
    public RecyclerView recyclerView;
    /**
     * One Country per AllServers entry, in the same index order until the adapter reverses the
     * array.
     */
    private Country[] countries;
    /**
     * Length of AllServers read once in onCreate and used to size countries.
     */
    private int size;
    /**
     * Preferences file "MyPrefs", which holds the saved COUNTRY_CODE that both reads and writes in
     * this class use.
     */
    private SharedPreferences settings;
    private SharedPreferences settingsLoaction;
    private LocationAdapter locationAdapter;
    private FragmentTransaction ft;
    private TextView tooltext;
    private LinearLayout recent_Location_layout;
    private Button seven_day_buttn;
    /**
     * Set only by setRecentLocation when the saved code matches a country, so it stays null until
     * a match is found.
     */
    private Country recentLocation;
    /**
     * Refreshed from countries[0] every time a list row is bound, so it is null until the list has
     * shown a row.
     */
    private Country autoLocation;
    public TextView desRecentLocation;
    public ImageView flag_recent_location;
    public TextView country_recent_location;
    public TextView states_recent_location;
    private onBoardingAndUpgrade onBoardingAndUpgrade;
    private LinearLayout auto_location;
    public ImageView flag_auto_location;
    public TextView country_auto_location;
    public TextView states_auto_location;
    final public static String PREFS_NAME = "MyPrefsFile";
    public static final String COUNTRY_CODE = "Country code";
    public static final String MyPREFERENCES = "MyPrefs";
    public LinearLayout viCheckAutoLoc;
    public LinearLayout viCheckRecentLoc;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.settingsLoaction = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The snapshot is taken before setListView runs, which sizes the array from it.
        this.size = HelperClass.AllServers.length();
        // Runs in onCreate so the array exists before onCreateView and setRecentLocation search
        // it.
        setListView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.settings = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        this.settingsLoaction = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        View v = inflater.inflate(R.layout.panth_recycl_view, container, false);
        ui_change_main = true;
        desRecentLocation = v.findViewById(R.id.notConnectedDescription);
        country_recent_location = v.findViewById(R.id.countryRecentLocation);
        flag_recent_location = v.findViewById(R.id.flagRecentLocation);
        states_recent_location = v.findViewById(R.id.statesRecentLocation);
        viCheckAutoLoc = v.findViewById(R.id.viCheckAutoLocation);
        viCheckRecentLoc = v.findViewById(R.id.viCheckRecentLocation);
        flag_auto_location = v.findViewById(R.id.flagAutoLoacation);
        country_auto_location = v.findViewById(R.id.countryAutoLocation);
        states_auto_location = v.findViewById(R.id.statesAutoLocation);
        auto_location = v.findViewById(R.id.autoLocationTextInfo);
        // The method reference sends these taps to the fragment's own onClick, the same handler
        // the buttons get through this.
        auto_location.setOnClickListener(this::onClick);
        recent_Location_layout = v.findViewById(R.id.relativeLayoutRecentLocation);
        recent_Location_layout.setOnClickListener(this::onClick);
        tooltext = getActivity().findViewById(R.id.toolbar_title);

        seven_day_buttn = v.findViewById(R.id.seven_dayBut);
        seven_day_buttn.setOnClickListener(this);

        // Runs only after the recent-row views above are found, because setRecentLocation writes
        // to them; a missing saved code (null) matches no country and leaves the row as the layout
        // defines it.
        if (BaseActivity.premiumServers) {
            setRecentLocation(this.settings.getString(COUNTRY_CODE, null));
        }

        this.back = v.findViewById(R.id.arrow_back);
        this.back.setOnClickListener(this);
        this.recyclerView = v.findViewById(R.id.crime_recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        if (BaseActivity.premiumServers) {
            seven_day_buttn.setText("Connect");
        }


        // Needs the layout manager set first; on a recreated view this reattaches the adapter made
        // the first time.
        updateview();

        return v;
    }

    /**
     * Linear search by short code; the first match wins if codes repeat, and when nothing matches
     * no view or field changes.
     */
    private void setRecentLocation(String string) {
        for (int i = 0; i < countries.length; i++) {
            if (countries[i].getCountryShort().equals(string)) {
                recentLocation = countries[i];
                desRecentLocation.setVisibility(View.GONE);
                recent_Location_layout.setVisibility(View.VISIBLE);
                country_recent_location.setVisibility(View.VISIBLE);
                states_recent_location.setVisibility(View.VISIBLE);

                country_recent_location.setText(countries[i].getCountryLong());
                // Only USA entries carry a LogType from setListView, so other countries keep
                // whatever state text the row already had.
                if (recentLocation.getCountryLong().equals("USA")) {
                    states_recent_location.setText(countries[i].getLog_type());
                }
                flag_recent_location.setImageResource(countries[i].getFlag_int());
                break;
            }
        }
    }

    @Override
    public void onStart() {
        // The action bar stays hidden from onStart until onStop shows it again.
        super.onStart();
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
    }

    @Override
    public void onStop() {
        super.onStop();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }

    /**
     * One list row; it keeps the country it was last bound to so a click knows what was chosen.
     */
    private class LocationHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView country_tv;
        public ImageView flag_iv;
        public TextView states_tv;
        private Country mCountryCurrent;
        public LinearLayout linearLayout;

        public LocationHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.panth_list_view_items, parent, false));
            itemView.setOnClickListener(this);
            flag_iv = itemView.findViewById(R.id.flag);
            country_tv = itemView.findViewById(R.id.country);
            states_tv = itemView.findViewById(R.id.states);
            linearLayout = itemView.findViewById(R.id.viCheck);
        }

        public void bind(Country country) {
            mCountryCurrent = country;
            country_tv.setText(mCountryCurrent.getCountryLong());
            states_tv.setText(mCountryCurrent.getLog_type());
            flag_iv.setImageResource(mCountryCurrent.getFlag_int());

            // After the adapter reverses the array, index 0 is the last AllServers entry, so with
            // entries A, B, C the auto row shows C.
            autoLocation = countries[0];
            country_auto_location.setText(autoLocation.getCountryLong());
            states_auto_location.setText(autoLocation.getLog_type());
            flag_auto_location.setImageResource(autoLocation.getFlag_int());

            // country_selected is set from getCountryShort, so the same String object marks the
            // chosen row; a checked list row also hides the auto and recent checks.
            if (mCountryCurrent.getCountryShort() == country_selected) {
                linearLayout.setVisibility(View.VISIBLE);
                viCheckAutoLoc.setVisibility(View.INVISIBLE);
                viCheckRecentLoc.setVisibility(View.INVISIBLE);
            } else {
                linearLayout.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            Log.d("ringRecycl", "onClick: " + mCountryCurrent.getCountryLong());
            // country_selected is changed before the premium check, so a non-premium tap still
            // records the choice.
            country_selected = mCountryCurrent.getCountryShort();
                if (BaseActivity.premiumServers) {
                    // notifyDataSetChanged right after rebinds every row, and bind hides the check
                    // on each row that is not the selected one.
                    recyclerView.getChildViewHolder(view).itemView.findViewById(R.id.viCheck).setVisibility(View.VISIBLE);
                    locationAdapter.notifyDataSetChanged();
                    seven_day_buttn.setText("Connect to " + mCountryCurrent.getCountryLong());
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("message", "from location");
                    UpgradeFragmentThird fragment5 = new UpgradeFragmentThird();
                    fragment5.setArguments(bundle);
                    FragmentManager fragmentManager2 = (getActivity()).getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
                    // Added to the back stack, so Back returns to this list.
                    fragmentTransaction2.replace(R.id.fragment_container, fragment5).addToBackStack(null).commit();
                }
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatch by view id: the back arrow pops at once; the auto row, the recent row and the
        // connect button each have their own branch; any other id does nothing.
        int id = view.getId();
        if (id != R.id.arrow_back) {
            if (id == R.id.autoLocationTextInfo) {
                if (BaseActivity.premiumServers) {
                    Log.d("premium", "true");
                    // Only rows attached to the RecyclerView are reached here; rows bound later
                    // take their check from bind.
                    for (int i = 0; i < recyclerView.getChildCount(); i++) {
                        recyclerView.getChildAt(i).findViewById(R.id.viCheck).setVisibility(View.INVISIBLE);
                    }
                    viCheckRecentLoc.setVisibility(View.INVISIBLE);
                    viCheckAutoLoc.setVisibility(View.VISIBLE);
                    seven_day_buttn.setText("Connect to " + autoLocation.getCountryLong());
                    country_selected = autoLocation.getCountryShort();
                } else {
                    for (int i = 0; i < recyclerView.getChildCount(); i++) {
                        recyclerView.getChildAt(i).findViewById(R.id.viCheck).setVisibility(View.INVISIBLE);
                    }
                    Log.d("premium", "false");
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("message", "from location");
                    UpgradeFragmentThird fragment5 = new UpgradeFragmentThird();
                    fragment5.setArguments(bundle2);
                    FragmentManager fragmentManager2 = (getActivity()).getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
                    fragmentTransaction2.replace(R.id.fragment_container, fragment5).addToBackStack(null).commit();

                }
                return;
            } else if (id != R.id.relativeLayoutRecentLocation) {
                if (id != R.id.seven_dayBut) {
                    return;
                }
                // The fragment is popped before the code is saved; commit writes synchronously, so
                // the read on the next lines already sees the new value.
                if (BaseActivity.premiumServers) {
                    server_changed = true;
                    getFragmentManager().popBackStack();
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(COUNTRY_CODE, String.valueOf(country_selected));
                    editor.commit();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("message", "from location");
                    UpgradeFragmentThird fragment5 = new UpgradeFragmentThird();
                    fragment5.setArguments(bundle);
                    FragmentManager fragmentManager2 = (getActivity()).getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
                    fragmentTransaction2.replace(R.id.fragment_container, fragment5).addToBackStack(null).commit();
                }
                Log.d("country code", String.valueOf(this.settings.getString(COUNTRY_CODE, null)));
                if (BaseActivity.premiumServers) {
                    // Redraws the recent row from the code just saved, so it shows the country
                    // that was connected.
                    setRecentLocation(this.settings.getString(COUNTRY_CODE, null));
                }
                return;
            } else {
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    recyclerView.getChildAt(i).findViewById(R.id.viCheck).setVisibility(View.INVISIBLE);
                }
                viCheckAutoLoc.setVisibility(View.INVISIBLE);
                viCheckRecentLoc.setVisibility(View.VISIBLE);
                // desRecentLocation is GONE only after setRecentLocation found a match, which
                // guarantees recentLocation is not null here.
                if (desRecentLocation.getVisibility() == View.GONE) {
                    toString();
                    Log.d("value button", String.valueOf(recent_Location_layout.isClickable()));

                    seven_day_buttn.setText("Connect to " + recentLocation.getCountryLong());
                    country_selected = recentLocation.getCountryShort();
                }
            }
        } else {
            getFragmentManager().popBackStackImmediate();
        }
    }

    public void setListView() {
        try {

            // The array is sized from the length read in onCreate. If AllServers grows after that,
            // the loop below writes past the end and throws. A field missing from an entry reads
            // as an empty string.
            this.countries = new Country[this.size];
            for (int i = 0; i < HelperClass.AllServers.length(); i++) {
                String logType = "";
                // The state text is kept only for USA servers; every other country gets an empty
                // logType.
                if (HelperClass.AllServers.getJSONObject(i).optString("CountryLong").equals("USA")) {
                    logType = HelperClass.AllServers.getJSONObject(i).optString("LogType");
                }
                String operator;
                // Operator is lowercased and cut at its first space, so "Foo Bar" becomes "foo",
                // which is used as a drawable name.
                if (HelperClass.AllServers.getJSONObject(i).optString("Operator").toLowerCase().contains(" ")) {
                    operator = HelperClass.AllServers.getJSONObject(i).optString("Operator").toLowerCase().substring(0, HelperClass.AllServers.getJSONObject(i).optString("Operator").toLowerCase().indexOf(' '));
                } else {
                    operator = HelperClass.AllServers.getJSONObject(i).optString("Operator").toLowerCase();
                }

                String message;
                // Message is cut the same way; "Hello World" gives "hello" as the first drawable
                // name to try.
                if (HelperClass.AllServers.getJSONObject(i).optString("Message").toLowerCase().contains(" ")) {
                    message = HelperClass.AllServers.getJSONObject(i).optString("Message").toLowerCase().substring(0, HelperClass.AllServers.getJSONObject(i).optString("Message").toLowerCase().indexOf(' '));
                } else {
                    message = HelperClass.AllServers.getJSONObject(i).optString("Message").toLowerCase();
                }

                // getIdentifier returns 0 when no drawable has that name, which is what the check
                // below tests.
                int imgKey = getResources().getIdentifier("@drawable/" + message, null, getActivity().getPackageName());
                // No drawable for the first word: try "_" + the last word instead
                if (imgKey == 0) {
                    Log.d("izno", "setListView: " + imgKey);
                    // With "Hello World" the retry name is "_world"; a message with no space has
                    // lastIndexOf equal to -1, so the whole lowercased message is used, as in
                    // "_hello".
                    message = "_" + HelperClass.AllServers.getJSONObject(i).optString("Message").toLowerCase().substring(HelperClass.AllServers.getJSONObject(i).optString("Message").toLowerCase().lastIndexOf(' ') + 1);
                }
                int flagResourceId = getResources().getIdentifier("@drawable/" + HelperClass.AllServers.getJSONObject(i).optString("img").toLowerCase(), null, getActivity().getPackageName());
                int operatorId = getResources().getIdentifier("@drawable/" + operator, null, getActivity().getPackageName());
                // Unlike the flag, operatorId and messageOperatorId get no fallback and stay 0
                // when no drawable matches.
                int messageOperatorId = getResources().getIdentifier("@drawable/" + message, null, getActivity().getPackageName());

                // Fall back to the default flag when no drawable matches the image name
                if (flagResourceId == 0) {
                    flagResourceId = getResources().getIdentifier("@drawable/panther_flag", null, getActivity().getPackageName());
                }

                // Message and Operator are stored as received, while img is stored lowercased, as
                // it was for the lookup above.
                Country country = new Country(HelperClass.AllServers.getJSONObject(i).optString("_id"), HelperClass.AllServers.getJSONObject(i).optString("Hostname"), HelperClass.AllServers.getJSONObject(i).optString("CountryLong"), HelperClass.AllServers.getJSONObject(i).optString("CountryShort"), HelperClass.AllServers.getJSONObject(i).optString("img").toLowerCase(), HelperClass.AllServers.getJSONObject(i).optString("Message"), HelperClass.AllServers.getJSONObject(i).optString("Operator"), logType, flagResourceId, operatorId, messageOperatorId);
                this.countries[i] = country;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The list shown is the reverse of AllServers order, so the first server appears last.
     */
    private class LocationAdapter extends RecyclerView.Adapter<LocationHolder> {

        private List<Country> mCountry;

        public LocationAdapter(List<Country> country) {
            // Reverses the list handed in, which is backed by the countries array, so the array is
            // reversed too.
            Collections.reverse(country);
            mCountry = country;
        }

        @Override
        public LocationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            return new LocationHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(LocationHolder holder, int position) {
            Country country = mCountry.get(position);
            // Same check rule as LocationHolder.bind, which runs right after and sets this row's
            // check again.
            if (country.getCountryShort() == BaseFragment.country_selected) {
                if (BaseActivity.premiumServers) {
                    holder.itemView.findViewById(R.id.viCheck).setVisibility(View.VISIBLE);
                } else {
                    holder.itemView.findViewById(R.id.viCheck).setVisibility(View.INVISIBLE);
                }
            }
            holder.bind(country);
        }

        @Override
        public int getItemCount() {
            // Equals the array length fixed in onCreate.
            return mCountry.size();
        }
    }

    private void updateview() {
        // The list wraps this.countries without copying it. Whatever the adapter does to its order
        // also happens to the array, so the adapter is made once and kept when the view is made
        // again (back from another screen); a second one would reverse the array back.
        List<Country> countryList = Arrays.asList(this.countries);
        if (this.locationAdapter == null) {
            this.locationAdapter = new LocationAdapter(countryList);
        }
        // A new RecyclerView is made with each view, so the kept adapter has to be attached again
        // every time.
        this.recyclerView.setAdapter(this.locationAdapter);
    }
}
