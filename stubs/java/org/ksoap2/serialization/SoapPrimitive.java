package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2-android's SoapPrimitive (stubs/): the text of a simple reply element.
 */
public class SoapPrimitive {
    private final String valore;

    public SoapPrimitive(String valore) {
        this.valore = valore;
    }

    @Override
    public String toString() {
        return valore;
    }
}
