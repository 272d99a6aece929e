package mellevex.util;

/** Logger of one part of the server, writing to stderr under its name and facility. */
public class Syslog {
    String name;
    String facility;

    public Syslog(String name, int level, String facility) {
        this.name = name;
        this.facility = facility;
    }

    public void syslog(int level, String message) {
        System.err.println(facility + " " + name + "[" + level + "]: " + message);
    }
}
