package mellevex.exception;

/** A general failure of a server operation. */
public class IMGeneralException extends IMException {
    public IMGeneralException(String message) {
        super(message);
    }
}
