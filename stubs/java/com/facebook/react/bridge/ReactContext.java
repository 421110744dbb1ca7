// Stand-in for React Native's ReactContext. The JS side is whoever holds the context: by default
// each call on a JS module prints as one line, its arguments after the method's name (for an
// emitted event: the event's name and its params). Subclasses override getJSModule to take the calls.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;

public class ReactContext extends ContextWrapper {
    public ReactContext(Context base) {
        super(base);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                new Class<?>[] {moduleInterface}, (proxy, method, args) -> {
                    StringBuilder line = new StringBuilder(method.getName());
                    for (Object arg : args) {
                        line.append(' ').append(arg);
                    }
                    System.out.println(line);
                    return null;
                }));
    }
}
