/*
 * Builds the request XML from the SoapObject set before a call. After the transport parses the
 * reply, it stores the payload for getResponse as a SoapPrimitive or a Vector of SoapObject.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Stand-in for ksoap2-android's SoapSerializationEnvelope (stubs/): writes the request envelope of
 * its SoapObject and reads the reply's body into a SoapPrimitive or a Vector of SoapObject.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    private SoapObject richiesta;
    private Object risposta;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        richiesta = (SoapObject) soapObject;
    }

    public Object getResponse() {
        return risposta;
    }

    /** The request as SOAP 1.1 XML; with dotNet the properties take the method's namespace. */
    public String scrivi() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>");
        String tag = dotNet ? richiesta.name : "n:" + richiesta.name;
        xml.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n=\"").append(testo(richiesta.namespace)).append("\">");
        for (Map.Entry<String, Object> p : richiesta.properties.entrySet())
            xml.append('<').append(p.getKey()).append('>').append(testo(String.valueOf(p.getValue()))).append("</").append(p.getKey()).append('>');
        return xml.append("</").append(tag).append("></soap:Body></soap:Envelope>").toString();
    }

    /** Takes the first element of the reply's Body; a Fault becomes an IOException. */
    public void leggi(Element envelope) throws IOException {
        List<Element> parti = figli(envelope);
        Element body = parti.isEmpty() ? null : parti.get(parti.size() - 1);
        if (body == null || figli(body).isEmpty())
            throw new IOException("SOAP reply without a body");
        Element metodo = figli(body).get(0);
        // Here a Fault is thrown as a plain IOException during the call, whereas ksoap2 throws a
        // SoapFault from getResponse.
        if (metodo.getLocalName().equals("Fault"))
            throw new IOException(metodo.getTextContent().trim());
        List<Element> valori = figli(metodo);
        if (valori.size() == 1 && figli(valori.get(0)).isEmpty()) {
            risposta = new SoapPrimitive(valori.get(0).getTextContent());
            return;
        }
        if (valori.size() == 1)
            valori = figli(valori.get(0));
        Vector<SoapObject> lista = new Vector<>();
        for (Element v : valori) {
            SoapObject o = new SoapObject(v.getNamespaceURI(), v.getLocalName());
            for (Element c : figli(v))
                o.addProperty(c.getLocalName(), c.getTextContent());
            lista.add(o);
        }
        risposta = lista;
    }

    private static List<Element> figli(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) l.add((Element) n);
        return l;
    }

    private static String testo(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
