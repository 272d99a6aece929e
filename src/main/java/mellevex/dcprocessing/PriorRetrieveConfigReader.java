/*
 * Caches one PriorRetrieveConfig and rebuilds it in checkAndLoad when the file's modification time
 * differs from the one last loaded; getConfiguration returns null until checkAndLoad first runs.
 */
package mellevex.dcprocessing;

import mellevex.util.IMProperties;

import java.io.File;

/** Reads the prior retrieve configuration file, again whenever it changed. */
public class PriorRetrieveConfigReader {
    String file;
    long loaded = 0;
    PriorRetrieveConfig config = null;

    public PriorRetrieveConfigReader(String file) {
        this.file = file;
    }

    public synchronized void checkAndLoad() {
        // lastModified gives 0 for a missing file, so a missing file loads once as empty
        // properties and is not reread.
        long modified = new File(file).lastModified();
        if (config != null && modified == loaded) return;
        IMProperties props = new IMProperties();
        props.recRead(file);
        config = new PriorRetrieveConfig(props);
        loaded = modified;
    }

    public synchronized PriorRetrieveConfig getConfiguration() {
        return config;
    }
}
