package mellevex.taskd;

import java.util.Properties;

/** A task that is collapsed into a running duplicate of it. */
public interface Collapsible {
    TaskDuplicate getDuplicateID(Properties props);
}
