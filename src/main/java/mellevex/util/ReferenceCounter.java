/*
 * Keeps one file per study and type, STATE/uid/type.ref, whose lines are the referrers; load
 * replaces the in-memory list with those lines, and addReference loads the list, skips a referrer
 * already present and otherwise appends it, creating the study directory when needed.
 */
package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Enumeration;
import java.util.Vector;

/** Who refers to a study for a purpose (type): STATE/uid/type.ref, one referrer a line. */
public class ReferenceCounter {
    String type;
    String styiuid;
    Vector<String> refs = new Vector<String>();

    public ReferenceCounter(String type, String styiuid) {
        this.type = type;
        this.styiuid = styiuid;
    }

    File file() {
        return new File(IMEnvBase.getEnv("STATE") + "/" + styiuid, type + ".ref");
    }

    /** Reads the referrers; a missing file has none. */
    public void load() {
        // Clearing first makes a repeated load show only the file's current lines, and a missing
        // file leaves the list empty.
        refs.clear();
        try {
            refs.addAll(Files.readAllLines(file().toPath()));
        } catch (IOException e) {
            Helper.DEBUG("ReferenceCounter", "no references in " + file());
        }
    }

    public Enumeration<String> referrers() {
        return refs.elements();
    }

    public boolean containsReferrer(String referrer) {
        return refs.contains(referrer);
    }

    /** Records the referrer for the study unless it is recorded already. */
    public static void addReference(String type, String styiuid, String referrer) throws IMException {
        ReferenceCounter rc = new ReferenceCounter(type, styiuid);
        rc.load();
        if (rc.containsReferrer(referrer)) return;
        try {
            rc.file().getParentFile().mkdirs();
            // CREATE with APPEND starts the file when it is absent and otherwise adds one line at
            // its end, keeping the earlier referrers.
            Files.write(rc.file().toPath(), (referrer + "\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // The I/O failure is passed on as the server's checked IMException, with the file
            // named in its message.
            throw new IMException("cannot write " + rc.file() + ": " + e.getMessage());
        }
    }
}
