// Stand-in for the archive platform's exception (mellevex.exception.IMUserAdminException).
package mellevex.exception;

public class IMUserAdminException extends IMException {
    public IMUserAdminException(String message) {
        super(message);
    }
}
