/*
 * Shows the policy layout inside a host AppCompatActivity, with the accept button removed and the
 * host's action bar hidden. Without arguments, the back button restores the action bar, pops the
 * back stack at once and clears MainActivity.actionBar's text. With arguments, onViewCreated swaps
 * the back button for the close icon, which pops the back stack, and onStart hides the action bar
 * again.
 */
package com.dratelio.securevpn.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dratelio.securevpn.R;

public class PolicyFragment extends BaseFragment {

    private Button accept;
    private ImageView close;
    private Bundle bundle;
    Button back;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.panth_policy, container, false);

        close = rootView.findViewById(R.id.close_pol);
        close.setVisibility(View.INVISIBLE);
        accept = rootView.findViewById(R.id.startpurchase);
        accept.setVisibility(View.GONE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        back = rootView.findViewById(R.id.arrow_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("click","show");
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                    // The immediate pop runs synchronously, so the fragment is already removed
                    // when the title text is cleared.
                    getFragmentManager().popBackStackImmediate();
                MainActivity.actionBar.setText("");
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // bundle is assigned in onViewCreated, which runs before onStart, so this check sees the
        // arguments from the first start onward.
        if (bundle!=null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bundle = this.getArguments();

        // When opened with arguments, show the close icon instead of the back button
        if (bundle!=null){
            close.setVisibility(View.VISIBLE);
            back.setVisibility(View.GONE);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This pops asynchronously and, unlike the back button, leaves the action bar
                    // hidden and the title unchanged.
                    getFragmentManager().popBackStack();
                }
            });
        }
    }
}
