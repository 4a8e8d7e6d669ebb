// Stand-in for the user manager's sign-in check (com.calretro.pacs.services.usermanager.tomcat.Sessita):
// the archive session of the request, from the Session table (see SessionTable).
package com.calretro.pacs.services.usermanager.tomcat;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.calretro.pacs.services.usermanager.client.descriptors.Session;
import com.calretro.pacs.services.usermanager.client.exception.SessionException;

import mellevex.imsession.SessionTable;

/**
 * Create finds the request's session through SessionTable and throws SessionException when it is
 * unknown, expired or unreadable; the two-argument Create ignores the response.
 */
public class Sessita {
    private final Session session;

    private Sessita(Session session) {
        this.session = session;
    }

    public static Sessita Create(HttpServletRequest request) throws SessionException {
        String sid = SessionTable.idFrom(request);
        String[] row;
        try {
            row = SessionTable.find(sid);
        } catch (SQLException e) {
            throw new SessionException("Session lookup failed: " + e.getMessage());
        }
        if (row == null || SessionTable.isExpired(row)) {
            throw new SessionException("No valid session: " + sid);
        }
        return new Sessita(new Session(sid, row[0]));
    }

    public static Sessita Create(HttpServletRequest request, HttpServletResponse response) throws SessionException {
        return Create(request);
    }

    public Session getSession() {
        return session;
    }
}
