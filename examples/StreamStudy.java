import mellevex.dcprocessing.ImageStreamer;

import java.util.concurrent.CountDownLatch;

/**
 * Plays the viewer of ImageStreamer: prints each text message and the size of each byte message,
 * and hands every ping back. Arguments: the study list (uid;uid or BENCHMARK), the table, and
 * optionally a SetParameters string.
 */
public class StreamStudy {
    public static void main(String[] args) throws Exception {
        ImageStreamer[] streamer = new ImageStreamer[1];
        CountDownLatch end = new CountDownLatch(1);
        ImageStreamer.ImageStreamConnector viewer = new ImageStreamer.ImageStreamConnector() {
            public void send(String message) {
                System.out.println(message);
                if (message.startsWith("A")) streamer[0].PingReturned(message);
                if (message.startsWith("D") || message.equals("END BENCHMARK")) end.countDown();
            }

            public void send(byte[] message, int offset, int len) {
                System.out.println(len + " bytes");
            }
        };
        streamer[0] = new ImageStreamer(viewer, "example");
        streamer[0].addConnector(viewer);
        if (args.length > 2) System.out.println(streamer[0].SetParameters(args[2]));
        streamer[0].startMetric();
        if (!streamer[0].initStudyTable(args[0])) {
            System.out.println("no study of " + args[0] + " in the cache");
            return;
        }
        if (args[0].equals("BENCHMARK")) {
            Thread.sleep(3000);
            streamer[0].setDone();
        } else {
            streamer[0].newTable(args[1]);
        }
        end.await();
        System.out.println(streamer[0].GetStatistics());
    }
}
