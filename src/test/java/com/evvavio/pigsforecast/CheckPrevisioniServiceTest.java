package com.evvavio.pigsforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evvavio.pigsforecast.api.struct_notifica;
import com.evvavio.pigsforecast.api.struct_previsione;
import com.evvavio.pigsforecast.db.Notifiche;
import com.evvavio.pigsforecast.db.Previsioni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Calendar;
import java.util.List;

/** The background wind check: CheckPrevisioniService's timer, CheckPervisioni's rules, Startup. */
@RunWith(RobolectricTestRunner.class)
public class CheckPrevisioniServiceTest extends Banco {

    /** An enabled alert on Alfa (reading 12.5 kn from N) for the whole day. */
    private static struct_notifica notifica(int intensita) {
        struct_notifica n = new struct_notifica();
        n.code = "AA01";
        n.abilitato = true;
        n.dir_n = true;
        n.intensita = intensita;
        n.ora_inizio_1 = 0;
        n.ora_fine_1 = 23;
        n.minuto_fine_1 = 59;
        return n;
    }

    @Before
    public void senzaSuoneria() {
        // Robolectric makes no Ringtone (getRingtone gives null), so the alerts here play none.
        preferenze().edit().putInt("tipo_suoneria", 0).commit();
    }

    private List<Notification> avvisi() {
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void ilTimerDelServizioSalvaLaLetturaEAvvisa() throws Exception {
        controller.pause().stop();
        preferenze().edit().putString("tempo_sincro", "1").putString("tempo_notifica", "45").commit();
        new Notifiche(main).insertNotifica(notifica(12));
        server.aggiorna(DATI.replace("'velocita':12.5", "'velocita':15"));

        long timer = timer();
        ServiceController<CheckPrevisioniService> servizio = Robolectric.buildService(CheckPrevisioniService.class).create().startCommand(0, 1);
        ServerStub.finche(() -> avvisi().size() > 0);

        assertEquals("Alfa", avvisi().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Vento rilevato 15.0 N", avvisi().get(0).extras.getString(Notification.EXTRA_TEXT));
        struct_previsione lettura = new Previsioni(main).getLastPrevisione("AA01");
        assertEquals(15, lettura.velocita, 0);
        assertEquals(lettura.data.getTime() + 45 * 60000L, new Notifiche(main).getNotificaByCode("AA01").data_notifica.getTime());

        // MainActivity starts the running service again on each create: one timer stays
        servizio.startCommand(0, 2);
        ServerStub.finche(() -> timer() == timer + 1);
    }

    private static long timer() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void nessunAvvisoFuoriDalleRegole() {
        preferenze().edit().putBoolean("raggruppa_notifiche", false).commit();
        new Notifiche(main).insertNotifica(notifica(13));
        CheckPervisioni.cercaPrevisioni(null, main);
        assertEquals("below intensita", 0, avvisi().size());

        struct_notifica altraDirezione = notifica(12);
        altraDirezione.dir_n = false;
        altraDirezione.dir_s = true;
        new Notifiche(main).insertNotifica(altraDirezione);
        CheckPervisioni.cercaPrevisioni(null, main);
        assertEquals("another direction", 0, avvisi().size());

        struct_notifica secondaFascia = notifica(12);
        secondaFascia.ora_inizio_1 = secondaFascia.ora_fine_1 = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
        secondaFascia.minuto_fine_1 = 0;
        secondaFascia.ora_inizio_2 = 0;
        secondaFascia.ora_fine_2 = 23;
        secondaFascia.minuto_fine_2 = 59;
        new Notifiche(main).insertNotifica(secondaFascia);
        CheckPervisioni.cercaPrevisioni(null, main);
        assertEquals("outside the first window, second not enabled", 0, avvisi().size());

        secondaFascia.abilitato_2 = true;
        new Notifiche(main).insertNotifica(secondaFascia);
        CheckPervisioni.cercaPrevisioni(null, main);
        assertEquals("inside the enabled second window", 1, avvisi().size());

        CheckPervisioni.cercaPrevisioni(null, main);
        assertEquals("reading older than data_notifica", 1, avvisi().size());
    }

    @Test
    public void senzaRaggruppamentoOgniAvvisoHaUnNuovoId() throws Exception {
        preferenze().edit().putString("tempo_notifica", "0").commit();
        new Notifiche(main).insertNotifica(notifica(12));
        CheckPervisioni.cercaPrevisioni(null, main);
        server.aggiorna(DATI.replace("'minuti':3}", "'minuti':1}"));
        CheckPervisioni.cercaPrevisioni(null, main);
        assertEquals("grouped: the newer alert replaces the last", 1, avvisi().size());

        preferenze().edit().putBoolean("raggruppa_notifiche", false).commit();
        server.aggiorna(DATI.replace("'minuti':3}", "'minuti':0}"));
        CheckPervisioni.cercaPrevisioni(null, main);
        assertEquals(2, avvisi().size());
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotEquals(manager.getActiveNotifications()[0].getId(), manager.getActiveNotifications()[1].getId());
    }

    @Test
    public void startupAvviaIlServizioPerEntrambeLeAzioni() {
        for (String azione : new String[]{Intent.ACTION_BOOT_COMPLETED, "com.evvavio.pigsforecast.END_CHECK_SERVICE"}) {
            shadowOf(main.getApplication()).clearStartedServices();
            main.sendBroadcast(new Intent(azione));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(azione, CheckPrevisioniService.class.getName(),
                    shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        }
    }
}
