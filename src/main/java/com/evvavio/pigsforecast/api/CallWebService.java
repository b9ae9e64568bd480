/*
 * Client for a remote API with two transports: SOAP calls through ksoap2 against the WSDL
 * endpoint, and form-encoded POST requests to a JSON endpoint. Both build their request from a
 * list of struct_param, sending value_int unless it equals -99, in which case the string value is
 * sent. getResponseBool and getResponse wrap processResponse for scalar and vector SOAP answers,
 * while getResponseBoolJson and getResponseJson wrap requestJson. The boolean helpers treat a
 * positive integer answer as success and any failure as false; the list helpers return an empty
 * result instead of throwing.
 */
package com.evvavio.pigsforecast.api;

import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

class CallWebService {
    // The system property pigsforecast.api, when set, points the client at another server (for
    // example http://127.0.0.1:PORT/v1).
    String URL_BASE = System.getProperty("pigsforecast.api", "https://api.example/v1");
    /**
     * Derived from URL_BASE at field initialisation, so changing URL_BASE afterwards does not move
     * this or URL_JSON.
     */
    String URL_WSLD = URL_BASE + "/api.php?wsdl";
    String NAMESPACE = "https://api.example";
    String SOAP_ACTION = "https://api.example";
    String method = "";
    String param = "";

    String URL_JSON = URL_BASE + "/json.php";

    /**
     * Hold the last SOAP answer on this instance and are overwritten by every call, so they are
     * shared across all calls made through it.
     */
    SoapPrimitive result_s;
    Vector<SoapObject> result;

    /**
     * Posts the form body and joins the response lines without separators; an I/O error leaves the
     * buffer empty, which then fails parsing and yields an empty array.
     */
    private JSONArray requestJson(String call, List<struct_param> params) {
        StringBuffer queryData = new StringBuffer("");
        try {

            URL url = new URL(URL_JSON); // creating connection with the server
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setDoOutput(true); // enabling output to server
            conn.setUseCaches(false);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");

            // For call getX with a of value_int 5 and b of value_int -99 and value "x y", the body
            // is call=getX&a=5&b=x+y, since URLEncoder turns a space into a plus.
            StringBuilder request = new StringBuilder();
            request.append(URLEncoder.encode("call", "UTF-8"));
            request.append('=');
            request.append(URLEncoder.encode(call, "UTF-8"));

            for (struct_param p : params) {
                request.append('&');
                request.append(URLEncoder.encode(p.nome, "UTF-8"));
                request.append('=');
                // value_int of -99 means the string value is used
                if (p.value_int != -99)
                    request.append(URLEncoder.encode(p.value_int + "", "UTF-8"));
                else
                    request.append(URLEncoder.encode(p.value, "UTF-8"));
            }

            String query = request.toString();

            byte[] postData = query.getBytes("UTF-8");

            // Uses the UTF-8 byte count, not the character count, so non-ASCII values still get
            // the right length; it has to be set before the body is written.
            conn.setRequestProperty("Content-Length", String.valueOf(postData.length));

            conn.getOutputStream().write(postData);

            conn.connect(); // Initialized connection with Server

            InputStream is = conn.getInputStream();

            // Read the response from server
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            String line;

            // readLine drops line terminators, so a multi-line reply arrives as one string, which
            // still parses as JSON.
            while ((line = rd.readLine()) != null) {
                queryData.append(line);
            }


        } catch (IOException e) {

            e.printStackTrace();
        }

        JSONArray obj = new JSONArray();
        try {
            // a bare "0" or "1" answer is wrapped as [{ret:...}]
            if(queryData.toString().equals("0") || queryData.toString().equals("1"))
                obj = new JSONArray("[{ret:" + queryData.toString() + "}]");
            else
                obj = new JSONArray(queryData.toString());
        } catch (Exception e) {
        }

        return obj;
    }

    /**
     * Builds a SOAP 1.1 envelope whose body is an element named after method in NAMESPACE, with
     * one property per param, and posts it to the WSDL URL. Transport errors are only printed and
     * the envelope is returned anyway, so callers detect failure when reading its response.
     */
    protected SoapSerializationEnvelope processResponse(String method, List<struct_param> params) {
        // Turns off HTTP keep-alive for the whole process, not only for this call.
        System.setProperty("http.keepAlive", "false");

        // Replaces the calling thread's StrictMode policy with one that permits everything, so the
        // blocking network call below is not rejected even on the main thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        SoapObject call_params = new SoapObject(NAMESPACE, method);
        for(struct_param p : params){
            if(p.value_int != -99)
                call_params.addProperty(p.nome, p.value_int);
            else
                call_params.addProperty(p.nome, p.value);
        }
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;

        soapEnvelope.setOutputSoapObject(call_params);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL_WSLD);
        androidHttpTransport.debug = false;

        try {
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
        } catch (Exception e) {
            e.printStackTrace();

        }

        return soapEnvelope;
    }

    /**
     * The response must be a SOAP primitive holding an integer: "3" gives true, "0" or "-1" gives
     * false, and a non-numeric or missing response also gives false.
     */
    protected boolean getResponseBool(String method, List<struct_param> call_params) {
        int esito = 0;
        try {
            SoapSerializationEnvelope soapEnvelope = processResponse(method, call_params);

            result_s = (SoapPrimitive) soapEnvelope.getResponse();

            esito = Integer.parseInt(result_s.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return esito > 0;
    }

    /**
     * Any response that is not a Vector of SoapObject fails the cast and falls through to the
     * empty vector set in the catch block.
     */
    protected Vector<SoapObject> getResponse(String method, List<struct_param> call_params) {
        try {
            SoapSerializationEnvelope soapEnvelope = processResponse(method, call_params);

            result = (Vector<SoapObject>) soapEnvelope.getResponse();

            int i;

            int LenObject = result.size();
            for (i = 0; i < LenObject; i++) {
                SoapObject obj = result.get(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // an empty result, not the previous call's
            result = new Vector<SoapObject>();
        }

        return result;
    }

    protected boolean getResponseBoolJson(String call, List<struct_param> params) {
        int esito = 0;
        try {
            // Reads ret from the first object: a bare 1 reply becomes [{ret:1}] and gives true,
            // while an empty array throws here and gives false.
            esito = requestJson(call, params).getJSONObject(0).getInt("ret");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return esito > 0;
    }

    /**
     * requestJson already catches its own errors, so this returns whatever array it produced,
     * empty on any failure.
     */
    protected JSONArray getResponseJson(String call, List<struct_param> params) {
        JSONArray result = new JSONArray();
        try {
            result = requestJson(call, params);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
