/*
 * Holds one forecast item filled by myApi.getPrevisioni (code, velocita, direzione, data and
 * temperatura). Static helpers turn a compass abbreviation into an angle in degrees. getPrevisioni
 * leaves the other fields at their defaults.
 */
package com.evvavio.pigsforecast.api;

import java.util.Date;

public class struct_previsione
{
    public struct_previsione()
    {
    }

    public String code = "";
    public String nome = "";
    public double velocita = 0;
    public float direzione_gradi = 0;
    public String direzione = "";
    /**
     * Defaults to the creation time and keeps it when the returned date cannot be parsed.
     */
    public Date data = new Date();
    public double temperatura = 0;
    public boolean preferito = false;
    public boolean allarme = false;
    public boolean api_update = false;

    public struct_zona zona = new struct_zona();

    /**
     * Adds 180 to the angle of s, giving the opposite bearing: "E" at 90 becomes 270, and "W" at
     * -90 becomes 90.
     */
    public static double converti_compass_inv(String s)
    {
        return converti_compass(s) + 180;
    }

    /**
     * Accepts both W and O spellings for the western points. N through S, plus SSW/SSO, map to 0
     * up to 202.5, and the other western points to negative angles from -135 to -22.5. Unknown or
     * lowercase text returns 0, the same as "N", and a null s throws. Every test runs, but since
     * the labels differ at most one matches.
     */
    public static double converti_compass(String s)
    {
        double gradi = 0;
        if(s.equals("N")) gradi = 0;
        if(s.equals("NNE")) gradi = 22.5;
        if(s.equals("NE")) gradi = 45;
        if(s.equals("ENE")) gradi = 67.5;
        if(s.equals("E")) gradi = 90;
        if(s.equals("ESE")) gradi = 112.5;
        if(s.equals("SE")) gradi = 135;
        if(s.equals("SSE")) gradi = 157.5;
        if(s.equals("S")) gradi = 180;
        if(s.equals("SSW")) gradi = 202.5;
        if(s.equals("SSO")) gradi = 202.5;
        if(s.equals("SW")) gradi = -135;
        if(s.equals("SO")) gradi = -135;
        if(s.equals("WSW")) gradi = -112.5;
        if(s.equals("OSO")) gradi = -112.5;
        if(s.equals("W")) gradi = -90;
        if(s.equals("O")) gradi = -90;
        if(s.equals("WNW")) gradi = -67.5;
        if(s.equals("ONO")) gradi = -67.5;
        if(s.equals("NW")) gradi = -45;
        if(s.equals("NO")) gradi = -45;
        if(s.equals("NNW")) gradi = -22.5;
        if(s.equals("NNO")) gradi = -22.5;
        return gradi;
    }
}
