package com.calretro.layout.server;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.ExceptionHandlerToolbox;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.layout.impl.LayoutImpl;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LayoutServlet extends HttpServlet {
		
	private static final long serialVersionUID = 4291007607394164640L;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET and POST are handled alike.
		doPost(request,response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			doWork(request, response);
		} catch (Throwable th) {
			PrintWriter out = response.getWriter();
			try {
				ExceptionHandlerToolbox.handleThrowable(th, response, request, out);
			} catch (InterruptedException | IMException e) {
				out.println(Helper.toString(e));
			}
		}
	}
	
	
	private static String [] splitPath(String path) {
		// Empty segments are dropped, so "//a/" yields just "a". Each segment is decoded after
		// splitting, so an encoded slash stays inside its segment.
		StringTokenizer st = new StringTokenizer(path, "/");
		Vector<String> res = new Vector<String>();
		while(st.hasMoreTokens()) {
			res.add(Helper.URLDecodeUTF8(st.nextToken()));
		}
		return res.toArray(new String[res.size()]);
	}

	
	private void doWork(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		String path = request.getPathInfo();
		String layoutType = null;
		String [] pathElements = null;
		try {
			pathElements = splitPath(path);
			// An empty path or one of only slashes leaves no elements, and a null path info fails
			// in the tokenizer. Both become one RuntimeException naming the path.
			layoutType = pathElements[0];
		} catch (Throwable th) {
			throw new RuntimeException("Malformed servlet path (" + path +  ") caused: " + Helper.toString(th));
		}
		
		// The layout type is checked before any session is built.
		if (!LayoutDescriptor.getKnownLayoutTypes().contains(layoutType)) {
			throw new RuntimeException("Malformed servlet path (" + path +  ") contains unknown layoutType (" + layoutType + ").");			
		}
				
		IMSession is = new IMSession(request, response, response.getWriter());
		try {
			if (!is.regOK()) {
				return;
			}
		}catch (IMException | SQLException e) {
			Helper.defaultCatch(e);
			is.out.println(Helper.throwable2String(e));
			return;
		}

		
		// Index 0 is still the layout type.
		LayoutImpl.doOper(is, pathElements);
		
	}
	
}
