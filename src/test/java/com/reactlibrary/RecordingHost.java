package com.reactlibrary;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import examples.ExampleHost;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The host for tests: loads the modules from both packages, as ExampleHost does, and records the
 * events that they emit.
 */
public class RecordingHost extends ReactApplicationContext {
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    public final Map<String, NativeModule> modules = ExampleHost.loadModules(this);

    public RecordingHost() {
        super(RuntimeEnvironment.getApplication());
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast((DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, data) -> events.add(new Object[] {eventName, data}));
    }

    /**
     * The next event, which must have this name.
     */
    public ReadableMap next(String eventName) throws InterruptedException {
        Object[] event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull("no " + eventName, event);
        assertEquals(eventName, event[0]);
        return (ReadableMap) event[1];
    }

    /**
     * The next event, if one comes within a second.
     */
    public Object[] nextOrNull() throws InterruptedException {
        return events.poll(1, TimeUnit.SECONDS);
    }

    public static int errorCode(ReadableMap event) {
        return (int) event.getMap("params").getDouble("errorCode");
    }
}
