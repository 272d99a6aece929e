package mellevex.tables;

import java.util.ArrayList;
import java.util.List;

/** How a table is shown: its fields, its sort (d_X descending, a_X ascending), its page and page size, and the extra parameters it hands on; each unset one takes its default. */
public class TableParams {
    protected String[] fields = null;
    protected String[] sort = null;
    protected int page = 0;
    protected int pageSize = 0;
    String[] defaultFields = {};
    String[] defaultSort = {};
    int defaultPage = 1;
    int defaultPageSize = 20;
    String[] extraParams = {};

    /** @return the fields of comma lists such as {"DATE,PANM", "STAT"} */
    public static String[] decomposeFields(String[] lists) {
        List<String> ret = new ArrayList<String>();
        for (String list : lists) {
            for (String field : list.split(",")) {
                if (!field.trim().isEmpty()) ret.add(field.trim());
            }
        }
        return ret.toArray(new String[0]);
    }

    public void setDefaultFields(String[] fields) {
        defaultFields = fields;
    }

    public void setDefaultSort(String[] sort) {
        defaultSort = sort;
    }

    public void setDefaultPage(int page) {
        defaultPage = page;
    }

    public void setDefaultPageSize(int pageSize) {
        defaultPageSize = pageSize;
    }

    public void setExtraParams(String[] extraParams) {
        this.extraParams = extraParams;
    }

    public void setSort(String[] sort) {
        this.sort = sort;
    }

    public String[] getFields() {
        return fields != null ? fields : defaultFields;
    }

    public String[] getSort() {
        return sort != null ? sort : defaultSort;
    }

    public int getPage() {
        return page > 0 ? page : defaultPage;
    }

    public int getPageSize() {
        return pageSize > 0 ? pageSize : defaultPageSize;
    }
}
