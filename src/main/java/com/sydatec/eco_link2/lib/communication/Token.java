/*
 * Obtains and renews an access token from a token endpoint by HTTP POST through Api.request, in
 * one of three grant modes fixed by the constructor. Each constructor stores its mode and
 * credentials and then calls RefreshOrGetToken, so building a Token waits on a network round trip.
 * RefreshOrGetToken first tries a refresh_token exchange when one is held, except in
 * direct-connect mode, and otherwise sends a full grant. A successful reply fills access_token,
 * refresh_token, time and expires_in, and any failure clears both tokens. isExpired checks the
 * expiry that getExpiresAt derives from time and expires_in, and disconnect ends the session on
 * the server or, in direct-connect mode, only locally.
 */
package com.sydatec.eco_link2.lib.communication;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class Token {
    /**
     * Grant codes stored in grant_type; RefreshOrGetToken switches on them to choose the request
     * body and content type.
     */
    public static final int GRANT_RESSOURCE_OWNER=1;
    public static final int GRANT_CLIENT_CREDENTIAL=2;
    public static final int GRANT_DIRECTCONNECT = 5;
    private String username = null;
    private String password = null;
    /**
     * Token lifetime in seconds as returned by the server; getExpiresAt multiplies it by 1000 to
     * get milliseconds.
     */
    private Long expires_in = null;
    /**
     * Cached absolute expiry in epoch milliseconds; null means getExpiresAt must compute it again.
     */
    private Long expiresAt = null;
    private String token_type = null;
    private String refresh_token = null;
    private String access_token = null;
    private String scope = null;
    /**
     * Epoch milliseconds of the last successful grant or refresh, the base that getExpiresAt adds
     * the lifetime to.
     */
    private Long time = 0L;
    private final String Client_ID;
    private final String Client_Secret;
    private final String Token_URL;
    private final int grant_type;
    /**
     * True only through the four-argument constructor; it skips the refresh path and drops the
     * "/token" suffix from the request URL.
     */
    private final boolean directConnect;


    // Grant Client Credential
    public Token(String Client_ID, String Client_Secret, String Token_URL) {


        this.grant_type = GRANT_CLIENT_CREDENTIAL;
        this.Client_ID = Client_ID ;
        this.Client_Secret = Client_Secret;
        this.Token_URL = Token_URL ;
        this.directConnect = false;
        // The boolean from RefreshOrGetToken is dropped, so a failed grant gives a Token whose
        // access_token is null rather than an exception for the encoding and JSON errors that
        // method catches.
        RefreshOrGetToken();
    }

    // Grant OAuth (defaut) Ressource Owner
    public Token(String username, String password, String Client_ID, String Client_Secret, String Token_URL) {

        this.grant_type = GRANT_RESSOURCE_OWNER ;
        this.username = username;
        this.password = password;
        this.Client_ID = Client_ID;
        this.Client_Secret = Client_Secret;
        this.Token_URL = Token_URL ;
        this.directConnect = false;
        RefreshOrGetToken();
    }

    // Connection directe (Grant spécifique)
    public Token(String username, String password, String Token_URL, boolean _directConnect) {

        this.grant_type = GRANT_DIRECTCONNECT ;
        // Preset before the request so the type is already Basic even if the first request fails.
        this.token_type = "Basic";
        this.directConnect = true;
        this.username = username;
        this.password = password;
        // Direct connect sends no client credentials, which is why the refresh path, the only
        // other user of these fields, is closed to this mode.
        this.Client_ID = null;
        this.Client_Secret = null;
        this.Token_URL = Token_URL ;
        // The _directConnect argument is never read; this constructor always sets direct-connect
        // mode.
        RefreshOrGetToken();

    }


    public String getUsername() {
        return this.username;
    }

    public boolean isExpired() {
        long now = System.currentTimeMillis();
        // Expired at or after the exact expiry millisecond; this needs expires_in from a
        // successful grant, see getExpiresAt.
        return now >= this.getExpiresAt();
    }

    public Long getExpires_in() {
        return this.expires_in;
    }

    public void setExpires_in(Long expires_in) {
        this.expires_in = expires_in;
        // Clearing the cache makes the next getExpiresAt use the time value set alongside this new
        // lifetime.
        this.expiresAt = null;
    }

    /**
     * Computed on the first call and cached until setExpires_in, which every grant or refresh
     * calls after setting the new time. Example: expires_in 3600 and time 1_000_000 ms give
     * 3_601_000 ms.
     */
    public Long getExpiresAt() {
        if (this.expiresAt == null) {
            // expires_in is set only by a successful grant or refresh; while it is still null,
            // unboxing it here throws NullPointerException.
            this.expiresAt = this.expires_in * 1000L + this.time;
        }

        return this.expiresAt;
    }

    public String getToken_type() {
        return this.token_type;
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    public String getAccess_token() {
        return this.access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getScope() {
        return this.scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getRefresh_token() {
        return this.refresh_token;
    }

    // Fournis un token expiré
    public boolean disconnect () {
        // With no access token held there is nothing to expire, so the method returns false
        // without any request.
        if (this.access_token != null) {

            // Direct connect has no server-side expire call; dropping both tokens locally counts
            // as success.
            if (this.grant_type==GRANT_DIRECTCONNECT) {

                this.access_token = null;
                this.refresh_token = null;
                return true;
            }

            try {
                HashMap<String, String> headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded");

                // Form body carrying the URL-encoded access token, posted to Token_URL + "/expire"
                // with a limit of 10 where the grant requests pass 20.
                String param = "&" + URLEncoder.encode("access_token", "UTF-8") + "=" + URLEncoder.encode(this.access_token, "UTF-8");
                Response response = Api.request("POST", this.Token_URL + "/expire", null, headers, null, param, null, 10);
                // Tokens are cleared only when the server refuses; after a confirmed expiry
                // access_token is kept, so it is no longer a sign of a live session.
                if (!response.isSucess()) {
                    this.access_token = null;
                    this.refresh_token = null;
                }

                return response.isSucess();
            } catch (UnsupportedEncodingException e) {
                // An encoding failure clears both tokens and falls through to return false.
                this.access_token = null;
                this.refresh_token = null;
            }

        }

        return false;
    }

    /**
     * Synchronized so that a refresh and a full grant on the same Token cannot interleave their
     * writes to the token fields.
     */
    protected synchronized boolean RefreshOrGetToken() {

        // Refresh is tried first only when a refresh_token is held and the mode is not direct
        // connect; on success the method returns true without a full grant.
        if (this.refresh_token != null && ! this.directConnect) {
            try {
                HashMap<String, String> headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                String params =
                        URLEncoder.encode("grant_type", "UTF-8")
                                + "=" +
                                URLEncoder.encode("refresh_token", "UTF-8")
                                + "&" +
                                URLEncoder.encode("refresh_token", "UTF-8")
                                + "=" +
                                URLEncoder.encode(this.refresh_token, "UTF-8")
                                + "&"
                                + URLEncoder.encode("client_id", "UTF-8")
                                + "=" +
                                URLEncoder.encode(this.Client_ID, "UTF-8")
                                + "&" +
                                URLEncoder.encode("client_secret", "UTF-8")
                                + "=" +
                                URLEncoder.encode(this.Client_Secret, "UTF-8");
                Response response = Api.request("POST", this.Token_URL + "/token", null, headers, null, params, null, 20);
                if (response.isSucess()) {
                    JsonParser parser = new JsonParser();
                    JsonObject json = parser.parse(response.getResult()).getAsJsonObject();
                    // The refresh reply must carry access_token, refresh_token, expires_in and
                    // token_type, because each is read without a presence check.
                    this.access_token = json.get("access_token").getAsString();
                    this.refresh_token = json.get("refresh_token").getAsString();
                    // time is stamped before setExpires_in clears the cache, so the next
                    // getExpiresAt counts the new lifetime from this reply.
                    this.time = System.currentTimeMillis();
                    this.setExpires_in(json.get("expires_in").getAsLong());
                    this.token_type = json.get("token_type").getAsString();
                    return response.isSucess();
                }

                // A refused refresh clears both tokens and falls through to the full grant below,
                // which resends the stored credentials.
                this.access_token = null;
                this.refresh_token = null;
            } catch (UnsupportedEncodingException e) {
                this.access_token = null;
                this.refresh_token = null;
            }
        }
        try {

            HashMap<String, String> headers = new HashMap<String, String>();
            StringBuilder data = new StringBuilder();
            // grant_type is always one of the three constants set by the constructors, so every
            // call builds a body here; direct connect sends JSON, the other two send form fields.
            switch (this.grant_type) {

                case GRANT_DIRECTCONNECT:
                    headers.put("Content-Type", "application/json");
                    JsonObject node = new JsonObject();
                    node.addProperty("login",  this.username);
                    node.addProperty("password", this.password);
                    node.addProperty("direct", true);
                    data.append(node.toString());
                    break;
                case GRANT_RESSOURCE_OWNER:
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    data.append(URLEncoder.encode("grant_type", "UTF-8"));
                    data.append("=");
                    data.append(URLEncoder.encode("password", "UTF-8"));
                    data.append("&");
                    data.append(URLEncoder.encode("username", "UTF-8"));
                    data.append("=");
                    // Appending "" turns a null username into the text "null" instead of letting
                    // URLEncoder fail on it.
                    data.append(URLEncoder.encode(this.username + "", "UTF-8"));
                    data.append("&");
                    data.append(URLEncoder.encode("password", "UTF-8"));
                    data.append("=");
                    data.append(URLEncoder.encode(this.password, "UTF-8"));
                    data.append("&");
                    data.append(URLEncoder.encode("client_id", "UTF-8"));
                    data.append("=");
                    data.append(URLEncoder.encode(this.Client_ID, "UTF-8"));
                    data.append("&");
                    data.append(URLEncoder.encode("client_secret", "UTF-8"));
                    data.append("=");
                    data.append(URLEncoder.encode(this.Client_Secret, "UTF-8"));

                    break;
                case GRANT_CLIENT_CREDENTIAL:
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    data.append(URLEncoder.encode("grant_type", "UTF-8"));
                    data.append("=");
                    data.append(URLEncoder.encode("client_credentials", "UTF-8"));
                    data.append("&");
                    data.append(URLEncoder.encode("client_id", "UTF-8"));
                    data.append("=");
                    data.append(URLEncoder.encode(this.Client_ID, "UTF-8"));
                    data.append("&");
                    data.append(URLEncoder.encode("client_secret", "UTF-8"));
                    data.append("=");
                    data.append(URLEncoder.encode(this.Client_Secret, "UTF-8"));
                    break;


            }

            // Direct connect posts to Token_URL itself, the other modes to Token_URL + "/token";
            // for a base B that is B versus B/token.
            Response response = Api.request("POST", this.Token_URL + (this.directConnect ? "" : "/token"), null, headers, null, data.toString(), null, 20);
            if (response.isSucess()) {

                try {


                    JsonParser parser = new JsonParser();
                    JsonObject json = parser.parse(response.getResult()).getAsJsonObject();
                    if (this.directConnect) {
                        // Direct connect reads the field "token", keeps no refresh token and sets
                        // a fixed lifetime of 100000000 seconds, about 1157 days, so isExpired
                        // stays false for that long.
                        this.access_token = json.get("token").getAsString();
                        this.refresh_token = null;
                        this.time = System.currentTimeMillis();
                        this.setExpires_in(100000000L);
                        this.token_type = "Basic";
                    } else {
                        this.access_token = json.get("access_token").getAsString();
                        // refresh_token is optional here: if the member is absent, Gson's get
                        // returns null and the next call goes straight to a full grant.
                        this.refresh_token = json.get("refresh_token") == null ? null : json.get("refresh_token").getAsString();
                        this.time = System.currentTimeMillis();
                        this.setExpires_in(json.get("expires_in").getAsLong());
                        this.token_type = json.get("token_type").getAsString();
                    }


                } catch (JsonSyntaxException jsonSyntaxException) {

                    // A reply body that is not valid JSON clears both tokens even though the HTTP
                    // call itself succeeded.
                    this.access_token = null;
                    this.refresh_token = null;
                }

            } else {
                this.access_token = null;
                this.refresh_token = null;
            }

            // The result reflects only the HTTP outcome, so after an unparseable reply it is true
            // while access_token is null.
            return response.isSucess();
        } catch (UnsupportedEncodingException e) {
            // An encoding failure clears both tokens and ends in the false return below.
            this.access_token = null;
            this.refresh_token = null;

        }



        return false;
    }
}
