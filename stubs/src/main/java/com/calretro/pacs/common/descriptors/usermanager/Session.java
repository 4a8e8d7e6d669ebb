// Stand-in for the user manager's session descriptor (com.calretro.pacs.common.descriptors.usermanager.Session).
package com.calretro.pacs.common.descriptors.usermanager;

/**
 * Pairs a session id with a User built from userId.
 */
public class Session {
    private final String sessionId;
    private final User user;

    public Session(String sessionId, String userId) {
        this.sessionId = sessionId;
        this.user = new User(userId);
    }

    public String getSessionId() {
        return sessionId;
    }

    public User getUser() {
        return user;
    }
}
