package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;

/**
 * Stand-in for the retrieve from a DICOM image server: the retrieve is taken as done at once
 * and only recorded, as the STUDYDIR referrer qr_<device>_get of the study.
 */
public class QRToolbox {
    public static void retrieveStudy(IMScriptContext ctx, String styiuid, String destination, String device, String seriesUid, String regID) throws IMGeneralException {
        Helper.INFOLOG("QRToolbox", "retrieve " + styiuid + " from " + device + " to " + destination + " for " + regID);
        try {
            ReferenceCounter.addReference("STUDYDIR", styiuid, "qr_" + device + "_get");
        } catch (IMException e) {
            throw new IMGeneralException(e.getMessage());
        }
    }
}
