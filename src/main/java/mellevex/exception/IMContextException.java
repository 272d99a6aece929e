package mellevex.exception;

/** The context that a call needs, such as an HTTP request, is missing. */
public class IMContextException extends IMException {
    public IMContextException(String message) {
        super(message);
    }
}
