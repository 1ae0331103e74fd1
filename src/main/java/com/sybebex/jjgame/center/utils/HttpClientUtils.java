package com.sybebex.jjgame.center.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

public class HttpClientUtils {

    /**
     * GETs the URL and returns its JSON body, or null when there is no answer, the status is not
     * 200 or the body is not a JSON object.
     */
    public static JsonObject doGet(String url) {
        byte[] body = Util.getHtmlByteArray(url);
        if (body == null) {
            return null;
        }
        try {
            JsonElement json = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }
}
