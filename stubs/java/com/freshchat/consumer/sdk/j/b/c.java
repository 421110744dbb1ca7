// Stand-in for the chat SDK's clock.
package com.freshchat.consumer.sdk.j.b;

public class c {
    /**
     * The current time in milliseconds.
     */
    public static long fE() {
        return System.currentTimeMillis();
    }
}
