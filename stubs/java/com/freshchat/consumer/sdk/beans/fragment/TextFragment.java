// Stand-in for the chat SDK's TextFragment: a fragment of text.
package com.freshchat.consumer.sdk.beans.fragment;

public class TextFragment extends MessageFragment {
}
