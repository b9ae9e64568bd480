/*
 * Holds one notification rule, which myApi.aggiornaNotifica sends field by field with booleans as
 * 1 or 0. A fresh rule has two windows of 9:00 to 20:00, both disabled, no compass direction
 * selected and intensita 12.
 */
package com.evvavio.pigsforecast.api;

import java.util.Date;

public class struct_notifica
{
    public struct_notifica()
    {
    }

    public String id = "";
    public String code = "";
    public boolean abilitato = false;
    public boolean abilitato_2 = false;
    /**
     * Hours and minutes are separate ints: window 1 uses the _1 fields and window 2 the _2 fields.
     */
    public int ora_inizio_1 = 9;
    public int ora_inizio_2 = 9;
    public int ora_fine_1 = 20;
    public int ora_fine_2 = 20;
    public int minuto_inizio_1 = 0;
    public int minuto_inizio_2 = 0;
    public int minuto_fine_1 = 0;
    public int minuto_fine_2 = 0;
    public boolean dir_n = false;
    public boolean dir_nne = false;
    public boolean dir_ne = false;
    public boolean dir_ene = false;
    public boolean dir_e = false;
    public boolean dir_ese = false;
    public boolean dir_se = false;
    public boolean dir_sse = false;
    public boolean dir_s = false;
    public boolean dir_sso = false;
    public boolean dir_so = false;
    public boolean dir_oso = false;
    public boolean dir_ono = false;
    public boolean dir_no = false;
    public boolean dir_nno = false;
    public boolean dir_o = false;
    public int intensita = 12;
    /**
     * aggiornaNotifica sends neither api_update nor data_notifica; data_notifica defaults to the
     * moment the object is created.
     */
    public boolean api_update = true;
    public Date data_notifica = new Date();
}
