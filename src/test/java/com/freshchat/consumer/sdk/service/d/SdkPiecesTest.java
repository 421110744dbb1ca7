/*
 * Checks that MessageHelper builds and reads Message objects, and that zze delivers messages
 * through a Handler.Callback or an overridden dispatchMessageTraced. Message fields are checked
 * through Gson's JSON tree of the object rather than through getters, so the tests go by the
 * serialized field names. Handler tests post to the Robolectric main looper and only see results
 * after it is idled.
 */
package com.freshchat.consumer.sdk.service.d;

import android.os.Handler;
import android.os.Looper;

import com.freshchat.consumer.sdk.beans.Message;
import com.google.android.gms.internal.firebase_iid.zze;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkPiecesTest {
    /**
     * Gson serializes the object's fields, so the tests can read values such as createdMillis,
     * read and messageFragments by their serialized names.
     */
    private static JsonObject fields(Message message) {
        return new Gson().toJsonTree(message).getAsJsonObject();
    }

    @Test
    public void createMessageBuildsALocalMessage() {
        JsonObject message = fields(MessageHelper.createMessage("bob", "<b>hi</b>", 1, 2));
        long created = message.get("createdMillis").getAsLong();
        // The alias is the given name, an underscore and the creation time in millis, so the test
        // reads createdMillis back instead of predicting it.
        assertEquals("bob_" + created, message.get("alias").getAsString());
        assertTrue(message.get("read").getAsBoolean());
        // The text goes in unchanged as one fragment typed text/html, and a created message
        // already counts as read.
        assertEquals("[{\"content\":\"<b>hi</b>\",\"contentType\":\"text/html\"}]", message.get("messageFragments").toString());

        // An empty name makes the alias fall back to "user_" plus the time, and empty text yields
        // no fragments at all rather than one empty fragment.
        message = fields(MessageHelper.createMessage("", "", 1, 2));
        assertEquals("user_" + message.get("createdMillis").getAsLong(), message.get("alias").getAsString());
        assertEquals(0, message.get("messageFragments").getAsJsonArray().size());
    }

    @Test
    public void fromJsonReadsAMessage() throws Exception {
        Message message = MessageHelper.fromJson(new JSONObject(
                "{\"alias\": \"a_1\", \"messageFragments\": [{\"content\": \"hi\", \"contentType\": \"text/plain\"}]}"));
        assertEquals("a_1", message.getAlias());
        assertEquals("[{\"content\":\"hi\",\"contentType\":\"text/plain\"}]", fields(message).get("messageFragments").toString());
    }

    @Test
    public void isWelcomeMessageGoesByTheAlias() throws Exception {
        assertTrue(MessageHelper.isWelcomeMessage(MessageHelper.fromJson(new JSONObject("{\"alias\": \"c_welcome_message\"}"))));
        assertFalse(MessageHelper.isWelcomeMessage(MessageHelper.fromJson(new JSONObject("{\"alias\": \"c_1\"}"))));
        // A null message is answered with false rather than an exception.
        assertFalse(MessageHelper.isWelcomeMessage(null));
    }

    @Test
    public void zzeDeliversMessagesThroughItsHooks() {
        List<Object> handled = new ArrayList<>();
        // Each message's what value is recorded, and the callback returns true because add returns
        // true for a list.
        Handler.Callback callback = msg -> handled.add(msg.what);
        new zze(Looper.getMainLooper(), callback).sendEmptyMessage(7);
        // This handler has no callback; overriding dispatchMessageTraced catches its message,
        // which is recorded with a "traced" prefix.
        new zze(Looper.getMainLooper()) {
            @Override
            protected void dispatchMessageTraced(android.os.Message msg) {
                handled.add("traced " + msg.what);
            }
        }.sendEmptyMessage(8);
        // Both messages sit on the paused main looper until this idle, which runs them in send
        // order, giving 7 before "traced 8".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[7, traced 8]", handled.toString());
    }
}
