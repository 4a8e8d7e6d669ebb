/*
 * Dispatches GET and POST requests by servlet path to a link class looked up in a static registry,
 * creating a fresh instance for each request. That instance is initialised with the request and
 * response, logs the path and then processes it. Each kind of failure is logged and turned into an
 * HTTP status, an error header or an error page from the link.
 */
package com.calretro.iface.link;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EPWLinkServlet
    extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    /**
     * Maps servlet paths to link classes; only "/getFrame.epw" is registered, so any other path
     * ends in 404.
     */
    static Map<String, Class<?>> registry = new HashMap<String, Class<?>>();

    static {
        registry.put("/getFrame.epw", GetFrame.class);
    }
    
    public void doGet(final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException
    {
        doWork(request, response);
    }

    public void doPost(final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException
    {
        doWork(request, response);
    }

    private void doWork(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException
    {
        EPWLink link = null;
        String path = request.getServletPath();
        // An unregistered path makes registry.get return null, so getDeclaredConstructor throws;
        // that, a failed cast or a failing constructor all land in this catch and answer 404.
        try {
            // find the link class that can process the given path
            Class<?> c = registry.get(path);
            // create a new instance of the link
            link = (EPWLink) c.getDeclaredConstructor().newInstance();
        } catch (final Throwable th) {
            Helper.ERRORLOG("No service found for '" + path + "'");
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The steps run as initLink, log, process; a failure in any step skips the later ones and
        // is handled by the matching catch below.
        try {
            link.initLink(request, response);
            link.log(path);
            link.process();
        } catch(final EPWLink.InsufficientRightsException e) {
            Helper.ERRORLOG("Authorization to '" + path + "' failed: No rigths");
            link.printError(HttpServletResponse.SC_FORBIDDEN,
                            String.format("Authorization failed"));
        } catch(final EPWLink.SessionException ex) {
            // do nothing
        } catch(final IMException e) {
            // IMException and SQLException are reported only through the Error header and a
            // text/html content type; no status code or body is set here.
            String strError = "IMException " + Helper.throwable2String(e);
            Helper.ERRORLOG(strError);
            response.setContentType("text/html");
            response.setHeader("Error", strError);
        } catch(final SQLException e) {
            String strError = "SQLException " + Helper.throwable2String(e);
            Helper.ERRORLOG(strError);
            response.setContentType("text/html");
            response.setHeader("Error", strError);
        } catch(final Throwable th) {
            // Any other failure is logged and reported through the link's own printError with the
            // exception message.
            Helper.defaultCatch(th);
            link.printError(String.format("Exception caught: %s", th.getMessage()));
        }
    }
}
