package mellevex.taskd;

import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs class tasks the way the task daemon does: now, in this process, a Collapsible task only when no duplicate of it runs. */
public class IMScriptContext {
    Set<String> running = new HashSet<String>();
    int ident = 0;

    /** Runs the class task of the command: the class name, then its arguments, which may be quoted.
     * @return the task's return code
     */
    public int createChildTask(String name, String command, String type) {
        List<String> words = new ArrayList<String>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
        Helper.INFOLOG("IMScriptContext", name + " (" + type + "): " + command);
        return runClass(words.toArray(new String[0]));
    }

    int runClass(String[] words) {
        try {
            IMScript task = (IMScript) Class.forName(words[0]).getDeclaredConstructor().newInstance();
            return task.run(Arrays.copyOfRange(words, 1, words.length), this);
        } catch (ReflectiveOperationException | ClassCastException e) {
            Helper.ERRORLOG("IMScriptContext", "no class task " + words[0] + ": " + e);
            return 1;
        }
    }

    /** Runs the parsed task, unless it is Collapsible and a duplicate of it runs. */
    int runCommand(IMScript task, Properties props) {
        String duplicate = task instanceof Collapsible ? ((Collapsible) task).getDuplicateID(props).id : null;
        if (duplicate != null && !running.add(duplicate)) {
            Helper.INFOLOG("IMScriptContext", "collapsed into running " + duplicate + ": " + task.toPrintString(props));
            return 0;
        }
        try {
            Helper.INFOLOG("IMScriptContext", "run " + task.getDisplayName(props) + ": " + task.toPrintString(props) + " " + task.getResources(props));
            int rc = task.runCommand(props, ++ident, this);
            Helper.INFOLOG("IMScriptContext", task.toPrintString(props) + " returned " + rc);
            return rc;
        } finally {
            if (duplicate != null) running.remove(duplicate);
        }
    }

    /** Runs the class task of the command line, e.g. prior.UnAgeStudy -s uid, and exits with its return code. */
    public static void main(String[] args) {
        System.exit(new IMScriptContext().runClass(args));
    }
}
