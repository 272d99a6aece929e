package mellevex.taskd;

/** What makes tasks duplicates of each other: the same id. */
public class TaskDuplicate {
    public final String id;
    public final int n;

    public TaskDuplicate(String id, int n) {
        this.id = id;
        this.n = n;
    }
}
