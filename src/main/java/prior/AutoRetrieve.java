/*
 * Task that retrieves the relevant priors of one study. parseArguments stores the uid given with
 * -s as the study property. runCommand first asks PriorToolbox for the study's status and goes on
 * only when it is DO_AUTORETRIEVE. It then passes the auto-retrieve prior result to doRetrieve in
 * a fresh IMSession, and the boolean from doRetrieve becomes 0 or 1.
 */
package prior;

import mellevex.imsession.IMSession;
import mellevex.jsputil.AutoRetrieveStatus;
import mellevex.jsputil.PriorToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Auto-retrieve the relevant priors of a study (-s study).
 */
public class AutoRetrieve extends IMScript {
    protected boolean parseArguments(String[] args, Properties props) {
        GetOpt options = new GetOpt(args, "s:");
        for (String option = null; null != (option = options.getNextOption()); ) {
            // Any option other than s, or a GetOpt error, refuses the whole command line. A
            // repeated -s keeps its last value.
            if (!"s".equals(option) || 0 != options.getError()) return false;
            props.setProperty("study", options.getArgument());
        }
        // Without -s the arguments are refused, even when no option failed.
        return props.getProperty("study") != null;
    }

    /** @return 0 when the priors were retrieved, else 1 */
    protected int runCommand(Properties props, int ident, IMScriptContext ctx) {
        String styiuid = props.getProperty("study");
        try {
            AutoRetrieveStatus status = PriorToolbox.checkStudyStatus(styiuid);
            // Every other status, such as NOT_IN_DB or NO_AUTORETRIEVE, is only logged and ends
            // with 1, the same code that a database error gives.
            if (status != AutoRetrieveStatus.DO_AUTORETRIEVE) {
                Helper.INFOLOG("AutoRetrieve", styiuid + ": " + status);
                return 1;
            }
        } catch (SQLException e) {
            Helper.ERRORLOG("AutoRetrieve", "status of " + styiuid + ": " + e.getMessage());
            return 1;
        }
        IMSession session = new IMSession();
        return PriorToolbox.doRetrieve(session, ctx, styiuid, PriorToolbox.getPriorResultForAutoRetrieve(session, styiuid)) ? 0 : 1;
    }

    protected String toPrintString(Properties props) {
        return "AutoRetrieve priors of " + props.getProperty("study");
    }
}
