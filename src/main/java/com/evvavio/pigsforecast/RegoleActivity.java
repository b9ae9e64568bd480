/*
 * Shows the static regole layout; no further logic.
 */
package com.evvavio.pigsforecast;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class RegoleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.regole);
    }

}
