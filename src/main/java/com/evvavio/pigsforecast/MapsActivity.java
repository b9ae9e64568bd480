/*
 * Shows the stored stations (centraline) on an OpenStreetMap view, with one marker per station.
 * Each marker is a bitmap built by writeOnDrawable: it shows the latest stored speed and direction
 * label, rotated by the direction in degrees, or an OFF image when the forecast is stale. Tapping
 * a marker opens DettaglioCentralinaActivity for that station's code. While the activity is
 * resumed, a background thread repeatedly calls riaggiornaPrevisioni, which downloads every
 * forecast into Previsioni and posts aggiornaPrevisioni to the UI thread to redraw the icons. The
 * stop flag termina_ricerca, together with interrupt() in onPause, onStop and onDestroy, ends that
 * loop.
 */
package com.evvavio.pigsforecast;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.evvavio.pigsforecast.api.myApi;
import com.evvavio.pigsforecast.api.struct_centralina;
import com.evvavio.pigsforecast.api.struct_previsione;
import com.evvavio.pigsforecast.db.Centraline;
import com.evvavio.pigsforecast.db.Dispositivo;
import com.evvavio.pigsforecast.db.Notifiche;
import com.evvavio.pigsforecast.db.Previsioni;

import im.delight.android.location.SimpleLocation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MapsActivity  extends AppCompatActivity {

    private MapView mMapView;

    /**
     * Polling thread started by CheckPrevisioniThred. It is kept in a field so a live thread is
     * not duplicated and so the lifecycle methods can interrupt it.
     */
    public Thread CPT;
    /**
     * Stop flag checked by the polling loop on every pass. onCreate and onResume clear it, and
     * onPause, onStop and onDestroy set it.
     */
    public boolean termina_ricerca=false;

    private SimpleLocation location;

    /**
     * The markers and their station codes are parallel lists: index i of both refers to the same
     * station. aggiornaPrevisioni depends on this pairing.
     */
    private ArrayList<Marker> centaline_c;
    private ArrayList<String> centaline_code;

    private Context appContext;

    /**
     * Static handle to the latest instance, set in onCreate. The marker click listener uses it as
     * the Intent context.
     */
    public static MapsActivity io;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        io = this;
        termina_ricerca=false;

        setContentView(R.layout.activity_maps);
        mMapView = findViewById(R.id.map);
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        mMapView.setMultiTouchControls(true);
        mMapView.setBuiltInZoomControls(true);

        // Sets the user agent that osmdroid sends with its tile download requests.
        Configuration.getInstance().setUserAgentValue("Firefox");


        double localat=0;
        double localng=0;
        final Previsioni miodb = new Previsioni(MapsActivity.this);

        SharedPreferences sharedPreferences = this.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // When false, 180 is added to every marker rotation, so the arrow points the opposite way.
        final boolean direzione_freccia = sharedPreferences.getBoolean("direzione_freccia", true);

        // Without permission, this call also fires the permission request and returns false at
        // once. The map then centres on the fixed coordinates below, because the centre is only
        // read here.
        if(isGeolocalPermissionGranted()) {
            //SimpleLocation
            location = new SimpleLocation(this);
            localat=location.getLatitude();
            localng=location.getLongitude();
        }
        else {
            localat=43.96514454266273;
            localng=12.529907226562502;

        }

        centaline_c =new ArrayList<Marker>();
        centaline_code =new ArrayList<String>();

        // The station list comes from the local Centraline database, not the network. Each entry
        // becomes one marker.
        final List<struct_centralina> remote=new Centraline(this).getCentraline();

        IMapController mapController = mMapView.getController();
        mapController.setZoom(10);
        GeoPoint ctrlPoint = new GeoPoint(localat, localng);
        mapController.setCenter(ctrlPoint);


        for(int a=0; a<remote.size(); a++) {

            final struct_previsione ultima_previsione=miodb.getLastPrevisione(remote.get(a).code);

            Marker point = new Marker(mMapView);

            // Forecasts older than three hours show the OFF marker, as in the list.
            Calendar cal = Calendar.getInstance();
            // Cutoff is now minus 180 minutes. For example, at 15:00 the cutoff is 12:00, so a
            // forecast dated 11:59 gets the OFF icon.
            cal.add(Calendar.MINUTE, -180);
            Date d=cal.getTime();

            if(ultima_previsione.data.before(d)) {
                point.setIcon(writeOnDrawable("OFF", "", 0));
            }else {
                // The speed becomes text by string concatenation. Only direzione_gradi is cast to
                // int, and then 0 or 180 is added. For example, 270 degrees with direzione_freccia
                // false gives 450, which Matrix draws the same as 90.
                point.setIcon(writeOnDrawable("" + ultima_previsione.velocita, ultima_previsione.direzione, (int) ultima_previsione.direzione_gradi + (direzione_freccia?0:180)));
            }

            // Coordinates are stored as strings. A value that is not a number throws
            // NumberFormatException here and stops onCreate.
            point.setPosition(new GeoPoint(Double.parseDouble(remote.get(a).latitudine), Double.parseDouble(remote.get(a).longitudine)));
            // Anchoring at the centre keeps the rotated icon centred on the station, whatever the
            // rotation.
            point.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            point.setTitle(remote.get(a).nome);
            // The station code is stored in the marker id, so the click listener reads it from the
            // marker rather than from the loop variable.
            point.setId(remote.get(a).code);

            point.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {

                    Intent intent = new Intent(MapsActivity.io, DettaglioCentralinaActivity.class);
                    intent.putExtra("code",marker.getId());
                    intent.putExtra("prev_view","0");
                    startActivity(intent);
                    return false;
                }
            });

            mMapView.getOverlays().add(point);



            centaline_c.add(point);
            centaline_code.add(remote.get(a).code);

        }
    }

    /**
     * Returns true when the API level is below 23 or ACCESS_COARSE_LOCATION is already granted.
     * Otherwise it starts the asynchronous permission request (request code 1) and returns false
     * without waiting. Any exception also gives false.
     */
    public boolean isGeolocalPermissionGranted() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    Log.v("PIGS","Permission is granted");
                    return true;
                } else {

                    Log.v("PIGS","Permission is revoked");
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                    return false;
                }
            }
            else { //permission is automatically granted on sdk<23 upon installation
                Log.v("PIGS","Permission is granted");
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a marker icon. The text "OFF" selects the marker_off2 image and blanks the main text;
     * any other text uses marker_2. The decoded resource is copied as a mutable ARGB_8888 bitmap,
     * because Canvas needs a mutable bitmap and createBitmap may return its source unchanged when
     * the matrix is the identity (rotation 0).
     */
    public BitmapDrawable writeOnDrawable(String text,String sottot, int rotazione) {
        Bitmap bm=null;



        if(text.equals("OFF")) {
            bm = BitmapFactory.decodeResource(getResources(), R.drawable.marker_off2).copy(Bitmap.Config.ARGB_8888, true);
            text="";
        }else {
            bm = BitmapFactory.decodeResource(getResources(), R.drawable.marker_2).copy(Bitmap.Config.ARGB_8888, true);
        }


        Matrix matrix = new Matrix();
        matrix.postRotate(rotazione);

        // For angles that are not multiples of 90, the result is the rotated bounding box, which
        // is larger. A square of width W at 45 degrees becomes about 1.41W wide. The text below is
        // placed from the new size, so it stays centred and is not rotated.
        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(35);

        Canvas canvas = new Canvas(bm);

        // Text longer than three characters starts 35 px left of centre instead of 25. For
        // example, "12.5" uses -35 and "8" uses -25. The baseline sits 5 px below the centre.
        if(text.length()>3) canvas.drawText(text, bm.getWidth()/2-35, bm.getHeight()/2+5, paint);
        else canvas.drawText(text, bm.getWidth()/2-25, bm.getHeight()/2+5, paint);

        paint.setTextSize(20);
        // The direction label is drawn at size 20 and shifted 7 px left per character. For
        // example, "NNE" starts 21 px left of centre, with its baseline 28 px below the centre.
        canvas.drawText(sottot, bm.getWidth()/2-7*sottot.length(), bm.getHeight()/2+28, paint);

        return new BitmapDrawable(getResources(), bm);
    }


    /**
     * Starts a new polling thread unless the existing one is RUNNABLE, WAITING or TIMED_WAITING; a
     * sleeping thread counts as TIMED_WAITING. A thread that is NEW, BLOCKED or TERMINATED is
     * replaced.
     */
    private void CheckPrevisioniThred() {
        if(CPT!=null) {
            if (CPT.getState() == Thread.State.RUNNABLE || CPT.getState() == Thread.State.TIMED_WAITING || CPT.getState() == Thread.State.WAITING)
                return;
        }

        CPT = new Thread(new Runnable() {
            @Override
            public void run() {
                // This system property applies to every HTTP connection in the process, not just
                // this thread.
                System.setProperty("http.keepAlive", "false");
                while(true) {

                    boolean a;
                    // Once stopping, the network call is skipped and the pass counts as a success,
                    // so the loop goes straight to its exit check.
                    if(!termina_ricerca) a=riaggiornaPrevisioni();
                    else a=true;

                    // Sleeps 10 s after a successful update and 1 s after an empty result. An
                    // interrupt from onPause ends the sleep early; the exception is swallowed and
                    // the flag check below exits the loop.
                    try{Thread.sleep( (a ? 10 : 1) * 1000);}catch(Exception e){}
                    if(termina_ricerca) break;
                }
            }
        });
        CPT.start();


    }


    /**
     * Recomputes every marker icon from the database using the same 180-minute rule as onCreate.
     * It changes map overlays, so it must run on the UI thread; riaggiornaPrevisioni posts it
     * there.
     */
    public void aggiornaPrevisioni() {

        final Previsioni miodb = new Previsioni(MapsActivity.this);

        SharedPreferences sharedPreferences = this.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        final boolean direzione_freccia = sharedPreferences.getBoolean("direzione_freccia", true);


        for(int a=0; a<centaline_c.size(); a++) {
            final struct_previsione ultima_previsione=miodb.getLastPrevisione(centaline_code.get(a));

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, -180);
            Date d=cal.getTime();

            if(ultima_previsione.data.before(d)) {
                centaline_c.get(a).setIcon(writeOnDrawable("OFF","",0));
            }else {
                centaline_c.get(a).setIcon(writeOnDrawable(""+ultima_previsione.velocita, ultima_previsione.direzione, (int)ultima_previsione.direzione_gradi + (direzione_freccia?0:180)));
            }
        }
    }

    /**
     * Runs on the polling thread. It refreshes notifications, syncs the device, then requests the
     * forecasts for "all". An empty list returns false with no database write or redraw. Otherwise
     * it inserts every element, posts the redraw, and returns true.
     */
    public boolean riaggiornaPrevisioni() {

        Notifiche my=new Notifiche(this);
        my.updateNotifiche();

        Dispositivo md=new Dispositivo(this);
        md.sincroDispositivo();


        myApi mioapi = new myApi();
        List<String> lista_center=new ArrayList<String>();
        lista_center.add("all");

        final List<struct_previsione> remote = mioapi.getPrevisioni(lista_center);
        final Previsioni miodb = new Previsioni(MainActivity.current_context);

        if (remote.size() == 0) return false;

        for (struct_previsione element : remote) {
            miodb.insertPrevisione(element);
        }

        runOnUiThread(new Runnable() {
            public void run() {

                aggiornaPrevisioni();
            }
        });



        return true;


    }


    @Override
    public void onResume() {
        MainActivity.active=true;
        super.onResume();
        // The flag is cleared before the thread check so a new thread does not exit at once. A
        // thread still sleeping from before the pause is not replaced and keeps looping.
        termina_ricerca=false;

        CheckPrevisioniThred();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Set the flag first, then interrupt. This way a sleeping thread wakes and exits at the
        // flag check instead of finishing its 10 s sleep.
        termina_ricerca=true;
        CPT.interrupt();

    }

    @Override
    public void onStop() {
        super.onStop();

        // Repeats the onPause stop. Setting the flag and interrupting again has no further effect
        // on a thread that has already ended.
        termina_ricerca=true;
        CPT.interrupt();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        termina_ricerca=true;
        CPT.interrupt();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // app icon in action bar clicked; go home


                    Intent intent = new Intent();
                    // setResult must come before finish so the caller's onActivityResult gets
                    // prev_view (here an int 0).
                    intent.putExtra("prev_view",0);
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }


    }

}
