package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;
import mellevex.util.IMProperties;

import javax.servlet.http.HttpServletRequest;

/** The fields of CONF/imfields.cfg: field code = STUDYTBL column. */
public class IMFieldManager {
    IMProperties columns = new IMProperties();

    public IMFieldManager() {
        columns.recRead(IMEnvBase.getEnv("CONF") + "/imfields.cfg");
    }

    /** @return the STUDYTBL column of the field, null for a field not held */
    public String getColumn(String field) {
        return columns.getProperty(field);
    }

    /** @return the request's value of the field, null for a field not held */
    public String convertInputField(HttpServletRequest request, String field) {
        String column = getColumn(field);
        return column == null ? null : IMType.getTypeFor(column).convertInputField(request, field);
    }
}
