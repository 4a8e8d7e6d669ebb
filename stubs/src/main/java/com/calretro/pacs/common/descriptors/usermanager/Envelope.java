// Stand-in for the user manager's envelope (com.calretro.pacs.common.descriptors.usermanager.Envelope):
// what the client sends to prove its sign-in, here the archive session id.
package com.calretro.pacs.common.descriptors.usermanager;

public class Envelope {
    private final String sessionId;

    public Envelope(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
