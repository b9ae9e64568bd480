/*
 * Shows weather pages for one station, named by the "code" extra and loaded from the Centraline
 * database. A WebView shows either stored HTML (the windfinder and ilmeteo fields, through
 * loadDataWithBaseURL) or a URL (the windy and windguru fields, through loadUrl), and the bottom
 * navigation switches between them. The home button returns code and prev_view to the caller.
 * MainActivity.active is set true in onCreate, onStart and onResume and false in onPause.
 */
package com.evvavio.pigsforecast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvavio.pigsforecast.api.struct_centralina;
import com.evvavio.pigsforecast.db.Centraline;

public class MeteoActivity extends AppCompatActivity {

    /**
     * The station being shown. It is set once in onCreate and read by the navigation listener.
     */
    public struct_centralina current_cen;
    public WebView my_wb;
    public String code_centralina="";
    public String prev_view="";

    public static TextView current_oraText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MainActivity.active=true;

        // Both extras are read before super.onCreate. The Intent must carry extras; getExtras
        // returns null otherwise, and the next line would then fail.
        Bundle extras = getIntent().getExtras();
        code_centralina=extras.getString("code");
        prev_view=extras.getString("prev_view");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meteo);

        my_wb= findViewById(R.id.wb_meteo);
        // JavaScript is enabled for the pages and embedded HTML loaded below.
        my_wb.getSettings().setJavaScriptEnabled(true);

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListenerM);


        Centraline mioDBCentraline = new Centraline(MeteoActivity.this);
        current_cen=mioDBCentraline.getCentralinaByCode(code_centralina);

        setTitle("Meteo "+current_cen.nome);

        // The initial page follows whichever of the first three menu positions the layout marks as
        // checked: position 0 loads the windfinder HTML, 1 the ilmeteo HTML, 2 the windy URL.
        if (navigation.getMenu().getItem(0).isChecked()) {

            // An empty base URL and an empty history URL are passed, and the HTML string is
            // declared as UTF-8.
            my_wb.loadDataWithBaseURL("", current_cen.meteo_windfinder, "text/html", "UTF-8", "");

        }

        if (navigation.getMenu().getItem(1).isChecked()) {

            my_wb.loadDataWithBaseURL("", current_cen.meteo_ilmeteo, "text/html", "UTF-8", "");
        }

        if (navigation.getMenu().getItem(2).isChecked()) {

            my_wb.loadUrl(current_cen.meteo_windy);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                Intent intent = new Intent();
                // Both values go back to the caller so it can restore the view it came from.
                intent.putExtra("prev_view",prev_view);
                intent.putExtra("code",code_centralina);
                setResult(Activity.RESULT_OK, intent);
                finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        MainActivity.active=true;
        super.onStart();
    }

    @Override
    public void onResume() {
        MainActivity.active=true;
        super.onResume();
    }

    @Override
    public void onPause() {
        MainActivity.active=false;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed and dropped before super.onDestroy, so the activity keeps no
        // reference to it.
        my_wb.destroy();
        my_wb=null;
        super.onDestroy();
    }

    // Loads the forecast page of the selected provider into the WebView
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListenerM
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true marks the tapped item as selected. An unknown id returns false and
            // leaves the current page and selection unchanged.
            switch (item.getItemId()) {
                case R.id.navigation_ilmeteo:

                    my_wb.loadDataWithBaseURL("", current_cen.meteo_ilmeteo, "text/html", "UTF-8", "");


                    return true;
                case R.id.navigation_windfinder:

                    my_wb.loadDataWithBaseURL("", current_cen.meteo_windfinder, "text/html", "UTF-8", "");

                    return true;
                case R.id.navigation_windy:

                    my_wb.loadUrl(current_cen.meteo_windy);

                    return true;
                case R.id.navigation_windguru:

                    my_wb.loadUrl(current_cen.meteo_windguru);

                    return true;
            }
            return false;
        }
    };

}
