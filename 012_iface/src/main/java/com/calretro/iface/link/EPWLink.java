package com.calretro.iface.link;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

////////////////////////////////////////////////////////////////////////
//
// Base of the links that EPWLinkServlet serves: binds the request,
// the response and the caller's archive session, then process()
// answers the request.
//

public abstract class EPWLink
{
    // The user right that a link asks for unless it opts out (see initLink).
    public static final String RIGHT = "EPWS";

    public static class SessionException extends Exception {
        private static final long serialVersionUID = 1L;

        public SessionException(final String message) {
            super(message);
        }
    }

    public static class InsufficientRightsException extends Exception {
        private static final long serialVersionUID = 1L;

        public InsufficientRightsException(final String message) {
            super(message);
        }
    }

    protected HttpServletRequest request = null;
    protected HttpServletResponse response = null;
    protected IMSession session = null;

    protected void initLink(final HttpServletRequest request,   // servlet request
                            final HttpServletResponse response) // servlet response
        throws EPWLink.SessionException, EPWLink.InsufficientRightsException,
               SQLException, IOException, IMException
    {
        initLink(request, response, true);
    }

    // Binds the request and checks the caller's archive session. Without
    // one, the caller is sent to the login page and SessionException is
    // thrown. With checkRights, the user must also hold the RIGHT.
    protected void initLink(final HttpServletRequest request,
                            final HttpServletResponse response,
                            final boolean checkRights)
        throws EPWLink.SessionException, EPWLink.InsufficientRightsException,
               SQLException, IOException, IMException
    {
        this.request = request;
        this.response = response;
        this.session = new IMSession(request, response);
        String query = request.getQueryString();
        session.regDest = request.getRequestURI() + (query == null ? "" : "?" + query);
        if(!session.regOK()) {
            throw new SessionException("No archive session");
        }
        if(checkRights && !hasRight(session.regID, RIGHT)) {
            throw new InsufficientRightsException(session.regID + " lacks the right " + RIGHT);
        }
    }

    static boolean hasRight(final String user, final String right)
        throws SQLException
    {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                 "select 1 from UserRights where USERID=? and RIGHTNAME=?")) {
            ps.setString(1, user);
            ps.setString(2, right);
            return ps.executeQuery().next();
        }
    }

    public void log(final String path) {
        String query = request.getQueryString();
        Helper.DEBUG("epws", session.regID + ": " + path + (query == null ? "" : "?" + query));
    }

    public abstract void process()
        throws Exception;

    public void printError(final int status, final String message)
        throws IOException
    {
        response.setStatus(status);
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        out.println(message);
    }

    public void printError(final String message)
        throws IOException
    {
        printError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
    }
}
