package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.tables.TableParams;

/** The table parameters of the relevant priors, from the request's cFields, cSorts, cPage and cPageSize where given. */
public class RelevantTableParams extends TableParams {
    public RelevantTableParams(IMRequest imRequest) {
        if (imRequest == null) return;
        if (imRequest.getVals("cFields") != null) fields = decomposeFields(imRequest.getVals("cFields"));
        if (imRequest.getVals("cSorts") != null) sort = decomposeFields(imRequest.getVals("cSorts"));
        if (imRequest.getVal("cPage") != null) page = Integer.parseInt(imRequest.getVal("cPage"));
        if (imRequest.getVal("cPageSize") != null) pageSize = Integer.parseInt(imRequest.getVal("cPageSize"));
    }
}
