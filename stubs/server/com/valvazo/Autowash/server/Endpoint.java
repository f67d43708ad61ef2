package com.valvazo.Autowash.server;

/**
 * One path of the web-service stand-in. It answers a JSONObject or JSONArray (sent as JSON), or
 * a byte[] (sent with the content type its file name implies). A thrown exception is answered
 * with status 500 and {"error":true,"errorMessage":...}.
 */
public interface Endpoint {
    Object handle(Request req) throws Exception;
}
