/*
 * Wraps one camera URL and sends the account code as Basic authorization on each connection that
 * open makes. getConfig sends the request and, only on HTTP 200, parses key=value lines into
 * param, appending, so repeated calls on one instance add up. setConfig and deleteImage send
 * nothing beyond the URL and report the status, and sendMultipartRequest posts bytes as one
 * form-data file part. Each method returns the HTTP status and passes connection errors to the
 * caller.
 */
package org.prinero.camera.viewer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * One request to a camera CGI with the account's Basic authorization. The camera answers
 * key=value lines; each line read lands in param as a Hashtable of one entry.
 */
public class HttpRequest {

    public List<Hashtable<String, String>> param = new ArrayList<Hashtable<String, String>>();
    private URL url;
    private String accountCode;

    public HttpRequest(URL url, String accountCode) {
        this.url = url;
        this.accountCode = accountCode;
    }

    private HttpURLConnection open() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // accountCode goes in unchanged after "Basic ", so it must already hold the Base64
        // credentials that scheme expects.
        conn.setRequestProperty("Authorization", "Basic " + accountCode);
        // Limits only the connect phase to 15 seconds.
        conn.setConnectTimeout(15000);
        return conn;
    }

    /** Reads the lines whose key is name (every line when name is null). */
    public int getConfig(String name) throws Exception {
        HttpURLConnection conn = open();
        // getResponseCode sends the request and waits for the status line.
        int ret = conn.getResponseCode();
        if (ret == HttpURLConnection.HTTP_OK) {
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null) {
                int i = line.indexOf('=');
                // i > 0 skips lines with no '=' or an empty key; a line splits at its first '=',
                // so "a=b=c" gives key a and value "b=c".
                if (i > 0 && (name == null || line.substring(0, i).trim().equals(name))) {
                    Hashtable<String, String> t = new Hashtable<String, String>();
                    t.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
                    param.add(t);
                }
            }
            rd.close();
        }
        // Disconnects whether or not the status was 200.
        conn.disconnect();
        return ret;
    }

    public int getGroupConfig() throws Exception {
        return getConfig(null);
    }

    public int setConfig() throws Exception {
        HttpURLConnection conn = open();
        int ret = conn.getResponseCode();
        conn.disconnect();
        return ret;
    }

    public int deleteImage() throws Exception {
        return setConfig();
    }

    public int sendMultipartRequest(String boundary, byte[] data) throws Exception {
        HttpURLConnection conn = open();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        // Opening delimiter and part headers; the file name and content type are fixed.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"overlay.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes());
        out.write(data);
        // Closing delimiter: the CRLF ends the data, and the trailing "--" marks the last part.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes());
        out.close();
        int ret = conn.getResponseCode();
        conn.disconnect();
        return ret;
    }
}
