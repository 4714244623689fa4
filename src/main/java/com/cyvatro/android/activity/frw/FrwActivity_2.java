/*
 * Lets the user choose between creating an account and connecting an existing one. It works in two
 * modes, decided by getCallingActivity. When started plainly, it opens the chosen screen and
 * finishes. When started for a result, it launches that screen for a result, turns on PIN
 * protection and passes the child's result back to its own caller. A child that returns
 * RESULT_SWITCH makes this screen open the other option instead.
 */
package com.cyvatro.android.activity.frw;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyvatro.android.PINProtection;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.melritix.viprepasswordvault.R;

public class FrwActivity_2 extends FrwAbstractActivity {

    /**
     * The request codes let onActivityResult tell which child screen answered.
     */
    public static final int CREATE_REQUEST = 0;
    public static final int CONNECT_REQUEST = 1;

    private boolean usePIN = false;
    private PINProtection pinProtection = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getTitleView().setText( R.string.frw_2_title );

        setContentView( R.layout.activity_frw_2 );

        TextView sub = (TextView) findViewById(R.id.frw2subtitleView);
        sub.setText(getString(R.string.frw_2_subtitle, getString(R.string.brand_account)));

        // Only a screen started for a result has a caller to report to; it gets RESULT_NOK until a
        // child's result replaces it.
        if (getCallingActivity() != null) {
            setResult(FrwAbstractConnectActivity.RESULT_NOK);
        }

        CheckBox check2 = (CheckBox) findViewById(R.id.check2);
        check2.setChecked(true);

        Button createButton = (Button) findViewById(R.id.createButton);
        Button connectButton = (Button) findViewById(R.id.connectButton);

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCreateActivity();
            }
        });
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startConnectActivity();
            }
        });

        // pinProtection is created only in this mode, so every use below is guarded by usePIN to
        // avoid a null reference.
        usePIN = this.getCallingActivity() != null;
        if (this.usePIN) {
            pinProtection = new PINProtection(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.usePIN) {
            pinProtection.activityOnResume();
        }
    }

    @Override
    protected void onPause() {
        if (this.usePIN) {
            // Runs before super.onPause and passes isFinishing, so the helper learns whether this
            // pause ends the activity.
            pinProtection.activityOnPause(isFinishing());
        }
        super.onPause();
    }


    private void startCreateActivity() {
        Intent createIntent = new Intent(FrwActivity_2.this, FrwActivity_3_2.class);

        if (getCallingActivity() == null) {
            startActivity(createIntent);
            finish();
        } else {
            startActivityForResult(createIntent, CREATE_REQUEST);
        }
    }

    private void startConnectActivity() {
        Intent connectIntent = new Intent(FrwActivity_2.this, FrwActivity_3_1.class);

        if (getCallingActivity() == null) {
            startActivity(connectIntent);
            finish();
        } else {
            startActivityForResult(connectIntent, CONNECT_REQUEST);
        }
    }

    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case CREATE_REQUEST:
                // Switching from create to connect keeps this screen open and starts the other
                // child. Any other code, including RESULT_CONNECTED and RESULT_NOK, is forwarded
                // to the caller and this screen closes.
                if (resultCode == FrwAbstractConnectActivity.RESULT_SWITCH) {
                    startConnectActivity();
                } else {
                    setResult(resultCode);
                    finish();
                }
                break;
            case CONNECT_REQUEST:
                if (resultCode == FrwAbstractConnectActivity.RESULT_SWITCH) {
                    startCreateActivity();
                } else {
                    setResult(resultCode);
                    finish();
                }
                break;
        }
    }

    @Override
    public SpannableString getHelpString() {
        String stickyAccount = getResources().getString(R.string.brand_account);
        String stickyAccountInfo = getResources().getString(R.string.stickyaccount_help_info,
                getString(R.string.app_name));

        // Example: if the account name is 10 characters, indexes 0 to 9 get the medium font.
        // Everything from index 10 to the end gets the light font, including the separator, the
        // info text and the two trailing newlines.
        String sA = stickyAccount + " - " + stickyAccountInfo + "\n\n";

        SpannableString sH = new SpannableString(sA.toString());
        sH.setSpan(new AssetsFontSpan(this, "roboto_medium.ttf"), 0, stickyAccount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sH.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), stickyAccount.length(), sA.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sH;
    }
}
