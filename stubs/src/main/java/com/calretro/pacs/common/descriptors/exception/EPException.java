// Stand-in for the user manager's exception (com.calretro.pacs.common.descriptors.exception.EPException).
package com.calretro.pacs.common.descriptors.exception;

public class EPException extends Exception {
    public EPException(String message) {
        super(message);
    }

    public EPException(Throwable cause) {
        super(cause);
    }
}
