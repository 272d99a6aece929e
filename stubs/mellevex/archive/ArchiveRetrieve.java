package mellevex.archive;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.util.Properties;

/**
 * Stand-in for the archive: a retrieve from the archive stages each study at once,
 * marking its storestate StageState=Staged.
 */
public class ArchiveRetrieve {
    public ArchiveRetrieve(IMSession session, IMScriptContext ctx, String destination, boolean override) {
    }

    /** @param studies study uid = archive storage
     * @return null when every study is staged, else the error
     */
    public String getStudies(Properties studies) {
        for (String styiuid : studies.stringPropertyNames()) {
            Helper.INFOLOG("ArchiveRetrieve", "stage " + styiuid + " from " + studies.getProperty(styiuid));
            StoreState state = new StoreState(styiuid);
            try {
                state.load();
            } catch (IMException e) {
                Helper.DEBUG("ArchiveRetrieve", "new storestate for " + styiuid);
            }
            state.setAttribute("StageState", "Staged");
            try {
                state.save();
            } catch (IMException e) {
                return e.getMessage();
            }
        }
        return null;
    }
}
