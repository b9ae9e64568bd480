/*
 * Holds one station record as filled by myApi.getCentraline. Every text field starts as "" and
 * every number as 0. getCentraline also turns a returned "null" text into "" for most text fields.
 */
package com.evvavio.pigsforecast.api;

public class struct_centralina
{
    public String code = "";
    public String nome = "";
    public String url_centralina = "";
    public String webcam1 = "";
    public String webcam2 = "";
    public String webcam3 = "";
    public String webcam4 = "";
    public String video1 = "";
    public String video2 = "";
    /**
     * getCentraline does not set preferita; it stays false unless other code sets it.
     */
    public boolean preferita = false;
    public String grafico = "";
    public String direzione_mare = "";
    public boolean deleted = false;
    public String meteo_windfinder = "";
    public String meteo_ilmeteo = "";
    public String meteo_windy = "";
    public String meteo_windguru = "";
    public int data_modifica = 0;
    public String latitudine = "";
    public String longitudine = "";
    public String logo = "";
    /**
     * Receives the JSON key ordine in getCentraline.
     */
    public int ordine_fix = 0;
    public String id_zona = "";
    public String citta = "";
    public String indirizzo = "";
    public String email = "";
    public String telefono = "";
    public String cellulare = "";
    public String url_web = "";
}
