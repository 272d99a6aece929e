package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The relevant priors of a study: the other STUDYTBL studies of its patient, sorted and paged by the table parameters. */
public class RelevantResult {
    static final String SOURCE = "RECSRC";

    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    int current = -1;

    /** Reads the page of priors with the given fields and those of the table parameters, as far as the field manager holds them. */
    public RelevantResult(IMFieldManager fm, TableParams params, int mode, String[] fields, IMSession session, String studyUid, String user, boolean pick) {
        Set<String> wanted = new LinkedHashSet<String>(List.of(fields));
        wanted.addAll(List.of(params.getFields()));
        Map<String, String> columns = new HashMap<String, String>();
        String select = SOURCE;
        for (String field : wanted) {
            String column = fm.getColumn(field);
            if (column == null) continue;
            columns.put(field, column);
            select += ", " + column;
        }
        String order = "";
        for (String sort : params.getSort()) {
            String column = fm.getColumn(sort.substring(2));
            if (column != null) order += (order.isEmpty() ? " order by " : ", ") + column + (sort.startsWith("d_") ? " desc" : "");
        }
        String studytbl = IMEnvBase.getEnv("STUDYTBL");
        try (PreparedStatement st = IMEnv.getDB().prepareStatement("select " + select + " from " + studytbl
                    + " where PATID=(select PATID from " + studytbl + " where STYIUID=?) and STYIUID<>?" + order
                    + " offset ? rows fetch next ? rows only")) {
            st.setString(1, studyUid);
            st.setString(2, studyUid);
            st.setInt(3, (params.getPage() - 1) * params.getPageSize());
            st.setInt(4, params.getPageSize());
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                Map<String, String> row = new HashMap<String, String>();
                row.put(SOURCE, rs.getString(SOURCE));
                for (Map.Entry<String, String> c : columns.entrySet()) row.put(c.getKey(), rs.getString(c.getValue()));
                rows.add(row);
            }
        } catch (SQLException e) {
            Helper.ERRORLOG("RelevantResult", "priors of " + studyUid + ": " + e.getMessage());
        }
    }

    /** Steps to the next prior. @return false after the last */
    public boolean next() {
        return ++current < rows.size();
    }

    /** Goes back before the first prior, so that the rows can be read again. */
    public void beforeFirst() {
        current = -1;
    }

    public String getValue(String field) {
        return rows.get(current).get(field);
    }

    /** @return where the prior's images are: LOCAL, ARCHIVE or QR */
    public String getRecordSource() {
        return rows.get(current).get(SOURCE);
    }
}
