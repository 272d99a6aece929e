package mellevex.dcprocessing;

import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the DICOM frame renderer: a frame "study uid/file" is rendered into the
 * study's cache folder by copying the study's data file of that name.
 */
public class Frame {
    String styiuid;
    String file;

    public Frame(String imageName) {
        int slash = imageName.indexOf('/');
        styiuid = imageName.substring(0, slash);
        file = imageName.substring(slash + 1);
    }

    /** @return true when the frame is in the cache now, false when the study has no data file of its name */
    public boolean checkAndCreateImage() throws IOException {
        String data = RepositoryHandler.getLocation(RepositoryHandler.DATA, styiuid);
        String cache = RepositoryHandler.getLocation(RepositoryHandler.CACHE, styiuid);
        if (data == null || cache == null || !new File(data, file).isFile()) return false;
        Files.copy(new File(data, file).toPath(), new File(cache, file).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }
}
