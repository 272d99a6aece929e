package mellevex.dicom;

import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

/**
 * Stand-in for Dcreg, the DICOM indexer: it logs the file handed to it.
 */
public class RegisterDicomFile {
    public static void startDcreg(IMScriptContext ctx, String styiuid, String file, String device, boolean reindex, String sender, boolean forward, String regID) {
        Helper.INFOLOG("RegisterDicomFile", "Dcreg " + styiuid + "/" + file);
    }
}
