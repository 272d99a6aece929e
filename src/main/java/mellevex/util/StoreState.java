/*
 * Keeps one study's attributes as a properties file at STATE/uid/storestate.rec, where STATE is
 * read from the environment each time the path is built. load fills the in-memory IMProperties
 * from that file, and save writes them back. Both turn an IOException into an IMException that
 * names the file. The get and set methods touch only memory, so a change is kept only if save
 * follows.
 */
package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The stored state of a study: STATE/uid/storestate.rec. */
public class StoreState {
    String styiuid;
    IMProperties props = new IMProperties();

    public StoreState(String styiuid) {
        this.styiuid = styiuid;
    }

    File file() {
        return new File(IMEnvBase.getEnv("STATE") + "/" + styiuid, "storestate.rec");
    }

    public void load() throws IMException {
        try (InputStream in = new FileInputStream(file())) {
            props.load(in);
        } catch (IOException e) {
            throw new IMException("cannot read " + file() + ": " + e.getMessage());
        }
    }

    public void save() throws IMException {
        // Creates STATE/uid first so that the stream can open for a study that has no state yet.
        // The result of mkdirs is not checked, so a failure shows up as the write's IMException.
        file().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file())) {
            props.store(out, null);
        } catch (IOException e) {
            throw new IMException("cannot write " + file() + ": " + e.getMessage());
        }
    }

    public String getAttribute(String key) {
        return props.getProperty(key);
    }

    public String getAttribute(String key, String dft) {
        return props.getProperty(key, dft);
    }

    public void setAttribute(String key, String value) {
        props.setProperty(key, value);
    }

    /** @return the dotcom devices that hold the study, null when none is set */
    public String[] getDotcomDevices() {
        // The attribute holds a comma-separated list, so "devB,devP" gives {"devB", "devP"}.
        String devices = getAttribute("DotcomDevices");
        return devices == null ? null : devices.split(",");
    }
}
