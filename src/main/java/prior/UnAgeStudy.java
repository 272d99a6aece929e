package prior;

import mellevex.dicom.RegisterDicomFile;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.PriorToolbox;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * UnAge study. Move a study from slow to fast mount point.
 */
public class UnAgeStudy extends IMScript implements Collapsible {

    //-------------------------------------------------------------------------
    //
    // interface IMScript
    //
    //-------------------------------------------------------------------------

    protected boolean parseArguments(String[] args, Properties props) {
	// return instantly if no arguments at all
	if (args == null) {
	    return false;
	}

	boolean argumentsOkay = true;

	try {

	    GetOpt options = new GetOpt(args, "s:d:");

	    // An unknown option marks the arguments invalid but parsing continues to the end.
	    for (String option = null; null != (option = options.getNextOption()); ) {

		if ("s".equals(option)) {
		    // -s <study>: the study
		    props.setProperty("study", options.getArgument());
		} else if ("d".equals(option)) {
		    props.setProperty("device", options.getArgument());
		} else {
		    argumentsOkay=false;
		}
	    } // for

	    // check if last option was parsed complete
	    if (0 != options.getError()) {
		argumentsOkay = false;
	    }

	} catch (Throwable th) {
	    // catch everything, we never want a task to die
	    argumentsOkay = false;
	}

	return argumentsOkay;
    }


    //---------------------------------------------------------------------
    /**
     * Set STUDYTBL.RCVDATE and STUDYTBL.RCVTIME according to a date value.
     * Update to database is only done when necessary
     * @param styiuid Study to be updated
     * @param d new date value
     * @return true if receive date was updated
     */
    //---------------------------------------------------------------------
    private boolean updateReceiveDate(String styiuid, long d) throws SQLException  {
	// A zero timestamp leaves the row untouched and reports no update, so no synchronization is
	// started.
	if (d == 0) {
	    return false;
	}
	String f = Helper.longToDateTime(d);
	// The first eight characters go to RCVDATE and the rest to RCVTIME. A 14-character value
	// splits into characters 0-7 and 8-13.
	String rcvdate = f.substring(0,8);
	String rcvtime = f.substring(8);
	Helper.DEBUG("UnAgeStudy","Update receive date for " + styiuid + " to " + rcvdate + " " + rcvtime);

	String studytbl = IMEnvBase.getEnv("STUDYTBL");
	String sql = "update " + studytbl + " set RCVDATE=?, RCVTIME=? where STYIUID=?";
	Connection con = IMEnv.getDB();
	try (PreparedStatement stmt = con.prepareStatement(sql)) {
	    stmt.setString(1, rcvdate);
	    stmt.setString(2, rcvtime);
	    stmt.setString(3, styiuid);
	    stmt.executeUpdate();
	}
	return true;
    }

    protected int runCommand(Properties props, int ident, IMScriptContext ctx) {

	// retrieve args
	String styiuid = props.getProperty("study");
	// A task without a study is logged and ends with 0, not an error code.
	if (styiuid == null) {
	    Helper.ERRORLOG("UnAgeStudy", "Missing Argument");
	    return 0;
	}
	String localhost = props.getProperty("device");

	StoreState storestate = new StoreState(styiuid);
	try {
	    storestate.load();
	} catch (IMException e) {
	    Helper.ERRORLOG("UnAgeStudy","Reading storestate.rec for " + styiuid + " failed.");
	    return 1;
	}

	// UnAge locally, then at parent & peers
	int rc = 0;
	String[] dotcomDevices = storestate.getDotcomDevices();
	String processMode = storestate.getAttribute("ProcessMode");
	// The local move runs only when the stored ProcessMode is exactly "Process". Its result alone
	// sets the return code; remote scheduling failures below are logged and never change rc.
	if ("Process".equals(processMode)) {
	    rc = this.unAgeStudy(ctx, styiuid);
	}
	if (dotcomDevices != null) {
	    for (int i=0; i<dotcomDevices.length; i++) {
		String rmiDevice = dotcomDevices[i];
		// dont unage locally remotely
		if (rmiDevice.equals(localhost)) {
		    continue;
		}
		try {
		    // don't unage bodyparts synced only to parent
		    if (DotcomConfig.selfDevice().isParent(rmiDevice) && DotcomConfig.isParentDbOnly()) {
			continue;
		    }

		    RMISubstitute.invokeThere(
			    null,
			    rmiDevice,
			    PriorToolbox.class,
			    "rmiScheduleUnAge",
			    new Object[] {ctx, styiuid});
		    Helper.INFOLOG("UnAgeStudy UnAge " + styiuid + " at " + rmiDevice);
		} catch (Exception e) {
		    Helper.ERRORLOG("UnAgeStudy", "Starting UnAge for " + styiuid + " at " + rmiDevice + " failed.");
		}
	    }
	}

	return rc;
    }

    //---------------------------------------------------------------------
    /**
     * unAge local prior study.
     * just update timestamps, reindex images and move stuff from
     * slow to fast storage.
     */
    //---------------------------------------------------------------------
    int unAgeStudy(IMScriptContext ctx, String styiuid) {

	// first try to unage study (data, process, cache)
	// if that fails, manually get data files and touch them
	Helper.DEBUG("UnAgeStudy", "Moving " + styiuid + " to fast repositories");
	// unAge returns null when nothing was moved, so the study's current location is used instead.
	// Only the data directory is mandatory; processed and cache may stay null.
	String studydir = RepositoryHandler.unAge(RepositoryHandler.DATA, styiuid);
	if (studydir == null) {
	    studydir = RepositoryHandler.getLocation(RepositoryHandler.DATA, styiuid);
	    if (studydir == null) {
		Helper.ERRORLOG("UnAgeStudy", "Study directory could not be located for " + styiuid);
		return 0;
	    }
	} else {
	    Helper.INFOLOG("UnAgeStudy moved data for " + styiuid + " to fast mount point: " + studydir);
	}
	// ProcDir
	String procdir = RepositoryHandler.unAge(RepositoryHandler.PROCESSED, styiuid);
	if (procdir == null) {
	    procdir = RepositoryHandler.getLocation(RepositoryHandler.PROCESSED, styiuid);
	} else {
	    Helper.INFOLOG("UnAgeStudy moved processed for " + styiuid + " to  fast mount point: " + procdir);
	}
	// Cache
	String cachedir = RepositoryHandler.unAge(RepositoryHandler.CACHE, styiuid);
	if (cachedir == null) {
	    cachedir = RepositoryHandler.getLocation(RepositoryHandler.CACHE, styiuid);
	} else {
	    Helper.INFOLOG("UnAgeStudy moved cache for " + styiuid + " to  fast mount point: " + cachedir);
	}

	try {
	    long now = System.currentTimeMillis();

	    // When both processed and cache directories exist, the images are only touched. If either
	    // is missing, every file is touched and re-registered with Dcreg instead.
	    if ((procdir != null) && (cachedir != null)) {
		// touch files, do not reg them with Dcreg
		Helper.INFOLOG("UnAgeStudy touch " + styiuid);
		File dir = new File(studydir);
		File[] files = dir.listFiles();
		for (int i=0; i<files.length; i++) {
		    if (files[i].isHidden() || files[i].isDirectory()) {
			continue;
		    }
		    files[i].setLastModified(now);
		}

		// update STUDYTBL.RCVDATE and STUDYTBL.RCVTIME for study selection
		if (updateReceiveDate(styiuid,now)) {
		    try {
			if (DotcomConfig.isParentDbOnly()) {
			    StudySynchronizer.startTask(ctx, styiuid, false);
			}
		    } catch (IMException e) {
			Helper.ERRORLOG("UnAgeStudy","Starting synchronization for " + styiuid + " failed.");
		    }
		}

		// touch processed and cache directory
		File f_procdir = new File(procdir);
		if (f_procdir.isDirectory()) {
		    f_procdir.setLastModified(now);
		}
		File f_cachedir = new File(cachedir);
		if (f_cachedir.isDirectory()) {
		    f_cachedir.setLastModified(now);
		}
	    } else {
		// touch files and reregister them with Dcreg
		Helper.INFOLOG("UnAgeStudy touch and reindex " + styiuid);

		File dir = new File(studydir);
		File[] files = dir.listFiles();
		for (int i=0; i<files.length; i++) {
		    // ignore hidden files and directories
		    if (files[i].isHidden() || files[i].isDirectory()) {
			continue;
		    }

		    // touch image file
		    files[i].setLastModified(now);

		    // run Dcreg to index the image
		    RegisterDicomFile.startDcreg(ctx, styiuid, files[i].getName(), null, true, null, false, null);
		}
	    }
	} catch (Exception ex) {
	    // Any failure after the directories are resolved, including while touching or registering
	    // files, returns 1. A missing data directory returns 0.
	    Helper.INFOLOG("Exception caught while unAging " + styiuid + ": " + Helper.throwable2String(ex));
	    return 1;
	}

	return 0;
    }

    public TaskDuplicate getDuplicateID(Properties props) {
	// duplicate unAge requests are those for the same study
	String styiuid = props.getProperty("study");

	// build a traceable TaskDuplicate
	TaskDuplicate ret = new TaskDuplicate(
		"UnAge_"+styiuid,
		0);

	return ret;
    }

    protected String getDisplayName(Properties props) {
	return "UnAge local prior";
    }

    @Override
    protected String getProperty(String key, Properties props) {
	// get link data
	String styiuid = props.getProperty("study");

	// Only the "1PST" key is answered here, and only when a study is set. All other keys go to the
	// parent.
	if ("1PST".equals(key) && styiuid != null) {
	    // puzzled ? tell 'em it's a study
	    return styiuid;
	}

	// fall back to parent impl
	return super.getProperty(key, props);
    }

    protected List<String> getResources(Properties props) {
	List<String> ret = new ArrayList<String>(1);
	// Both network and disk are declared, because the task schedules remote unAges and moves or
	// touches files.
	ret.add("System.NET");
	ret.add("System.DISK");
	return ret;
    }

    protected String toPrintString(Properties props) {
	String styuid = props.getProperty("study");
	return "UnAge local prior study "+styuid;
    }
}
