/*
 * Shows the first welcome screen. Its start button opens FrwActivity_2 with startActivity and then
 * finishes this screen, so FrwActivity_2 runs in its no-caller mode and back does not return here.
 */
package com.cyvatro.android.activity.frw;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.melritix.viprepasswordvault.R;

public class FrwActivity_1 extends FrwAbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getTitleView().setText(R.string.frw_1_title);

        setContentView( R.layout.activity_frw_1 );

        CheckBox check1 = (CheckBox) findViewById(R.id.check1);
        check1.setChecked(true);

        Button startButton = (Button) findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(FrwActivity_1.this, FrwActivity_2.class);
                startActivity(startIntent);
                finish();
            }
        });

    }

    @Override
    public SpannableString getHelpString() {
        // Returning null keeps the help item out of the options menu for this screen.
        return null;
    }


}
