package com.evvavio.pigsforecast;

import android.content.SharedPreferences;

import com.evvavio.pigsforecast.db.Previsioni;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

/**
 * Test bench: the stub server with dati(), then MainActivity as the app starts it (the database
 * helpers read MainActivity.my), waiting for its first sync.
 */
public abstract class Banco {
    /**
     * Two nations, three zones (one empty), four stations (one deleted), readings of 3 and 240
     * minutes; Alfa has one webcam page, Beta a markup one and a second page, Delta none.
     */
    public static final String DATI = "{'nazioni':[{'id_nazione':'it','nazione':'Italia','ordine':1,'data_modifica':5},"
            + "{'id_nazione':'hr','nazione':'Croazia','ordine':2,'data_modifica':5}],"
            + "'zone':[{'id_zona':'z1','id_nazione':'it','regione':'Romagna','ordine':1,'data_modifica':5},"
            + "{'id_zona':'z2','id_nazione':'hr','regione':'Istria','ordine':2,'data_modifica':5},"
            + "{'id_zona':'z3','id_nazione':'it','regione':'Vuota','ordine':3,'data_modifica':5}],"
            + "'centraline':[" + centralina("AA01", "Alfa", "z1", "'video1':'http://127.0.0.1:1/cam1','video2':''") + ","
            + centralina("BB02", "Beta", "z2", "'video1':'<i>cam</i>','video2':'http://127.0.0.1:1/cam2'") + ","
            + centralina("DD04", "Delta", "z1", "'video1':'','video2':''") + ","
            + "{'code':'CC03','nome':'Gamma','id_zona':'z1','deleted':'1','data_modifica':6}],"
            + "'previsioni':[{'code':'AA01','velocita':12.5,'direzione':'N','temperatura':8.5,'minuti':3},"
            + "{'code':'BB02','velocita':7,'direzione':'SSW','temperatura':0,'minuti':240}]}";

    protected ServerStub server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    public static String centralina(String code, String nome, String zona, String altro) {
        return "{'code':'" + code + "','nome':'" + nome + "','id_zona':'" + zona + "','deleted':'0','data_modifica':6,"
                + "'latitudine':'44.07','longitudine':'12.57','direzione_mare':'E','ordine':" + Integer.parseInt(code.substring(2)) + ","
                + "'grafico':'{server}/img/grafico.png','webcam1':'{server}/img/webcam.png','logo':'',"
                + "'meteo_windfinder':'<b>wf</b>','meteo_ilmeteo':'<b>im</b>','meteo_windy':'http://127.0.0.1:1/windy',"
                + "'meteo_windguru':'http://127.0.0.1:1/guru','citta':'Rimini','indirizzo':'Molo 1','telefono':'0541',"
                + "'cellulare':'','email':'a@b.it','url_web':'','url_centralina':'http://127.0.0.1:1/anemometro'," + altro + "}";
    }

    protected String dati() {
        return DATI;
    }

    @Before
    public void avvia() throws IOException {
        server = new ServerStub(dati());
        MainActivity.menu_select = "0";
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // the sync is over when the stations' data_modifica is kept and Beta's reading stored
        ServerStub.finche(() -> preferenze().getInt("data_modifica_centralina", 0) > 0
                && !new Previsioni(main).getLastPrevisione("BB02").code.equals(""));
    }

    @After
    public void chiudi() {
        controller.pause().stop().destroy();
        server.close();
    }

    protected SharedPreferences preferenze() {
        return main.getSharedPreferences("UserInfo", 0);
    }
}
