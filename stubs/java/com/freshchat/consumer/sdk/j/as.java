// Stand-in for the chat SDK's string helpers.
package com.freshchat.consumer.sdk.j;

public class as {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Whether the content is worth a fragment: it is not empty.
     */
    public static boolean a(String text) {
        return !isEmpty(text);
    }
}
