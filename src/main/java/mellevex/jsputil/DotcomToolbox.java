package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.util.IMProperties;

/** Helpers for the devices of the dotcom network. */
public class DotcomToolbox {
    /** @return the dotcom device with that address (only the device named, when one is), null when none */
    public static String checkIPAddress(String ip, String device) {
        IMProperties props = DotcomConfig.load();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("Address.") && ip.equals(props.getProperty(key)) && (device == null || key.equals("Address." + device))) {
                return key.substring(8);
            }
        }
        return null;
    }
}
