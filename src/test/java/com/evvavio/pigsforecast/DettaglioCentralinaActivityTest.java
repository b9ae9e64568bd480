package com.evvavio.pigsforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.evvavio.pigsforecast.api.struct_notifica;
import com.evvavio.pigsforecast.api.struct_previsione;
import com.evvavio.pigsforecast.db.Centraline;
import com.evvavio.pigsforecast.db.Notifiche;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The station detail, opened from the list, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class DettaglioCentralinaActivityTest extends Banco {
    private final List<ActivityController<?>> aperte = new ArrayList<>();

    @After
    public void chiudiSchermate() {
        for (ActivityController<?> c : aperte)
            c.pause().stop().destroy();
    }

    private <T extends android.app.Activity> T apri(Class<T> classe, Intent intent) {
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(classe, intent).setup();
        aperte.add(c);
        return c.get();
    }

    /** A tap on the station's row in the favourites. */
    private DettaglioCentralinaActivity dettaglio(String code) {
        new Centraline(main).setPreferito(code);
        main.riaggiorna();
        ListView lista = main.findViewById(R.id.lista_centraline);
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            if (((struct_previsione) lista.getAdapter().getItem(i)).code.equals(code))
                lista.performItemClick(null, i, 0);
        return apri(DettaglioCentralinaActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private static String testo(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void mostraLUltimaLetturaEIlPollerLaAggiorna() throws Exception {
        DettaglioCentralinaActivity alfa = dettaglio("AA01");
        assertEquals("Alfa", alfa.getTitle().toString());
        assertEquals("12.5", testo(alfa, R.id.d_nodi));
        assertEquals("N", testo(alfa, R.id.d_direzione));
        assertTrue(testo(alfa, R.id.d_data).matches("\\d\\d:\\d\\d:\\d\\d \\d\\d-\\d\\d-\\d{4}"));
        assertEquals("8.5°C", testo(alfa, R.id.d_temperatura));
        assertEquals(90f, alfa.findViewById(R.id.img_mare).getRotation(), 0);
        assertEquals(180f, alfa.findViewById(R.id.d_bussola).getRotation(), 0);
        ImageView grafico = alfa.findViewById(R.id.grafico);
        ImageView webcam1 = alfa.findViewById(R.id.webcam1);
        ServerStub.finche(() -> grafico.getDrawable() != null && webcam1.getDrawable() != null);

        server.aggiorna(DATI.replace("'velocita':12.5", "'velocita':20"));
        ServerStub.finche(() -> testo(alfa, R.id.d_nodi).equals("20.0"));

        DettaglioCentralinaActivity beta = dettaglio("BB02");
        assertEquals("OFF", testo(beta, R.id.d_nodi));
        assertEquals(View.INVISIBLE, beta.findViewById(R.id.d_temperatura).getVisibility());
    }

    @Test
    public void impostaLaNotificaDallaCampana() {
        DettaglioCentralinaActivity alfa = dettaglio("AA01");
        assertEquals(R.drawable.ic_notifications_none_black_24pd, shadowOf(shadowOf(alfa).getOptionsMenu().findItem(R.id.navigation_alert).getIcon()).getCreatedFromResId());
        shadowOf(alfa).clickMenuItem(R.id.navigation_alert);
        ImpostaNotificaActivity imposta = apri(ImpostaNotificaActivity.class, shadowOf(alfa).getNextStartedActivity());

        assertEquals(View.GONE, imposta.findViewById(R.id.setting4).getVisibility());
        ((Switch) imposta.findViewById(R.id.abilitato)).performClick();
        for (int id : new int[]{R.id.setting1, R.id.setting2, R.id.setting3, R.id.setting4})
            assertEquals(View.VISIBLE, imposta.findViewById(id).getVisibility());
        ((CheckBox) imposta.findViewById(R.id.dir_ne)).performClick();
        SeekBar intensita = imposta.findViewById(R.id.intensita);
        intensita.setProgress(15);
        shadowOf(intensita).getOnSeekBarChangeListener().onStopTrackingTouch(intensita);
        imposta.findViewById(R.id.ora_inizio1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // a picker left open across a rotation writes into the recreated screen
        imposta.findViewById(R.id.ora_fine1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked")
        ActivityController<ImpostaNotificaActivity> ruotata = (ActivityController<ImpostaNotificaActivity>) aperte.get(aperte.size() - 1);
        ruotata.recreate();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(18, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("18:45", testo(ruotata.get(), R.id.ora_fine1));

        struct_notifica salvata = new Notifiche(main).getNotificaByCode("AA01");
        assertTrue(salvata.abilitato);
        assertTrue(salvata.dir_ne);
        assertFalse(salvata.dir_n);
        assertEquals(15, salvata.intensita);
        assertEquals(7, salvata.ora_inizio_1);
        assertEquals(30, salvata.minuto_inizio_1);
        assertEquals(18, salvata.ora_fine_1);

        alfa.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_notifications_black_24dp, shadowOf(shadowOf(alfa).getOptionsMenu().findItem(R.id.navigation_alert).getIcon()).getCreatedFromResId());
    }

    @Test
    public void informazioniDellaCentralina() {
        DettaglioCentralinaActivity alfa = dettaglio("AA01");
        alfa.findViewById(R.id.img_info).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        InfoCentralinaActivity info = apri(InfoCentralinaActivity.class, shadowOf(alfa).getNextStartedActivity());
        assertEquals("Alfa", testo(info, R.id.txt_info_nome));
        assertEquals(View.INVISIBLE, info.findViewById(R.id.info_logo).getVisibility());
        assertEquals("Indirizzo : Rimini Molo 1\n\nTelefono : 0541\n\nE-Mail : a@b.it\n\nAnemometro : http://127.0.0.1:1/anemometro",
                testo(info, R.id.txt_info));
    }

    @Test
    public void pagineMeteo() {
        DettaglioCentralinaActivity alfa = dettaglio("AA01");
        shadowOf(alfa).clickMenuItem(R.id.navigation_meteo);
        MeteoActivity meteo = apri(MeteoActivity.class, shadowOf(alfa).getNextStartedActivity());
        WebView pagina = meteo.findViewById(R.id.wb_meteo);
        assertEquals("<b>wf</b>", shadowOf(pagina).getLastLoadDataWithBaseURL().data);
        BottomNavigationView barra = meteo.findViewById(R.id.navigation);
        barra.setSelectedItemId(R.id.navigation_ilmeteo);
        assertEquals("<b>im</b>", shadowOf(pagina).getLastLoadDataWithBaseURL().data);
        barra.setSelectedItemId(R.id.navigation_windy);
        assertEquals("http://127.0.0.1:1/windy", shadowOf(pagina).getLastLoadedUrl());
        barra.setSelectedItemId(R.id.navigation_windguru);
        assertEquals("http://127.0.0.1:1/guru", shadowOf(pagina).getLastLoadedUrl());

        // back to the detail: it resumes before the pages stop, and the app stays active
        ActivityController<?> dettaglio = aperte.get(0), pagine = aperte.remove(1);
        dettaglio.pause();
        pagine.pause();
        dettaglio.resume();
        pagine.stop().destroy();
        assertTrue(MainActivity.active);
    }

    @Test
    public void webcam() {
        DettaglioCentralinaActivity delta = dettaglio("DD04");
        assertFalse(shadowOf(delta).getOptionsMenu().findItem(R.id.navigation_webcam).isVisible());

        DettaglioCentralinaActivity alfa = dettaglio("AA01");
        shadowOf(alfa).clickMenuItem(R.id.navigation_webcam);
        WebCamActivity una = apri(WebCamActivity.class, shadowOf(alfa).getNextStartedActivity());
        assertEquals("http://127.0.0.1:1/cam1", shadowOf((WebView) una.findViewById(R.id.wb_webcam)).getLastLoadedUrl());
        assertEquals(View.GONE, una.findViewById(R.id.navigation_webcams).getVisibility());

        DettaglioCentralinaActivity beta = dettaglio("BB02");
        shadowOf(beta).clickMenuItem(R.id.navigation_webcam);
        WebCamActivity due = apri(WebCamActivity.class, shadowOf(beta).getNextStartedActivity());
        WebView pagina = due.findViewById(R.id.wb_webcam_margin);
        assertEquals("<i>cam</i>", shadowOf(pagina).getLastLoadDataWithBaseURL().data);
        BottomNavigationView barra = due.findViewById(R.id.navigation_webcams);
        assertEquals(View.VISIBLE, barra.getVisibility());
        barra.setSelectedItemId(R.id.navigation_webcam2);
        assertEquals("http://127.0.0.1:1/cam2", shadowOf(pagina).getLastLoadedUrl());
    }

    @Test
    public void apreLaCentralinaInMappa() {
        DettaglioCentralinaActivity alfa = dettaglio("AA01");
        shadowOf(alfa).clickMenuItem(R.id.navigation_google_map);
        Intent mappa = shadowOf(alfa).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mappa.getAction());
        assertEquals("com.google.android.apps.maps", mappa.getPackage());
        assertEquals("geo:44.07,12.57?q=44.07,12.57(Alfa)", mappa.getDataString());

        // with no maps app the tap opens nothing and the screen stays
        shadowOf(main.getApplication()).checkActivities(true);
        shadowOf(alfa).clickMenuItem(R.id.navigation_google_map);
        assertNull(shadowOf(alfa).getNextStartedActivity());
    }
}
