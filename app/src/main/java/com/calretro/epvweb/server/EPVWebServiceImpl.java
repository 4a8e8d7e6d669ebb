/*
 * Serves the viewer's RPC calls and a plain GET endpoint, and runs an embedded Jetty server for
 * the websocket side. doGet dispatches on query parameters. Some answer with text: statistics,
 * ima, settings, hanging, layouts and key-image mode. Otherwise it either returns a study's XML
 * descriptor or streams the next image chunk of a study document chosen by connid. Loading a
 * descriptor builds an ERDocServer, stores it as the user's latest in myDoc/myXML and adds it to
 * the static docs list that chunk requests search. setImageLimit rebuilds a user's document when
 * key-image mode changes.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.client.EPVWebService;
import com.calretro.epvweb.server.ima.ERImaParser;
import com.calretro.epvweb.shared.EPVUserData;
import com.calretro.epvweb.shared.ima.ERIma;
import com.calretro.pacs.common.descriptors.usermanager.Session;
import com.calretro.pacs.services.usermanager.client.exception.SessionException;
import com.calretro.pacs.services.usermanager.tomcat.Sessita;
import com.google.gwt.user.server.Base64Utils;

import mellevex.dcprocessing.DescEntry;
import mellevex.dcprocessing.DescFile;
import mellevex.dcprocessing.Frame;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.RedirectToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.StdErrLog;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Inherits the session check in processCall and the layout and settings readers from its parent
 * services.
 */
public class EPVWebServiceImpl extends EPVHangingServiceImpl implements EPVWebService {

	
	/**
	 * Connection ids given to documents on their first chunk request, starting at 0; atomic, so
	 * concurrent requests never draw the same id.
	 */
	static AtomicInteger next_xhttp_conn_id = new AtomicInteger();

	// check session
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{

	    
	    Sessita sessita = null;
	    // If session creation throws, the request ends with an empty response. If it returns null,
	    // the user id falls back to getCurrentUserId.
	    try {
            sessita = Sessita.Create(request, response);
        } catch (SessionException e1) {
            Helper.ERRORLOG(e1.getMessage());
            e1.printStackTrace();
            return;
        }
	    
	    // Lets a page from any origin read these responses, including the connid and imgparams
	    // headers of chunk replies.
	    response.addHeader("Access-Control-Allow-Origin", "*");
	    String regid = null;
        if (sessita != null) {
	        regid = sessita.getSession().getUser().getUserId();
        } else {
            regid = getCurrentUserId();
        }


        // All three headers stop caching, so each chunk poll with the same URL reaches the
        // servlet.
        response.addHeader("Expires", "Sat, 1 Jan 2005 00:00:00 GMT");
        response.addHeader("Cache-Control", "no-cache, must-revalidate");
        response.addHeader("Pragma", "no-cache");

		// The value has the form img|studyid|x1|y1|z1|x2|y2|z2, and the answer is "avg|dev" (see
		// getImageLightDataUrl).
		String hounsrequest = request.getParameter("houns");
        if (hounsrequest != null) {
           
            response.getWriter().write(getImageLightDataUrl(hounsrequest));
            return;
        }
        String imarequest = request.getParameter("ima");
        if (imarequest != null) {
              response.getWriter().write(ERImaParser.getImaUrl(imarequest));          
            return;
         }

        // regid may be null here when neither a Sessita nor a session check yields a user.
        String settingsrequest = request.getParameter("settings");
        if (settingsrequest != null) {
            Helper.DEBUG("APP settings parameter not null:" + settingsrequest);
            response.getWriter().write(loadSettingsUrl(regid, settingsrequest));          
            return;
        }

        String hangingrequest = request.getParameter("hanging");
        if (hangingrequest != null) {
            Helper.DEBUG("APP hanging parameter not null:" + hangingrequest);            
            response.getWriter().write(getLayoutApp(regid, hangingrequest));
            return;
        }

        String layoutsrequest = request.getParameter("layouts");
        if (layoutsrequest != null) {
            Helper.DEBUG("APP layouts parameter not null:" + layoutsrequest);
            response.getWriter().write(getLayoutsListApp(regid));
            return;
        }
        
		String keyimage = request.getParameter("cKI");
		String resume = request.getParameter("cKC");
		
        // cKC only switches key-image mode and answers at once without loading a study. The
        // key-image id keeps what follows its first dot: "S.12.3" becomes "12.3", and an id with
        // no dot is kept whole.
        if (resume  != null) {
            
            if (keyimage != null) {
                Helper.DEBUG("switching to another keyimage");
                this.setImageLimit(regid, keyimage.substring(keyimage.indexOf(".")+1));
            } else {
                this.setImageLimit(regid, null);
            }
            response.getWriter().write("keyimagemodeoff");
            return;
        }

        String userip = request.getRemoteHost();
        String sessionid = sessita != null ? sessita.getSession().getSessionId() : null;
        
        String studyid = request.getParameter("cStudy");
        // first make sure we have the right session and the study is our study 
        if (studyid != null && sessita != null) {
            try {
                String redirURL = RedirectToolbox.getRedirectForStudy(sessita.getSession(), studyid);
                if (redirURL != null) {
                    
                    redirURL += request.getRequestURI() + "?" + request.getQueryString(); 
                    if (request.getParameter("ParentSession") == null)
                        redirURL += "&ParentSession=" + sessionid;
                    response.sendRedirect(redirURL);
                    return;
                }
            } catch (IMException e) {
                // An IMException ends the request after logging, with no response body.
                Helper.defaultCatch(e);
                return;
            }
        }
       	String connid  = request.getParameter("connid");
       	
        String textonly  = request.getParameter("textonly");
		String primod = request.getParameter("primod");
		Helper.DEBUG("doGet request parameter cKI:" + keyimage);
        // With cKI the key image's ima data for studyid/keyimage is loaded first and the document
        // is limited to that image. Without cKI any limit is cleared. Both happen before the
        // descriptor below builds the document, which reads the limit back.
        if (keyimage != null) {
            
            ERImaParser.getIma(studyid + "/" + keyimage);
            keyimage = keyimage.substring(keyimage.indexOf(".")+1);
            this.setImageLimit(regid, keyimage);
           
        } else {
            this.setImageLimit(regid, null);
        }
		// No connid means a descriptor request. It needs both a session and a study, otherwise the
		// response is empty. If no XML is produced the response is 404.
		if (connid == null) {
            if (sessionid == null)
                return;
            if (studyid == null)
                return;

            String studyxml = null;
            String userid = null;
            try{
                userid = sessita.getSession().getUser().getUserId();
                if (userid != null) {
                    
                    studyxml = StudyToolbox.getStudyDescriptionXML(sessita.getSession(), studyid, userip, userid);
                    
                    response.addHeader("ThisUrl", request.getRequestURL().toString());

                    
                    if (request.getParameter("ParentSession") != null)
                        response.addHeader("ParentSession", sessita.getSession().getSessionId());
                    // Exposes the custom headers so a cross-origin script can read ThisUrl and
                    // ParentSession.
                    response.addHeader("Access-Control-Expose-Headers", "ThisUrl, ParentSession");
                }
            } catch(Throwable t)   {
                Helper.ERRORLOG(Helper.toString(t));
            }
            if (studyxml == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // Builds the study document that the later connid requests locate in docs.
            AddStudyFromXML(regid, studyxml);
            response.getWriter().write(studyxml);
            return;

			
		} else {
			// An unparseable connid answers empty. A negative id, such as -1, asks for a study's
			// first chunk, and a non-negative id is one already handed out.
			int id = -2;
			try {
				id = Integer.parseInt(connid);
			} catch(Exception e) {
				response.getWriter().write("");
				return;
			}
			
			if (id < 0) {
				// first request for study
				for(final ERDocServer doc : docs) {
					if (doc.GetStudy(0).GetStudyUID().compareTo(studyid) == 0) {

						// Only a document with no connection yet is taken, so a second first
						// request for the same study finds nothing and gets an empty body.
						if (doc.isUnconnected()) {
							doc.SetXHttpConnection(next_xhttp_conn_id.getAndIncrement());
							doc.sch.StartNextTask();
							doc.timeStamp.Update();

							response.addHeader("connid", Integer.toString(doc.GetXHttpConnection()));

	                        String header = doc.OutBuffer.GetHeader();
	                        byte[] data = doc.OutBuffer.GetData();
	                        int length = doc.OutBuffer.GetLength();
	                        // The first chunk's imgparams appends the data length, for example
	                        // "hdr,4096". Later chunks send the header alone.
	                        header += "," + Integer.toString(length);
	                        response.addHeader("imgparams", header);
	                        if (textonly == null)
	                            response.getOutputStream().write(data);
	                        else {
	                            String enc64 = Base64Utils.toBase64(data);
	                            // Maps the encoder's '$' and '_' to '+' and '/', so the text uses
	                            // the common Base64 alphabet.
	                            enc64 = enc64.replace('$', '+').replace('_', '/'); 
	                            response.getWriter().write(enc64);
	                        }
	                        // Runs after the data is written. primod then lets the client reorder
	                        // the remaining image priorities.
	                        doc.sch.ScratchOne();
	                        // allow to ReadjustPriorities
	                        doc.PriorityMod(primod, '_');
							return;
						}
					}
				}
			} else {
				// subsequent request
				for(final ERDocServer doc : docs) {
					if (doc.isXHttpConnected(id)) {

                        String header = doc.OutBuffer.GetHeader();
                        byte[] data = doc.OutBuffer.GetData();
                        int length = doc.OutBuffer.GetLength();
                        response.addHeader("connid", Integer.toString(doc.GetXHttpConnection()));
                        // A length below -1000 marks the document's final chunk.
                        if (length < -1000)
                            response.addHeader("lastchunk", "true");
                        response.addHeader("imgparams", header);
                        if (textonly == null)
                            response.getOutputStream().write(data);
                        else {
                            String enc64 = Base64Utils.toBase64(data);
                            enc64 = enc64.replace('$', '+').replace('_', '/'); 
                            response.getWriter().write(enc64);
                        }
                        doc.sch.ScratchOne();
                        // allow to ReadjustPriorities
                        doc.PriorityMod(primod, '_');
						return;
					}
				}
			}
		}
		// Reached when no document matches studyid or connid.
		response.getWriter().write("");
	}
	// get the XML study descriptor
	@Override
	public String getStudyDescriptor(String studyid, String userid) {
		

		String userip = getThreadLocalRequest().getRemoteHost();
		// "ping" just echoes the caller's host. Otherwise the descriptor is fetched without a
		// session, and a failure leaves studyxml null, which is still passed on.
		if (studyid.compareTo("ping") == 0)
			return userip;
		String studyxml = null;
		try{
		    studyxml = StudyToolbox.getStudyDescriptionXML((Session)null, studyid, userip, userid);
		} catch(Throwable t) {
		    Helper.ERRORLOG(Helper.toString(t));
		}
    	AddStudyFromXML(studyxml);
		return studyxml;
	}


    // last loaded study of each user and its XML
	private static Map<String, ERDocServer> myDoc = Collections.synchronizedMap(new HashMap<String, ERDocServer>());
	private static Map<String, String> myXML = Collections.synchronizedMap(new HashMap<String, String>());
	public void AddStudyFromXML(String studyXML){
		AddStudyFromXML(getCurrentUserId(), studyXML);
	}
	/**
	 * The new document replaces the user's entry even when InitFromXML fails. It joins docs only
	 * on success. InitAllImages receives the user's key-image id, or null for all images.
	 */
	public void AddStudyFromXML(String uid, String studyXML){
		
	    ERDocServer doc = new ERDocServer();
        myDoc.put(uid, doc);
        myXML.put(uid, studyXML);
		if (doc.InitFromXML(studyXML, "dud")) {
			AddDoc(doc);
			
			doc.InitAllImages(this.getImageViewID(uid));
			
			doc.ReadjustImgPriorities(-1,-1,-1);
		}
	}

	static Server server = null;
	
	static List<ERDocServer> docs = new CopyOnWriteArrayList<ERDocServer>(); // stale entries are purged whenever a new one is added
	
	/**
	 * Each pass removes at most one document idle for more than 300000 ms (5 minutes) and restarts
	 * the scan. Removing while iterating does not throw, because the iterator reads a snapshot of
	 * the list.
	 */
	static void AddDoc(ERDocServer newDoc){

		boolean bPurge;
		// first purge all that are too old
		do {
			bPurge = false;
			for(final ERDocServer doc : docs) {
				if (doc.timeStamp.Elapsed() > 1000 * 60 * 5) {
					docs.remove(doc);
					bPurge = true;
					break;
				}
			}
		} while(bPurge);
		docs.add(newDoc);
	}


	/**
	 * Starts Jetty when the servlet container initialises the servlet, and destroy stops it.
	 */
	public void init()
	{
		startWebSocketServer();
	}

	
	public void destroy()
	{
		stopWebSocketServer();
	}

	public static void startWebSocketServer(){
		Log.setLog(new StdErrLog());
		// Ports default to 8081 and 8083 when JETTY_PORT or JETTY_PORT_SECURE is missing or not a
		// number. Any other failure is printed, and the server may stay assigned but not started.
		int jettyPort = 8081;
		try {
			try {
				jettyPort = Integer.parseInt(IMEnvBase.getEnv("JETTY_PORT"));
			} catch (Throwable e) {
			}
			int jettySecurePort = 8083;
			try {
				jettySecurePort = Integer.parseInt(IMEnvBase.getEnv("JETTY_PORT_SECURE"));
			} catch (Throwable e){
			}
			String keystoreFilePath = IMEnvBase.getEnv("OPENSSL_VAR") + "/.keystore";
			//create server
			server = new Server();
			//regular HTTP
			HttpConfiguration httpConfig = new HttpConfiguration();
			ServerConnector httpConnector = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
			httpConnector.setPort(jettyPort);
			//HTTPS
			SslContextFactory sslContextFactory = new SslContextFactory();
			sslContextFactory.setKeyStorePath(keystoreFilePath);
			sslContextFactory.setKeyStorePassword(IMEnvBase.getEnv("KEYSTORE_PASSWORD"));
			sslContextFactory.addExcludeProtocols("SSLv3");
			HttpConfiguration httpsConfig = new HttpConfiguration();
			httpsConfig.setSecureScheme("https");
			httpsConfig.setSecurePort(jettySecurePort);
			ServerConnector httpsConnector = new ServerConnector(server,
				new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
				new HttpConnectionFactory(httpsConfig));
			httpsConnector.setPort(jettySecurePort);
			//connector setup
			server.setConnectors(new Connector[] {httpConnector, httpsConnector});
			// Requests pass through the websocket handler first, which wraps HelloHandler.
			EpvJetty9WebSocketHandler handler = new EpvJetty9WebSocketHandler();
			handler.setHandler(new HelloHandler());
			server.setHandler(handler);
			server.start();
		}
        catch (Throwable o) { o.printStackTrace(); }
	}
	
	public static void stopWebSocketServer(){
		if (server != null) {
			try {
				server.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void logme(String l) { // debug helper
		Helper.ERRORLOG("EPVDBG " + l);
	}

	/**
	 * Distance in pixels between two points, each given as {x, y}.
	 */
	private float dist(int[] a, int[] b) { // euclidean distance
		return (float) Math.sqrt((a[0]-b[0])*(a[0]-b[0])+(a[1]-b[1])*(a[1]-b[1]));
	}
	
	/**
	 * Splits on '|' in order. A missing separator makes substring throw, and a non-number makes
	 * parseFloat throw.
	 */
	private String getImageLightDataUrl(String url) { // helper unpacker for getImageLightData(), keep it a bit simple with | separators
        String img = url.substring(0, url.indexOf("|")); // img|studyid|x1|y1|z1|x2|y2|z2
        url = url.substring(url.indexOf("|") + 1);
        String studyid = url.substring(0, url.indexOf("|"));
        url = url.substring(url.indexOf("|") + 1);
        float x1 = Float.parseFloat(url.substring(0, url.indexOf("|")));
        url = url.substring(url.indexOf("|") + 1);
        float y1 = Float.parseFloat(url.substring(0, url.indexOf("|")));
        url = url.substring(url.indexOf("|") + 1);
        float z1 = Float.parseFloat(url.substring(0, url.indexOf("|")));
        url = url.substring(url.indexOf("|") + 1);
        float x2 = Float.parseFloat(url.substring(0, url.indexOf("|")));
        url = url.substring(url.indexOf("|") + 1);
        float y2 = Float.parseFloat(url.substring(0, url.indexOf("|")));
        url = url.substring(url.indexOf("|") + 1);
        float z2 = Float.parseFloat(url);
	    float[] in = getImageLightData(img, studyid, new float[]{x1, y1, z1, x2, y2, z2});
	    return in[0] + "|" + in[1];
	}
    
	@Override
	public float[] getImageLightData(String img, String studyid, float[] ellipse) { // calculates avg brightness and deviation on image
	    // The descriptor name drops everything from the last underscore: "/x/CT1_1_1.raw" gives
	    // "CT1_1". If the descriptor fails to load, slope 1 and intercept 0 leave the values raw.
	    Frame image = ERFrameTiler.GetFrame(img);

	    // descriptor name is the image file name up to its last underscore
	    String s = image.getImageFileName().substring(image.getImageFileName().lastIndexOf("/")+1);	
		s = s.substring(0, s.lastIndexOf("_"));

		DescFile df = new DescFile(studyid, s); // get corresponding DICOM descriptor
		double intercept = 0.0;
		double slope = 1.0;
		try {
			df.load(); // read intercept + slope
			DescEntry de = df.firstElement();
			intercept = de.getRescaleIntercept(); // y = slope.x + intercept, where x is pixel grayscale
			slope = de.getRescaleSlope();
		} catch(InterruptedException e) {
			logme("INTERRUPTED");
			Helper.ERRORLOG(e.getMessage());
		} catch(IOException e) {
			logme("IO");
			Helper.ERRORLOG(e.getMessage());
		}
        
        // The corners (10,20) and (30,50) give x=10, y=20, w=20, h=30.
        int x = (int)Math.min(ellipse[0], ellipse[3]); // find rectangular bounds
        int y = (int)Math.min(ellipse[1], ellipse[4]);
        int w = Math.max(1, (int)Math.max(ellipse[0], ellipse[3]) - x); // a point or a line still covers a pixel
        int h = Math.max(1, (int)Math.max(ellipse[1], ellipse[4]) - y);
        
        // A rectangle wholly left of or above the image returns the intercept with deviation 0.
        if (x + w <= 0 || y + h <= 0) return new float[]{(float)intercept, 0f}; // ellipse not on image
        
        // find ellipse foci coordinates within the rectangle (if it is not circle), and radius from center
        int f = (int)Math.sqrt(Math.abs(w/2 * (w/2) - h/2 * (h/2))); // half-distance between foci
        int[] center = new int[]{w/2, h/2};
        int[] f1 = null, f2 = null;
        float radius = 0;
        if (h > w) {
            f1 = new int[]{w/2, h/2 - f};
            f2 = new int[]{w/2, h/2 + f};
            radius = (float)(2 * Math.sqrt(f*f + w/2 * (w/2)));
        } else if (h < w) {
            f1 = new int[]{w/2 - f, h/2};
            f2 = new int[]{w/2 + f, h/2};
            radius = (float)(2 * Math.sqrt(f*f + h/2 * (h/2)));
        } else { // h == w
            radius = w/2;
        }
        
        // get the 1-3-byte brightness values in the rectangular selection
        byte[] bytes = ERFrameTiler.GetBytes(img, x, y, w, h);
        // For example, 1200 bytes for a 20x30 selection gives BPP 2.
        int BPP = bytes.length / (w*h); // how many bytes per pixel is that?
        
        // the first pixel value seeds min and max
        double val, min, max;
        int c;
        double avg = 0, dev = 0, t;
        if (BPP == 3) {
            // Colour values are weighted (R + 2G + B) / 4.
            val = (((bytes[0] & 0xFF) + 2 * (bytes[1] & 0xFF) + (bytes[2] & 0xFF))/4);
        } else if (BPP == 2) {
            val = (bytes[0] & 0xFF) * 256 + (bytes[1] & 0xFF);
        } else if (BPP == 1) {
            val = bytes[0] & 0xFF;
        } else {
            logme("ERROR, unexpected bytes per pixel: BPP=" + BPP);
            return null;
        }
        
        min = max = val;
        int[] vals = new int[w * h];
        for (int i = 0; i < vals.length; i++) {
            if (BPP == 3) {
                vals[i] = (((bytes[i * 3] & 0xFF) + 2 * (bytes[i * 3 + 1] & 0xFF) + (bytes[i * 3 + 2] & 0xFF))/4);
            } else if (BPP == 2) {
                vals[i] = ((bytes[i * 2] & 0xFF) | ((bytes[i * 2 + 1] & 0xFF) << 8)); // low byte first
            } else if (BPP == 1) {
                vals[i] = bytes[i] & 0xFF;
            }
            
            // Rescaling truncates into int, and slopes of 1 and 0 both leave values unscaled. For
            // example, a raw 1064 with intercept -1024 becomes 40.
            if (slope != 1.0 && slope != 0) vals[i] *= slope;
            if (intercept != 0) vals[i] += intercept;
        }
        
        // running mean and variance over the pixels inside the ellipse
        c = 0;
        for (int i = 0; i < vals.length; i++) {
            // Coordinates are relative to the rectangle's top-left, like center, f1 and f2.
            int[] t2 = new int[]{i % w, i / w};
            if (((f1 == null) && (dist(t2, center) > radius)) || ((f1 != null) && (dist(t2, f1) + dist(t2, f2) > radius))) continue;
            if (min > vals[i]) min = vals[i];
            if (max < vals[i]) max = vals[i];
            c++;
            
            if (c == 1) { // first value in there
                avg = vals[i];
            } else { // more values
                // Updates the mean incrementally. For the values 10 then 20 the result is avg 15
                // and dev 25, giving 5 after the square root. An ellipse containing no pixel
                // returns 0, 0.
                t = vals[i] - avg;
                avg += t / c;
                dev += ((vals[i] - avg) * (vals[i] - avg)) / (c - 1) - dev / c;
            }
        }
        dev = Math.sqrt(dev);
        
        return new float[]{(float)avg, (float)dev};
    }
	
    // maps user id to the key image being viewed
	private HashMap KeyImageMode = new HashMap();
	private String imageViewID = null;
	public String getImageViewID(String uid){
		return (String)KeyImageMode.get(uid);
	}
	public String getImageViewID(){
		return getImageViewID(getCurrentUserId());
	}
	public void setImageViewID(String id){
		setImageViewID(getCurrentUserId(), id);
	}
	public void setImageViewID(String uid, String id){
		KeyImageMode.put(uid, id);
	}
	
	@Override
	public void setImageLimit(String imageID) {
		setImageLimit(getCurrentUserId(), imageID);
	}
	/**
	 * Handles the four transitions between regular and key-image mode. The document is rebuilt
	 * from the stored XML only when leaving key-image mode or switching to another key image.
	 */
	public void setImageLimit(String uid, String imageID) {
		ERDocServer doc = myDoc.get(uid);
		if (getImageViewID(uid) != null && imageID == null) {
				// key-image mode to regular mode
		    setImageViewID(uid, null);
			if (doc != null && doc.InitFromXML(myXML.get(uid), "dud")) {
				doc.InitAllImages(null);
				doc.ReadjustImgPriorities(-1,-1,-1);
			}
		}
		if (getImageViewID(uid) == null && imageID == null) { // regular to regular
		    
			return;
		}
		
		if (getImageViewID(uid) != null && imageID != null) {
			// key-image to another key-image
		    setImageViewID(uid, imageID);
			if (doc != null && doc.InitFromXML(myXML.get(uid), "dud")) {
				doc.InitAllImages(imageID);
				doc.ReadjustImgPriorities(-1,-1,-1);
			}
		}
		
		// Only records the id. The next AddStudyFromXML reads it and limits the new document.
		if (getImageViewID(uid) == null && imageID != null) {
			// regular mode to key-image mode
		    setImageViewID(uid, imageID);
		} 
	}

    @Override
    public ArrayList<ERIma> getIma(String imageID) {
        return ERImaParser.getIma(imageID);
    }
    
    
    @Override
    public void test(String arg1, String arg2, String arg3){
        
    }

    /**
     * Collects, for the current user, the USER_DEFAULT settings, the monitor setup for this
     * browser, the layout names and the default layout.
     */
    @Override
    public EPVUserData getUserData(String browser) {
        EPVUserData ret = new EPVUserData();
        String user = getCurrentUserId();
        Helper.DEBUG("Loading web viewer settings for user:"+user);
        ret.settings = loadSettings(user,"USER_DEFAULT");
        
        ret.monitors = getSetup(browser);
        ret.list = getLayoutsList(user);
        ret.hanging = getLayout(user,DEFAULT_LAYOUT);
        return ret;
    }

}
