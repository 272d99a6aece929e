package mellevex.imsession;

/** The server's settings, read from the process environment. */
public class IMEnvBase {
    /** @return the setting of that name, null when unset */
    public static String getEnv(String name) {
        return System.getenv(name);
    }
}
