package mellevex.util;

/** Reads options such as "-s <study>" from a task's arguments; the spec "s:d:" lists the letters, ':' marking those that take an argument. */
public class GetOpt {
    String[] args;
    String spec;
    int next = 0;
    String argument = null;
    int error = 0;

    public GetOpt(String[] args, String spec) {
        this.args = args;
        this.spec = spec;
    }

    /** @return the next option's letter, also when it is unknown; null at the end of the options */
    public String getNextOption() {
        argument = null;
        error = 0;
        if (next >= args.length || args[next].length() < 2 || args[next].charAt(0) != '-') return null;
        String option = args[next++].substring(1, 2);
        int pos = spec.indexOf(option);
        if (pos < 0 || option.equals(":")) {
            error = 1;
        } else if (pos + 1 < spec.length() && spec.charAt(pos + 1) == ':') {
            if (next < args.length) argument = args[next++];
            else error = 2;
        }
        return option;
    }

    public String getArgument() {
        return argument;
    }

    /** @return 0, or non-zero when the last option was unknown (1) or lacked its argument (2) */
    public int getError() {
        return error;
    }
}
