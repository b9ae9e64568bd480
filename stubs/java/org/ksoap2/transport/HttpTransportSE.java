/*
 * POSTs the envelope's XML and parses the reply, even an error body, back into the envelope.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for ksoap2-android's HttpTransportSE (stubs/): POSTs the envelope as SOAP 1.1 with the
 * SOAPAction header over HttpURLConnection and hands the reply back to the envelope.
 */
public class HttpTransportSE {
    /**
     * This flag is ignored here, whereas in ksoap2 it keeps requestDump and responseDump.
     */
    public boolean debug;
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        SoapSerializationEnvelope busta = (SoapSerializationEnvelope) envelope;
        byte[] corpo = busta.scrivi().getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        conn.setFixedLengthStreamingMode(corpo.length);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(corpo);
        }
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null)
            throw new IOException("HTTP " + conn.getResponseCode());
        try (InputStream risposta = in) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            busta.leggi(f.newDocumentBuilder().parse(risposta).getDocumentElement());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
