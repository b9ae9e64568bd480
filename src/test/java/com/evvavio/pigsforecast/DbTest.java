package com.evvavio.pigsforecast;

import static com.evvavio.pigsforecast.api.struct_previsione.converti_compass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvavio.pigsforecast.api.struct_centralina;
import com.evvavio.pigsforecast.api.struct_nazione;
import com.evvavio.pigsforecast.api.struct_notifica;
import com.evvavio.pigsforecast.api.struct_zona;
import com.evvavio.pigsforecast.db.Centraline;
import com.evvavio.pigsforecast.db.MyDb;
import com.evvavio.pigsforecast.db.Nazioni;
import com.evvavio.pigsforecast.db.Notifiche;
import com.evvavio.pigsforecast.db.Zone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/** The database's schema and upserts, and the compass conversion they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DbTest extends Banco {

    private static String colonne(SQLiteDatabase db, String tabella) {
        List<String> nomi = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + tabella + ")", null)) {
            while (c.moveToNext())
                nomi.add(c.getString(1));
        }
        return String.join(",", nomi);
    }

    @Test
    public void creazioneEAggiornamentoDannoLeStesseColonne() {
        SQLiteDatabase nuovo = SQLiteDatabase.create(null);
        new MyDb().CreateDb(nuovo);

        // the three tables as the first versions made them, upgraded from version 5
        SQLiteDatabase vecchio = SQLiteDatabase.create(null);
        vecchio.execSQL("create table notifiche(id INTEGER PRIMARY KEY,code text,abilitato INTEGER,abilitato_2 INTEGER,ora_inizio_1 INTEGER,"
                + "ora_inizio_2 INTEGER,ora_fine_1 INTEGER,ora_fine_2 INTEGER,minuto_inizio_1 INTEGER,minuto_inizio_2 INTEGER,minuto_fine_1 INTEGER,"
                + "minuto_fine_2 INTEGER,dir_n INTEGER,dir_nne INTEGER,dir_ne INTEGER,dir_ene INTEGER,dir_e INTEGER,dir_ese INTEGER,dir_se INTEGER,"
                + "dir_sse INTEGER,dir_s INTEGER,dir_sso INTEGER,dir_so INTEGER,dir_oso INTEGER,dir_ono INTEGER,dir_no INTEGER,dir_nno INTEGER,"
                + "dir_o INTEGER,intensita INTEGER,data_notifica datetime)");
        vecchio.execSQL("create table previsioni(id INTEGER PRIMARY KEY,code text,velocita real,direzione text,data datetime,temperatura real)");
        vecchio.execSQL("create table centraline(id INTEGER PRIMARY KEY,code text,nome text,url_centralina text,webcam1 text,webcam2 text,"
                + "webcam3 text,webcam4 text,video1 text,video2 text,preferito INTEGER,grafico text,direzione_mare text)");
        preferenze().edit().putInt("data_modifica_centralina", 7).commit();
        new MyDb().UpdateDb(vecchio, 5);

        for (String tabella : new String[]{"notifiche", "previsioni", "centraline", "nazioni", "zone"})
            assertEquals(tabella, colonne(nuovo, tabella), colonne(vecchio, tabella));
        assertEquals("id,code,nome,url_centralina,webcam1,webcam2,webcam3,webcam4,video1,video2,preferito,grafico,direzione_mare,"
                + "meteo_windfinder,meteo_ilmeteo,meteo_windy,meteo_windguru,ordine,longitudine,latitudine,ordine_fix,logo,"
                + "id_zona,citta,indirizzo,email,telefono,cellulare,url_web", colonne(vecchio, "centraline"));
        assertTrue(colonne(vecchio, "notifiche").endsWith(",intensita,data_notifica,api_update"));
        assertEquals("id_zona,id_nazione,regione,ordine", colonne(vecchio, "zone"));
        assertEquals("the stations are asked again from the start", 0, preferenze().getInt("data_modifica_centralina", -1));
    }

    @Test
    public void gliUpsertInserisconoUnaVoltaPoiAggiornano() {
        Centraline centraline = new Centraline(main);
        struct_centralina zeta = new struct_centralina();
        zeta.code = "ZZ09";
        zeta.nome = "Zeta";
        centraline.insertCentralina(zeta);
        centraline.setPreferito("AA01");
        centraline.setPreferito("ZZ09");
        centraline.cambia_ordine("ZZ09", 0);
        zeta.nome = "Zeta due";
        centraline.insertCentralina(zeta);
        assertEquals(4, centraline.getCentraline().size());
        List<String> preferiti = new ArrayList<>();
        for (struct_centralina c : centraline.getCentralinePref())
            preferiti.add(c.nome);
        assertEquals("the update keeps preferito and ordine", "[Zeta due, Alfa]", preferiti.toString());

        struct_nazione nazione = new struct_nazione();
        nazione.id_nazione = "fr";
        nazione.nazione = "Francia";
        new Nazioni(main).insertNazione(nazione);
        nazione.nazione = "France";
        new Nazioni(main).insertNazione(nazione);
        assertEquals(3, new Nazioni(main).getNazioni().size());
        assertEquals("France", new Nazioni(main).getNazioneByCode("fr").nazione);

        struct_zona zona = new struct_zona();
        zona.id_zona = "z9";
        zona.id_nazione = "fr";
        zona.regione = "Bretagna";
        new Zone(main).insertZona(zona);
        zona.regione = "Bretagne";
        new Zone(main).insertZona(zona);
        assertEquals(4, new Zone(main).getZone().size());
        assertEquals("France", new Zone(main).getZonaByCode("z9").nazione);
        assertEquals("Bretagne", new Zone(main).getZonaByCode("z9").regione);

        struct_notifica notifica = new struct_notifica();
        notifica.code = "ZZ09";
        notifica.abilitato = true;
        new Notifiche(main).insertNotifica(notifica);
        notifica.intensita = 20;
        new Notifiche(main).insertNotifica(notifica);
        assertEquals(1, new Notifiche(main).getNotifiche().size());
        assertEquals(20, new Notifiche(main).getNotificaByCode("ZZ09").intensita);

        // the lookups by code and the lists above leave no cursor open (other threads' aside)
        List<Throwable> aperti = new ArrayList<>();
        for (Throwable t : aperti())
            for (StackTraceElement e : t.getStackTrace())
                if (t.toString().contains("Cursor") && e.getMethodName().equals("gliUpsertInserisconoUnaVoltaPoiAggiornano"))
                    aperti.add(t);
        assertEquals("[]", aperti.toString());
    }

    /** What is open now; the background threads open and close at the same time. */
    private static List<Throwable> aperti() {
        while (true)
            try {
                return ShadowCloseGuard.getErrors();
            } catch (ConcurrentModificationException e) {
            }
    }

    @Test
    public void convertiCompassConLettereInglesiEItaliane() {
        String[][] coppie = {{"SSW", "SSO"}, {"SW", "SO"}, {"WSW", "OSO"}, {"W", "O"}, {"WNW", "ONO"}, {"NW", "NO"}, {"NNW", "NNO"}};
        for (String[] c : coppie)
            assertEquals(c[0], converti_compass(c[0]), converti_compass(c[1]), 0);
        assertEquals(90, converti_compass("E"), 0);
        assertEquals(180, converti_compass("S"), 0);
        assertEquals(-90, converti_compass("O"), 0);
        assertEquals("unknown text reads as N", 0, converti_compass("n"), 0);
    }
}
