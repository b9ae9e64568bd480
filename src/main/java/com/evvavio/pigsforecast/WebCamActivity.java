/*
 * Shows one or two webcam sources of a record looked up by the code passed in the starting intent,
 * inside a WebView. onCreate reads the extras, fetches the record, picks one of two WebViews
 * depending on whether video2 is empty, and loads video1. The bottom navigation is shown only when
 * video2 is non-empty, and it switches that same WebView between the two sources. Up navigation
 * hands the received code and prev_view back to the caller, while the lifecycle methods set
 * MainActivity.active on create, start and resume and clear it on pause.
 */
package com.evvavio.pigsforecast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvavio.pigsforecast.api.struct_centralina;
import com.evvavio.pigsforecast.db.Centraline;

public class WebCamActivity extends AppCompatActivity {

    public static TextView current_oraText;

    public String code_centralina = "";
    public String prev_view = "";

    public struct_centralina current_cen;

    public WebView my_wb;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListenerMw
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_webcam1:
                    // A value starting with http is loaded as a URL; anything else is treated as
                    // an HTML snippet and rendered with an empty base URL, the same rule onCreate
                    // uses for the first load.
                    if(current_cen.video1.startsWith("http"))
                        my_wb.loadUrl(current_cen.video1);
                    else
                        my_wb.loadDataWithBaseURL("", current_cen.video1, "text/html", "UTF-8", "");
                    return true;
                case R.id.navigation_webcam2:
                    if(current_cen.video2.startsWith("http"))
                        my_wb.loadUrl(current_cen.video2);
                    else
                        my_wb.loadDataWithBaseURL("", current_cen.video2, "text/html", "UTF-8", "");
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MainActivity.active = true;
        // The starting intent must carry the code and prev_view strings; with no extras at all,
        // getExtras returns null and the next line throws.
        Bundle extras = getIntent().getExtras();
        this.code_centralina = extras.getString("code");
        this.prev_view = extras.getString("prev_view");
        super.onCreate(savedInstanceState);

        Centraline mCentraline = new Centraline(this);
        // current_cen is used below without a null check, so the lookup must return a record whose
        // nome, video1 and video2 are non-null.
        current_cen = mCentraline.getCentralinaByCode(code_centralina);

        setTitle("Cam " + current_cen.nome);
        setContentView(R.layout.activity_webcam);

        // with a second webcam the view with margin leaves room for the bottom navigation
        if(current_cen.video2.equals("")){
            my_wb = (WebView) findViewById(R.id.wb_webcam);

            WebView wb_margin = (WebView) findViewById(R.id.wb_webcam_margin);
            wb_margin.setVisibility(View.GONE);
        }else{
            my_wb = (WebView) findViewById(R.id.wb_webcam_margin);

            WebView wb_margin = (WebView) findViewById(R.id.wb_webcam);
            wb_margin.setVisibility(View.GONE);
        }


        my_wb.getSettings().setJavaScriptEnabled(true); // enable javascript

        if(current_cen.video1.startsWith("http"))
            my_wb.loadUrl(current_cen.video1);
        else
            my_wb.loadDataWithBaseURL("", current_cen.video1, "text/html", "UTF-8", "");

        // Starts at 100 percent zoom and lets the user pinch-zoom the webcam page from there.
        my_wb.setInitialScale(100);
        my_wb.getSettings().setBuiltInZoomControls(true);


        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation_webcams);
        // The navigation is visible exactly when the margin WebView was chosen above, so both
        // checks must stay on the same condition.
        if(current_cen.video2.equals(""))
            navigation.setVisibility(View.GONE);
        else
            navigation.setVisibility(View.VISIBLE);

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListenerMw);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns RESULT_OK with the same code and prev_view that came in, so the caller
                // can restore the screen it came from.
                Intent result = new Intent();
                result.putExtra("prev_view", prev_view);
                result.putExtra("code", code_centralina);

                setResult(Activity.RESULT_OK, result);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        MainActivity.active = true;
        super.onStart();
    }

    @Override
    public void onResume() {
        MainActivity.active = true;
        super.onResume();
    }
    @Override
    public void onPause() {
        // Only onPause clears the flag, and onStart and onResume set it again on return.
        MainActivity.active = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases the WebView; after the field is nulled, the navigation listener must not run
        // again.
        my_wb.destroy();
        my_wb = null;
        super.onDestroy();
    }
}
