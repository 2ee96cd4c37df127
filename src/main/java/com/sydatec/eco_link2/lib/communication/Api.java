package com.sydatec.eco_link2.lib.communication;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP access to the web API. api_ecolink keeps the token of the logged-in user; request makes one
 * blocking call and never throws on network failures: they come back as a Response with code 0.
 */
public class Api {
    private static final String TAG = "Api";

    public static Api api_ecolink = new Api();

    private Token token;

    public Token getToken() {
        return token;
    }

    public void setToken(Token token) {
        this.token = token;
    }

    /**
     * @param params  query parameters added to the url, or null
     * @param headers request headers, or null
     * @param auth    token sent in the Authorization header, or null
     * @param body    text sent as the request body, or null
     * @param file    file sent as the request body (instead of body), or null
     * @param timeout connect and read timeout, in seconds
     */
    public static Response request(String method, String url, HashMap<String, String> params, HashMap<String, String> headers,
                                   Token auth, String body, File file, int timeout) {
        Response response = send(method, url, params, headers, auth, body, file, timeout);
        lastResponse.set(response);
        return response;
    }

    /**
     * Last reply received by this thread: tells why a Token built on it got no access token (code 0:
     * server unreachable, 401: credentials refused).
     */
    public static Response getLastResponse() {
        return lastResponse.get();
    }

    private static final ThreadLocal<Response> lastResponse = new ThreadLocal<>();

    private static Response send(String method, String url, HashMap<String, String> params, HashMap<String, String> headers,
                                 Token auth, String body, File file, int timeout) {
        HttpURLConnection connection = null;
        try {
            if (params != null && !params.isEmpty()) {
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, String> p : params.entrySet()) {
                    query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(p.getKey(), "UTF-8"))
                            .append("=").append(URLEncoder.encode(p.getValue(), "UTF-8"));
                }
                url += query;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout * 1000);
            connection.setReadTimeout(timeout * 1000);
            connection.setRequestProperty("Connection", "close");
            if (headers != null)
                for (Map.Entry<String, String> h : headers.entrySet())
                    connection.setRequestProperty(h.getKey(), h.getValue());
            if (auth != null && auth.getAccess_token() != null)
                connection.setRequestProperty("Authorization", auth.getToken_type() + " " + auth.getAccess_token());
            if (body != null || file != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                if (file != null) {
                    InputStream in = new FileInputStream(file);
                    copy(in, out);
                    in.close();
                } else {
                    out.write(body.getBytes("UTF-8"));
                }
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            if (in != null) {
                copy(in, result);
                in.close();
            }
            return new Response(code, result.toString("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, method + " " + url + ": " + e);
            return new Response(0, null);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
    }
}
