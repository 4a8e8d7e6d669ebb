// Stand-in for the archive platform's checked exception (mellevex.exception.IMException).
package mellevex.exception;

public class IMException extends Exception {
    public IMException(String message) {
        super(message);
    }

    public IMException(Throwable cause) {
        super(cause);
    }
}
