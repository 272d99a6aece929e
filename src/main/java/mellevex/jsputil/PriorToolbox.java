/*
 * Decides which prior studies of a given study should be brought in, and starts that work.
 * getPriorResult builds a RelevantResult from the shared prior-retrieve configuration and table
 * parameters. doRetrieve walks that result and skips obsolete studies. By record source it then
 * batches archive studies into one archive request, starts a query/retrieve per QR study, or
 * schedules an unage task for local ones. Staging checks keep retrievals from being restarted. The
 * static logger and config reader are shared by all callers, and checkAndLoad runs before each
 * configuration read. checkStudyStatus and startAutoretrieving gate and launch the separate
 * auto-retrieve task.
 */
package mellevex.jsputil;

import mellevex.archive.ArchiveRetrieve;
import mellevex.dcprocessing.PriorRetrieveConfig;
import mellevex.dcprocessing.PriorRetrieveConfigReader;
import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.exception.IMContextException;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.imtables.RelevantTableParams;
import mellevex.tables.TableParams;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class PriorToolbox {
    static Syslog m_Logger = null;

    public static PriorRetrieveConfigReader m_retrieveConfigReader;
    
    static{
        // Runs once at class load, so the config file path is fixed for the life of the class.
        m_Logger = new Syslog("PriorToolbox", 0, IMEnvBase.getEnv("LOG_FACILITY"));
        m_retrieveConfigReader = new PriorRetrieveConfigReader(IMEnvBase.getEnv("PRIOR_VAR")+"/priorretrieve.cfg");
    }

    public static boolean startRetrieveFromArchive(IMSession session, IMScriptContext ctx, Properties properties) {
        // Returns true only when getStudies returns null; a session right containing "A" is passed
        // as the override flag.
        return null == new ArchiveRetrieve(session, ctx, null, (session.regRights.indexOf("A") > -1)).getStudies(properties);
    }

    public static boolean isStagedArchive(String studyUid){
        StoreState state = new StoreState(studyUid);
        try{
            // A load failure is ignored, so the attribute falls back to "None" and the study
            // counts as not staged.
            state.load();
        }catch(IMException ime){}
        if("Staged".equals(state.getAttribute("StageState", "None")))
            return true;
        return false;
    }

    public static boolean isStagedQR(String studyUid) throws IOException {
        ReferenceCounter rc=new ReferenceCounter("STUDYDIR",studyUid);
        rc.load();
        for (Enumeration referrers=rc.referrers();referrers.hasMoreElements();) {
            String ref=(String)referrers.nextElement();
            // Any referrer shaped like qr_<device>_get counts, whatever the device.
            if ((ref.startsWith("qr_"))&&(ref.endsWith("_get"))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isStagedQR(String studyuid, String device){
        ReferenceCounter rc=new ReferenceCounter("STUDYDIR",studyuid);
        rc.load();
        // Unlike the one-argument overload, only a referrer for this exact device counts.
        return rc.containsReferrer("qr_"+device+"_get");
    }

    public static boolean startRetrieveFromQR(String device, String studyUid, IMSession session, IMScriptContext ctx) {
        boolean bOverride = (session.regRights.indexOf("A") > -1);

        /* Ensure that the retrieving image server exists in image servers table
         */
        String selectQuery1 = "select DEVICE from " + IMEnvBase.getEnv("DEVSERVTBL") +
        " where DEVICE=? and SERVICE='ARtv'";
        // The device must have a row offering the ARtv service. Exceptions here are only logged,
        // and the method goes on to the retrieve below.
        try (PreparedStatement st1 = IMEnv.getDB().prepareStatement(selectQuery1)) {
            st1.setString(1, device);
            ResultSet rs1 = st1.executeQuery();
            if(!rs1.next()) {
                m_Logger.syslog(3, "Image server not found ");
                return false;
            }
            rs1.close();
        } catch(Throwable t) {
            m_Logger.syslog(3, "Exception in startRetrieveFromQR() [1] " + t.toString());
        }

        // Retrieves when this device has not staged the study, or always when the session holds
        // the override right.
        if(!isStagedQR(studyUid, device) || bOverride){
            try{
                QRToolbox.retrieveStudy(ctx, studyUid, "SELF", device, null, session.regID);
            }catch(IMGeneralException ime){
                m_Logger.syslog(3, "Exception in startRetrieveFromQR() [2] " + ime.getMessage());
                return false;
            }
        }
        return true;
    }

    public static String[] getFields(IMRequest imRequest) {
        // Used when there is no request or it has no cFields.
        String[] dft={"DATE","PANM","STAT","MODY","DSCR","PHRF","PHRD","SYUI","NIMG"};
        if (imRequest==null) return dft;
        String[] fields=imRequest.getVals("cFields");
        if (fields==null) return dft;
        return TableParams.decomposeFields(fields);
    }

    public static String[] getSorts(IMSession ms, String[] dft) {
        IMRequest imRequest=ms.imRequest;
        String sorts=imRequest.getVal("cTableParams");
        if (sorts==null) {
            sorts=imRequest.getVal("cBack");
            if (sorts==null) return dft;
        }
        String s=null;
        // Example: cTableParams "cPage=2&cSorts=d_DATE,PANM" gives pos just past "cSorts=" (+7)
        // and end at the next '&' or string end. That yields "d_DATE,PANM", which is decoded and
        // split into two sorts.
        int pos=sorts.indexOf("cSorts=");
        if (pos==-1) {
            pos=sorts.indexOf("cContext=");
            if (pos==-1) return dft;
            // 9 is the length of "cContext=". The value names a stored context whose own cSorts is
            // read.
            pos+=9;
            int end=sorts.indexOf('&',pos);
            String loc;
            if (end==-1) {
                loc=sorts.substring(pos);
            } else {
                loc=sorts.substring(pos,end);
            }
            IMRequest ir=new IMRequest(ms);
            ir.loadContext(loc);
            s=ir.getVal("cSorts");
        } else {
            pos+=7;
            int end=sorts.indexOf('&',pos);
            if (end==-1) {
                s=sorts.substring(pos);
            } else {
                s=sorts.substring(pos,end);
            }
        }
        StringTokenizer st=null;
        // If decoding or tokenizing throws, for example when the context held no cSorts, the
        // defaults are returned.
        try {
            st=new StringTokenizer(Helper.URLDecode(s),",");
        } catch (Throwable t) {
            return dft;
        }
        String[] ret=new String[st.countTokens()];
        for (int i=0;i<ret.length;i++) ret[i]=st.nextToken();
        return ret;
    }

    public static TableParams createTableParams(IMSession session) {
        // A context failure is swallowed, so imRequest may stay null; getFields then falls back to
        // its defaults.
        if (session.imRequest==null) try {
            session.createIMRequest(false);
        } catch (IMContextException ice) {}
        String[] fields=PriorToolbox.getFields(session.imRequest);
        String[] sort={"d_DATE"};
        TableParams tableParams=new RelevantTableParams(session.imRequest);
        tableParams.setDefaultFields(fields);
        tableParams.setDefaultSort(sort);
        tableParams.setDefaultPage(1);
        // Defaults apply only when the request does not supply its own page, size, sort or fields.
        tableParams.setDefaultPageSize(20);
        String[] extra={"cStudy","cRelevName", "cLocalOnly", "cOpenSingle", "cBack"};
        tableParams.setExtraParams(extra);
        return tableParams;
    }

    public static TableParams createRelevantTableParams(IMSession session) {
        TableParams tableParams = createTableParams(session);
        String[] sort={"d_DATE"};
        // Sets the sort directly instead of only as a default.
        tableParams.setSort(sort);
        return tableParams;
    }

    public static RelevantResult getPriorResult(IMSession session, String studyUid, TableParams tableParams, int mode, String[] extraFields, boolean pick) {
        m_retrieveConfigReader.checkAndLoad();

        PriorRetrieveConfig config = m_retrieveConfigReader.getConfiguration();
        // The set merges configured and extra fields and drops duplicates; the resulting order is
        // not defined.
        Set<String> fieldSet = new HashSet<String>();
        fieldSet.addAll(Arrays.asList(config.getFields()));
        if(extraFields!=null){
            fieldSet.addAll(Arrays.asList(extraFields));
        }
        if (tableParams==null) tableParams=createTableParams(session);
        return new RelevantResult(config.getFieldManager(), tableParams, mode, fieldSet.toArray(new String[0]), session, studyUid, session.regID, pick);
    }

    public static RelevantResult getPriorResultForAutoRetrieve(IMSession session, String studyUid) {
        // Mode 2 with no extra fields and pick false.
        return getPriorResult(session,studyUid,null,2,null,false);
    }

    public static boolean doRetrieve(IMSession session, IMScriptContext ctx, String studyUid, RelevantResult relevantResult) {
        boolean success=true;
        // Defaulting to "S" keeps the later indexOf("A") checks from failing on a null rights
        // string.
        if(session.regRights==null) session.regRights="S";
        m_retrieveConfigReader.checkAndLoad();

        PriorRetrieveConfig config = m_retrieveConfigReader.getConfiguration();
        PriorRetrieveManager manager = new PriorRetrieveManager(config, studyUid);
        // process must run before isAutoRetrieveStudy is asked about each study.
        manager.process(relevantResult, session);
        Properties studies = new Properties();
        while(relevantResult.next()){
            String recordSource = relevantResult.getRecordSource();
            String syui = relevantResult.getValue("SYUI");

            try{
                // If the obsolescence check throws, the study is treated as not obsolete and
                // processed.
                if (ObsolescenceInfo.isStudyObsolete(syui)) continue;
            }catch(Throwable t) {}

            if(manager.isAutoRetrieveStudy(syui)){
                String device = relevantResult.getValue("RSRC");
                if("ARCHIVE".equals(recordSource)){
                    if(!isStagedArchive(syui))
                        studies.setProperty(syui, device);
                }
                else if("QR".equals(recordSource)){
                    try{
                        // Checks for a QR staging by any device, not just the study's source
                        // device.
                        if (!isStagedQR(syui))
                            success = startRetrieveFromQR(device, syui, session, ctx) && success;
                    }catch(IOException ioe){
                        Helper.DEBUG("PriorToolbox.doRetrieve", Helper.throwable2String(ioe));
                    }
                }
                else if("LOCAL".equals(recordSource)){
                    scheduleUnAge(ctx, syui, null);
                }
            }
        }

        // Only called when at least one archive study needs retrieving; an empty set leaves
        // success unchanged.
        if(!studies.isEmpty())
            success = startRetrieveFromArchive(session, ctx, studies) && success;

        return success;
    }

    public static AutoRetrieveStatus checkStudyStatus(String studyUid) throws SQLException {
        IMEnv.debugLog("AutoRetrieve: check Status for " + studyUid);

        int status=0;
        try{
            // The threshold defaults to 0, and a parse failure also leaves it at 0, so every study
            // found passes.
            status = Integer.parseInt(IMEnv.getConfigProperty(IMEnvBase.getEnv("PRIOR_ORDER_CFG"), "RetrievePriorOrderStatus", "0"));
        }catch(Throwable t){}

        PreparedStatement pst = IMEnv.getDB().prepareStatement("select MAINST from " + IMEnvBase.getEnv("STUDYTBL") + 
                " where STYIUID=? and Dcstudy_D='no'");
        pst.setString(1, studyUid);
        ResultSet rset = pst.executeQuery();
        if(!rset.next()) {
            pst.close();
            return AutoRetrieveStatus.NOT_IN_DB;
        }
        int stat = rset.getInt("MAINST");
        pst.close();

        // Example: threshold 3 with MAINST 2 gives NO_AUTORETRIEVE; MAINST 3 or more gives
        // DO_AUTORETRIEVE.
        if(stat<status) {
            IMEnv.debugLog("AutoRetrieve: Prior Retrieve should not be started for " + studyUid+" ["+status+"]" );
            return AutoRetrieveStatus.NO_AUTORETRIEVE;
        }
        else {
            IMEnv.debugLog("AutoRetrieve: start Prior Retrieve for " + studyUid+" ["+status+"]");
            return AutoRetrieveStatus.DO_AUTORETRIEVE;
        }
    }

    public static void startAutoretrieving(IMScriptContext ims, String studyUid, StoreState ss) throws IMException {
        if(ss==null){
            ss = new StoreState(studyUid);
            ss.load();
        }
        // Studies already retrieved or received from QR get no auto-retrieve task.
        if("yes".equals(ss.getAttribute("Retrieved")) ||
            "yes".equals(ss.getAttribute("FromQR")))
            return;
        // The store state's own ProcessMode wins, then self.rec, then "Process".
        String processmode=ss.getAttribute("ProcessMode", IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF")+"/self.rec", "ProcessMode", "Process"));

        // In every mode except "Database", an autoretrieve reference is taken on the study before
        // the task starts.
        if(!"Database".equals(processmode))
            ReferenceCounter.addReference("STUDYDB",studyUid,"autoretrieve");
        // The command is the prior-home class path plus ".AutoRetrieve -s" and the quoted uid, run
        // as a Java class child task.
        ims.createChildTask("AUTO_RETRIEVE", Helper.convertPathForJavaTask(IMEnvBase.getEnv("PRIOR_HOME"))+".AutoRetrieve -s \""+studyUid+"\"", "class");
    }

    /** schedules a task to unage a study. may be given a specific device for first try
     * @param study the study uid
     * @param startdev device (fs server) to start with (may be null to use default behavior)
     */
    public static void scheduleUnAge(IMScriptContext ctx, String study, String startdev) {
        // Example command: the class path followed by .UnAgeStudy -s "uid" -d "dev", with the -d
        // part only when startdev is given.
        StringBuilder cmdBuf = new StringBuilder(256);

        cmdBuf.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("PRIOR_HOME")));
        cmdBuf.append(".UnAgeStudy");
        cmdBuf.append(" -s \"").append(study).append("\"");
        if(startdev!=null)
            cmdBuf.append(" -d \"").append(startdev).append("\"");

        ctx.createChildTask("UNAGE_STUDY", cmdBuf.toString(), "class");
    }

    public static Boolean rmiScheduleUnAge(RMISubstitute.RMIContext rmiContext, IMScriptContext ctx, String study){
        // The remote caller's device becomes the first device tried, and the result is always
        // TRUE.
        scheduleUnAge(ctx, study, rmiContext.getCallerDevice());
        return Boolean.TRUE;
    }
}
