/*
 * Tests PriorToolbox on patient P1, whose current study CUR has four priors: LOC and OLD are local
 * with files on data1, ARC is in an archive, and QRS can be queried through pacs1. OTH belongs to
 * another patient and must never be listed. The tests check the relevant-prior lists with their
 * fields, sorting and paging, and the sort parameters. They also run the AutoRetrieve task through
 * TestEnv and check where studies moved, which ones were staged or referenced, and what was
 * logged.
 */
package mellevex.jsputil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.TestEnv;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.taskd.IMScriptContext;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class PriorToolboxTest {
    MockHttpServletRequest request = new MockHttpServletRequest();

    /** Patient P1: the current study CUR and four priors, LOC and OLD on the slow data mount; another patient's study OTH. */
    @BeforeEach
    void setUp() throws Exception {
        TestEnv.reset();
        study("CUR", "P1", "20260101", 60, "LOCAL", null);
        study("LOC", "P1", "20250101", 90, "LOCAL", null);
        study("ARC", "P1", "20240101", 90, "ARCHIVE", "store1");
        study("QRS", "P1", "20230101", 90, "QR", "pacs1");
        study("OLD", "P1", "20200101", 90, "LOCAL", null);
        study("OTH", "P2", "20251212", 90, "LOCAL", null);
        // Registers pacs1 in DEVSERVTBL. One test deletes this row to see a retrieve fail.
        TestEnv.sql("insert into DEVSERVTBL values (?, ?)", "pacs1", "ARtv");
        for (String uid : new String[] {"LOC", "OLD"}) {
            TestEnv.write("data1/" + uid + "/i1.dcm", "image");
            // Gives LOC and OLD a files folder on the slow mount and a ProcessMode=Process state,
            // so that unaging can move them.
            TestEnv.write("state/" + uid + "/storestate.rec", "ProcessMode=Process\n");
        }
    }

    static void study(String uid, String patient, String date, int mainst, String source, String rsrc) throws Exception {
        // The patient name is always Doe^ followed by the patient id, so P1 gives Doe^P1.
        TestEnv.sql("insert into STUDYTBL (STYIUID, PATID, PATNAME, STYDATE, MAINST, RECSRC, RSRC) values (?, ?, ?, ?, ?, ?, ?)",
                uid, patient, "Doe^" + patient, date, mainst, source, rsrc);
    }

    static List<String> uids(RelevantResult result) {
        // Drains the result from its current position, so a result that has already been read has
        // to be rewound first.
        List<String> ret = new ArrayList<String>();
        while (result.next()) ret.add(result.getValue("SYUI"));
        return ret;
    }

    static boolean onFastMount(String uid) {
        // Looks only at data0, the mount that these tests treat as fast.
        return new File(TestEnv.IM + "/data0/" + uid).isDirectory();
    }

    IMSession page() {
        return new IMSession(request, null, null);
    }

    @Test
    void listsRelevantPriorsNewestFirst() {
        request.setParameter("cFields", "DATE,PANM");
        IMSession session = page();
        RelevantResult result = PriorToolbox.getPriorResult(session, "CUR", null, 0, null, false);
        assertArrayEquals(new String[] {"DATE", "PANM"}, PriorToolbox.getFields(session.imRequest));
        assertTrue(result.next());
        assertEquals("20250101", result.getValue("DATE"));
        assertEquals("Doe^P1", result.getValue("PANM"));
        // The earlier next() moved the cursor, and without beforeFirst uids would miss LOC.
        result.beforeFirst();
        // Newest first, without CUR itself and without OTH of patient P2.
        assertEquals(List.of("LOC", "ARC", "QRS", "OLD"), uids(result));
        assertEquals(9, PriorToolbox.getFields(null).length);
    }

    @Test
    void tableParamsSortAndPage() {
        request.setParameter("cSorts", "a_DATE");
        request.setParameter("cPage", "2");
        request.setParameter("cPageSize", "2");
        TableParams ascending = PriorToolbox.createTableParams(page());
        // Ascending by date gives OLD, QRS, ARC, LOC, and page 2 of size 2 holds ARC and LOC.
        assertEquals(List.of("ARC", "LOC"), uids(PriorToolbox.getPriorResult(page(), "CUR", ascending, 0, null, false)));
        TableParams relevant = PriorToolbox.createRelevantTableParams(page());
        // The relevant parameters keep the paging, but their rows come newest first despite
        // cSorts: LOC, ARC, QRS, OLD, so page 2 is QRS and OLD.
        assertEquals(List.of("QRS", "OLD"), uids(PriorToolbox.getPriorResult(page(), "CUR", relevant, 0, null, false)));
    }

    @Test
    void getSortsFromCSortsOrCContext() throws Exception {
        String[] dft = {"d_DATE"};
        IMSession session = page();
        session.createIMRequest(false);
        assertArrayEquals(dft, PriorToolbox.getSorts(session, dft));
        request.setParameter("cTableParams", "cPage=1&cSorts=a_DATE%2Cd_PANM&cPageSize=5");
        // Changed parameters are only seen after createIMRequest has run again.
        session.createIMRequest(true);
        assertArrayEquals(new String[] {"a_DATE", "d_PANM"}, PriorToolbox.getSorts(session, dft));
        request.removeParameter("cTableParams");
        // cContext is URL-encoded inside cBack, so its cSorts reaches getSorts only after two
        // levels of decoding.
        request.setParameter("cBack", "x=1&cContext=" + Helper.URLEncode("cSorts=d_STAT&cPage=2") + "&y=2");
        session.createIMRequest(true);
        assertArrayEquals(new String[] {"d_STAT"}, PriorToolbox.getSorts(session, dft));
    }

    @Test
    void autoRetrieveTaskRetrievesTheNewestPriorsOnce() {
        // The uid is quoted on the command line as the task daemon does it.
        TestEnv.runTask("prior.AutoRetrieve -s \"CUR\"", 0);
        assertTrue(onFastMount("LOC"));
        assertTrue(PriorToolbox.isStagedArchive("ARC"));
        ReferenceCounter qr = new ReferenceCounter("STUDYDIR", "QRS");
        qr.load();
        assertTrue(qr.containsReferrer("qr_pacs1_get"));
        // OLD, the oldest prior, is expected to stay on the slow mount.
        assertFalse(onFastMount("OLD"));
        String again = TestEnv.runTask("prior.AutoRetrieve -s \"CUR\"", 0);
        // The second run must not start archive or QR retrieves again.
        assertFalse(again.contains("ArchiveRetrieve") || again.contains("QRToolbox"), again);
    }

    @Test
    void retrieveFailsWithoutImageServerAndSkipsObsolete() throws Exception {
        TestEnv.sql("delete from DEVSERVTBL");
        TestEnv.write("state/LOC/storestate.rec", "ProcessMode=Process\nObsolete=yes\n");
        // With no image server in DEVSERVTBL the task fails. LOC, marked Obsolete, stays where it
        // is, and QRS gets no STUDYDIR reference.
        TestEnv.runTask("prior.AutoRetrieve -s CUR", 1);
        assertFalse(onFastMount("LOC"));
        assertFalse(new File(TestEnv.IM + "/state/QRS/STUDYDIR.ref").exists());
    }

    @Test
    void checkStudyStatusAnswersAllThree() throws Exception {
        study("NEW", "P3", "20261201", 10, "LOCAL", null);
        assertEquals(AutoRetrieveStatus.NOT_IN_DB, PriorToolbox.checkStudyStatus("NONE"));
        // NEW is dated after CUR and has MAINST 10. The task started for it ends with 1.
        assertEquals(AutoRetrieveStatus.NO_AUTORETRIEVE, PriorToolbox.checkStudyStatus("NEW"));
        assertEquals(AutoRetrieveStatus.DO_AUTORETRIEVE, PriorToolbox.checkStudyStatus("CUR"));
        TestEnv.runTask("prior.AutoRetrieve -s NEW", 1);
    }

    /** @return what starting auto-retrieving CUR logged */
    static String startAutoretrieving(StoreState state) {
        // Runnable.run cannot throw the checked IMException, so it is rethrown as an
        // AssertionError and still fails the test.
        return TestEnv.log(() -> {
            try {
                PriorToolbox.startAutoretrieving(new IMScriptContext(), "CUR", state);
            } catch (IMException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    void startAutoretrievingRunsTheTask() throws Exception {
        // The state passed is null here, so this file provides CUR's state.
        TestEnv.write("state/CUR/storestate.rec", "ProcessMode=Process\n");
        String log = startAutoretrieving(null);
        assertTrue(log.contains("AUTO_RETRIEVE (class): prior.AutoRetrieve -s \"CUR\""), log);
        assertTrue(onFastMount("LOC"));
        ReferenceCounter db = new ReferenceCounter("STUDYDB", "CUR");
        db.load();
        // CUR is expected to be referenced by autoretrieve in its STUDYDB counter.
        assertTrue(db.containsReferrer("autoretrieve"));
    }

    @Test
    void startAutoretrievingKeepsItsRules() throws Exception {
        StoreState state = new StoreState("CUR");
        state.setAttribute("ProcessMode", "Database");
        startAutoretrieving(state);
        // In Database mode CUR gets no STUDYDB reference, yet LOC is still unaged.
        assertFalse(new File(TestEnv.IM + "/state/CUR/STUDYDB.ref").exists());
        assertTrue(onFastMount("LOC"));
        state.setAttribute("Retrieved", "yes");
        // Once Retrieved=yes is set, no AUTO_RETRIEVE task may be started.
        assertFalse(startAutoretrieving(state).contains("AUTO_RETRIEVE"));
    }

    @Test
    void schedulesUnAgeHereOrForAPeer() {
        IMScriptContext ctx = new IMScriptContext();
        PriorToolbox.scheduleUnAge(ctx, "LOC", null);
        assertTrue(onFastMount("LOC"));
        // A call from peer devB is expected to answer TRUE and to schedule an UnAgeStudy task that
        // names devB with -d.
        String log = TestEnv.log(() -> assertEquals(Boolean.TRUE, PriorToolbox.rmiScheduleUnAge(new RMISubstitute.RMIContext("devB"), ctx, "OLD")));
        assertTrue(log.contains("UNAGE_STUDY (class): prior.UnAgeStudy -s \"OLD\" -d \"devB\""), log);
        assertTrue(onFastMount("OLD"));
    }
}
