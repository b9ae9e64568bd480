/*
 * Edits the notification settings of one centralina, chosen by the "code" extra. onCreate loads
 * the centralina and its stored struct_notifica, fills two switches, 16 direction checkboxes, four
 * HH:MM time fields and a speed slider, and only then attaches listeners. Every user change calls
 * salvaNotifiche, which rebuilds a full struct_notifica from the widgets and passes it to
 * Notifiche.insertNotifica. Time fields are edited through TimePickerFragment, which reads and
 * writes whichever field the static current_oraText points at; the text change then triggers the
 * save. The home button saves again and returns code and prev_view as a RESULT_OK result, while
 * the lifecycle methods keep MainActivity.active in step.
 */
package com.evvavio.pigsforecast;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evvavio.pigsforecast.api.struct_centralina;
import com.evvavio.pigsforecast.api.struct_notifica;
import com.evvavio.pigsforecast.api.struct_previsione;
import com.evvavio.pigsforecast.db.Centraline;
import com.evvavio.pigsforecast.db.Notifiche;

import java.util.ArrayList;
import java.util.List;

public class ImpostaNotificaActivity extends AppCompatActivity {

    /**
     * Key of the centralina being edited, taken from the "code" extra. It is used to load both the
     * centralina and its notification record, is stamped on every saved record and is sent back in
     * the result intent.
     */
    public String code_centralina = "";
    /**
     * Taken from the "prev_view" extra and only handed back unchanged in the result intent.
     */
    public String prev_view = "";
    /**
     * Static so the static TimePickerFragment can reach it. It holds the time field whose picker
     * is open and is set just before each picker is shown, and again when the screen is recreated.
     */
    public static TextView current_oraText;
    /**
     * Loaded once in onCreate; it supplies the title and the sea-direction rotation.
     */
    public struct_centralina current_cen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Marks this screen as in the foreground through a flag shared with MainActivity; onStart,
        // onResume and onPause update it again later.
        MainActivity.active = true;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_imposta_notifica);
        // A picker left open across a rotation is recreated with the new screen, so it must
        // write into the same field of the new layout.
        if (savedInstanceState != null && current_oraText != null)
            current_oraText = (TextView) this.findViewById(current_oraText.getId());

        // Recupero dati dalla Intent
        Bundle extras = this.getIntent().getExtras();
        // The launching intent must carry both the "code" and "prev_view" extras; code is the
        // lookup key for both database reads below.
        this.code_centralina = extras.getString("code");
        this.prev_view = extras.getString("prev_view");

        // Recupero la centralina
        this.current_cen = new Centraline(this).getCentralinaByCode(this.code_centralina);
        this.setTitle("Notifica : " + this.current_cen.nome);

        // Direzione del mare
        ImageView mare = (ImageView) this.findViewById(R.id.mare);
        // Rotates the image by the value converti_compass derives from direzione_mare; setRotation
        // reads it as degrees clockwise about the view's pivot.
        mare.setRotation((float) struct_previsione.converti_compass(current_cen.direzione_mare));

        // Setto i dati iniziali
        RelativeLayout setting1 = (RelativeLayout) this.findViewById(R.id.setting1);
        RelativeLayout setting2 = (RelativeLayout) this.findViewById(R.id.setting2);
        RelativeLayout setting3 = (RelativeLayout) this.findViewById(R.id.setting3);
        RelativeLayout setting4 = (RelativeLayout) this.findViewById(R.id.setting4);
        RelativeLayout setting22 = (RelativeLayout) this.findViewById(R.id.setting22);

        Switch abilitato = (Switch) this.findViewById(R.id.abilitato);
        Switch abilitato2 = (Switch) this.findViewById(R.id.abilitato2);
        TextView ora_inizio1 = (TextView) this.findViewById(R.id.ora_inizio1);
        TextView ora_fine1 = (TextView) this.findViewById(R.id.ora_fine1);
        TextView ora_inizio2 = (TextView) this.findViewById(R.id.ora_inizio2);
        TextView ora_fine2 = (TextView) this.findViewById(R.id.ora_fine2);
        // Final because the seek bar listener below updates this label from inside an anonymous
        // class.
        final TextView text_intensita = (TextView) this.findViewById(R.id.text_intensita);
        SeekBar intensita = (SeekBar) this.findViewById(R.id.intensita);

        CheckBox dir_n = (CheckBox) this.findViewById(R.id.dir_n);
        CheckBox dir_nne = (CheckBox) this.findViewById(R.id.dir_nne);
        CheckBox dir_ne = (CheckBox) this.findViewById(R.id.dir_ne);
        CheckBox dir_ene = (CheckBox) this.findViewById(R.id.dir_ene);
        CheckBox dir_e = (CheckBox) this.findViewById(R.id.dir_e);
        CheckBox dir_ese = (CheckBox) this.findViewById(R.id.dir_ese);
        CheckBox dir_se = (CheckBox) this.findViewById(R.id.dir_se);
        CheckBox dir_sse = (CheckBox) this.findViewById(R.id.dir_sse);
        CheckBox dir_s = (CheckBox) this.findViewById(R.id.dir_s);
        CheckBox dir_sso = (CheckBox) this.findViewById(R.id.dir_sso);
        CheckBox dir_so = (CheckBox) this.findViewById(R.id.dir_so);
        CheckBox dir_oso = (CheckBox) this.findViewById(R.id.dir_oso);
        CheckBox dir_o = (CheckBox) this.findViewById(R.id.dir_o);
        CheckBox dir_ono = (CheckBox) this.findViewById(R.id.dir_ono);
        CheckBox dir_no = (CheckBox) this.findViewById(R.id.dir_no);
        CheckBox dir_nno = (CheckBox) this.findViewById(R.id.dir_nno);

        // Valorizzo gli oggetti
        struct_notifica current_notifica = new Notifiche(this).getNotificaByCode(this.code_centralina);
        // Stored values are applied before any listener is attached, so filling the screen
        // triggers no save; the switch, text and seek bar listeners are all registered further
        // down.
        abilitato.setChecked(current_notifica.abilitato);
        abilitato2.setChecked(current_notifica.abilitato_2);

        dir_n.setChecked(current_notifica.dir_n);
        dir_nne.setChecked(current_notifica.dir_nne);
        dir_ne.setChecked(current_notifica.dir_ne);
        dir_ene.setChecked(current_notifica.dir_ene);
        dir_e.setChecked(current_notifica.dir_e);
        dir_ese.setChecked(current_notifica.dir_ese);
        dir_se.setChecked(current_notifica.dir_se);
        dir_sse.setChecked(current_notifica.dir_sse);
        dir_s.setChecked(current_notifica.dir_s);
        dir_sso.setChecked(current_notifica.dir_sso);
        dir_so.setChecked(current_notifica.dir_so);
        dir_oso.setChecked(current_notifica.dir_oso);
        dir_o.setChecked(current_notifica.dir_o);
        dir_ono.setChecked(current_notifica.dir_ono);
        dir_no.setChecked(current_notifica.dir_no);
        dir_nno.setChecked(current_notifica.dir_nno);

        // Slider and label start from the same stored value, and onProgressChanged keeps them in
        // step from then on.
        intensita.setProgress(current_notifica.intensita);
        text_intensita.setText("Velocità notifica > " + String.valueOf(current_notifica.intensita) + " nodi");
        // Each time is shown as zero-padded HH:MM, e.g. hour 7 and minute 5 give "07:05".
        // salvaNotifiche and TimePickerFragment both split this text on ":" and parse the two
        // halves, so the fields must keep exactly this form.
        ora_inizio1.setText((current_notifica.ora_inizio_1 < 10 ? "0" : "") + String.valueOf(current_notifica.ora_inizio_1) + ":" + (current_notifica.minuto_inizio_1 < 10 ? "0" : "") + String.valueOf(current_notifica.minuto_inizio_1));
        ora_inizio2.setText((current_notifica.ora_inizio_2 < 10 ? "0" : "") + String.valueOf(current_notifica.ora_inizio_2) + ":" + (current_notifica.minuto_inizio_2 < 10 ? "0" : "") + String.valueOf(current_notifica.minuto_inizio_2));
        ora_fine1.setText((current_notifica.ora_fine_1 < 10 ? "0" : "") + String.valueOf(current_notifica.ora_fine_1) + ":" + (current_notifica.minuto_fine_1 < 10 ? "0" : "") + String.valueOf(current_notifica.minuto_fine_1));
        ora_fine2.setText((current_notifica.ora_fine_2 < 10 ? "0" : "") + String.valueOf(current_notifica.ora_fine_2) + ":" + (current_notifica.minuto_fine_2 < 10 ? "0" : "") + String.valueOf(current_notifica.minuto_fine_2));
        // The abilitato switch shows or hides setting1 to setting4 together, and GONE also removes
        // their space from the layout. The same rule is repeated in the switch listener below, so
        // both places must change together.
        if (abilitato.isChecked() == false) {
            setting1.setVisibility(View.GONE);
            setting2.setVisibility(View.GONE);
            setting3.setVisibility(View.GONE);
            setting4.setVisibility(View.GONE);
        } else {
            setting1.setVisibility(View.VISIBLE);
            setting2.setVisibility(View.VISIBLE);
            setting3.setVisibility(View.VISIBLE);
            setting4.setVisibility(View.VISIBLE);
        }
        // abilitato2 controls only setting22, independently of the first switch.
        if (abilitato2.isChecked() == false) {
            setting22.setVisibility(View.GONE);
        } else {
            setting22.setVisibility(View.VISIBLE);
        }

        // Setto il listener ai checkbox
        List<CheckBox> checkbox_dir = new ArrayList<CheckBox>();
        checkbox_dir.add(dir_n);
        checkbox_dir.add(dir_nne);
        checkbox_dir.add(dir_ne);
        checkbox_dir.add(dir_ene);
        checkbox_dir.add(dir_e);
        checkbox_dir.add(dir_ese);
        checkbox_dir.add(dir_se);
        checkbox_dir.add(dir_sse);
        checkbox_dir.add(dir_s);
        checkbox_dir.add(dir_sso);
        checkbox_dir.add(dir_so);
        checkbox_dir.add(dir_oso);
        checkbox_dir.add(dir_o);
        checkbox_dir.add(dir_ono);
        checkbox_dir.add(dir_no);
        checkbox_dir.add(dir_nno);

        for (CheckBox cb : checkbox_dir) {
            // An OnClickListener fires on user taps but not on the setChecked calls above, so each
            // tap saves the whole form once.
            cb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    salvaNotifiche();
                }
            });
        }

        // Setto il listener al TimePicker
        ora_inizio1.addTextChangedListener(new TextWatcher() {
            // Runs after any change to the text, including the write from
            // TimePickerFragment.onTimeSet, which is how a picked time gets saved.
            public void afterTextChanged(Editable s) {
                salvaNotifiche();
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        ora_inizio2.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                salvaNotifiche();
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        ora_fine1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                salvaNotifiche();
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        ora_fine2.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                salvaNotifiche();
            }
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        intensita.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only refreshes the label while dragging, e.g. stopping at 15 shows "Velocità
            // notifica > 15 nodi". Saving waits for onStopTrackingTouch, so one drag writes once
            // rather than on every step.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                text_intensita.setText("Velocità notifica > " + String.valueOf(progress) + " nodi");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {
                salvaNotifiche();
            }
        });

        abilitato.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The switch is read again by id instead of using isChecked; both give the new state
            // here. Visibility is updated first, and the save runs whether the switch was turned
            // on or off.
            public void onCheckedChanged(CompoundButton _this, boolean isChecked) {
                Switch abilitato = (Switch) ImpostaNotificaActivity.this.findViewById(R.id.abilitato);
                RelativeLayout setting1 = (RelativeLayout) ImpostaNotificaActivity.this.findViewById(R.id.setting1);
                RelativeLayout setting2 = (RelativeLayout) ImpostaNotificaActivity.this.findViewById(R.id.setting2);
                RelativeLayout setting3 = (RelativeLayout) ImpostaNotificaActivity.this.findViewById(R.id.setting3);
                RelativeLayout setting4 = (RelativeLayout) ImpostaNotificaActivity.this.findViewById(R.id.setting4);
                if (abilitato.isChecked() == false) {
                    setting1.setVisibility(View.GONE);
                    setting2.setVisibility(View.GONE);
                    setting3.setVisibility(View.GONE);
                    setting4.setVisibility(View.GONE);
                } else {
                    setting1.setVisibility(View.VISIBLE);
                    setting2.setVisibility(View.VISIBLE);
                    setting3.setVisibility(View.VISIBLE);
                    setting4.setVisibility(View.VISIBLE);
                }

                salvaNotifiche();
            }
        });

        abilitato2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Same pattern as the first switch, limited to setting22.
            public void onCheckedChanged(CompoundButton _this, boolean isChecked) {
                Switch abilitato2 = (Switch) ImpostaNotificaActivity.this.findViewById(R.id.abilitato2);
                RelativeLayout setting22 = (RelativeLayout) ImpostaNotificaActivity.this.findViewById(R.id.setting22);
                if (abilitato2.isChecked() == false) {
                    setting22.setVisibility(View.GONE);
                } else {
                    setting22.setVisibility(View.VISIBLE);
                }

                salvaNotifiche();
            }
        });
    }

    /**
     * Builds a complete new struct_notifica from the current widget state rather than patching the
     * stored one, and passes it to Notifiche.insertNotifica. Every field is read, so even a single
     * changed checkbox writes all the values.
     */
    public void salvaNotifiche() {
        // Inserisco i nuovi valori
        struct_notifica notifica = new struct_notifica();
        notifica.abilitato = ((Switch) this.findViewById(R.id.abilitato)).isChecked();
        notifica.abilitato_2 = ((Switch) this.findViewById(R.id.abilitato2)).isChecked();

        TextView ora_inizio1 = (TextView) this.findViewById(R.id.ora_inizio1);
        TextView ora_fine1 = (TextView) this.findViewById(R.id.ora_fine1);
        TextView ora_inizio2 = (TextView) this.findViewById(R.id.ora_inizio2);
        TextView ora_fine2 = (TextView) this.findViewById(R.id.ora_fine2);

        // Parses HH:MM back into numbers, e.g. "07:05" splits into "07" and "05", giving 7 and 5.
        // The text must contain a ":" with digits on both sides, otherwise the index or parseInt
        // throws; onCreate and onTimeSet only write this form.
        String[] oraInizio1 = ora_inizio1.getText().toString().split(":");
        notifica.ora_inizio_1 = Integer.parseInt(oraInizio1[0]);
        notifica.minuto_inizio_1 = Integer.parseInt(oraInizio1[1]);
        String[] oraFine1 = ora_fine1.getText().toString().split(":");
        notifica.ora_fine_1 = Integer.parseInt(oraFine1[0]);
        notifica.minuto_fine_1 = Integer.parseInt(oraFine1[1]);
        String[] oraInizio2 = ora_inizio2.getText().toString().split(":");
        notifica.ora_inizio_2 = Integer.parseInt(oraInizio2[0]);
        notifica.minuto_inizio_2 = Integer.parseInt(oraInizio2[1]);
        String[] oraFine2 = ora_fine2.getText().toString().split(":");
        notifica.ora_fine_2 = Integer.parseInt(oraFine2[0]);
        notifica.minuto_fine_2 = Integer.parseInt(oraFine2[1]);
        // The slider position is stored directly as the speed threshold shown in the label.
        notifica.intensita = ((SeekBar) this.findViewById(R.id.intensita)).getProgress();

        notifica.dir_n = ((CheckBox) this.findViewById(R.id.dir_n)).isChecked();
        notifica.dir_nne = ((CheckBox) this.findViewById(R.id.dir_nne)).isChecked();
        notifica.dir_ne = ((CheckBox) this.findViewById(R.id.dir_ne)).isChecked();
        notifica.dir_ene = ((CheckBox) this.findViewById(R.id.dir_ene)).isChecked();
        notifica.dir_e = ((CheckBox) this.findViewById(R.id.dir_e)).isChecked();
        notifica.dir_ese = ((CheckBox) this.findViewById(R.id.dir_ese)).isChecked();
        notifica.dir_se = ((CheckBox) this.findViewById(R.id.dir_se)).isChecked();
        notifica.dir_sse = ((CheckBox) this.findViewById(R.id.dir_sse)).isChecked();
        notifica.dir_s = ((CheckBox) this.findViewById(R.id.dir_s)).isChecked();
        notifica.dir_sso = ((CheckBox) this.findViewById(R.id.dir_sso)).isChecked();
        notifica.dir_so = ((CheckBox) this.findViewById(R.id.dir_so)).isChecked();
        notifica.dir_oso = ((CheckBox) this.findViewById(R.id.dir_oso)).isChecked();
        notifica.dir_o = ((CheckBox) this.findViewById(R.id.dir_o)).isChecked();
        notifica.dir_ono = ((CheckBox) this.findViewById(R.id.dir_ono)).isChecked();
        notifica.dir_no = ((CheckBox) this.findViewById(R.id.dir_no)).isChecked();
        notifica.dir_nno = ((CheckBox) this.findViewById(R.id.dir_nno)).isChecked();

        // Ties the record to this centralina with the same key that getNotificaByCode used in
        // onCreate.
        notifica.code = this.code_centralina;

        new Notifiche(this).insertNotifica(notifica);
    }

    /**
     * Points current_oraText at this field before show(), because the dialog is built later in
     * TimePickerFragment.onCreateDialog and reads the time from whichever field is current at that
     * point. The four showTimePicker methods differ only in the field they choose.
     */
    public void showTimePicker_ora_inizio1(View v) {
        DialogFragment newFragment = new TimePickerFragment();
        current_oraText = (TextView) this.findViewById(R.id.ora_inizio1);
        newFragment.show(this.getFragmentManager(), "timePicker");
    }

    public void showTimePicker_ora_fine1(View v) {
        DialogFragment newFragment = new TimePickerFragment();
        current_oraText = (TextView) this.findViewById(R.id.ora_fine1);
        newFragment.show(this.getFragmentManager(), "timePicker");
    }

    public void showTimePicker_ora_inizio2(View v) {
        DialogFragment newFragment = new TimePickerFragment();
        current_oraText = (TextView) this.findViewById(R.id.ora_inizio2);
        newFragment.show(this.getFragmentManager(), "timePicker");
    }

    public void showTimePicker_ora_fine2(View v) {
        DialogFragment newFragment = new TimePickerFragment();
        current_oraText = (TextView) this.findViewById(R.id.ora_fine2);
        newFragment.show(this.getFragmentManager(), "timePicker");
    }

    @Override
    public void onDestroy() {
        // This screen keeps MainActivity.active true from onCreate, onStart and onResume, and sets
        // it false on onPause. onStop and onDestroy run after the next screen's onResume, so they
        // leave it.
        super.onDestroy();
    }

    @Override
    public void onPause() {
        MainActivity.active = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        MainActivity.active = true;
        super.onResume();
    }

    @Override
    public void onStart() {
        MainActivity.active = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Static so the framework can recreate it without an enclosing activity instance; it reaches
     * its target field only through the static current_oraText, which must be set before the
     * dialog is created.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Starts the dialog at the field's current HH:MM, e.g. "14:30" opens at hour 14,
            // minute 30, using the device's 12- or 24-hour setting.
            String current_ora = ImpostaNotificaActivity.current_oraText.getText().toString();
            String[] current_ora_arr = current_ora.split(":");
            // Use the time currently shown in the text as the default values for the picker
            int hour = Integer.parseInt(current_ora_arr[0]);
            int minute = Integer.parseInt(current_ora_arr[1]);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * Writes the choice back in the same zero-padded form, e.g. 9 and 0 become "09:00"; the
         * field's TextWatcher then calls salvaNotifiche.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            ImpostaNotificaActivity.current_oraText.setText((hourOfDay < 10 ? "0" : "") + String.valueOf(hourOfDay) + ":" + (minute < 10 ? "0" : "") + String.valueOf(minute));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home button saves once more so the final widget state is stored, then
        // finishes with RESULT_OK and hands back code and prev_view as extras.
        if (id == android.R.id.home) {
            this.salvaNotifiche();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("prev_view", this.prev_view);
            returnIntent.putExtra("code", this.code_centralina);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
