/*
 * Wraps remote calls made through CallWebService. Each method builds a fresh list of named
 * struct_param values and sends it under a dotted method name. It then either returns the call's
 * boolean outcome or turns the returned JSONArray into a list of struct_* objects. No state is
 * shared between calls: every method creates its own CallWebService and parameter list, so the
 * methods can be called in any order. Parsing is lenient: each JSON field is read in its own try
 * block, so a missing or mistyped field keeps the default from the struct's declaration instead of
 * dropping the item, and any failure while walking the array returns the items gathered so far.
 */
package com.evvavio.pigsforecast.api;

import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class myApi {

    String URL = "https://www.windstation.example/v1/api.php?wsdl";
    String NAMESPACE = "https://www.windstation.example";
    String SOAP_ACTION = "https://www.windstation.example";

    /**
     * Sends only the device token under "dispositivi.aggiorna"; the result is whatever boolean
     * CallWebService reports for that call.
     */
    public boolean aggiornaDispositivo(String token)
    {
        CallWebService ws = new CallWebService();
        List<struct_param> list_keys = new ArrayList<struct_param>();
        list_keys.add(new struct_param("token", token));
        return ws.getResponseBoolJson("dispositivi.aggiorna", list_keys);
    }

    /**
     * Sends the notification settings for this device under "dispositivi.setSettings". Besides
     * token and minuti, it always adds tipo as the fixed string "android" and versione as the
     * device's SDK level from Build.VERSION.SDK_INT. The int values go through the int constructor
     * of struct_param and the strings through the String one.
     */
    public boolean aggiornaImpostazioni(String token, int minuti)
    {
        CallWebService ws = new CallWebService();
        List<struct_param> list_keys = new ArrayList<struct_param>();
        list_keys.add(new struct_param("token", token));
        list_keys.add(new struct_param("minuti", minuti));
        list_keys.add(new struct_param("tipo", "android"));
        list_keys.add(new struct_param("versione", Build.VERSION.SDK_INT));
        return ws.getResponseBoolJson("dispositivi.setSettings", list_keys);
    }

    /**
     * Sends one notification rule under "notifiche.aggiungiNotifica". struct_param carries only a
     * String or an int, so every boolean is flattened to 1 when true and 0 when false. Times go as
     * separate hour and minute ints for two windows, each window with its own enable flag.
     * notifica must not be null, because its fields are read directly. Its id, api_update and
     * data_notifica fields are not sent.
     */
    public boolean aggiornaNotifica(String token, struct_notifica notifica)
    {
        CallWebService ws = new CallWebService();
        List<struct_param> list_keys = new ArrayList<struct_param>();

        list_keys.add(new struct_param("token", token));
        list_keys.add(new struct_param("code", notifica.code));
        list_keys.add(new struct_param("abilitato", notifica.abilitato?1:0));
        list_keys.add(new struct_param("abilitato_2", notifica.abilitato_2?1:0));
        list_keys.add(new struct_param("ora_inizio_1", notifica.ora_inizio_1));
        list_keys.add(new struct_param("ora_inizio_2", notifica.ora_inizio_2));
        list_keys.add(new struct_param("ora_fine_1", notifica.ora_fine_1));
        list_keys.add(new struct_param("ora_fine_2", notifica.ora_fine_2));
        list_keys.add(new struct_param("minuto_inizio_1", notifica.minuto_inizio_1));
        list_keys.add(new struct_param("minuto_inizio_2", notifica.minuto_inizio_2));
        list_keys.add(new struct_param("minuto_fine_1", notifica.minuto_fine_1));
        list_keys.add(new struct_param("minuto_fine_2", notifica.minuto_fine_2));
        // Sixteen compass-point flags follow, one parameter each, named by the abbreviation
        // without the dir_ prefix; they are added in this order, with o last after nno.
        list_keys.add(new struct_param("n", notifica.dir_n?1:0));
        list_keys.add(new struct_param("nne", notifica.dir_nne?1:0));
        list_keys.add(new struct_param("ne", notifica.dir_ne?1:0));
        list_keys.add(new struct_param("ene", notifica.dir_ene?1:0));
        list_keys.add(new struct_param("e", notifica.dir_e?1:0));
        list_keys.add(new struct_param("ese", notifica.dir_ese?1:0));
        list_keys.add(new struct_param("se", notifica.dir_se?1:0));
        list_keys.add(new struct_param("sse", notifica.dir_sse?1:0));
        list_keys.add(new struct_param("s", notifica.dir_s?1:0));
        list_keys.add(new struct_param("sso", notifica.dir_sso?1:0));
        list_keys.add(new struct_param("so", notifica.dir_so?1:0));
        list_keys.add(new struct_param("oso", notifica.dir_oso?1:0));
        list_keys.add(new struct_param("ono", notifica.dir_ono?1:0));
        list_keys.add(new struct_param("no", notifica.dir_no?1:0));
        list_keys.add(new struct_param("nno", notifica.dir_nno?1:0));
        list_keys.add(new struct_param("o", notifica.dir_o?1:0));

        // intensita goes as a plain int; a fresh struct_notifica starts it at 12.
        list_keys.add(new struct_param("intensita", notifica.intensita));

        return ws.getResponseBoolJson("notifiche.aggiungiNotifica", list_keys);
    }

    /**
     * Fetches forecasts for the given station codes under "previsioni.getPrevisioni" and returns
     * one struct_previsione per element of the returned array, in array order. codes must not be
     * null; an empty list sends an empty codes string.
     */
    public List<struct_previsione> getPrevisioni(List<String> codes)
    {
        CallWebService ws = new CallWebService();
        List<struct_param> list_keys = new ArrayList<struct_param>();
        struct_param param = new struct_param();

        // Joins the codes with ';', adding a separator only once codici is non-empty. For example,
        // ["A","B","C"] gives "A;B;C", and ["", "B"] gives just "B" because the empty first code
        // leaves codici empty. The parameter is built with the no-argument struct_param, so its
        // value_int keeps -99.
        String codici = "";
        param.nome = "codes";
        for(String code : codes)
        {
            if(!codici.equals("")) codici += ";";
            codici += code;
        }
        param.value = codici;
        list_keys.add(param);

        JSONArray jResults = ws.getResponseJson("previsioni.getPrevisioni", list_keys);

        List<struct_previsione> lst_previsioni = new ArrayList<struct_previsione>();

        // If jResults is null, jResults.length() throws and this outer catch returns the still
        // empty list; anything else escaping the inner catches likewise ends the loop, keeping the
        // items already added.
        try
        {
            for(int x = 0, l = jResults.length(); x < l; x++)
            {
                // Starts from an empty object so that, if element x is not an object, every field
                // read below fails and the item is still added with all its defaults.
                JSONObject o = new JSONObject();
                try
                {
                    o = jResults.getJSONObject(x);
                }
                catch (Exception ee) {}

                struct_previsione per = new struct_previsione();

                try
                {
                    // A missing code or direzione keeps "", and a missing or non-numeric velocita
                    // or temperatura keeps 0.
                    per.code = o.getString("code");
                }
                catch (Exception ee) {}

                try
                {
                    per.velocita = o.getDouble("velocita");
                }
                catch (Exception ee) {}

                try
                {
                    per.direzione = o.getString("direzione");
                }
                catch (Exception ee) {}

                // getString can return the text "null" for a JSON null; both fields are reset to
                // "" so that case looks the same as a missing key.
                if(per.code.equals("null")) per.code = "";
                if(per.direzione.equals("null")) per.direzione = "";


                try
                {
                    // Expects "year-month-day hour:minute:second" with one space between date and
                    // time. Calendar months count from 0, so the month is reduced by one (7
                    // becomes 6). Milliseconds are not set and keep the value from the moment
                    // getInstance ran, and the default time zone applies. Any split or parse
                    // failure skips the assignment, so data keeps the struct's creation time.
                    String[] data = o.getString("data").split(" ");
                    String[] s_data = data[0].split("-");
                    String[] s_ora = data[1].split(":");

                    Calendar c_date = Calendar.getInstance();
                    c_date.set(Calendar.YEAR, Integer.parseInt(s_data[0]));
                    c_date.set(Calendar.MONTH, Integer.parseInt(s_data[1]) - 1);
                    c_date.set(Calendar.DATE, Integer.parseInt(s_data[2]));
                    c_date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s_ora[0]));
                    c_date.set(Calendar.MINUTE, Integer.parseInt(s_ora[1]));
                    c_date.set(Calendar.SECOND, Integer.parseInt(s_ora[2]));

                    per.data = c_date.getTime();
                }
                catch (Exception ee) {}


                try
                {
                    per.temperatura = o.getDouble("temperatura");
                }
                catch (Exception ee) {}

                lst_previsioni.add(per);
            }
        }
        catch (Exception e) {}

        return lst_previsioni;
    }

    /**
     * Fetches stations under "centraline.getCentraline", sending data_modifica as an int
     * parameter, and maps each array element to a struct_centralina in array order. It follows the
     * same lenient pattern as getPrevisioni, so one bad field never costs the whole station.
     */
    public List<struct_centralina> getCentraline(int data_modifica)
    {
        CallWebService ws = new CallWebService();
        List<struct_param> list_keys = new ArrayList<struct_param>();
        struct_param param = new struct_param();

        param.nome = "data_modifica";
        param.value_int = data_modifica;
        list_keys.add(param);

        JSONArray jResults = ws.getResponseJson("centraline.getCentraline", list_keys);

        List<struct_centralina> lst_centraline = new ArrayList<struct_centralina>();

        try
        {
            for(int x = 0, l = jResults.length(); x < l; x++)
            {
                JSONObject o = new JSONObject();
                try
                {
                    o = jResults.getJSONObject(x);
                }
                catch (Exception ee) {}
                struct_centralina cen = new struct_centralina();

                try
                {
                    cen.code = o.getString("code");
                }
                catch (Exception ee) {}
                try
                {
                    cen.nome = o.getString("nome");
                }
                catch (Exception ee) {}
                try
                {
                    cen.url_centralina = o.getString("url_centralina");
                }
                catch (Exception ee) {}

                try
                {
                    cen.video1 = o.getString("video1");
                }
                catch (Exception ee) {}
                try
                {
                    cen.video2 = o.getString("video2");
                }
                catch (Exception ee) {}

                try
                {
                    cen.webcam1 = o.getString("webcam1");
                }
                catch (Exception ee) {}
                try
                {
                    cen.webcam2 = o.getString("webcam2");
                }
                catch (Exception ee) {}
                try
                {
                    cen.webcam3 = o.getString("webcam3");
                }
                catch (Exception ee) {}
                try
                {
                    cen.webcam4 = o.getString("webcam4");
                }
                catch (Exception ee) {}

                try
                {
                    cen.grafico = o.getString("grafico");
                }
                catch (Exception ee) {}
                try
                {
                    cen.direzione_mare = o.getString("direzione_mare");
                }
                catch (Exception ee) {}

                try
                {
                    // deleted becomes true only for the exact text "1"; "0", any other text or a
                    // missing key leave it false.
                    cen.deleted = o.getString("deleted").equals("1");
                }
                catch (Exception ee) {}

                try
                {
                    cen.meteo_windfinder = o.getString("meteo_windfinder");
                }
                catch (Exception ee) {}
                try
                {
                    cen.meteo_ilmeteo = o.getString("meteo_ilmeteo");
                }
                catch (Exception ee) {}
                try
                {
                    cen.meteo_windy = o.getString("meteo_windy");
                }
                catch (Exception ee) {}
                try
                {
                    cen.meteo_windguru = o.getString("meteo_windguru");
                }
                catch (Exception ee) {}

                try
                {
                    cen.latitudine = o.getString("latitudine");
                }
                catch (Exception ee) {}

                try
                {
                    cen.longitudine = o.getString("longitudine");
                }
                catch (Exception ee) {}

                try
                {
                    cen.logo = o.getString("logo");
                }
                catch (Exception ee) {}

                try
                {
                    // The JSON key ordine fills ordine_fix; an absent or non-integer value keeps
                    // 0.
                    cen.ordine_fix = o.getInt("ordine");
                }
                catch (Exception ee) {}

                try
                {
                    cen.data_modifica = o.getInt("data_modifica");
                }
                catch (Exception ee) {}

                try
                {
                    cen.id_zona = o.getString("id_zona");
                }
                catch (Exception ee) {}

                try
                {
                    cen.citta = o.getString("citta");
                }
                catch (Exception ee) {}

                try
                {
                    cen.indirizzo = o.getString("indirizzo");
                }
                catch (Exception ee) {}

                try
                {
                    cen.email = o.getString("email");
                }
                catch (Exception ee) {}

                try
                {
                    cen.telefono = o.getString("telefono");
                }
                catch (Exception ee) {}

                try
                {
                    cen.cellulare = o.getString("cellulare");
                }
                catch (Exception ee) {}

                try
                {
                    cen.url_web = o.getString("url_web");
                }
                catch (Exception ee) {}


                // Text fields that came back as the string "null" are reset to "", so they match
                // the unset default.
                if(cen.code.equals("null")) cen.code = "";
                if(cen.nome.equals("null")) cen.nome = "";
                if(cen.url_centralina.equals("null")) cen.url_centralina = "";
                if(cen.video1.equals("null")) cen.video1 = "";
                if(cen.video2.equals("null")) cen.video2 = "";
                if(cen.webcam1.equals("null")) cen.webcam1 = "";
                if(cen.webcam2.equals("null")) cen.webcam2 = "";
                if(cen.webcam3.equals("null")) cen.webcam3 = "";
                if(cen.webcam4.equals("null")) cen.webcam4 = "";
                if(cen.grafico.equals("null")) cen.grafico = "";
                if(cen.direzione_mare.equals("null")) cen.direzione_mare = "";

                if(cen.meteo_windfinder.equals("null")) cen.meteo_windfinder = "";
                if(cen.meteo_ilmeteo.equals("null")) cen.meteo_ilmeteo = "";
                if(cen.meteo_windy.equals("null")) cen.meteo_windy = "";
                if(cen.meteo_windguru.equals("null")) cen.meteo_windguru = "";

                if(cen.id_zona.equals("null")) cen.id_zona = "";
                if(cen.citta.equals("null")) cen.citta = "";
                if(cen.indirizzo.equals("null")) cen.indirizzo = "";
                if(cen.email.equals("null")) cen.email = "";
                if(cen.telefono.equals("null")) cen.telefono = "";
                if(cen.cellulare.equals("null")) cen.cellulare = "";
                if(cen.url_web.equals("null")) cen.url_web = "";

                lst_centraline.add(cen);
            }
        }
        catch (Exception e) {}

        return lst_centraline;
    }

    /**
     * Fetches countries under "nazioni.getNazioni" with data_modifica as an int parameter. Unlike
     * getCentraline, it stores the string fields exactly as returned, with no "null" replacement.
     */
    public List<struct_nazione> getNazioni(int data_modifica)
    {
        CallWebService ws = new CallWebService();
        List<struct_param> list_keys = new ArrayList<struct_param>();
        struct_param param = new struct_param();

        param.nome = "data_modifica";
        param.value_int = data_modifica;
        list_keys.add(param);

        JSONArray jResults = ws.getResponseJson("nazioni.getNazioni", list_keys);

        List<struct_nazione> lst_nazioni = new ArrayList<struct_nazione>();

        try
        {
            for(int x = 0, l = jResults.length(); x < l; x++)
            {
                JSONObject o = new JSONObject();
                try
                {
                    o = jResults.getJSONObject(x);
                }
                catch (Exception ee) {}
                struct_nazione naz = new struct_nazione();

                try
                {
                    naz.id_nazione = o.getString("id_nazione");
                }
                catch (Exception ee) {}

                try
                {
                    naz.nazione = o.getString("nazione");
                }
                catch (Exception ee) {}

                try
                {
                    // A missing or non-integer ordine keeps struct_nazione's default of 12.
                    naz.ordine = o.getInt("ordine");
                }
                catch (Exception ee) {}

                try
                {
                    naz.data_modifica = o.getInt("data_modifica");
                }
                catch (Exception ee) {}

                lst_nazioni.add(naz);
            }
        }
        catch (Exception e) {}

        return lst_nazioni;
    }

    /**
     * Fetches zones under "zone.getZone" in the same way as getNazioni; the nazione field of
     * struct_zona is not filled here.
     */
    public List<struct_zona> getZone(int data_modifica)
    {
        CallWebService ws = new CallWebService();
        List<struct_param> list_keys = new ArrayList<struct_param>();
        struct_param param = new struct_param();

        param.nome = "data_modifica";
        param.value_int = data_modifica;
        list_keys.add(param);

        JSONArray jResults = ws.getResponseJson("zone.getZone", list_keys);

        List<struct_zona> lst_zone = new ArrayList<struct_zona>();

        try
        {
            for(int x = 0, l = jResults.length(); x < l; x++)
            {
                JSONObject o = new JSONObject();
                try
                {
                    o = jResults.getJSONObject(x);
                }
                catch (Exception ee) {}
                struct_zona zon = new struct_zona();

                try
                {
                    zon.id_zona = o.getString("id_zona");
                }
                catch (Exception ee) {}

                try
                {
                    zon.id_nazione = o.getString("id_nazione");
                }
                catch (Exception ee) {}

                try
                {
                    zon.regione = o.getString("regione");
                }
                catch (Exception ee) {}

                try
                {
                    // A missing or non-integer ordine keeps struct_zona's default of 12.
                    zon.ordine = o.getInt("ordine");
                }
                catch (Exception ee) {}

                try
                {
                    zon.data_modifica = o.getInt("data_modifica");
                }
                catch (Exception ee) {}

                lst_zone.add(zon);
            }
        }
        catch (Exception e) {}

        return lst_zone;
    }
}
