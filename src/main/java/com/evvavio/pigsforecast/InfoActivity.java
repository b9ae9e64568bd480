/*
 * Shows the info layout and makes links in the txt5 text view respond to taps through
 * LinkMovementMethod.
 */
package com.evvavio.pigsforecast;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.info);

        TextView txt5 = (TextView) this.findViewById(R.id.txt5);
        txt5.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
