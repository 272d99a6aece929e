package mellevex.util;

import mellevex.exception.IMException;

/** Whether a study is obsolete: its storestate attribute Obsolete is yes. */
public class ObsolescenceInfo {
    public static boolean isStudyObsolete(String styiuid) throws IMException {
        StoreState state = new StoreState(styiuid);
        state.load();
        return "yes".equals(state.getAttribute("Obsolete"));
    }
}
