// Stand-in for the chat SDK's Message bean: its fields are read from JSON by name.
package com.freshchat.consumer.sdk.beans;

import com.freshchat.consumer.sdk.beans.fragment.MessageFragment;

import java.util.ArrayList;
import java.util.List;

public class Message {
    private String alias;
    private long conversationId;
    private String messageUserAlias;
    private long channelId;
    private boolean read;
    private long createdMillis;
    private List<MessageFragment> messageFragments = new ArrayList<>();

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public void setMessageUserAlias(String messageUserAlias) {
        this.messageUserAlias = messageUserAlias;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setCreatedMillis(long createdMillis) {
        this.createdMillis = createdMillis;
    }

    public void addMessageFragment(MessageFragment messageFragment) {
        messageFragments.add(messageFragment);
    }
}
