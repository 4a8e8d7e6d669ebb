// Stand-in for the user manager client's session descriptor
// (com.calretro.pacs.services.usermanager.client.descriptors.Session), the one Sessita hands out.
package com.calretro.pacs.services.usermanager.client.descriptors;

public class Session extends com.calretro.pacs.common.descriptors.usermanager.Session {
    public Session(String sessionId, String userId) {
        super(sessionId, userId);
    }
}
