/*
 * Treats GET and POST identically: it wraps the request in a session, picks a return destination,
 * then checks registration before a toolbox collects the studies to open and writes the reply.
 * Failures in the registration check are logged and reported only through an "Error" response
 * header with no body. Failures in the toolbox stage are logged and answered with HTTP 500.
 */
package com.calretro.getpbs.server;

import mellevex.exception.IMContextException;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.GetpbsToolbox;
import mellevex.util.Helper;
import mellevex.util.ServletJspWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetPbsServlet extends HttpServlet 
{
  private static final long serialVersionUID = 4291007607394164640L;

  public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException 
  {
    doWork(request, response);
  }   
  
  public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException 
  {
    doWork(request, response);
  } 
  
  private void doWork(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException 
  {
    String   path = request.getPathInfo();
    PrintWriter res = response.getWriter();
    Helper.DEBUG("path:"+path);
    ServletJspWriter sout = new ServletJspWriter(res);
    IMSession session = new IMSession(request,response,sout);

    // A cLoginBack parameter, when present, takes precedence over the Referer header as the
    // destination; regDest is set before regOK is called.
    if (session.request.getParameter("cLoginBack")==null)
      session.regDest = request.getHeader("Referer");
    else  
      session.regDest = request.getParameter("cLoginBack");
    try
    {
      // On a false result this method returns at once and writes nothing further itself.
      if (!session.regOK(true,true))
        return;
    }
    catch (IMContextException ice)
    {
      // An expired context gets a fixed message instead of the exception text.
      String strError = "The context has been expired, please reopen the study/studies from the worklist.";
      Helper.ERRORLOG(strError);
      response.setContentType("text/html");
      response.setHeader ("Error", strError);
      return;
    }
    catch (IMException ex) 
    {
      String strError = "IMException "+Helper.throwable2String(ex);
      Helper.ERRORLOG(strError);
      response.setContentType("text/html"); 
      response.setHeader ("Error", strError);
      return;
    }
    catch (SQLException ex) 
    {
      String strError = "SQLException "+Helper.throwable2String(ex);
      Helper.ERRORLOG(strError);
      response.setContentType("text/html"); 
      response.setHeader ("Error", strError);
      return;
    }
    // cIndexPage is set on the session's request properties before the toolbox is built from that
    // session.
    session.imRequest.setProperty("cIndexPage","/cases/index.jsp"); 
    GetpbsToolbox getpbsToolbox = new GetpbsToolbox(session);
    // Studies are collected and checked before sendResponse; any Throwable from either, Errors
    // included, becomes a 500 status.
    try {
      getpbsToolbox.collectAndCheckStudiesToOpen();
      getpbsToolbox.sendResponse();
    }
    catch (Throwable th) {
      Helper.ERRORLOG("GetPbsServlet EXCEPTION:"+Helper.throwable2String(th));
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }
}
