/*
 * Shows the same policy layout for reading only. The accept button is removed from the layout,
 * nothing is written to preferences, and the close icon opens MainActivity and finishes this
 * activity.
 */
package com.dratelio.securevpn.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dratelio.securevpn.R;

public class PolicyBeforeActivity extends BaseActivity {
    private TextView policy_TV;
    private ScrollView scrollView;
    private Button submit,didaccept,back;
    private ImageView close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panth_policy);
        back = findViewById(R.id.arrow_back);
        close = findViewById(R.id.close_pol);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PolicyBeforeActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        didaccept = findViewById(R.id.startpurchase);
        // GONE rather than INVISIBLE, so the button also takes no space in the layout.
        didaccept.setVisibility(View.GONE);

        policy_TV = findViewById(R.id.textView1);
        // Lets the TextView scroll its own text in response to touch.
        policy_TV.setMovementMethod(new ScrollingMovementMethod());

    }
}
