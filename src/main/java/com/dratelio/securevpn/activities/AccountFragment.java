/*
 * Shows the signed-in user's account: email, device count, plan name, expiry date and a
 * change-plan button, all read from static fields of BaseActivity. The device count is fetched
 * from the backend by email in the background. Its response is written into the static act_tv view
 * and into BaseActivity.NumberOfDevices. The change button opens UpgradeFragmentThird; when no
 * "FLOW" is stored it rolls a random number and saves "A" for one of the three outcomes, then
 * checks the second item of the navigation drawer menu. Preferences are loaded in onCreate and
 * must exist before the button is tapped.
 */
package com.dratelio.securevpn.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.navigation.NavigationView;
import com.dratelio.HelperClass;
import com.dratelio.securevpn.R;

import java.util.Random;

public class AccountFragment extends BaseFragment {
    private TextView email;
    /**
     * Static so the background response can reach the view; it points to the view of the most
     * recently created instance.
     */
    public static TextView act_tv;
    private TextView exp_on;
    private TextView cur_plan;
   private Button Change_but;
    private TextView tooltext;
    private onBoardingAndUpgrade onBoardingAndUpgrade;
    private  UpgradeFragment upgradeFragment;
    /**
     * Static root view, replaced each time onCreateView runs.
     */
    public static View AccountFrag;

    public static final String PREFS_NAME = "MyPrefsFile";
    public SharedPreferences settings;


    /**
     * Returns "1" when LoginActivity.mAuth has no current user. Otherwise it starts a request and
     * returns whatever BaseActivity.NumberOfDevices holds at that moment.
     */
    private String updateUINumberOfDevice(TextView act_tv){
        String NumberOfDevices = "1";


        if(LoginActivity.mAuth.getCurrentUser() !=null){
            NumberOfDevices = getNumberOfDevice(act_tv);
        }

        return NumberOfDevices;

    }


    /**
     * Sends a GET request with the user's email URL-encoded as the _id query value. Each call
     * creates a new request queue, and network errors are ignored.
     */
    public String getNumberOfDevice(final TextView act_tv) {
        String URL = HelperClass.backendUrl + "/userApi/getNumberOfDevices?" +
                "_id=" + Uri.encode(BaseActivity.email);

        RequestQueue requestQueue = Volley.newRequestQueue(getContext());

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    // A body of "email not found" leaves both the view and the stored count
                    // unchanged; any other body, even an empty one, is shown as the count as it
                    // is.
                    if (!(response.equals("email not found"))) {
                         act_tv.setText(response);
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
        requestQueue.add(stringRequest);
        // returns the last known count; the response updates the view later
        return BaseActivity.NumberOfDevices;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
             ViewGroup container, @Nullable Bundle savedInstanceState) {
         AccountFrag = inflater.inflate(R.layout.panth_account_frag, container, false);

        email = AccountFrag.findViewById(R.id.email_id);
        email.setText(BaseActivity.email);


        AccountFragment.act_tv =  AccountFrag.findViewById(R.id.act_tv);

        // When a user is signed in, both calls start a request. The second call's return value is
        // shown at once, and each response overwrites the text later.
        updateUINumberOfDevice(act_tv);
        act_tv.setText( updateUINumberOfDevice(act_tv));




        exp_on = AccountFrag.findViewById(R.id.exp_on);
       // The expiry date and the plan name are filled in only when BaseActivity.currentSKU is set;
       // otherwise the layout's own text remains.
       if((BaseActivity.currentSKU !=null)){
           exp_on.setText(BaseActivity.experyDate);
      }

        cur_plan = AccountFrag.findViewById(R.id.cur_plan_tv);

        if(BaseActivity.currentSKU !=null){
            cur_plan.setText(BaseActivity.currentSKU);
        }

        tooltext = getActivity().findViewById(R.id.toolbar_title);
        Change_but= AccountFrag.findViewById(R.id.Change_but);
        Change_but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putString("message", "from account");


                String flow = settings.getString("FLOW", null);



                // With a stored flow, only "A" and "B" open the upgrade screen; any other stored
                // value opens nothing, but the menu item below is still checked.
                if(flow!=null) {
                    if (flow.equals("A")) {
                        UpgradeFragmentThird upgradeFragment_third = new UpgradeFragmentThird();
                        upgradeFragment_third.setArguments(bundle);

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, upgradeFragment_third).addToBackStack(null)
                                .commit();
                    } else if (flow.equals("B")) {
                        UpgradeFragmentThird upgradeFragment_third = new UpgradeFragmentThird();
                        upgradeFragment_third.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, upgradeFragment_third).addToBackStack(null)
                                .commit();
                    }
                }else{
                    Random random = new Random();
                    // Example: value 0 stores "A" and commits synchronously, so later taps here
                    // and in AboutFragment take the "A" path. Values 1 and 2 open the same screen
                    // without storing anything, so the next tap rolls again.
                    int value = random.nextInt(3);
                    // a value from 0 to 2


                    if(value == 0) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("FLOW", "A");
                        editor.commit();
                        UpgradeFragmentThird upgradeFragment_third = new UpgradeFragmentThird();
                        upgradeFragment_third.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, upgradeFragment_third).addToBackStack(null)
                                .commit();
                    }else if(value == 1){
                        UpgradeFragmentThird upgradeFragment_third = new UpgradeFragmentThird();
                        upgradeFragment_third.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, upgradeFragment_third).addToBackStack(null)
                                .commit();
                    }else{
                        UpgradeFragmentThird upgradeFragment_third = new UpgradeFragmentThird();
                        upgradeFragment_third.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, upgradeFragment_third).addToBackStack(null)
                                .commit();

                    }
                }

                // Checks the menu item at index 1, which needs the drawer menu to have at least
                // two items.
                NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                Menu menu = navigationView.getMenu();
                MenuItem upgradeItem = menu.getItem(1);

                upgradeItem.setChecked(true);
            }
        });


        // The button is hidden only for the plan name "1YEAR"; INVISIBLE keeps its space in the
        // layout.
        if(BaseActivity.currentSKU !=null){
            if(BaseActivity.currentSKU.equals("1YEAR")){
                Change_but.setVisibility(View.INVISIBLE);
            }
        }
        return AccountFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same preference file name as AboutFragment, so both screens read and write the
        // same "FLOW" value.
        this.settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    }


}
