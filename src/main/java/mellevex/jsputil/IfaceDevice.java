package mellevex.jsputil;

/** A device calling the interface, as access.cfg grants it: rights[,nolock]. */
public class IfaceDevice {
    String rights;
    boolean lock = true;

    public IfaceDevice(String value) {
        String[] parts = value.split(",");
        rights = parts[0].trim();
        for (int i = 1; i < parts.length; i++) {
            if ("nolock".equals(parts[i].trim())) lock = false;
        }
    }

    public String getRights() {
        return rights;
    }

    /** @return false when the device's calls lock no studies */
    public boolean doLock() {
        return lock;
    }
}
