/*
 * Settings screen for notification options and marker arrow direction, kept in the "UserInfo"
 * preferences. onCreate copies the saved values into the widgets and only then attaches listeners.
 * Every change calls salvaImpostazioni, which rewrites all six values from the widgets, stops
 * CheckPrevisioniService and syncs the device through Dispositivo. The vibration and sound
 * spinners also preview the choice, except on their first callback.
 */
package com.evvavio.pigsforecast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.evvavio.pigsforecast.db.Dispositivo;

public class SettingsActivity extends AppCompatActivity {

    // Skip the vibration/sound preview on the spinners' initial selection
    public int count = 0;
    public int counts = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting);

        TextView tempoTXT=(TextView)findViewById(R.id.tempo_notifica);
        Switch raggruppaSWITCH = (Switch) findViewById(R.id.raggruppa_notifiche);
        Switch frecciaSWITCH = (Switch) findViewById(R.id.direzione_freccia);
        final Spinner vibrazioneSPINNER = (Spinner) findViewById(R.id.tipo_vibrazione);
        final Spinner suonerieSPINNER = (Spinner) findViewById(R.id.tipo_suoneria);
        final Spinner ledSPINNER = (Spinner) findViewById(R.id.colore_led);

        SharedPreferences sharedPreferences = this.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        // The notification time is stored and read as a string (default "60"). It is not checked
        // for being a number.
        String snumero = sharedPreferences.getString("tempo_notifica", "60");
        tempoTXT.setText(snumero);
        raggruppaSWITCH.setChecked(sharedPreferences.getBoolean("raggruppa_notifiche", true));
        frecciaSWITCH.setChecked(sharedPreferences.getBoolean("direzione_freccia", false));
        // Spinner positions default to 1 for vibration, sound and LED colour.
        vibrazioneSPINNER.setSelection(sharedPreferences.getInt("tipo_vibrazione", 1));
        suonerieSPINNER.setSelection(sharedPreferences.getInt("tipo_suoneria", 1));
        ledSPINNER.setSelection(sharedPreferences.getInt("colore_led", 1));

        // The counters are reset after setSelection. The spinners report their initial selection
        // later, after the listeners are attached, and that first callback must not preview.
        count = 0;
        counts = 0;

        // Listeners are attached only after setChecked and setText above, so filling the widgets
        // does not trigger a save.
        raggruppaSWITCH.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                salvaImpostazioni();
            }
        });

        frecciaSWITCH.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                salvaImpostazioni();
            }
        });

        tempoTXT.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable e) {
                // Runs after every edit, so each keystroke saves, stops the service and syncs the
                // device.
                salvaImpostazioni();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        vibrazioneSPINNER.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The save runs on every callback, including the initial one, where it rewrites
                // the unchanged values.
                salvaImpostazioni();

                if (count>0) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    switch (position) {
                        case 1:
                            // Each pattern means no delay, then vibrate; -1 means no repeat.
                            // Positions 1 to 3 vibrate for 1 to 3 seconds, and position 0 does
                            // nothing.
                            vibrator.vibrate(new long[]{0L, 1000L}, -1);
                            break;
                        case 2:
                            vibrator.vibrate(new long[]{0L, 2000L}, -1);
                            break;
                        case 3:
                            vibrator.vibrate(new long[]{0L, 3000L}, -1);
                            break;
                        default:
                            break;
                    }
                }
                count++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                salvaImpostazioni();
            }

        });

        suonerieSPINNER.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                salvaImpostazioni();

                if (counts>0) {
                MediaPlayer mp2 = null;
                switch(position) {
                    case 1:
                        // Position 1 plays the system default notification sound and positions 2
                        // to 6 play the bundled raw sounds. The player is created with
                        // MainActivity.my as context.
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        mp2 = MediaPlayer.create(MainActivity.my, notification);
                        mp2.start();
                        break;
                    case 2:
                        mp2 = MediaPlayer.create(MainActivity.my, R.raw.sound_01);
                        mp2.start();
                        break;
                    case 3:
                        mp2 = MediaPlayer.create(MainActivity.my, R.raw.sound_02);
                        mp2.start();
                        break;
                    case 4:
                        mp2 = MediaPlayer.create(MainActivity.my, R.raw.sound_03);
                        mp2.start();
                        break;
                    case 5:
                        mp2 = MediaPlayer.create(MainActivity.my, R.raw.sound_04);
                        mp2.start();
                        break;
                    case 6:
                        mp2 = MediaPlayer.create(MainActivity.my, R.raw.sound_05);
                        mp2.start();
                        break;
                    default:
                        break;
                }
                // Each player is released once its sound has played.
                if (mp2 != null)
                    mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                }
                counts++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                salvaImpostazioni();
            }

        });


        ledSPINNER.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                salvaImpostazioni();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                salvaImpostazioni();
            }

        });


    }

    /**
     * Reads every widget again by id and writes all values in one editor, so each save stores the
     * full settings. It also sets setting_update to false.
     */
    public void salvaImpostazioni() {

        TextView tempoTXT=(TextView)findViewById(R.id.tempo_notifica);
        Switch raggruppaSWITCH = (Switch) findViewById(R.id.raggruppa_notifiche);
        Switch frecciaSWITCH = (Switch) findViewById(R.id.direzione_freccia);
        Spinner vibrazioneSPINNER = (Spinner) findViewById(R.id.tipo_vibrazione);
        Spinner suonerieSPINNER = (Spinner) findViewById(R.id.tipo_suoneria);
        Spinner ledSPINNER = (Spinner) findViewById(R.id.colore_led);

        SharedPreferences sharedPreferences = this.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("tempo_notifica",tempoTXT.getText().toString());
        editor.putInt("tipo_vibrazione",vibrazioneSPINNER.getSelectedItemPosition());
        editor.putInt("tipo_suoneria",suonerieSPINNER.getSelectedItemPosition());
        editor.putInt("colore_led",ledSPINNER.getSelectedItemPosition());
        editor.putBoolean("raggruppa_notifiche",raggruppaSWITCH.isChecked());
        editor.putBoolean("direzione_freccia",frecciaSWITCH.isChecked());

        editor.putBoolean("setting_update", false);
        // commit writes synchronously, so the preferences are updated before the service is
        // stopped and the device sync runs.
        editor.commit();

        stopService(new Intent(this, CheckPrevisioniService.class));

        Dispositivo md=new Dispositivo(this);
        md.sincroDispositivo();
    }

}
