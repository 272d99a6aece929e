package mellevex.taskd;

import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** A class task: parses its arguments into properties, then runs its command. */
public abstract class IMScript {
    /** @return false when the arguments are not valid */
    protected abstract boolean parseArguments(String[] args, Properties props);

    /** @return the task's return code, 0 when it succeeded */
    protected abstract int runCommand(Properties props, int ident, IMScriptContext ctx);

    protected String getDisplayName(Properties props) {
        return getClass().getSimpleName();
    }

    protected List<String> getResources(Properties props) {
        return new ArrayList<String>();
    }

    protected String toPrintString(Properties props) {
        return getDisplayName(props);
    }

    protected String getProperty(String key, Properties props) {
        return props.getProperty(key);
    }

    /** Parses the arguments, then runs the command in the context. @return the return code, 1 for invalid arguments */
    public int run(String[] args, IMScriptContext ctx) {
        Properties props = new Properties();
        if (!parseArguments(args, props)) {
            Helper.ERRORLOG(getClass().getName(), "invalid arguments: " + String.join(" ", args));
            return 1;
        }
        return ctx.runCommand(this, props);
    }
}
