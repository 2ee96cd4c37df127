package com.sydatec.eco_link2.lib.communication;

/**
 * Reply of one Api.request: the HTTP status (0 when the server could not be reached) and the body.
 */
public class Response {
    private final int code;
    private final String result;

    public Response(int code, String result) {
        this.code = code;
        this.result = result;
    }

    public boolean isSucess() {
        return code >= 200 && code < 300;
    }

    public int getCode() {
        return code;
    }

    public String getResult() {
        return result;
    }
}
