/*
 * Holds one zone record built by myApi.getZone, linked to a country through id_nazione.
 */
package com.evvavio.pigsforecast.api;

public class struct_zona
{

    public String id_zona      = "";
    public String id_nazione   = "";
    public String regione      = "";
    public int ordine          = 12;
    public int data_modifica   = 0;
    /**
     * getZone does not fill this field; it stays "".
     */
    public String nazione      = "";

}
