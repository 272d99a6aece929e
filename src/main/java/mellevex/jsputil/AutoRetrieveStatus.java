package mellevex.jsputil;

/** Whether the priors of a study are to be retrieved. */
public enum AutoRetrieveStatus {
    NOT_IN_DB,
    NO_AUTORETRIEVE,
    DO_AUTORETRIEVE
}
