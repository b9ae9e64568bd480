/*
 * Covers the jobs that go through the stub forecast server: the first sync and a later one that
 * drops a deleted station, saving an alert, resending pending alerts, and sending changed
 * settings. The dati override brings back a station that the shared data marks as deleted, so
 * Gamma is listed after the first sync. Results are checked through the list rows, the lines the
 * server prints and the api_update and setting_update flags. The righe helper here is also used by
 * MainActivityTest.
 */
package com.evvavio.pigsforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.evvavio.pigsforecast.api.struct_previsione;
import com.evvavio.pigsforecast.db.Notifiche;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The jobs that cross the forecast server: the first sync, an alert saved, a setting changed. */
@RunWith(RobolectricTestRunner.class)
public class SincroniaTest extends Banco {

    @Override
    protected String dati() {
        // Sets the deleted flag to '0' and adds coordinates. The other stations' lists are
        // unchanged; only Gamma is added.
        return DATI.replace("'deleted':'1'", "'deleted':'0','latitudine':'44','longitudine':'12'");
    }

    /**
     * Header items have an empty nome and are written as "== nation : region". Station items are
     * written as their name.
     */
    static List<String> righe(MainActivity main) {
        ListView lista = main.findViewById(R.id.lista_centraline);
        List<String> righe = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            struct_previsione p = (struct_previsione) lista.getAdapter().getItem(i);
            righe.add(p.nome.equals("") ? "== " + p.zona.nazione + " : " + p.zona.regione : p.nome);
        }
        return righe;
    }

    @Test
    public void laPrimaSincroniaRiempieLeListe() throws Exception {
        shadowOf(main).clickMenuItem(R.id.navigation_tutte);
        assertEquals("[== Italia : Romagna, Gamma, Alfa, Delta, == Croazia : Istria, Beta]", righe(main).toString());

        ListView lista = main.findViewById(R.id.lista_centraline);
        // Position 5 is Beta, the last row under the Istria header.
        lista.getAdapter().getView(5, null, lista).findViewById(R.id.preferito).performClick();
        shadowOf(main).clickMenuItem(R.id.navigation_preferiti);
        assertEquals("[Beta]", righe(main).toString());

        // Gamma deleted later: the next start asks for what changed since and drops it
        chiudi();
        // The new server starts from the shared data, where Gamma is deleted, with one
        // data_modifica raised from 6 to 9. That makes the change newer than the first sync, so
        // the next start receives it.
        server = new ServerStub(DATI.replace("'data_modifica':6}", "'data_modifica':9}"));
        // main is swapped for the new activity so righe and the base class's helpers use the
        // restarted screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(main).clickMenuItem(R.id.navigation_tutte);
        // The sync runs in the background, so the main looper is idled until Gamma is gone.
        ServerStub.finche(() -> !righe(main).contains("Gamma"));
        assertEquals("[== Italia : Romagna, Alfa, Delta, == Croazia : Istria, Beta]", righe(main).toString());
    }

    private ActivityController<ImpostaNotificaActivity> impostaNotifica(String code) {
        Intent i = new Intent(main, ImpostaNotificaActivity.class).putExtra("code", code).putExtra("prev_view", "0");
        return Robolectric.buildActivity(ImpostaNotificaActivity.class, i).setup();
    }

    @Test
    public void unaNotificaSalvataArrivaAlServer() throws Exception {
        ActivityController<ImpostaNotificaActivity> schermo = impostaNotifica("AA01");
        ((Switch) schermo.get().findViewById(R.id.abilitato)).performClick();
        // The accepted line must hold the code, abilitato "1" and this device's token.
        assertTrue(server.riga("notifiche.aggiungiNotifica tenuto", "\"code\": \"AA01\"", "\"abilitato\": \"1\"", main.getToken()) != null);
        ServerStub.finche(() -> new Notifiche(main).getNotificaByCode("AA01").api_update);
        schermo.pause().stop().destroy();

        // BB02's code is renamed on the server, so the server refuses the save of BB02's alert.
        server.aggiorna(DATI.replace("'code':'BB02'", "'code':'XX'"));
        schermo = impostaNotifica("BB02");
        ((Switch) schermo.get().findViewById(R.id.abilitato)).performClick();
        server.riga("notifiche.aggiungiNotifica rifiutato", "\"code\": \"BB02\"");
        // The pause lets the refused send finish, so the false flag checked next is its final
        // result and not just a send still running.
        Thread.sleep(300);
        assertFalse(new Notifiche(main).getNotificaByCode("BB02").api_update);
        schermo.pause().stop().destroy();

        // a start sends every pending alert at once, each on its own thread: all are marked sent
        server.aggiorna(dati());
        SQLiteDatabase db = new Notifiche(main).getWritableDatabase();
        // Every stored alert is marked unsent, and two more unsent rows are added, so several
        // sends run at the same time.
        db.execSQL("UPDATE notifiche SET api_update = 0");
        for (String code : new String[]{"CC03", "DD04"})
            db.execSQL("INSERT INTO notifiche (code, abilitato, api_update) VALUES (?, 1, 0)", new Object[]{code});
        db.close();
        new Notifiche(main).updateNotifiche();
        // Passes only when every pending row has been marked sent, including those sent alongside
        // others.
        ServerStub.finche(() -> new Notifiche(main).getNotificheUpdate().isEmpty());
    }

    @Test
    public void unaImpostazioneArrivaAlServer() throws Exception {
        ActivityController<SettingsActivity> schermo = Robolectric.buildActivity(SettingsActivity.class).setup();
        // the saves of the spinners' first selection send the settings too: let them end first,
        // since a send that ends sets setting_update and the next save then sends nothing
        ServerStub.finche(() -> preferenze().getBoolean("setting_update", false));
        Thread.sleep(500);
        ((EditText) schermo.get().findViewById(R.id.tempo_notifica)).setText("45");
        // Changing the minutes must send the settings again with "45".
        server.riga("dispositivi.setSettings tenuto", "\"minuti\": \"45\"");
        ServerStub.finche(() -> preferenze().getBoolean("setting_update", false));
        schermo.pause().stop().destroy();
    }
}
