// Stand-in for the archive platform's exception (mellevex.exception.IMContextException).
package mellevex.exception;

public class IMContextException extends IMException {
    public IMContextException(String message) {
        super(message);
    }
}
