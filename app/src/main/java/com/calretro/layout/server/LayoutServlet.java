/*
 * Servlet that treats GET and POST alike: it splits the request's path info into decoded segments,
 * requires the first segment to be a known layout type, and passes the request, the user's
 * session, the response writer and the path data to the layout implementation. Any failure is sent
 * to the exception handler along with the session. If the session cannot be obtained, or the
 * handler itself fails, the error text is printed to the response instead.
 */
package com.calretro.layout.server;

import com.calretro.pacs.services.usermanager.client.descriptors.Session;
import com.calretro.pacs.services.usermanager.client.exception.SessionException;
import com.calretro.pacs.services.usermanager.tomcat.Sessita;

import mellevex.exception.IMException;
import mellevex.jsputil.ExceptionHandlerToolbox;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.layout.impl.LayoutImpl;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LayoutServlet extends HttpServlet
{

  private static final long  serialVersionUID = 4291007607394164640L;

  public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
  {
    // Delegating here gives both HTTP methods one shared path, including the error handling.
    doPost(request, response);
  }

  @Override
  public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
  {
    try
    {
      doWork(request, response);
    }
    catch (final Throwable th)
    {
      final PrintWriter out = response.getWriter();
      try
      {
        // The session is looked up again because doWork may have failed before it obtained one.
        final Sessita sessita = Sessita.Create(request);
        final Session sess = sessita.getSession();
        try
        {
          ExceptionHandlerToolbox.handleThrowable(th, sess, response, request, out);
        }
        catch (InterruptedException | IMException e)
        {
          out.println(Helper.toString(e));
        }
      }
      catch (final SessionException e1)
      {
        out.println(Helper.toString(e1));
      }
    }
  }

  /** Splits the path on '/' and URL-decodes each element. */
  static private String[] splitPath(final String path)
  {
    // StringTokenizer skips empty segments, so "/a//b/" yields two elements; decoding after
    // splitting keeps an encoded slash inside its element.
    final StringTokenizer st = new StringTokenizer(path, "/");
    final Vector<String> res = new Vector<>();
    while (st.hasMoreTokens())
    {
      res.add(Helper.URLDecodeUTF8(st.nextToken()));
    }
    return res.toArray(new String[res.size()]);
  }

  private void doWork(final HttpServletRequest request, final HttpServletResponse response) throws Exception
  {
    final String path = request.getPathInfo();
    String layoutType = null;
    String[] pathElements = null;
    try
    {
      // A null path info, or one with no segments, throws here or at the index; both cases become
      // the same malformed-path error.
      pathElements = splitPath(path);
      layoutType = pathElements[0];
    }
    catch (final Throwable th)
    {
      throw new RuntimeException("Malformed servlet path (" + path + ") caused: " + Helper.toString(th));
    }
    if (!LayoutDescriptor.getKnownLayoutTypes().contains(layoutType))
    {
      throw new RuntimeException("Malformed servlet path (" + path + ") contains unknown layoutType (" + layoutType + ").");
    }
    final Sessita sessita = Sessita.Create(request);
    final Session sess = sessita.getSession();
    // Both the raw path and its decoded elements are passed on; element 0 is the layout type
    // already checked above.
    LayoutImpl.doOper(request, sess, response.getWriter(), path, pathElements);
  }

}
