package mellevex.exception;

/** Checked exception of the imaging server. */
public class IMException extends Exception {
    public IMException(String message) {
        super(message);
    }
}
