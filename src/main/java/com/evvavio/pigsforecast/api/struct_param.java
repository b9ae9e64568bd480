/*
 * Carries one named request value for CallWebService, either as a String in value or as an int in
 * value_int.
 */
package com.evvavio.pigsforecast.api;

public class struct_param {

    public struct_param() {}

    public struct_param(String nome, String value)
    {
        this.nome = nome;
        this.value = value;
    }

    public struct_param(String nome, int value)
    {
        this.nome = nome;
        this.value_int = value;
    }

    /**
     * Stays -99 whenever a struct_param is built with a string or with no arguments.
     */
    public int value_int = -99;
    public String value = "";
    public String nome = "";
}
