/*
 * Sends URL-encoded form POSTs and hands back the reply as text. getSlcAppts wraps a single slc_id
 * pair and cancelBizAppt passes the caller's pairs straight on, and both go through post, which
 * encodes the pairs, writes them, reads the whole body and turns any exception into "". A status
 * of 400 or more still returns the server's error body, not "".
 */
package com.fenvarix.greenapplesalons;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/** Form POSTs to the booking server. Each returns the reply body, or "" when the server can't be reached. */
public class ServerMethod {

    public String getSlcAppts(String url, String slcId) {
        List<NameValuePair> values = new ArrayList<>();
        values.add(new BasicNameValuePair("slc_id", slcId));
        return post(url, values);
    }

    public static String cancelBizAppt(String url, List<NameValuePair> postValues) {
        return post(url, postValues);
    }

    static String post(String url, List<NameValuePair> values) {
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : values) {
                // The ampersand goes only between pairs, so two pairs give "a=1&b=2" with no
                // leading or trailing separator.
                if (form.length() > 0) form.append('&');
                // A null value is sent as an empty value instead of failing the encode.
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = con.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // For error statuses the body comes from the error stream, so callers can still read
            // the server's message.
            InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            // Bad URLs, refused connections, timeouts and read failures all end here, which
            // SpaHome's empty-string check relies on.
            e.printStackTrace();
            return "";
        }
    }
}
