// Stand-in for the user manager's per-request state (com.calretro.pacs.services.usermanager.tomcat.StateForRequest):
// the program sets the locale of the request's session for the thread and reads it nowhere, so nothing is kept.
package com.calretro.pacs.services.usermanager.tomcat;

import com.calretro.pacs.common.descriptors.usermanager.Session;

public class StateForRequest {
    public static void SetLocale(Session session) {
    }
}
