// Stand-in for libbox (the sing-box engine), which no registry serves here: only what the app calls.
package io.nekohasekai.libbox;

import java.io.File;

public final class Libbox {
    static SetupOptions options;
    static String stderrPath;

    private Libbox() {
    }

    /** Keeps the folders the engine works in; the working folder must exist. */
    public static void setup(SetupOptions o) throws Exception {
        if (o.workingPath == null || !new File(o.workingPath).isDirectory()) {
            throw new Exception("working path " + o.workingPath + " is not a folder");
        }
        options = o;
    }

    /** The engine's own stderr goes to this file. */
    public static void redirectStderr(String path) throws Exception {
        new File(path).createNewFile();
        stderrPath = path;
    }
}
