/*
 * Shows the policy screen and records in shared preferences whether the user accepted it. Each
 * creation first stores false, and only the accept button stores true, then opens MainActivity and
 * finishes this screen. A scroll listener enables that button once the scroll view's content has
 * been scrolled to its bottom.
 */
package com.dratelio.securevpn.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dratelio.securevpn.R;

public class PolicyActivity extends BaseActivity {
    private TextView policy_TV;
    private ScrollView scrollView;
    private Button submit,didaccept,back;
    private ImageView close;

    /**
     * Writes the flag under "didacceptBool" in the private "MyPreferences" file; commit() writes
     * synchronously, so the value is saved before the click handler navigates away.
     */
    private void storeIfAcceptedVariable(boolean didaccept){
        SharedPreferences preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("didacceptBool",didaccept);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panth_policy);
        // Resetting on every creation means an earlier acceptance no longer counts until the
        // button is pressed again.
        storeIfAcceptedVariable(false);
        close = findViewById(R.id.close_pol);
        close.setVisibility(View.INVISIBLE);
        back = findViewById(R.id.arrow_back);
        didaccept = findViewById(R.id.startpurchase);
        didaccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                storeIfAcceptedVariable(true);
                Intent intent = new Intent(PolicyActivity.this, MainActivity.class);
                startActivity(intent);
                // Finishing removes this screen, so pressing Back from MainActivity does not
                // return to the policy.
                finish();
            }
        });
        policy_TV = findViewById(R.id.textView1);
        policy_TV.setMovementMethod(new ScrollingMovementMethod());
        scrollView = findViewById(R.id.scroller);
        // Enable the accept button once the policy has been scrolled to the end
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The bottom has been reached when the child's bottom edge is no lower than the
                // visible bottom; for example, a child bottom of 2000 with height 800 and scrollY
                // 1200 gives 2000 <= 2000. Once enabled, the button is never disabled here.
                if (scrollView.getChildAt(0).getBottom() <= (scrollView.getHeight() + scrollView.getScrollY())) {
                    didaccept.setEnabled(true);
                }
            }
        });

    }
}
