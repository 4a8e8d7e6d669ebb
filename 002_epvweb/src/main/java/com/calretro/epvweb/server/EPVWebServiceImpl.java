package com.calretro.epvweb.server;

import com.calretro.epvweb.client.EPVWebService;
import com.google.gwt.user.server.Base64Utils;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class EPVWebServiceImpl extends RemoteServiceServlet implements EPVWebService {
	
	static int next_xhttp_conn_id = 0;
	
	public void doGet(HttpServletRequest request,
            HttpServletResponse response)
     throws ServletException, IOException {

		String userip = request.getRemoteHost();
		
	    String sessionid = request.getParameter("sessionid");
	    String studyid = request.getParameter("cStudy");
	    String connid = request.getParameter("connid");
	    String textonly = request.getParameter("textonly");
	    String primod = request.getParameter("primod");
	    
		response.addHeader("Expires", "Sat, 1 Jan 2005 00:00:00 GMT");
		response.addHeader("Cache-Control", "no-cache, must-revalidate"); 
		response.addHeader("Pragma", "no-cache");		
	    
	    if (connid == null) {	
			if (sessionid == null) return;
			if (studyid == null) return;
	    	
	    	// Handshake!
			String studyxml = null; 
			String userid = null;
	    	try {
	        	String query = "select USERID from Session where SID=? Order by SIGNON DESC";
	        	PreparedStatement stmt = IMEnv.getDB().prepareStatement(query);
	        	stmt.setString(1, sessionid);
	        	ResultSet rs = stmt.executeQuery();
	        	if (rs.first()) userid = rs.getString("USERID"); 		
	        	if (userid != null)
	        		studyxml = StudyToolbox.getStudyDescriptionXML(studyid, userip, userid);
			} catch (Throwable th) {
				Helper.ERRORLOG(Helper.toString(th));
			}
		
			AddStudyFromXML(studyxml);

			response.getWriter().write(studyxml);
			return;
	    }
	    
	    int id = -2;
	    try {
	    	id = Integer.parseInt(connid);
	    } catch (Exception e) {
	    	response.getWriter().write("");
	    	return;
	    }
	    
	    if (id < 0) {
	    	for (ERDocServer doc:docs) {
    			if (doc.GetStudy(0).GetStudyUID().compareTo(studyid) == 0 && doc.Unconnected()) {
    				// Handshake successful
    				doc.SetXHttpConnection(next_xhttp_conn_id++);
    				doc.sch.StartNextTask();
    				doc.timeStamp.Update();
    				
			    	// Send handshake with connection id
	    	    	response.addHeader("connid", Integer.toString(doc.GetXHttpConnection()));
	    	    	
    				String header = doc.OutBuffer.GetHeader();
    				byte[] data = doc.OutBuffer.GetData();
    				int length = doc.OutBuffer.GetLength();
    				
	    	    	header += "," + Integer.toString(length);
	    	    	response.addHeader("imgparams", header);
	    	    	if (textonly == null) {
	    	    		response.getOutputStream().write(data);
	    	    	} else {
	    	    		String enc64 = Base64Utils.toBase64(data);
	    	    		enc64 = enc64.replace('$', '+').replace('_', '/');
	    	    		response.getWriter().write(enc64);
	    	    	}
    	    		
	    	    	doc.sch.ScratchOne();
	    	    	
	    	    	doc.PrioirtyMod(primod, '_');
	    	    	
	    	    	return;
    			}
    		}
        	response.getWriter().write("");
	    	return;
	    	
	    }
	    	
	    // Look for connection
    	for (ERDocServer doc:docs) {    		
    		if (doc.XHttpConnected(id)) {
    			// If data exists send down
    			// else send nothing
    			String header = doc.OutBuffer.GetHeader();
    			byte []data = doc.OutBuffer.GetData();
    			int length = doc.OutBuffer.GetLength();
    			
    	    	response.addHeader("connid", Integer.toString(doc.GetXHttpConnection()));
    	    	
    	    	if (length < -1000)
    	    		response.addHeader("lastchunk", "true");

    	    	response.addHeader("imgparams", header);
    	    	if (textonly == null) {	    	    		
    	    		response.getOutputStream().write(data);
    	    	}
	    	    else {
	    	    	String enc64 = Base64Utils.toBase64(data);
	    	    	enc64 = enc64.replace('$', '+').replace('_', '/');
	    	    	response.getWriter().write(enc64);
	    	    }
    	    	
    	    	doc.sch.ScratchOne();
    	    	
    	    	doc.PrioirtyMod(primod, '_');

    	    	return;
    			
    		}
    	}    	
    	
    	// connection lost, or does not exist

    	response.getWriter().write("");
    	
	}

	@Override
	public String getStudyDescriptor(String studyid, String userid) {
		
   		String userip = this.getThreadLocalRequest().getRemoteHost();		

    	if (studyid.compareTo("ping") == 0)
    		return userip;
	
		String studyxml = null; 

    	try {
    		studyxml = StudyToolbox.getStudyDescriptionXML(studyid, userip, userid);
		} catch (Throwable th) {
			Helper.ERRORLOG(Helper.toString(th));
		}
		
		AddStudyFromXML(studyxml);		
		return studyxml;
	}
	
	public static void AddStudyFromXML(String studyXML) {
		ERDocServer doc = new ERDocServer("dudurl");
		if (doc.InitFromXML(studyXML, "dud")) {
			AddDoc(doc);	
		    doc.InitAllImages();
    	    doc.ReadjustImgPriorities(-1, -1, -1);			
		}
	}
	
 	  //Web Socket Study Initialization Handler
	static Server server = null;
	static ArrayList<ERDocServer> docs = new ArrayList<ERDocServer>();

	static void AddDoc(ERDocServer newDoc) {
		/*Purge Old Studies and then add it*/
		
		boolean bPurge;
		
		do {
			bPurge = false;
			for (ERDocServer doc:docs) {
				if (doc.timeStamp.Elapsed() > 300000) {
					docs.remove(doc);
					bPurge = true;
					break;
				}
			}
		} while (bPurge);
		
		docs.add(newDoc);
	}

	public void init() {
	}
	public void destroy() {
	}

	public static void startWebSocketServer() {

		try {
			int port = 8081;
			 try {
				String strPort = IMEnvBase.getEnv("JETTY_PORT");
				port = Integer.parseInt(strPort);
			} catch (Throwable th) {}
			
			int secure_port = 8083;
			 try {
				String strSecurePort = IMEnvBase.getEnv("JETTY_PORT_SECURE");
				secure_port = Integer.parseInt(strSecurePort);
			} catch (Throwable th) {}
			
			String keystoreFile = IMEnvBase.getEnv("OPENSSL_VAR") + "/.keystore";

			server = new Server();
			SelectChannelConnector connector = new SelectChannelConnector(); 
			connector.setPort(port);
			
			SslSelectChannelConnector ssl_connector = new SslSelectChannelConnector(); 
			ssl_connector.setPort(secure_port);
			SslContextFactory cf = ssl_connector.getSslContextFactory();
			cf.setKeyStorePath(keystoreFile);
			cf.setKeyStorePassword("KEYSTORE_PASSWORD");
			String [] notwanted = new String[1];
			notwanted[0]="SSLv3";
			cf.addExcludeProtocols(notwanted);
			
			Connector[] theconn = new Connector[2];
			theconn[0]=connector;
			theconn[1]=ssl_connector;
			
			server.setConnectors(theconn);
			
			MyWebSocketHandler myWebSocketHandler = new MyWebSocketHandler();
			
			HelloHandler helloHandler = new HelloHandler();
			myWebSocketHandler.setHandler(helloHandler);
			
			server.setHandler(myWebSocketHandler);
			server.start();	
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public static void stopWebSocketServer() {
		if (server != null) {
			try {
				server.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
