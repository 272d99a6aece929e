package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

/**
 * Stand-in for the synchronization of a study to the parent of the dotcom network: it logs the start.
 */
public class StudySynchronizer {
    public static void startTask(IMScriptContext ctx, String styiuid, boolean images) throws IMException {
        Helper.INFOLOG("StudySynchronizer", "synchronize " + styiuid + " to the parent");
    }
}
