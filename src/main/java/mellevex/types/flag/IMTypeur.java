package mellevex.types.flag;

import mellevex.imsession.IMEnvBase;

/** User rights: a string of right letters A-Z. */
public class IMTypeur {
    /** @return every right letter */
    public static String fullRight() {
        return "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    }

    /** @return the rights with the letters of setting FORCED_RIGHTS added */
    public static String applyForcedRights(String rights) {
        String ret = rights == null ? "" : rights;
        String forced = IMEnvBase.getEnv("FORCED_RIGHTS");
        if (forced == null) return ret;
        for (char c : forced.toCharArray()) {
            if (ret.indexOf(c) < 0) ret += c;
        }
        return ret;
    }

    /** @return the letters of rights that limit holds too */
    public static String limitRights(String rights, String limit) {
        String ret = "";
        for (char c : rights.toCharArray()) {
            if (limit.indexOf(c) >= 0) ret += c;
        }
        return ret;
    }
}
