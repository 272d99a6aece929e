package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.types.IMType;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public class IfaceToolbox {

    /** Error types reported to the caller of the interface.
     */
    public enum ErrorType {
        Permanent("PERMANENT"),
        Transient("TRANSIENT");

        String type;

        ErrorType(String type) {this.type=type;}

        public String getType() {return type;}
    }

    /** Create a temporary file.
     * @param string if this String is not null then it will be placed into the file
     * @param prefix a char sequence used as prefix for name generation
     * @return the path of the created file
     * @throws IOException if the file can not be created in the TMP directory
     */
    public static String createTmpFile(String string, String prefix) throws IOException {
        File f=File.createTempFile(prefix, ".txt", new File(IMEnvBase.getEnv("TMP")));

        if(string!=null){
            try(FileWriter fw=new FileWriter(f)){
                fw.write(string);
            }
        }

        return f.getPath();
    }

    /** Gets the parameters passed by the calling script/program via HTTP into a Properties object.
     * @param request the HTTP request object
     * @param fm the configured FieldManager (see imfields.cfg)
     * @param fields the names of the fields wished
     * @return a Properties object with the fields wished
     */
    public static Properties processParameters(HttpServletRequest request, IMFieldManager fm, String[] fields) {
        Properties prop = new Properties();
        try{
            for(int i=0; i<fields.length; i++){
                String value = fm.convertInputField(request, fields[i]);
                if(value==null)value=(IMType.getTypeFor("")).convertInputField(request, fields[i]);
                if(value!=null)
                    prop.setProperty(fields[i], value);
            }
        }catch(Throwable t){}
        return prop;
    }

    /** Method to get the rights of an IP address.
     * @return the device with the most specific matching IP mask or null if no rights available
     */
    public static IfaceDevice getRightsForIP(String Address){
        IMProperties rightsTable=new IMProperties();
        try{
            if((new File(IMEnvBase.getEnv("IFACE_VAR")+"/access.cfg")).exists())
                rightsTable.recRead(IMEnvBase.getEnv("IFACE_VAR")+"/access.cfg");
            else
                rightsTable.recRead(IMEnvBase.getEnv("IFACE_VAR")+"/import.cfg");
        }catch(Throwable t){return null;}

        String devRights=null;
        long devRightsVal=-1;
        try{
            IPMask Adr=new IPMask(Address);
            Enumeration keys=rightsTable.propertyNames();
            while(keys.hasMoreElements()){
                String key=(String)keys.nextElement();
                IPMask mask=new IPMask(key);
                if(mask.contains(Adr)){
                    if(mask.getMask()>devRightsVal){
                        devRightsVal=mask.getMask();
                        devRights=rightsTable.getProperty(key);
                    }
                }
            }
        }catch(Throwable t){}

        if (devRights==null)
            return null;
        else
            return new IfaceDevice(devRights);        
    }

    /** Checks if the interface call was valid.
     * @param calledFromRis if true, the rights of the remote IP address are not looked up in the access configuration.
     */
    public static boolean isRegOK(IMSession session, boolean calledFromRis) throws IMException {
        session.bRegNotNeeded=true;
        session.setNonCacheable();

        String rights=null;

        try{if(!session.regOK()) {
            Helper.DEBUG("IfaceToolbox", "isRegOK returns false");
            return false;
        }}catch(Throwable t){Helper.ERRORLOG("IfaceToolbox", "isRegOK:"+Helper.throwable2String(t));return false;}

        String ip=session.request.getRemoteAddr();

        /** SOSRIS related: check if Address is in access.cfg */
        IfaceDevice device=null;
        if(!calledFromRis) { //don't look for rights if being called from DotC
            device=getRightsForIP(ip);
            if(device!=null){
                rights=device.getRights();
                Helper.INFOLOG("Iface Device: "+ip+" : "+device.getRights()+" : "+device.doLock());
            }
        }

        /** check imRouter */
        try{
            if(rights==null){
                if(DotcomToolbox.checkIPAddress(ip, null)!=null)
                    rights=IMTypeur.fullRight();
            }
        }catch(Throwable t) {Helper.DEBUG("IfaceToolbox", "isRegOK:"+Helper.throwable2String(t));}


        if(session.regID!=null){ //session is already created
            if(rights!=null)
                session.regRights=rights;
            return true;
        }

        if(rights==null){ //no rights found
            return false;
        }

        /** session not created */
        String uid=session.request.getParameter("cUserID");
        if(uid==null){ /** no UserID - RIS environment */
            session.setRegID("remote:"+ip);

            if (device!=null && !device.doLock()) {
                if (session.sessionVariables == null)    session.sessionVariables = new Properties();
                session.sessionVariables.setProperty("IfaceLockStudies", "false");
            }
        }
        else{
            session.setRegID(uid);
        }                   

        session.regRights=rights;
        session.regGroup="";

        /** look if a oneuse userid is requested (vice versa machine userid)*/
        if(uid!=null){
            if(IMSession.isStatic(uid)){
                session.regRights=IMTypeur.fullRight();
            }
            else{
                try(PreparedStatement st=IMEnv.getDB().prepareStatement("SELECT RIGHTS,AGROUP FROM "+IMEnvBase.getEnv("ACCESSTBL")+" WHERE ID=?")){
                    st.setString(1, uid);
                    ResultSet tab=st.executeQuery();
                    if(tab.next()){
                        session.regRights=IMTypeur.applyForcedRights(tab.getString("RIGHTS"));
                        session.regGroup=tab.getString("AGROUP");
                    }
                }catch(SQLException e){}
            }
            session.regRights=IMTypeur.limitRights(session.regRights, rights); // no more than the calling device's rights
        }

        session.createIMRequest(false);
        return true;
    }
            
    /** Checks if the interface call was valid.
     */
    public static boolean isRegOK(IMSession session) throws IMException {
        return isRegOK(session, false);
    }


    /** Redirects to login page with pre-filled out and hidden username and password.
     */
    /* Transfer username and password from the request to the login page.
     * If dest was specified on the current page (caller), we can hide it and transfer it to the login page.
     * In this way it gets executed right away.
     */
    public static void loginAndRedirect(IMSession session, String dest) throws IOException {
        String u=session.request.getParameter("cUser");
        if(u==null) {
            session.response.sendRedirect(dest);
            return;
        }
        String pw=session.request.getParameter("cPasswd");
        if(pw==null) pw="";
        String q=session.httpx_host+"/main/login.jsp?reg_user="+Helper.URLEncode(u)+"&reg_passwd="+Helper.URLEncode(pw);
        q+="&reg_dest="+Helper.URLEncode(dest);
        session.response.sendRedirect(q);
    }

    
    /** Sets the XML content type and prints the beginning of the XML root tag.
     */
    public static void openXMLResult(IMSession session) throws IOException {
        session.response.setContentType("text/xml");
        session.out.println("<result>");
        session.out.print(" <userid>");
        session.out.print(Helper.htmlEncode(session.regID));
        session.out.println("</userid>");

    }

    /** Prints the end of XML root tag.
     */
    public static void closeXMLResult(IMSession session) throws IOException {
        session.out.println("</result>");
    }
        
        
    /** Prints multiple errors to the out stream in xml format.
     * @param type errortype tag. currently supported:
     * <ul>
     * <li> &lt;type&gt;PERMANENT&lt;/type&gt;
     * <li> &lt;type&gt;TRANSIENT&lt;/type&gt;
     * </ul>
     * More error types can be added. If no type tag should be printed set the error type
     * to <code>null</code>.
     * @param errorcollection Collection that contains multiple error messages that get enclosed in <error></error> tag in xml format.
     * Be sure the iso-Latin-1 charset is used and don't use special characters
     * in the messages. The messages get htmlEncoded.
     * @param xmlWrap adds startxmltag and endxmltag if true.
     */
    public static void printXMLErrors(IMSession session, ErrorType type, Collection<String> errorcollection, boolean xmlWrap) throws IOException {
        if (xmlWrap) openXMLResult(session);
        for (String error : errorcollection) {
            session.out.print(" <error>");
            if (type != null) {
                session.out.print( "<type>");
                session.out.print(type.getType());
                session.out.print( "</type>");
            }
            session.out.print( "<message>");
            session.out.print(Helper.htmlEncode(error));
            session.out.println("</message></error>");
        }
        if (xmlWrap) closeXMLResult(session);
    }

    /** Prints multiple errors back in ReturnString-format.
     * @param type error type; printed as #ERROR-TYPE line if not null.
     * @param errorcollection Collection that contains multiple error messages.
     * Be sure the iso-Latin-1 charset is used and don't use special characters
     * in the messages.
     */
    public static void printErrors(IMSession session, IfaceToolbox.ErrorType type, Collection<String> errorcollection) throws IOException {
        session.response.setContentType("text/plain");
        session.out.println("#USERID: " + session.regID);
        session.out.println("#RESULT: FAILED");
        if (type != null) {
            session.out.println("#ERROR-TYPE: " + type.getType());
        }
        for (String error : errorcollection) {
            session.out.println("#ERROR: " + error);
        }
    }

    /** Prints one error back in xml format.
     * @param type error type tag. right now supported values are: null, "PERMANENT", "TRANSIENT".
     * @param errormessage these messages get wrapped into a error tag. be careful
     * with the charset and don't use special characters.
     */
    public static void printXMLError(IMSession session, IfaceToolbox.ErrorType type, String errormessage, boolean xmlWrap) throws IOException {
        if (xmlWrap) openXMLResult(session);
        session.out.print(" <error>");
        if (type != null) {
            session.out.print("<type>");
            session.out.print(type.getType());
            session.out.print("</type>");
        }
        session.out.print("<message>");
        session.out.print(Helper.htmlEncode(errormessage));
        session.out.println("</message></error>");
        if (xmlWrap) closeXMLResult(session);
    }

    /** Prints one error back in ReturnString-format.
     * @param type error type tag.
     * @param error error message. be careful with the charset and don't use special characters.
     */
    public static void printError(IMSession session, IfaceToolbox.ErrorType type, String error) throws IOException {
        session.response.setContentType("text/plain");
        session.out.println("#USERID: " + session.regID);
        session.out.println("#RESULT: FAILED");
        if (type != null) {
            session.out.println("#ERROR-TYPE: "+type.getType());
        }
        session.out.println("#ERROR: "+error);
    }

    /** Prints warning. */
    public static void printXMLWarning(IMSession session, String warning) throws IOException {
        session.out.print(" <warning><message>");
        session.out.print(Helper.htmlEncode(warning));
        session.out.println("</message></warning>");
    }        

    /** Prints an OK result with multiple warnings in xml format.
     * @param warningcollection Collection that contains multiple warning messages. Multiple <warning></warning> are printed
     * Be sure the iso-Latin-1 charset is used and don't use special characters
     * in the messages.
     */
    public static void printXMLOK(IMSession session, Collection<String> warningcollection, boolean xmlWrap) throws IOException {
        if (xmlWrap) openXMLResult(session);
        session.out.print(" <ok/>");
        if (warningcollection!=null) {
            for (String warning : warningcollection) {
                printXMLWarning(session, warning);
            }
        }
        if (xmlWrap) closeXMLResult(session);
    }
            
    
    /** Prints an OK result with multiple warnings back in ReturnString-format.
     * @param warningcollection Collection that contains multiple warning messages.
     * Be sure the iso-Latin-1 charset is used and don't use special characters
     * in the messages.
     */
    public static void printOK(IMSession session, Collection<String> warningcollection) throws IOException {
        session.response.setContentType("text/plain");
        session.out.println("#USERID: " + session.regID);
        session.out.println("#RESULT: OK");
        if (warningcollection!=null) {
            for (String warning : warningcollection) {
                session.out.println("#WARNING: " + warning);
            }
        }
    }
                      
    /** Prints an OK result without warnings back in ReturnString-format.
     */
    public static void printOK(IMSession session) throws IOException {
        printOK(session, null);
    }

    public static void printResult(IMSession session, String value) throws IOException {
        session.response.setContentType("text/plain");
        session.out.println("#USERID: " + session.regID);
        session.out.println("#RESULT:\n" + value);
    }
            
    /** Prints xml tag to a JSPWriter.
     * If data to print is <code>null</code> then the element hasn't any children, 
     * and is thereby an empty instance <element/> (rather than <element></element>).
     * @param out the jsp writer object.
     * @param element name of the tag to print.
     * @param data data wrapped into the tag, htmlEncoded.
     */
    public static void printXMLTag(JspWriter out, String element, String data) throws IOException {
        if (data==null) {
            out.print("<");out.print(element);out.print("/>");
        } else {
            out.print("<");out.print(element);out.print(">");
            out.print(Helper.htmlEncode(data));
            out.print("</");out.print(element);out.print(">");
        }
    }

    /** Prints an xml tag to a JSPWriter. <br>
     * Equivalent to printXMLTag but adds a newline in the end.
     * @param element name of the tag to print.
     * @param data data wrapped into the tag, htmlEncoded.
     */
    public static void printXMLTagln(JspWriter out, String element, String data) throws IOException {
        if (data==null) {
            out.print("<");out.print(element);out.println("/>");
        } else {
            out.print("<");out.print(element);out.print(">");
            out.print(Helper.htmlEncode(data));
            out.print("</");out.print(element);out.println(">");
        }
    }
            

}
