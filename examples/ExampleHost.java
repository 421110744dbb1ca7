// The start: React Native's part. Under Robolectric it loads both packages as the host would and
// runs a script of bridged calls, each emitted event printing as one line (its name and params).
//   mvn -q test -Dtest=ExampleHost -Dscript=examples/demo.txt
// Script lines: "Module.method {json}" calls that @ReactMethod (no JSON: no argument; $PWD stands
// for the working folder), "wait <ms>" lets the main looper run that long, "display <qualifiers>"
// adds a display as a screen recorder would, "get [path]" fetches the url of the last event that
// gave one (or that path beside it) as a player would, "#" starts a comment.
package examples;

import android.os.Looper;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.lannenia.RNLanneNiaPackage;
import com.reactlibrary.RNLstDrmPackage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private static volatile String lastUrl;

    /**
     * The modules of both packages by name, as the host registers them.
     */
    public static Map<String, NativeModule> loadModules(ReactApplicationContext context) {
        Map<String, NativeModule> modules = new HashMap<>();
        for (ReactPackage reactPackage : new ReactPackage[] {new RNLstDrmPackage(), new RNLanneNiaPackage()}) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
        return modules;
    }

    /**
     * A JS object from its JSON text.
     */
    public static WritableMap map(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        WritableMap map = Arguments.createMap();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof JSONObject) {
                map.putMap(key, map(value.toString()));
            } else {
                map.putString(key, String.valueOf(value));
            }
        }
        return map;
    }

    /**
     * Points the app's log at the logcat stand-in's buffer, as on a device.
     */
    public static void logToLogcat() throws Exception {
        ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("LOGCAT_BUFFER"), true), true);
    }

    @Test
    public void run() throws Exception {
        logToLogcat();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
                return moduleInterface.cast((DeviceEventManagerModule.RCTDeviceEventEmitter) (eventName, data) -> {
                    System.out.println(eventName + " " + data);
                    ReadableMap params = ((ReadableMap) data).getMap("params");
                    if (params != null && params.getString("url") != null) {
                        lastUrl = params.getString("url");
                    }
                });
            }
        };
        Map<String, NativeModule> modules = loadModules(context);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim().replace("$PWD", System.getProperty("user.dir"));
            String[] words = line.split("\\s+", 2);
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            } else if (words[0].equals("wait")) {
                long end = System.currentTimeMillis() + Long.parseLong(words[1]);
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
            } else if (words[0].equals("display")) {
                ShadowDisplayManager.addDisplay(words[1]);
                shadowOf(Looper.getMainLooper()).idle();
            } else if (words[0].equals("get")) {
                URL url = new URL(new URL(lastUrl), words.length > 1 ? words[1] : lastUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                System.out.println("GET " + url + " -> " + connection.getResponseCode() + " " + connection.getContentType());
                connection.disconnect();
            } else {
                String[] target = words[0].split("\\.");
                call(modules.get(target[0]), target[1], words.length > 1 ? map(words[1]) : null);
            }
        }
    }

    private static void call(NativeModule module, String methodName, ReadableMap argument) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                if (method.getParameterCount() == 0) {
                    method.invoke(module);
                } else {
                    method.invoke(module, argument);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no bridged method " + module.getName() + "." + methodName);
    }
}
