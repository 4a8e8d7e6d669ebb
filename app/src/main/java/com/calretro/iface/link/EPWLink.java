/*
 * Base class for the servlet-served links. A subclass calls initLink first. It stores the request
 * and the response, and builds an IMSession from them. It records the current URI and query as the
 * session's regDest. It throws SessionException when the session does not pass regOK, and it can
 * also require the user to hold RIGHT. After that, process() answers the request. log and
 * printError read the stored fields, so they depend on initLink having run.
 */
package com.calretro.iface.link;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

////////////////////////////////////////////////////////////////////////
//
// Base of the links that EPWLinkServlet serves: initLink binds the
// request, the response and the caller's archive session, then
// process() answers the request.
//

public abstract class EPWLink
{
    // The user right (UserRights.RIGHTNAME) that initLink asks for by default
    public static final String RIGHT = "EPWS";

    /**
     * Thrown by initLink when regOK fails; its message names no user.
     */
    public static class SessionException extends Exception {
        public SessionException(final String message) {
            super(message);
        }
    }

    /**
     * Thrown only when checkRights is set and the session's regID lacks RIGHT; the message carries
     * the user ID and the right's name.
     */
    public static class InsufficientRightsException extends Exception {
        public InsufficientRightsException(final String message) {
            super(message);
        }
    }

    /**
     * All three fields stay null until initLink runs; log and printError dereference them, so
     * initLink must come first.
     */
    protected HttpServletRequest request = null;
    protected HttpServletResponse response = null;
    protected IMSession session = null;

    protected void initLink(final HttpServletRequest request,
                            final HttpServletResponse response)
        throws EPWLink.SessionException, EPWLink.InsufficientRightsException,
               SQLException, IOException, IMException
    {
        // With checkRights true, the short form always demands RIGHT.
        initLink(request, response, true);
    }

    // Without a session the caller is sent to the login page (back here
    // afterwards); with checkRights the user must hold RIGHT.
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
        // regDest is set before the regOK check, so it is already in the session when
        // SessionException is thrown. A null query adds no "?": "/x/link" stays "/x/link", and
        // with query "id=5" it becomes "/x/link?id=5".
        session.regDest = request.getRequestURI() + (query == null ? "" : "?" + query);
        if(!session.regOK()) {
            throw new SessionException("No archive session");
        }
        if(checkRights) {
            // This runs only after regOK passed, so the check uses the regID of a valid session.
            if(!IMAdminToolbox.hasRightForUser(session.regID, RIGHT)) {
                throw new InsufficientRightsException(session.regID + " lacks the right " + RIGHT);
            }
        }
    }

    public void log(final String path) {
        // Writes to the "epws" debug channel as "user: path?query", taking the query straight from
        // the request.
        Helper.DEBUG("epws", session.regID + ": " + path + "?" + request.getQueryString());
    }

    public abstract void process()
        throws Exception;

    public void printError(final int status, final String message)
        throws IOException
    {
        // The status and content type are set before the writer is fetched, and the body is the
        // message plus a line separator.
        response.setStatus(status);
        response.setContentType("text/plain");
        response.getWriter().println(message);
    }

    public void printError(final String message)
        throws IOException
    {
        // The short form answers with status 500.
        printError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
    }
}
