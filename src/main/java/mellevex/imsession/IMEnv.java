package mellevex.imsession;

import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** The server's environment: settings, database and configuration files. */
public class IMEnv extends IMEnvBase {
    static Connection db = null;

    /** @return the connection to the database of DB_URL, reopened when it was closed */
    public static synchronized Connection getDB() throws SQLException {
        if (db == null || db.isClosed()) {
            db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
        }
        return db;
    }

    public static void debugLog(String message) {
        Helper.DEBUG(message);
    }

    /** @return the value of key in the key=value file, dft when the file or the key is missing */
    public static String getConfigProperty(String file, String key, String dft) {
        IMProperties props = new IMProperties();
        props.recRead(file);
        return props.getProperty(key, dft);
    }
}
