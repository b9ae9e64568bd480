/*
 * Shows the newest stored wind reading for one station, chosen by the "code" intent extra, along
 * with its logo, chart and up to four webcam images, and keeps the reading fresh from a background
 * thread. onCreate loads the station from the Centraline store, fills the screen through
 * aggiornaPrevisione and starts CheckPrevisioniThred. That thread calls riaggiornaPrevisioni,
 * which fetches forecasts through myApi, stores them in Previsioni and posts aggiornaPrevisione
 * back to the UI thread. The flag termina_ricerca is shared between the two threads: onResume
 * clears it and restarts polling, while onPause, onStop and onDestroy set it and interrupt CPT.
 */
package com.evvavio.pigsforecast;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler;
import com.evvavio.pigsforecast.api.myApi;
import com.evvavio.pigsforecast.api.struct_centralina;
import com.evvavio.pigsforecast.api.struct_notifica;
import com.evvavio.pigsforecast.api.struct_previsione;
import com.evvavio.pigsforecast.db.Centraline;
import com.evvavio.pigsforecast.db.Notifiche;
import com.evvavio.pigsforecast.db.Previsioni;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DettaglioCentralinaActivity extends AppCompatActivity {

    /**
     * Station record loaded once in onCreate; the menu, the webcam reloads and the map intent all
     * read it.
     */
    public struct_centralina current_cen;
    /**
     * Station code taken from the intent; it is the key for the Previsioni and Notifiche lookups
     * and is passed on to every child screen.
     */
    public String code_centralina = "";
    /**
     * Stop flag for the polling loop, written on the UI thread and read by CPT after each sleep.
     */
    public boolean termina_ricerca = false;
    /**
     * Carried through unchanged to each screen opened from here, and handed back as the result
     * when going home.
     */
    public String prev_view = "";
    public ScrollView dett_scroll;
    /**
     * False while more than one finger is down; the scroll view's touch listener returns its
     * negation, so in that case it consumes touches and does not scroll.
     */
    public boolean enable_scroll=true;
    // webcam images are reloaded only when this counter is 0 (every sixth update)
    public int update_image_t=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_centralina);
        // MainActivity.active is kept true in onCreate, onStart and onResume and set false in
        // onPause; onStop and onDestroy leave it, since they run after the next screen's onResume.
        MainActivity.active=true;

        final DettaglioCentralinaActivity dettaglio = this;
        dett_scroll = (ScrollView) findViewById(R.id.scroll_dett_cen);
        dett_scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                return !enable_scroll;
            }
        });



        // The launching intent must carry a "code" extra that matches a stored station, since
        // current_cen is dereferenced right after.
        final Bundle additionalData = getIntent().getExtras();

        String code = additionalData.getString("code");
        prev_view = additionalData.getString("prev_view");
        Centraline c = new Centraline(this);
        current_cen = c.getCentralinaByCode(code);
        setTitle((current_cen.nome));
        final ImageView img_direzione = (ImageView) findViewById(R.id.img_mare);
        // The sea arrow is rotated by the station's sea direction, converted from a compass value
        // by struct_previsione.converti_compass.
        img_direzione.setRotation((float) struct_previsione.converti_compass(current_cen.direzione_mare));

        code_centralina = code;

        // Passes true so the webcam images load; update_image_t is still 0 here, so every
        // configured webcam is fetched.
        aggiornaPrevisione(true);
        ImageView grafico = (ImageView) findViewById(R.id.grafico);
        grafico.setOnTouchListener(new ImageMatrixTouchHandler(this));

        ImageView img_info = (ImageView) findViewById(R.id.img_info);

        // Returning false lets the touch carry on to normal handling after the info screen is
        // started.
        img_info.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Intent i = new Intent(dettaglio, InfoCentralinaActivity.class);
                i.putExtra("code", code_centralina);
                i.putExtra("prev_view", prev_view);
                startActivity(i);
                return false;
            }
        });
        TextView txt_info = (TextView) findViewById(R.id.txt_info);
        txt_info.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Intent i = new Intent(dettaglio, InfoCentralinaActivity.class);
                i.putExtra("code", code_centralina);
                i.putExtra("prev_view", prev_view);
                startActivity(i);
                return false;
            }

        });

        ImageView logo = (ImageView) findViewById(R.id.logo);

        // When a logo URL exists, the text link is hidden and shrunk to zero, and the logo itself
        // opens the info screen, but only if url_centralina is also non-empty.
        if(!current_cen.logo.equals(""))
        {
            txt_info.setVisibility(View.INVISIBLE);
            txt_info.setWidth(0);
            txt_info.setHeight(0);

            Picasso.with(this)
                    .load(current_cen.logo)
                    .into(logo);
            if(!current_cen.url_centralina.equals("")) {
                logo.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Intent i = new Intent(dettaglio, InfoCentralinaActivity.class);
                        i.putExtra("code", code_centralina);
                        i.putExtra("prev_view", prev_view);
                        startActivity(i);
                        return false;
                    }
                });
            }
        }else
        {
            logo.setVisibility(View.INVISIBLE);
            // Without a logo, its height is set to zero so the image leaves no gap.
            logo.getLayoutParams().height=0;
        }
            if(!current_cen.grafico.equals(""))
            {
                // Dropping the cached copy forces the chart to be downloaded again each time this
                // screen is created.
                Picasso.with(this).invalidate(current_cen.grafico);
                Picasso.with(this)
                        .load(current_cen.grafico)
                        .into(grafico);
            }else
            {
                grafico.getLayoutParams().height=0;
                grafico.setVisibility(View.INVISIBLE);


            }


        // Any exception from starting the poller is swallowed; onResume calls it again, and the
        // state check inside avoids a second thread.
        try {
            this.CheckPrevisioniThred();
        }catch (Exception exep)
        {
            ;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is prepared; onResume invalidates the menu so the bell reflects
        // changes made in ImpostaNotificaActivity. The icon is only swapped on API levels above
        // 22.
        MenuItem Item = menu.findItem(R.id.navigation_alert);
        Notifiche tmp_notifica = new Notifiche(this);
        struct_notifica n = tmp_notifica.getNotificaByCode(code_centralina);
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (n.abilitato)
                Item.setIcon(getResources().getDrawable(R.drawable.ic_notifications_black_24dp));
            else
                Item.setIcon(getResources().getDrawable(R.drawable.ic_notifications_none_black_24pd));
        }

        MenuItem ItemWebcam = menu.findItem(R.id.navigation_webcam);
        // The webcam entry is hidden only when both video URLs are empty.
        if(current_cen.video1.equals("") && current_cen.video2.equals(""))
            ItemWebcam.setVisible(false);
        else
            ItemWebcam.setVisible(true);


        return super.onPrepareOptionsMenu(menu);
    }


        /**
         * Refreshes the screen from the newest forecast already in the local store, with no
         * network access; the flag decides whether the webcam images are also reloaded.
         */
        public void aggiornaPrevisione(boolean aggiornaWebcam)
        {
            Previsioni p = new Previsioni(this);
            struct_previsione cur_prev = p.getLastPrevisione(code_centralina);
            TextView txt_velocita =(TextView) findViewById(R.id.d_nodi);
            txt_velocita.setText(cur_prev.velocita+"");
            TextView txt_direzione =(TextView) findViewById(R.id.d_direzione);
            txt_direzione.setText(cur_prev.direzione);
            ImageView img_direzione = (ImageView) findViewById(R.id.d_bussola);
            SharedPreferences settings = this.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            boolean direzione_freccia = settings.getBoolean("direzione_freccia", false);

            // By default the arrow points 180 degrees from the stored bearing; with the
            // direzione_freccia preference it uses the bearing as is. For example, 90 degrees
            // becomes 270 by default.
            img_direzione.setRotation(cur_prev.direzione_gradi + (direzione_freccia ? 0:180));

            RelativeLayout contentVento = (RelativeLayout)findViewById(R.id.content_vento);

            ImageView img_vento =(ImageView) findViewById(R.id.img_vento);
            ImageView img_vento2 =(ImageView) findViewById(R.id.img_vento2);

            // The whole wind animation container turns to the wind bearing, so the two images'
            // translate animations move along the wind.
            contentVento.setRotation(cur_prev.direzione_gradi);

            Animation traslate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.traslate);
            Animation traslate2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.traslate2);

            img_vento.startAnimation(traslate);
            img_vento2.startAnimation(traslate2);

            TextView txt_data =(TextView) findViewById(R.id.d_data);
            DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
            txt_data.setText(dateFormat.format(cur_prev.data));
            TextView txt_temperatura =(TextView) findViewById(R.id.d_temperatura);
            // A temperature of exactly 0 is treated as no reading, and the text is hidden.
            if(cur_prev.temperatura!=0)
            {
                txt_temperatura.setVisibility(View.VISIBLE);
                txt_temperatura.setText(cur_prev.temperatura + "°C");
            }else {
                txt_temperatura.setVisibility(View.INVISIBLE);
            }


            // The timestamp starts green and each later check overrides it: orange if older than
            // 20 minutes, red if older than 60. A reading 45 minutes old passes the 20-minute test
            // but not the 60-minute one, so it stays orange.
            txt_data.setTextColor(Color.rgb(23,170,0));

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, -20);
            Date limit_20 = cal.getTime();
            if (cur_prev.data.before(limit_20))
                txt_data.setTextColor(Color.rgb(248,164,0));


            cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, -60);
            Date limit_60 = cal.getTime();
            if (cur_prev.data.before(limit_60))
                txt_data.setTextColor(Color.RED);


            cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, -180);
            Date limit_180 = cal.getTime();
            // Beyond 180 minutes the speed text is replaced with OFF, while the date stays red.
            if (cur_prev.data.before(limit_180))
                txt_velocita.setText("OFF");



            // Webcam 1 is loaded through CustomPicasso without an empty-URL check; load failures
            // are swallowed so the rest of the refresh still runs.
            ImageView imgwebcam1 = (ImageView)findViewById(R.id.webcam1);
            imgwebcam1.setOnTouchListener(new ImageMatrixTouchHandler(this));
                // The webcam block runs only when the caller passes true. In this class only
                // onCreate does, and the background refresh passes false.
                if(aggiornaWebcam) {
                try {
                    if(update_image_t==0) {
                        CustomPicasso.with(this).invalidate(current_cen.webcam1);
                        CustomPicasso.with(this).load(current_cen.webcam1).into(imgwebcam1);
                    }
                } catch (Exception e) {
                    ;
                }
                if (!current_cen.webcam2.equals("")) {
                    ImageView imgwebcam2 = (ImageView) findViewById(R.id.webcam2);
                    imgwebcam2.setOnTouchListener(new ImageMatrixTouchHandler(this));

                    try {
                        if(update_image_t==0) {
                            Picasso.with(this).invalidate(current_cen.webcam2);
                            Picasso.with(this).load(current_cen.webcam2).into(imgwebcam2);
                        }
                    } catch (Exception e) {
                        ;
                    }

                }

                if (!current_cen.webcam3.equals("")) {
                    ImageView imgwebcam3 = (ImageView) findViewById(R.id.webcam3);
                    imgwebcam3.setOnTouchListener(new ImageMatrixTouchHandler(this));

                    try {
                        if(update_image_t==0) {
                            Picasso.with(this).invalidate(current_cen.webcam3);
                            Picasso.with(this).load(current_cen.webcam3).into(imgwebcam3);
                        }
                    } catch (Exception e) {
                        ;
                    }

                }


                if (!current_cen.webcam4.equals("")) {
                    ImageView imgwebcam4 = (ImageView) findViewById(R.id.webcam4);
                    imgwebcam4.setOnTouchListener(new ImageMatrixTouchHandler(this));

                    try {
                        if(update_image_t==0) {
                            Picasso.with(this).invalidate(current_cen.webcam4);
                            Picasso.with(this).load(current_cen.webcam4).into(imgwebcam4);
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
                }

            // The counter advances on every call, whether or not webcams are loaded, and cycles 0
            // to 5: after 5 it becomes 6 and is reset to 0.
            update_image_t++;
            if(update_image_t>5)
                update_image_t=0;

        }



    @Override
    public void onStart ()
    {
        MainActivity.active=true;
        super.onStart();
    }
    @Override
    public void onResume ()
    {
        super.onResume();
        // Forces onPrepareOptionsMenu to run again so the notification icon is current.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            invalidateOptionsMenu();
        // The stop flag is cleared before restarting, otherwise the new loop would exit after its
        // first sleep.
        termina_ricerca = false;
        MainActivity.active=true;
        CheckPrevisioniThred();
    }

    @Override
    public void onPause ()
    {
        MainActivity.active=false;
        super.onPause();
        // With the flag set, the loop ends after its current pass; the interrupt wakes it from
        // sleep early.
        termina_ricerca = true;

        CPT.interrupt();
    }

    @Override
    public void onStop ()
    {
        super.onStop();
        termina_ricerca = true;
        CPT.interrupt();
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();
        termina_ricerca = true;
        CPT.interrupt();
    }

    public Thread CPT;
    /**
     * Runs on the polling thread: it fetches forecasts for this one station, inserts every
     * returned item into the store opened with MainActivity.current_context, then posts a UI
     * refresh without webcams. It returns true when at least one forecast arrived.
     */
    public boolean riaggiornaPrevisioni(){
        myApi api = new myApi();
        List<String> code_centraline = new ArrayList<String>();
        code_centraline.add(code_centralina);
        List<struct_previsione> previsioni = api.getPrevisioni(code_centraline);
        Previsioni prev_db = new Previsioni(MainActivity.current_context);
        for (struct_previsione p : previsioni)
        {
            prev_db.insertPrevisione(p);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                aggiornaPrevisione(false);
            }
        });
        return previsioni.size()!=0;
    }
    private void CheckPrevisioniThred() {
        // A thread that is running, sleeping or waiting is left alone, so repeated calls from
        // onCreate and onResume keep a single poller. A thread that has terminated or was never
        // created is replaced.
        if(CPT != null && (CPT.getState()== Thread.State.RUNNABLE || CPT.getState()== Thread.State.TIMED_WAITING ||CPT.getState()== Thread.State.WAITING ))
            return;

        CPT = new Thread(new Runnable() {
            @Override
            public void run() {
                do{
                    // retry sooner when no forecast was received
                    int sec = 10;
                    // The OR short-circuits: when termina_ricerca is true, no fetch is made and
                    // the expression is not false, so sec stays 10.
                    if( (termina_ricerca || riaggiornaPrevisioni())==false  )
                        sec =5;

                    // An interrupt from the lifecycle methods ends the sleep early and is ignored,
                    // after which the loop condition is checked.
                    try { Thread.sleep(sec*1000); } catch (Exception e){ ; }
                }while (termina_ricerca==false);
            }
        });
        CPT.start();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();
        switch (item.getItemId())
        {
            // Returns prev_view with RESULT_OK so the calling screen can restore its view.
            case android.R.id.home:


                Intent i = new Intent();
                i.putExtra("prev_view", prev_view);
                setResult(RESULT_OK,i);
                finish();

                return true;

            case R.id.navigation_alert:

                intent = new Intent(this, ImpostaNotificaActivity.class);
                intent.putExtra("code", code_centralina);
                intent.putExtra("prev_view", prev_view);
                startActivity(intent);
                // These cases break rather than return, so super.onOptionsItemSelected still
                // receives the item.
                break;

            case R.id.navigation_google_map:


                // Builds a geo URI from the stored coordinates with nome as the label. The intent
                // is limited to the Google Maps package; without it the tap does nothing.
                Uri geoLocation = Uri.parse("geo:"+current_cen.latitudine+","+current_cen.longitudine+
                        "?q="+current_cen.latitudine+","+current_cen.longitudine+
                        "("+current_cen.nome+")");
                intent = new Intent(Intent.ACTION_VIEW, geoLocation);
                intent.setPackage("com.google.android.apps.maps");
                try { startActivity(intent); } catch (ActivityNotFoundException e) { ; }
                break;

            case R.id.navigation_webcam:

                intent = new Intent(this, WebCamActivity.class);
                intent.putExtra("code", code_centralina);
                intent.putExtra("prev_view", prev_view);
                startActivity(intent);
                break;


            case R.id.navigation_meteo:

                intent = new Intent(this, MeteoActivity.class);
                intent.putExtra("code", code_centralina);
                intent.putExtra("prev_view", prev_view);
                startActivity(intent);
                break;

            default:
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_pref, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {
        // With two or more pointers, scrolling is disabled and the scroll view stops intercepting,
        // so the pinch-zoom handlers on the images get the whole gesture. It returns to normal on
        // the next single-pointer event.
        if( ev.getPointerCount() > 1 ) {
            enable_scroll = false;
            dett_scroll.requestDisallowInterceptTouchEvent(true);

        }else{

            enable_scroll = true;
            dett_scroll.requestDisallowInterceptTouchEvent(false);
        }

        return super.dispatchTouchEvent( ev );
    }
    /**
     * Background task that never ends: every 10 seconds it calls riaggiornaPrevisioni while
     * termina_ricerca is false. When the flag is set it skips the fetch but keeps looping.
     */
    private class CheckPrevisioniTaskIntSml extends AsyncTask<Void,Void,String> {

        public CheckPrevisioniTaskIntSml() {
        }

        @Override
        protected String doInBackground(Void... voids) {

            do{

                if(termina_ricerca==false )
                    riaggiornaPrevisioni();

                try { Thread.sleep(10000); } catch (Exception e){ ; }
            }while (true);

        }
    }
}
