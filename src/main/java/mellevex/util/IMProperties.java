package mellevex.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Properties read from the server's key=value files. */
public class IMProperties extends Properties {
    /** Loads the key=value lines of the file; a missing file leaves the properties as they are. */
    public void recRead(String file) {
        try (InputStream in = new FileInputStream(file)) {
            load(in);
        } catch (IOException e) {
            Helper.DEBUG("IMProperties", "cannot read " + file);
        }
    }
}
