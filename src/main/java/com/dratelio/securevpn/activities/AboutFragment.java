/*
 * Shows the About screen: it inflates a layout, writes a fixed version label and wires up three
 * controls. Seven taps on the image reveal the credits. The back arrow pops the back stack and
 * shows the action bar again. The contact button depends on the shared flag
 * BaseActivity.premiumServers: when set, it opens an email chooser prefilled with the app version
 * and device name; otherwise it is relabelled and opens UpgradeFragmentThird according to the
 * "FLOW" value. That value comes from the preferences loaded in onCreate, which must run before
 * any tap.
 */
package com.dratelio.securevpn.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import com.dratelio.securevpn.R;

public class AboutFragment extends BaseFragment implements View.OnClickListener{
    private ImageButton panther;
    private TextView version;
    private TextView creditsText;
    private Button contact;
    /**
     * Counts taps on the image; only the exact value 7 shows the credits, so taps after the
     * seventh change nothing.
     */
    private  int noclick = 0;


    private onBoardingAndUpgrade onBoardingAndUpgrade;

    public static final String PREFS_NAME = "MyPrefsFile";

    public SharedPreferences settings;

    Button back;



    /**
     * Puts the credits string resource into the text view; onClick calls this when the tap counter
     * reaches seven.
     */
    public void showCredits(){
        creditsText.setText(R.string.credits);
    }

    /**
     * Looks up the contact button again in the given root view and picks its behaviour from
     * BaseActivity.premiumServers as it is at the moment of the call; the flag is not checked
     * again later, so the choice holds until the view is recreated.
     */
    public void checkVip(View v){

      contact = v.findViewById(R.id.contact);



        if(BaseActivity.premiumServers==true){
            contact.setOnClickListener(this);
            contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    write_us();
                }
            });

        }else{
            contact.setText("Subscribe now");

            contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationView navigationView = getActivity().findViewById(R.id.nav_view);

                    Bundle bundle = new Bundle();
                    // AccountFragment fills the same "message" key with "from account", so the
                    // value tells which screen opened the upgrade fragment.
                    bundle.putString("message", "from about frag");


                    String flow = settings.getString("FLOW", null);

                    // Flows "A" and "B" open the same screen. No flow stored yet, or any other
                    // value, makes the tap do nothing.
                    if("A".equals(flow)) {
                        UpgradeFragmentThird upgradeFragment_third = new UpgradeFragmentThird();
                        upgradeFragment_third.setArguments(bundle);

                        // addToBackStack(null) lets the back button return from the upgrade screen
                        // to this About screen.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, upgradeFragment_third).addToBackStack(null)
                                .commit();
                    }else if("B".equals(flow)){
                        UpgradeFragmentThird upgradeFragment_third = new UpgradeFragmentThird();
                        upgradeFragment_third.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container, upgradeFragment_third).addToBackStack(null)
                                .commit();
                    }
                }
            });


        }

    }

    /**
     * Hides the host's action bar while this screen shows; the back arrow handler shows it again.
     * The cast assumes the host activity is an AppCompatActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        final View AboutFragView = inflater.inflate(R.layout.panth_about_frag, container, false);
        panther = AboutFragView.findViewById(R.id.panth_image);
        panther.setOnClickListener(this);

        creditsText = AboutFragView.findViewById(R.id.bdbyml);

        version = AboutFragView.findViewById(R.id.version);
        // The label is a fixed string and is not read from the package info, unlike the version
        // that write_us puts in the email.
        version.setText("Version 3.7.7");

        contact = AboutFragView.findViewById(R.id.contact);
        contact.setOnClickListener(this);
        // checkVip runs after the listener above is set, so the listener it sets is the one left
        // on the button.
        checkVip(AboutFragView);

        back = AboutFragView.findViewById(R.id.arrow_back);
        back.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                Log.d("click","show");
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                // The back stack is popped at once, before the shared toolbar title in
                // MainActivity.actionBar is cleared.
                getFragmentManager().popBackStackImmediate();
                MainActivity.actionBar.setText("");

            }
        });



        return AboutFragView;
    }

    @Override
    public void onClick(View v) {
        // Handles taps from every view that registered this fragment as its listener, told apart
        // by view id.
        if(v.getId()==R.id.panth_image){
            // the credits show after seven taps on the image
            noclick++;
            if(noclick==7){
                showCredits();
            }

        }else if(v.getId()==R.id.contact){
            write_us();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings must be loaded here, before any click handler reads "FLOW".
        this.settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    }

    /**
     * Builds a send intent with a fixed recipient and subject. The body starts with blank lines
     * and ends with a diagnostic block holding the app's version name and
     * MainActivity.getDeviceName().
     */
    public void write_us(){

        String versionNamecont = "";
        try {


            // If the package lookup fails, versionNamecont stays empty and the email shows no
            // version after the label.
            versionNamecont=getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0 ).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
        selectorIntent.setData(Uri.parse("mailto:"));
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
        //set the subject

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Contact support");

        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n" + "Please do not remove content below.\n\n" +

                "AppVersion : HotVPN " + versionNamecont + "\n" + "App Device : " + MainActivity.getDeviceName() + "\n" + "Platform: Android" + "\n");

        //setting the selectorIntent to make sure that emailIntent only will get email apps


        emailIntent.setSelector(selectorIntent);

        // If no app can handle the chooser, the exception is swallowed and the tap has no visible
        // effect.
        try {
            startActivity(Intent.createChooser(emailIntent,
                    "Send email..."));
        } catch (ActivityNotFoundException ex) {
        }
    }
}
