/*
 * Tests the UnAgeStudy task run through TestEnv, on a study S whose data, processed and cache
 * folders lie on the slow mounts. The tests check that S moves to the data0, proc0 and cache0
 * mounts, that its files are touched and its receive date renewed, and what gets logged. They also
 * cover the Dcreg path taken when the study has no cache, the ProcessMode and argument checks, and
 * unaging at dotcom peers.
 */
package prior;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.TestEnv;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UnAgeStudyTest {
    /** Study S on the slow data, processed and cache mounts, its files a day old. */
    @BeforeEach
    void setUp() throws Exception {
        TestEnv.reset();
        for (String file : new String[] {"data1/S/i1.dcm", "data1/S/i2.dcm", "proc1/S/p.bin", "cache1/S/i1.dcm"}) {
            // Back-dates each file by 86,400,000 ms (one day), so a later mtime within the last
            // minute shows that the file was touched.
            TestEnv.write(file, "x").toFile().setLastModified(System.currentTimeMillis() - 86400000L);
        }
        TestEnv.write("state/S/storestate.rec", "ProcessMode=Process\n");
        // The receive date 19990101 is far in the past, so a renewed date is easy to tell apart.
        TestEnv.sql("insert into STUDYTBL (STYIUID, PATID, RCVDATE, RCVTIME) values (?, ?, ?, ?)", "S", "P1", "19990101", "120000");
    }

    static boolean at(String mount) {
        return new File(TestEnv.IM + "/" + mount + "/S").isDirectory();
    }

    @Test
    void unAgesTheStudyToTheFastMounts() throws Exception {
        String log = TestEnv.runTask("prior.UnAgeStudy -s \"S\"", 0);
        assertTrue(at("data0") && at("proc0") && at("cache0"));
        assertFalse(at("data1") || at("proc1") || at("cache1"));
        assertTrue(new File(TestEnv.IM + "/data0/S/i2.dcm").lastModified() > System.currentTimeMillis() - 60000);
        ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select RCVDATE from STUDYTBL");
        rs.next();
        // RCVDATE is expected to equal today's date, taken as the first eight characters of
        // longToDateTime.
        assertEquals(Helper.longToDateTime(System.currentTimeMillis()).substring(0, 8), rs.getString(1));
        assertTrue(log.contains("run UnAge local prior: UnAge local prior study S [System.NET, System.DISK]"), log);
        assertTrue(log.contains("UnAge local prior study S returned 0"), log);
        // With a cache folder present and no dotcom devices, neither Dcreg nor the synchronizer is
        // expected to run.
        assertFalse(log.contains("Dcreg") || log.contains("StudySynchronizer"), log);
    }

    @Test
    void withoutCacheEachFileGoesToDcreg() throws Exception {
        Files.delete(Paths.get(TestEnv.IM, "cache1/S/i1.dcm"));
        Files.delete(Paths.get(TestEnv.IM, "cache1/S"));
        String log = TestEnv.runTask("prior.UnAgeStudy -s S", 0);
        // Once cache1/S is gone, each data file is logged as a Dcreg of its path relative to the
        // mount.
        assertTrue(log.contains("Dcreg S/i1.dcm") && log.contains("Dcreg S/i2.dcm"), log);
        assertTrue(new File(TestEnv.IM + "/data0/S/i1.dcm").lastModified() > System.currentTimeMillis() - 60000);
    }

    @Test
    void onlyProcessModeProcessMovesHere() throws Exception {
        TestEnv.write("state/S/storestate.rec", "ProcessMode=Database\n");
        TestEnv.runTask("prior.UnAgeStudy -s S", 0);
        // The task still ends with 0 in Database mode, but S stays on data1.
        assertTrue(at("data1"));
    }

    @Test
    void argumentsAndStateAreChecked() throws Exception {
        // With no arguments, the task logs Missing Argument yet returns 0. An unknown option, a -s
        // without a value and an unknown task class each give 1.
        assertTrue(TestEnv.runTask("prior.UnAgeStudy", 0).contains("Missing Argument"));
        TestEnv.runTask("prior.UnAgeStudy -x 1 -s S", 1);
        TestEnv.runTask("prior.UnAgeStudy -s", 1);
        TestEnv.runTask("prior.NoSuchTask -s S", 1);
        assertTrue(at("data1"));
        Files.delete(Paths.get(TestEnv.IM, "state/S/storestate.rec"));
        // A study without storestate.rec fails with 1.
        TestEnv.runTask("prior.UnAgeStudy -s S", 1);
    }

    @Test
    void unAgesAtDotcomPeersButTheCallerAndADbOnlyParent() throws Exception {
        TestEnv.write("state/S/storestate.rec", "ProcessMode=Process\nDotcomDevices=devB,devP\n");
        TestEnv.write("conf/dotcom.cfg", "Self=devA\nParent=devP\nParentDbOnly=yes\n");
        String log = TestEnv.runTask("prior.UnAgeStudy -s S", 0);
        assertTrue(log.contains("StudySynchronizer: synchronize S"), log);
        assertTrue(log.contains("UnAgeStudy UnAge S at devB"), log);
        // devB is unaged by a task that names this device, devA, with -d. A second UnAge of S is
        // expected to be collapsed into the one already running.
        assertTrue(log.contains("prior.UnAgeStudy -s \"S\" -d \"devA\""), log);
        assertTrue(log.contains("collapsed into running UnAge_S"), log);
        // devP is the parent, marked ParentDbOnly, and is skipped.
        assertFalse(log.contains("at devP"), log);
        // The calling device, named with -d, is not asked to unage again.
        assertFalse(TestEnv.runTask("prior.UnAgeStudy -s S -d devB", 0).contains("at devB"));
    }
}
