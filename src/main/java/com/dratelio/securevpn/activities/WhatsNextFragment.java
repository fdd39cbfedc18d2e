package com.dratelio.securevpn.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.dratelio.securevpn.R;

/**
 * What to do once connected; the home screen opens it, and its back arrow returns there.
 */
public class WhatsNextFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_whats_next, container, false);
        // The screen has its own title; the home screen shows the action bar again when it returns.
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        Button back = view.findViewById(R.id.arrow_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStackImmediate();
            }
        });
        return view;
    }
}
