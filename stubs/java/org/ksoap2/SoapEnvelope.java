package org.ksoap2;

/**
 * Stand-in for ksoap2-android's SoapEnvelope (stubs/; ksoap2 is not served): the SOAP version and
 * the SOAP 1.1 envelope namespace.
 */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
