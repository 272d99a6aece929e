package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** The study repositories: each setting lists its mount points joined by ':', fastest first; a study is the folder mount/uid. */
public class RepositoryHandler {
    public static final String DATA = "DATA";
    public static final String PROCESSED = "PROCESSED";
    public static final String CACHE = "CACHE";

    static String[] mounts(String repo) {
        return IMEnvBase.getEnv(repo).split(":");
    }

    /** @return the study's folder on the first mount that has it, null when none has */
    public static String getLocation(String repo, String styiuid) {
        for (String mount : mounts(repo)) {
            File dir = new File(mount, styiuid);
            if (dir.isDirectory()) return dir.getPath();
        }
        return null;
    }

    /** Moves the study from a slower mount to the fastest.
     * @return the new path, null when nothing was moved
     */
    public static String unAge(String repo, String styiuid) {
        String location = getLocation(repo, styiuid);
        File fast = new File(mounts(repo)[0], styiuid);
        if (location == null || fast.getPath().equals(location)) return null;
        Path from = new File(location).toPath();
        Path to = fast.toPath();
        try {
            try {
                Files.move(from, to);
            } catch (IOException e) {
                // another file system: copy the folder, then delete it
                try (Stream<Path> files = Files.walk(from)) {
                    for (Path p : (Iterable<Path>) files::iterator) Files.copy(p, to.resolve(from.relativize(p).toString()));
                }
                try (Stream<Path> files = Files.walk(from).sorted(Comparator.reverseOrder())) {
                    for (Path p : (Iterable<Path>) files::iterator) Files.delete(p);
                }
            }
        } catch (IOException e) {
            Helper.ERRORLOG("RepositoryHandler", "moving " + location + " to " + to + " failed: " + e);
            return null;
        }
        return to.toString();
    }
}
