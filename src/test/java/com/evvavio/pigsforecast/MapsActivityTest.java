/*
 * Opens MapsActivity from the main menu, gathers its osmdroid overlays by marker id, and checks
 * each marker's title and position. It then checks the centre pixel of each icon, which is grey
 * for a stale reading. NATIVE graphics mode is what gives the icon bitmaps real drawn pixels to
 * read. Finally it fires the click listener the activity attached to a marker and checks the
 * detail intent that follows.
 */
package com.evvavio.pigsforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** The map opened from the main menu: a marker per station, OFF for a stale reading. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsActivityTest extends Banco {

    /**
     * Reads the pixel at the middle of the icon bitmap. This only works if the activity gave the
     * marker a BitmapDrawable icon.
     */
    private static int centro(Marker m) {
        Bitmap b = ((BitmapDrawable) m.getIcon()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void unMarkerPerCentralinaCheApreIlDettaglio() throws Exception {
        shadowOf(main).clickMenuItem(R.id.navigation_mappa);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<MapsActivity> controllerMappa = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        MapView mappa = controllerMappa.get().findViewById(R.id.map);
        Map<String, Marker> marker = new HashMap<>();
        // Every overlay is cast to Marker, so an overlay of any other kind would fail the test
        // here.
        for (Overlay o : mappa.getOverlays())
            marker.put(((Marker) o).getId(), (Marker) o);
        // A TreeSet sorts the ids so the expected string does not depend on HashMap order.
        assertEquals("[AA01, BB02, DD04]", new java.util.TreeSet<>(marker.keySet()).toString());
        Marker alfa = marker.get("AA01");
        assertEquals("Alfa", alfa.getTitle());
        assertEquals(44.07, alfa.getPosition().getLatitude(), 1e-9);
        assertEquals(12.57, alfa.getPosition().getLongitude(), 1e-9);

        // Grey 158,158,158 is the OFF colour. Beta's marker must use it, and Alfa's fresh reading
        // must not.
        int grigioOff = Color.rgb(158, 158, 158);
        assertEquals("Beta's reading is 4 hours old", grigioOff, centro(marker.get("BB02")));
        assertNotEquals(grigioOff, centro(alfa));

        // The listener sits in a private field of Marker, so reflection is used to call it the way
        // a tap would.
        Field ascoltatore = Marker.class.getDeclaredField("mOnMarkerClickListener");
        ascoltatore.setAccessible(true);
        ((Marker.OnMarkerClickListener) ascoltatore.get(alfa)).onMarkerClick(alfa, mappa);
        Intent dettaglio = shadowOf(controllerMappa.get()).getNextStartedActivity();
        assertEquals(DettaglioCentralinaActivity.class.getName(), dettaglio.getComponent().getClassName());
        assertEquals("AA01", dettaglio.getStringExtra("code"));
        controllerMappa.pause().stop().destroy();
    }
}
