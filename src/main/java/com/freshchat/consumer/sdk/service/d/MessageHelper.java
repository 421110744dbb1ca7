/*
 * Builds, parses and classifies chat Message objects: createMessage assembles a read message with
 * an optional HTML text fragment, fromJson maps a JSON object to Message through the ab converter,
 * and isWelcomeMessage checks the alias suffix.
 */
package com.freshchat.consumer.sdk.service.d;

import com.freshchat.consumer.sdk.beans.Message;
import com.freshchat.consumer.sdk.beans.fragment.MessageFragment;
import com.freshchat.consumer.sdk.beans.fragment.TextFragment;
import com.freshchat.consumer.sdk.j.ab;
import com.freshchat.consumer.sdk.j.as;

import org.json.JSONObject;

public class MessageHelper {

    /**
     * Build the message object from inputs
     */
    public static Message createMessage(String userAlias, String messageContent, long conversationId, long channelId) {
        // One value from fE serves both as the alias suffix and as the created time, so the two
        // always agree.
        long currentTime = com.freshchat.consumer.sdk.j.b.c.fE();
        // Example: userAlias "bob" and value 1700 give "bob_1700"; when as.isEmpty reports true
        // for the alias, the prefix is "user_", giving "user_1700".
        String messageAlias = (as.isEmpty(userAlias) ? "user_" : userAlias + "_") + Long.toString(currentTime);

        Message message = new Message();
        message.setAlias(messageAlias);
        message.setConversationId(conversationId);
        message.setMessageUserAlias(userAlias);
        message.setChannelId(channelId);

        // The text fragment is added only when as.a accepts the content; otherwise the message
        // carries no fragment.
        if (as.a(messageContent)) {
            MessageFragment messageFragment = new TextFragment();
            messageFragment.setContent(messageContent);
            messageFragment.setContentType("text/html");
            message.addMessageFragment(messageFragment);
        }
        message.setRead(true);
        message.setCreatedMillis(currentTime);

        return message;
    }

    /**
     * Returns the message object from the corresponding JSON Object
     */
    public static Message fromJson(JSONObject messageJson) {
        final ab jsonConverter = new ab();
        return jsonConverter.fromJson(messageJson.toString(), Message.class);
    }

    /**
     * Returns whether the given message is a welcome message
     */
    public static boolean isWelcomeMessage(Message message) {
        // A null message or alias counts as not welcome rather than throwing.
        if (message == null || message.getAlias() == null) {
            return false;
        }
        return message.getAlias().endsWith("_welcome_message");
    }
}
