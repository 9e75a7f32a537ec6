// Stand-in for libbox (the sing-box engine), which no registry serves here: only what the app calls.
package io.nekohasekai.libbox;

import java.io.File;

public final class Libbox {
    private Libbox() {
    }

    /** The folders the engine works in; the working folder must exist. */
    public static void setup(SetupOptions o) throws Exception {
        if (o.workingPath == null || !new File(o.workingPath).isDirectory()) {
            throw new Exception("working path " + o.workingPath + " is not a folder");
        }
    }

    /** The engine's own stderr goes to this file, made here. */
    public static void redirectStderr(String path) throws Exception {
        new File(path).createNewFile();
    }
}
