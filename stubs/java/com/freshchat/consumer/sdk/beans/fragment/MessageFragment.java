// Stand-in for the chat SDK's MessageFragment: one part of a message's content.
package com.freshchat.consumer.sdk.beans.fragment;

public class MessageFragment {
    private String content;
    private String contentType;

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
