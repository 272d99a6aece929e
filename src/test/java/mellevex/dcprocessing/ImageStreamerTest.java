/*
 * Tests ImageStreamer against fake viewers that record every message. A test sets up the study and
 * tables through initStudyTable and newTable, waits until the streamer stops running, and then
 * checks the recorded lines: R lines announce the bytes of a row, E lines report failing rows, and
 * a final D line ends a table. The tests also cover the metric, where the viewer hands A pings
 * back and the packet size adapts, as well as the six tunable parameters and the BENCHMARK mode.
 */
package mellevex.dcprocessing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.TestEnv;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImageStreamerTest {
    /** The viewer: records what it is sent, byte messages as "#size", and may hand each ping back. */
    static class Viewer implements ImageStreamer.ImageStreamConnector {
        /**
         * Filled from the streamer's threads and read by the test thread, so every access goes
         * through the synchronized methods.
         */
        List<String> got = new ArrayList<String>();
        ImageStreamer echoTo = null;

        public synchronized void send(String message) {
            got.add(message);
            if (echoTo != null && message.startsWith("A")) echoTo.PingReturned(message);
        }

        public synchronized void send(byte[] message, int offset, int len) {
            got.add("#" + len);
        }

        synchronized List<String> lines(String prefix) {
            return got.stream().filter(m -> m.startsWith(prefix)).collect(Collectors.toList());
        }

        /** @return the bytes the R lines of that row announce */
        int bytesOf(String table, String row) {
            // Adds up the fifth field of each R line of that table and row. "R7;2;x;y;80" counts
            // 80.
            return lines("R" + table + ";" + row + ";").stream().mapToInt(r -> Integer.parseInt(r.split(";")[4])).sum();
        }
    }

    Viewer viewer = new Viewer();
    ImageStreamer streamer = new ImageStreamer(viewer, "test");

    @BeforeEach
    void setUp() throws Exception {
        TestEnv.reset();
        // Puts a.dcm (10000 bytes) and b.dcm (100 bytes) on cache1 and c.dcm (500 bytes) only on
        // data1, so c.dcm has no cache copy to start with.
        TestEnv.write("cache1/st1/a.dcm", "a".repeat(10000));
        TestEnv.write("cache1/st1/b.dcm", "b".repeat(100));
        TestEnv.write("data1/st1/c.dcm", "c".repeat(500));
        streamer.addConnector(viewer);
    }

    void streamAndWait(String table) throws InterruptedException {
        streamer.newTable(table);
        // Polls for at most 500 × 10 ms = 5 s while the streamer runs. The extra 50 ms lets the
        // last messages arrive before the test checks that the final one is a D line.
        for (int i = 0; i < 500 && streamer.isRunning(); i++) Thread.sleep(10);
        Thread.sleep(50);
        assertTrue(viewer.got.get(viewer.got.size() - 1).startsWith("D"), viewer.got.toString());
    }

    @Test
    void streamsTableRoundRobinOverConnectors() throws Exception {
        Viewer second = new Viewer();
        streamer.addConnector(second);
        assertTrue(streamer.initStudyTable("st1;unknown"));
        // Row 1 sends a.dcm from 0 and row 2 sends b.dcm from 20. The expected 80 bytes for row 2
        // is b.dcm's 100 bytes less those 20.
        streamer.newTable("7:1;0;0;a.dcm;0;-1:2;1;0;b.dcm;20;-1");
        for (int i = 0; i < 500 && second.lines("D").isEmpty() && viewer.lines("D").isEmpty(); i++) Thread.sleep(10);
        // The two viewers share the rows, so each byte count is the sum over both viewers. Both
        // viewers must have received R lines, and exactly one D7 must have been sent between them.
        assertEquals(10000, viewer.bytesOf("7", "1") + second.bytesOf("7", "1"));
        assertEquals(80, viewer.bytesOf("7", "2") + second.bytesOf("7", "2"));
        assertTrue(viewer.lines("R").size() > 0 && second.lines("R").size() > 0);
        assertEquals(1, viewer.lines("D7").size() + second.lines("D7").size());
    }

    @Test
    void failingRowIsReportedAndTheOthersGoOn() throws Exception {
        streamer.initStudyTable("st1");
        streamAndWait("3:1;0;0;missing.dcm;0;-1:2;1;0;b.dcm;0;-1:4;2;0;gone.dcm;0;-1");
        // Rows 1 and 4 name files that do not exist. Each one gives an E line with the path
        // resolved on cache1/st1, and row 2 is still streamed in full.
        assertEquals(List.of("E3;1;-1;" + TestEnv.IM + "/cache1/st1/missing.dcm", "E3;4;-1;" + TestEnv.IM + "/cache1/st1/gone.dcm"), viewer.lines("E"));
        assertEquals(100, viewer.bytesOf("3", "2"));
    }

    @Test
    void emptyRowsAreSkippedAndTheTableEnds() throws Exception {
        streamer.initStudyTable("st1");
        streamAndWait("5:1;0;0;../st2/x.dcm;0;-1:2;1;0;b.dcm;0;-1:3;2;9;a.dcm;0;-1");
        // Only row 2 may send an R line. Row 1 points outside the study folder, and row 3 has 9 in
        // its third field.
        assertEquals(List.of("R"), viewer.lines("R").stream().map(r -> r.substring(0, 1)).collect(Collectors.toList()));
        assertEquals(100, viewer.bytesOf("5", "2"));
    }

    @Test
    void frameFillsTheCacheFromTheData() throws Exception {
        streamer.initStudyTable("st1");
        streamAndWait("6:1;0;0;c.dcm;100;-1");
        // The 400 bytes are c.dcm's 500 bytes less the 100 in the fifth field. Streaming from
        // data1 is also expected to leave a byte-identical copy on cache1.
        assertEquals(400, viewer.bytesOf("6", "1"));
        assertArrayEquals(Files.readAllBytes(Paths.get(TestEnv.IM, "data1/st1/c.dcm")), Files.readAllBytes(Paths.get(TestEnv.IM, "cache1/st1/c.dcm")));
    }

    @Test
    void reusesRowsOfThePreviousTable() throws Exception {
        streamer.initStudyTable("st1");
        streamAndWait("1:10;0;0;b.dcm;0;-1:11;1;0;a.dcm;0;-1");
        streamAndWait("2:10;0;0;b.dcm;0;-1:12;1;0;b.dcm;0;-1");
        // Row 10 is identical in both tables, so table 2 announces no bytes for it. Row 12 is new
        // and sends all of b.dcm.
        assertEquals(0, viewer.bytesOf("2", "10"));
        assertEquals(100, viewer.bytesOf("2", "12"));
    }

    @Test
    void metricMeasuresThenAdaptsThePacketSize() throws Exception {
        // Must be written before startMetric so that the streamer picks up bwIncrement=1.5, which
        // SetParameters("") then reports.
        TestEnv.write("conf/stream.cfg", "bwIncrement=1.5\n");
        viewer.echoTo = streamer;
        streamer.startMetric();
        assertEquals(17, viewer.lines("A").size());
        assertEquals(1, viewer.lines("M").size());
        assertTrue(streamer.SetParameters("").startsWith("bwIncrement=1.5;"));
        int measured = streamer.GetPacketSizeB();
        // The third field is a nanoTime stamp 1 ms in the future, and the packet size is expected
        // to grow. The stamp at the next ping lies 10 s (10,000,000,000 ns) in the past, and the
        // size is expected to shrink.
        streamer.PingReturned("A1;65536;" + (System.nanoTime() + 1000000L));
        assertTrue(streamer.GetPacketSizeB() > measured);
        int raised = streamer.GetPacketSizeB();
        streamer.SetParameters("bwAvgWeight=0.5");
        streamer.PingReturned("A2;65536;" + (System.nanoTime() - 10000000000L));
        assertTrue(streamer.GetPacketSizeB() < raised);
        streamer.initMetric(50F);
        assertTrue(streamer.GetStatistics().endsWith(";bwMax=50.0"), streamer.GetStatistics());
    }

    @Test
    void setParametersAnswersAllSix() {
        // Only bwIncrement and bwDecrement are taken. bwAvgWeight=x cannot be parsed and other is
        // unknown, so neither changes anything. All six parameters are answered, the untouched
        // ones with the values of a fresh streamer.
        assertEquals("bwIncrement=1.01;bwAgIncrement=0.01;bwDecrement=0.5;bwThresholdIncrement=0.9;bwThresholdDecrement=0.8;bwAvgWeight=0.98",
                streamer.SetParameters("bwIncrement=1.01;bwDecrement=0.5;bwAvgWeight=x;other=2"));
    }

    @Test
    void benchmarkReportsUntilDone() throws Exception {
        viewer.echoTo = streamer;
        assertTrue(streamer.initStudyTable("BENCHMARK"));
        // BENCHMARK mode keeps going until setDone is called. The 300 ms gives it time for pings
        // and M lines, and the polling afterwards waits up to 1 s for the streamer to stop.
        Thread.sleep(300);
        streamer.setDone();
        for (int i = 0; i < 100 && streamer.isRunning(); i++) Thread.sleep(10);
        Thread.sleep(50);
        assertEquals("START BENCHMARK", viewer.got.get(0));
        assertEquals("END BENCHMARK", viewer.got.get(viewer.got.size() - 1));
        assertTrue(viewer.lines("ping: ").size() > 0);
        assertTrue(viewer.lines("M").size() > 0);
        // Every ping is answered, because echoTo is set, so no BW CUT line is expected.
        assertEquals(0, viewer.lines("------------ BW CUT").size());
    }

    @Test
    void benchmarkCutsWhileAnswersLag() throws Exception {
        // No echo is set here, so pings go unanswered, and the same run must now log BW CUT lines.
        streamer.initStudyTable("BENCHMARK");
        Thread.sleep(200);
        streamer.setDone();
        for (int i = 0; i < 100 && streamer.isRunning(); i++) Thread.sleep(10);
        assertTrue(viewer.lines("------------ BW CUT").size() > 0);
    }
}
