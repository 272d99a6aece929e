package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

/** A device of the dotcom network as CONF/dotcom.cfg describes it: Self, Parent, ParentDbOnly and Address.device=ip. */
public class DotcomConfig {
    public final String name;
    final String parent;

    DotcomConfig(String name, String parent) {
        this.name = name;
        this.parent = parent;
    }

    public static IMProperties load() {
        IMProperties props = new IMProperties();
        props.recRead(IMEnvBase.getEnv("CONF") + "/dotcom.cfg");
        return props;
    }

    /** @return this server's device */
    public static DotcomConfig selfDevice() {
        IMProperties props = load();
        return new DotcomConfig(props.getProperty("Self"), props.getProperty("Parent"));
    }

    public boolean isParent(String device) {
        return device.equals(parent);
    }

    /** @return true when the parent holds the database only, not the images */
    public static boolean isParentDbOnly() {
        return "yes".equals(load().getProperty("ParentDbOnly"));
    }
}
