package mellevex.http;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.util.HashMap;
import java.util.Map;

/** The values of a session's HTTP request, and of the contexts loaded into it. */
public class IMRequest {
    Map<String, String[]> vals = new HashMap<String, String[]>();

    public IMRequest(IMSession session) {
        if (session.request != null) vals.putAll(session.request.getParameterMap());
    }

    /** @return the first value of the name, null when it has none */
    public String getVal(String name) {
        String[] v = vals.get(name);
        return v == null ? null : v[0];
    }

    public String[] getVals(String name) {
        return vals.get(name);
    }

    /** Takes the values of a URL-encoded query string such as cSorts%3Dd_DATE%26cPage%3D2. */
    public void loadContext(String loc) {
        for (String pair : Helper.URLDecode(loc).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) vals.put(pair.substring(0, eq), new String[] {Helper.URLDecode(pair.substring(eq + 1))});
        }
    }
}
