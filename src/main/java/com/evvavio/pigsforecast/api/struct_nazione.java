/*
 * Holds one country record built by myApi.getNazioni.
 */
package com.evvavio.pigsforecast.api;

public class struct_nazione
{
    public String id_nazione   = "";
    public String nazione      = "";
    public int ordine          = 12;
    public int data_modifica   = 0;
}
