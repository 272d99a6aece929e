<%@ page trimDirectiveWhitespaces="true" import="mellevex.imsession.IMSession,mellevex.imtables.RelevantResult,mellevex.jsputil.IfaceToolbox,mellevex.jsputil.PriorToolbox" %>
<%-- The relevant priors of study cStudy, in XML. --%>
<%
IMSession ms = new IMSession(request, response, out);
if (!IfaceToolbox.isRegOK(ms)) {
    IfaceToolbox.printXMLError(ms, IfaceToolbox.ErrorType.Permanent, "access denied", true);
    return;
}
String study = request.getParameter("cStudy");
if (study == null) {
    IfaceToolbox.printXMLError(ms, IfaceToolbox.ErrorType.Permanent, "missing cStudy", true);
    return;
}
RelevantResult priors = PriorToolbox.getPriorResult(ms, study, null, 0, null, false);
IfaceToolbox.openXMLResult(ms);
IfaceToolbox.printXMLTagln(out, "rights", ms.regRights);
while (priors.next()) {
    out.println(" <prior>");
    for (String field : PriorToolbox.getFields(ms.imRequest)) IfaceToolbox.printXMLTagln(out, field, priors.getValue(field));
    out.println(" </prior>");
}
IfaceToolbox.printXMLOK(ms, null, false);
IfaceToolbox.closeXMLResult(ms);
%>
