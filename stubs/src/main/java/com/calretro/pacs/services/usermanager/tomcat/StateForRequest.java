// Stand-in for the user manager's per-request state (com.calretro.pacs.services.usermanager.tomcat.StateForRequest):
// keeps the locale of the request's session for the thread (the platform default; none without a session).
package com.calretro.pacs.services.usermanager.tomcat;

import java.util.Locale;

import com.calretro.pacs.common.descriptors.usermanager.Session;

public class StateForRequest {
    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<Locale>();

    public static void SetLocale(Session session) {
        if (session == null) {
            LOCALE.remove();
        } else {
            LOCALE.set(Locale.getDefault());
        }
    }

    public static Locale GetLocale() {
        return LOCALE.get();
    }
}
