/*
 * Stand-in for the Vosk speech model, whose native library and English model cannot be had here.
 * It opens only the unpacked placeholder model folder that assets/bridge-en.xz holds, and refuses
 * any other path as the real loader refuses a folder without model files.
 */
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
    public Model(String path) throws IOException {
        if (!new File(path, "am/final.mdl").isFile() || !new File(path, "conf/model.conf").isFile()) {
            throw new IOException("Failed to create a model from " + path);
        }
    }

    @Override public void close() {
    }
}
