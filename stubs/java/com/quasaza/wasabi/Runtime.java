// Stand-in for the DRM SDK's Runtime. There is no DRM engine, key or licence here, and none is made:
// personalization only gives this device a random node id, and every licence check and licence
// processing refuses. initialize also loads the native stand-in of the media classes (stubs/jni).
package com.quasaza.wasabi;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class Runtime {
    public enum Property { NEMO_DEVICE_ID }

    private static final int NOT_INITIALIZED = -100001;
    private static final int NOT_PERSONALIZED = -100002;
    private static final int STORAGE_FAILED = -100003;
    private static final int NO_LICENSE = -100004;
    private static final int LICENSE_REFUSED = -100005;

    private static File folder;

    public static void initialize(String path) throws ErrorCodeException {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new ErrorCodeException(STORAGE_FAILED, "cannot create the runtime folder " + path, "check the app's storage");
        }
        System.loadLibrary("wasabimedia");
        folder = dir;
    }

    /**
     * The folder given to initialize, or null before it.
     */
    public static File getFolder() {
        return folder;
    }

    public static boolean isPersonalized() {
        return folder != null && nodeIdRecord().isFile();
    }

    public static void personalize() throws ErrorCodeException {
        if (folder == null) {
            throw new ErrorCodeException(NOT_INITIALIZED, "the runtime is not initialized", "call initialize first");
        }
        try {
            Files.write(nodeIdRecord().toPath(), UUID.randomUUID().toString().replace("-", "").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ErrorCodeException(STORAGE_FAILED, "cannot store the node id: " + e.getMessage(), "check the app's storage");
        }
    }

    public static Object getProperty(Property property) throws ErrorCodeException {
        if (!isPersonalized()) {
            throw new ErrorCodeException(NOT_PERSONALIZED, "the runtime is not personalized", "call initialize and personalize first");
        }
        try {
            return new String(Files.readAllBytes(nodeIdRecord().toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ErrorCodeException(STORAGE_FAILED, "cannot read the node id: " + e.getMessage(), "personalize again");
        }
    }

    /**
     * Throws when the licence store holds no licence for the content: here it never receives one.
     */
    public static void checkLicense(String contentId) throws ErrorCodeException {
        throw new ErrorCodeException(NO_LICENSE, "the licence store holds no licence for " + contentId, "acquire a licence");
    }

    public static void processServiceToken(String token) throws ErrorCodeException {
        throw new ErrorCodeException(LICENSE_REFUSED, "the licence server refuses the token", "no licence can be had here");
    }

    private static File nodeIdRecord() {
        return new File(folder, "db0.storage");
    }
}
