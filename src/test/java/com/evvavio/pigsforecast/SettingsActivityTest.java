/*
 * Opens the settings screen from the main menu, sets every control, and checks the saved
 * preferences. It also checks that the vibration and tone choices are previewed when changed but
 * not when the screen opens. Sound previews are counted through a ShadowMediaPlayer info provider
 * that records each source the player is given. Vibration is read from the shadow Vibrator.
 */
package com.evvavio.pigsforecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** The settings screen, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends Banco {

    @Test
    public void salvaOgniControlloEFaSentireLaScelta() {
        List<String> suoni = new ArrayList<>();
        // Returning an empty MediaInfo lets the shadow player accept any source, and the list
        // records every preview played.
        ShadowMediaPlayer.setMediaInfoProvider(sorgente -> {
            suoni.add(sorgente.toString());
            return new ShadowMediaPlayer.MediaInfo();
        });
        shadowOf(main).clickMenuItem(R.id.navigation_impostazioni);
        ActivityController<SettingsActivity> schermo = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        SettingsActivity impostazioni = schermo.get();
        Vibrator vibrazione = (Vibrator) impostazioni.getSystemService(Context.VIBRATOR_SERVICE);
        // After setup the spinners already show the saved values. Those first selections must not
        // vibrate or play a sound.
        assertFalse("no preview of the saved choices", shadowOf(vibrazione).isVibrating());
        assertEquals(0, suoni.size());

        ((EditText) impostazioni.findViewById(R.id.tempo_notifica)).setText("45");
        ((Switch) impostazioni.findViewById(R.id.raggruppa_notifiche)).performClick();
        ((Switch) impostazioni.findViewById(R.id.direzione_freccia)).performClick();
        ((Spinner) impostazioni.findViewById(R.id.tipo_vibrazione)).setSelection(2);
        ((Spinner) impostazioni.findViewById(R.id.tipo_suoneria)).setSelection(3);
        ((Spinner) impostazioni.findViewById(R.id.colore_led)).setSelection(9);
        // Spinner selection callbacks run on the main looper, so it is idled before the
        // preferences are read.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences p = preferenze();
        // The minutes are saved as the text typed in, a String, not as a number.
        assertEquals("45", p.getString("tempo_notifica", ""));
        assertFalse(p.getBoolean("raggruppa_notifiche", true));
        assertTrue(p.getBoolean("direzione_freccia", false));
        assertEquals(2, p.getInt("tipo_vibrazione", -1));
        assertEquals(3, p.getInt("tipo_suoneria", -1));
        assertEquals(9, p.getInt("colore_led", -1));
        // Vibration choice 2 is previewed with the {0, 2000} pattern, the same pattern
        // FirebaseTest expects on the notification channel.
        assertArrayEquals(new long[]{0, 2000}, shadowOf(vibrazione).getPattern());
        assertFalse("the sound choice is played", suoni.isEmpty());
        schermo.pause().stop().destroy();
    }
}
