package com.calretro.getpbs.server;

import mellevex.exception.IMContextException;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.GetpbsToolbox;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetPbsServlet extends HttpServlet {

	private static final long serialVersionUID = 4291007607394164640L;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
    	doWork(request, response);
    }	

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
    	doWork(request, response);
    }

    private void doWork(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
    	String path = request.getPathInfo(); 
    	Helper.DEBUG("path:"+path);
    	// Calling getWriter() here means nothing later in this request can call getOutputStream();
    	// the servlet API throws IllegalStateException if both are used.
    	IMSession is = new IMSession(request, response,response.getWriter());
		// An explicit cLoginBack parameter takes precedence over the Referer header for regDest,
		// which is set before regOK() runs.
		if( is.request.getParameter("cLoginBack") == null ) {
			is.regDest = request.getHeader("Referer");
		}
		else {
			is.regDest = request.getParameter("cLoginBack");
		}
    	try {
	    	// If regOK() returns false, this servlet writes nothing further.
	    	if( !is.regOK() ) 
	    		return;
    	} catch (IMContextException ice) {
    		// Failures before study handling are reported only through the "Error" response
    		// header, with no body written.
    		String strError = "The context has been expired, please reopen the study/studies from the worklist.";
    		Helper.ERRORLOG(strError);
			response.setContentType("text/html");
			response.setHeader("Error", strError);
			return;
    	} catch (IMException e) {
    		String strError = "IMException "+Helper.throwable2String(e);
    		Helper.ERRORLOG(strError);
			response.setContentType("text/html");
			response.setHeader("Error", strError);
			return;
		} catch (SQLException e) {
			String strError = "SQLException "+Helper.throwable2String(e);
    		Helper.ERRORLOG(strError);
			response.setContentType("text/html");
			response.setHeader("Error", strError);
			return;
		}
	    is.imRequest.setProperty("cIndexPage","/cases/index.jsp");
	    GetpbsToolbox getpbsToolbox = new GetpbsToolbox(is);
		try{
			getpbsToolbox.collectAndCheckStudiesToOpen();
			getpbsToolbox.sendResponse();
		} catch (Throwable th) {
			Helper.ERRORLOG("GetPbsServlet EXCEPTION:"+Helper.throwable2String(th));
		}
	}
}
