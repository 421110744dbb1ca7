// Stand-in for the chat SDK's JSON converter: hands on to Gson.
package com.freshchat.consumer.sdk.j;

import com.google.gson.Gson;

public class ab {
    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
