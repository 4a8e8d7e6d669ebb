// Stand-in for the user manager's sign-in failure (com.calretro.pacs.services.usermanager.client.exception.SessionException).
package com.calretro.pacs.services.usermanager.client.exception;

public class SessionException extends Exception {
    public SessionException(String message) {
        super(message);
    }
}
