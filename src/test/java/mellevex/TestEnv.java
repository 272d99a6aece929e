package mellevex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import mellevex.imsession.IMEnv;
import mellevex.taskd.IMScriptContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.stream.Stream;

/** The tests' install folder IMHOME (see the surefire settings), its files and database. */
public class TestEnv {
    public static final String IM = System.getenv("IMHOME");

    /** Empties the mounts, state, tmp and tables, and copies the shipped conf/ anew. */
    public static void reset() throws Exception {
        for (String dir : new String[] {"data0", "data1", "proc0", "proc1", "cache0", "cache1", "state", "tmp", "conf"}) {
            Path p = Paths.get(IM, dir);
            if (Files.exists(p)) try (Stream<Path> files = Files.walk(p)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
            Files.createDirectories(p);
        }
        for (File f : new File("conf").listFiles()) Files.copy(f.toPath(), Paths.get(IM, "conf", f.getName()));
        sql("delete from STUDYTBL");
        sql("delete from ACCESSTBL");
        sql("delete from DEVSERVTBL");
    }

    public static void sql(String sql, Object... values) throws SQLException {
        try (PreparedStatement st = IMEnv.getDB().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) st.setObject(i + 1, values[i]);
            st.execute();
        }
    }

    /** Writes the file below IMHOME. */
    public static Path write(String path, String content) throws IOException {
        Path p = Paths.get(IM, path);
        Files.createDirectories(p.getParent());
        return Files.writeString(p, content);
    }

    /** Runs the class task as the task daemon does, checks its return code. @return what it logged */
    public static String runTask(String command, int rc) {
        return log(() -> assertEquals(rc, new IMScriptContext().createChildTask("TEST", command, "class")));
    }

    /** @return what the job logged */
    public static String log(Runnable job) {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try {
            job.run();
        } finally {
            System.setErr(err);
        }
        System.err.print(log);
        return log.toString();
    }
}
