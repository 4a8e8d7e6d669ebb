// Stand-in for the user manager's envelope check (com.calretro.pacs.services.usermanager.tomcat.EnvelopeManager):
// the envelope is the archive session id of the request, checked against the Session table (see SessionTable).
package com.calretro.pacs.services.usermanager.tomcat;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.calretro.pacs.common.descriptors.usermanager.Envelope;
import com.calretro.pacs.common.descriptors.usermanager.Session;
import com.calretro.pacs.services.usermanager.client.exception.SessionException;

import mellevex.imsession.SessionTable;

/**
 * Takes the request's session id through SessionTable and checks it against the Session table;
 * getInstance ignores the response, and a missing, unknown or expired session throws
 * SessionException.
 */
public class EnvelopeManager {
    private final HttpServletRequest request;

    private EnvelopeManager(HttpServletRequest request) {
        this.request = request;
    }

    public static EnvelopeManager getInstance(HttpServletRequest request, HttpServletResponse response) {
        return new EnvelopeManager(request);
    }

    public Envelope getEnvelope() throws SessionException {
        String sid = request == null ? null : SessionTable.idFrom(request);
        if (sid == null) {
            throw new SessionException("No session in the request");
        }
        return new Envelope(sid);
    }

    public Session check(Envelope envelope) throws SessionException {
        String[] row;
        try {
            row = SessionTable.find(envelope.getSessionId());
        } catch (SQLException e) {
            throw new SessionException("Session lookup failed: " + e.getMessage());
        }
        if (row == null || SessionTable.isExpired(row)) {
            throw new SessionException("No valid session: " + envelope.getSessionId());
        }
        return new Session(envelope.getSessionId(), row[0]);
    }
}
