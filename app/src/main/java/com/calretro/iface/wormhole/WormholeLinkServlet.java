/*
 * Serves HTTP requests from registered replica devices and maps each request path to a
 * study-storage action. doGet and doPost both pass into doWork. doWork answers /validate first.
 * For every other path it looks up the caller's remote address in the target table: it replies 500
 * when the lookup fails and 403 when no replica is registered for that address. Each action path
 * requires POST and goes to a handler that reads request parameters and then calls StudyRemover,
 * StudyToolbox or the external whstore command. The handlers reply in plain text as "RESULT:"
 * lines with optional "MESSAGE:" lines. Any other path gets an HTML page that echoes the request
 * properties and headers.
 */
package com.calretro.iface.wormhole;

import mellevex.dcprocessing.StudyRemover;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Cache;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.RunCommandResult;
import mellevex.wormhole.replica.ReplicaDevice;
import mellevex.wormhole.replica.WormholeException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * See doWork for the supported resources
 */
public class WormholeLinkServlet extends HttpServlet {
    /**
     * Static, so one cache is shared by every servlet instance and request thread. getDeviceFor
     * stores each device it finds here, keyed by the caller's IP address string.
     */
    static Cache<String, ReplicaDevice> deviceCache = new Cache<String, ReplicaDevice>(128, 2*60*1000);
    private static final long serialVersionUID = 1L;
    
    /**
     * Reads the target table, whose name comes from the TARGETTBL environment value, for rows of
     * the REPLICA device type whose HOST equals ip exactly. Returns null when no row matches.
     * Throws WormholeException when a second row matches, so an address maps to at most one
     * device. A PROTOCOL of "S" sets the boolean flag to true; any other value, including null,
     * sets it to false.
     */
    static ReplicaDevice getDevice(String ip) throws SQLException, WormholeException
    {
        PreparedStatement ps = null;
        ReplicaDevice device = null;
        try {
            // Only the table name is joined into the SQL text; host and type are bound as
            // parameters.
            ps = IMEnv.getDB().prepareStatement("select ID, PORT, PROTOCOL from "+IMEnvBase.getEnv("TARGETTBL")+" where HOST=? AND TYPE=?");
            ps.setString(1, ip);
            ps.setString(2, DicomToolbox.DeviceType.REPLICA.getCodeStr());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                device = new ReplicaDevice(rs.getString("ID"), ip, rs.getInt("PORT"), "S".equals(rs.getString("PROTOCOL")));
                // A second row means the address is registered more than once, which is refused
                // rather than resolved by picking a row.
                if (rs.next()) {
                    throw new WormholeException("Ambiguous Replica device: " + ip);
                }
            }
        } finally {
            // Closing in finally releases the statement even when the ambiguity exception is
            // thrown; per JDBC, closing the statement also closes its ResultSet.
            if (ps != null) {
                ps.close();
            }
        }
        return device;
    }
    /**
     * With useCache true, a cached device is returned without touching the database. Otherwise the
     * database is always queried and a found device is stored, replacing any older entry. Null
     * results are never cached, so an unregistered address is queried again on its next request.
     * Both callers in this class pass false.
     */
    static ReplicaDevice getDeviceFor(String ip, boolean useCache) throws SQLException, WormholeException {
        ReplicaDevice device = null;
        if (useCache) {
            device = deviceCache.get(ip);
            if (device != null) {
                return device;
            }
        }
        device = getDevice(ip);
        if (device == null) {
            return null;
        }
        deviceCache.put(ip, device);
        return device;
    }

    /**
     * GET sets isPost false. That leaves only /validate and the info page usable, because every
     * action path answers 405 to GET.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
        doWork(request, response, false);
    }
    
    /**
     * POST is the only method that reaches the action handlers in doWork.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
        doWork(request, response, true);
    }

    // Escapes HTML special characters; null is passed through unchanged
    private static String escapeHtml(String value) {
        if (value == null) return null;
        // Capacity starts at the input length and grows as entities are added. For example, 'x' (3
        // chars) becomes &#39;x&#39; (11 chars).
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // Tells whether child lies strictly below base once both are resolved
    private static boolean isInsideDir(File base, File child) throws IOException {
        String basePath = base.getCanonicalPath();
        // The trailing separator keeps a sibling with a shared prefix out. With base /tmp and
        // child /tmp2/x, a bare prefix test would pass, but "/tmp/" does not match "/tmp2/x".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        // Canonical paths resolve "..", so a study of "../etc" resolves outside the base and fails
        // the prefix test.
        String childPath = child.getCanonicalPath();
        // The length test rejects a child equal to the base. For example, a study of "." resolves
        // to the base directory itself and fails.
        return childPath.startsWith(basePath) && childPath.length() > basePath.length();
    }

    /**
     * Escapes both name and value. String.valueOf turns a null value into the text "null", so
     * absent request properties show as "null" on the info page.
     */
    private void printProperty(javax.servlet.ServletOutputStream out, String name, String value) throws IOException {
        out.print("<div class='indent'>");
        out.print("<span class='propName'>");
        out.print(escapeHtml(name));
        out.print("</span><span class='colon'>:</span><span class='propValue'>");
        out.print(String.valueOf(escapeHtml(value)));
        out.println("</span></div>");
    }

    /**
     * Writes to a stream the caller already holds and sets no content type. That lets handlers
     * that have already set text/plain append an error, even after earlier RESULT lines in the
     * same reply.
     */
    void printErrorMessage(javax.servlet.ServletOutputStream out, String errorMessage) throws IOException {
        out.println("RESULT: ERROR");
        if (errorMessage != null) out.println("MESSAGE: " + errorMessage);    
    }
    /**
     * Sets text/plain before obtaining the stream, then writes the ERROR lines.
     */
    void printErrorResponse(HttpServletResponse response, String errorMessage) throws IOException {
        response.setContentType("text/plain");
        ServletOutputStream out = response.getOutputStream();
        printErrorMessage(out, errorMessage);
    }
    /**
     * Same layout as the error reply but with an OK result; message is optional.
     */
    void printOKResponse(HttpServletResponse response, String message) throws IOException {
        response.setContentType("text/plain");
        ServletOutputStream out = response.getOutputStream();
        out.println("RESULT: OK");
        if (message != null) out.println("MESSAGE: " + message);    
    }
    /**
     * Always answers with a plain-text body rather than an HTTP error status: OK when exactly one
     * replica row matches the caller's address, otherwise ERROR with a reason. The cache is
     * bypassed, so a device registered a moment ago is recognised at once.
     */
    private void validate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ReplicaDevice device = null;
        try {
            device = WormholeLinkServlet.getDeviceFor(request.getRemoteAddr(), false);
        } catch (WormholeException e) {
            // An ambiguous registration is reported to the caller with the exception text.
            Helper.ERRORLOG("wormhole.validate", e.getMessage());
            printErrorResponse(response, e.getMessage());
            return;
        } catch (Throwable th) {
            Helper.ERRORLOG("wormhole.validate", Helper.throwable2String(th));
            // Other failures send a generic message to the caller; the full stack trace goes only
            // to the error log.
            printErrorResponse(response, "An error occurred while checking the request");
            return;
        }
        // A null device means no REPLICA row matched this address.
        if (device == null) {
            Helper.ERRORLOG("wormhole.validate", "No Replica device registered for " +
                    request.getRemoteAddr());
            printErrorResponse(response, request.getRemoteAddr() + " is not a replica");
            return;
        }
        Helper.DEBUG("wormhole.validate", "validate request from " + device);
        printOKResponse(response, request.getRemoteAddr() + " is a replica");
    }
        
    private void uploadDicom(ReplicaDevice device, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        ServletOutputStream out = response.getOutputStream();
	// The study name is read from the plain request, before the multipart body is parsed.
	String study = request.getParameter("study");
        if (study == null) {
            printErrorMessage(out, "Missing query parameter: study");
            return;
        }
        Helper.DEBUG("wormhole.uploadDicom","Study: '"+study+"'");

	// The temporary directory is TMP/<study>. The containment check rejects study values that
	// resolve outside TMP or to TMP itself.
	File tempBase = new File(IMEnv.getEnv("TMP")+"/");
	File tempDir = new File(IMEnv.getEnv("TMP")+"/"+study);
	// Both study checks return before any directory is made, so there is nothing to clean up on
	// these paths.
	if (!isInsideDir(tempBase, tempDir)) {
            printErrorMessage(out, "Invalid query parameter: study");
            return;
	}
	tempDir.mkdirs();
	// The multipart parser is given the per-study temporary directory path. Parameters and file
	// names for the objects are read from it, not from request.
	MultipartRequest mpRequest = new MultipartRequest(request, tempDir.toString());
        // Returns inside this try, such as a non-multipart request, still run the finally block
        // below.
        try {
            if (!mpRequest.isMultiPart()) {
                printErrorMessage(out, "Not a multipart request");
                return;
            }
            int num = 0;
            // Any parse failure, such as a missing value or "abc", leaves num at 0, which the next
            // check rejects. Negative values are rejected the same way.
            try {
                num = Integer.parseInt(mpRequest.getParameter("numObjects"));
            } catch (Throwable ex) {}

            if (num < 1) {
                printErrorMessage(out, "Missing or invalid numObjects parameter");
                return;
            }
            Helper.DEBUG("wormhole.uploadDicom", "Num: '"+num+"'");

            // Objects are numbered from 1. With num 2 the loop reads regMode1, source1 and
            // object1, then regMode2, source2 and object2.
            for (int i=1; i <= num; i++) {
                String regMode = mpRequest.getParameter("regMode"+i);
                String source = mpRequest.getParameter("source"+i);
                // The value of object<i> is the path handed to whstore with -f. The uploaded file
                // name for the same field becomes the -o name.
                String tmpPath = mpRequest.getParameter("object"+i);
                String objectName = mpRequest.getFileNameFor("object"+i);
                Helper.DEBUG("wormhole.uploadDicom","Received: '"+tmpPath+"'");
                Helper.DEBUG("wormhole.uploadDicom","Object Name: '"+objectName+"'");
                Helper.DEBUG("wormhole.uploadDicom","Reg mode: "+regMode);
                // A missing part returns at once. Objects stored earlier in the loop keep their
                // RESULT: OK lines, so the caller can see a partial batch.
                if (tmpPath == null) {
                    printErrorMessage(out, "Missing parameter: object"+i);
                    return;
                } 
                if (objectName == null) {
                    printErrorMessage(out, "No filename proveded for: object"+i);
                    return;
                }
                if (source != null && !source.isEmpty()) {
                    Helper.DEBUG("wormhole.uploadDicom","Source: "+source);
                }
                // The command is built as a list of separate arguments for each object, so study,
                // names and paths are passed as single arguments.
                ArrayList<String> cmd = new ArrayList<String>(32);
                cmd.add(IMEnv.getEnv("SR_HOME")+"/bin/whstore");
                cmd.add("-s"); cmd.add(study);
                cmd.add("-o"); cmd.add(objectName);
                cmd.add("-f"); cmd.add(tmpPath);
                // Any value starting with "direct", for example "directX", adds -d; null or other
                // values leave it out.
                if (regMode != null && regMode.startsWith("direct")) {
                    cmd.add("-d");
                }
                // An empty source string is treated like a missing one.
                if (source != null && !source.isEmpty()) {
                        cmd.add("-c"); cmd.add(source);
                }
                // The registered device ID is passed with -W when the device carries one.
                if (device != null && device.getId() != null) {
                    cmd.add("-W");
                    cmd.add(device.getId());
                }
                Helper.DEBUG("wormhole.uploadDicom", "Executing command: "+cmd.toString());
                RunCommandResult res = Helper.runCommandEx(cmd.toArray(new String[cmd.size()]), null);
                // Each processed object adds its own RESULT line, so a batch of 3 objects yields 3
                // RESULT lines when all succeed.
                if (res.getExitCode() == 0) {
                    Helper.DEBUG("wormhole.uploadDicom", "Command: OK");
                    out.println("RESULT: OK");
                    
                } else {
                    Helper.DEBUG("wormhole.uploadDicom", "Command: ERROR");
                    out.println("RESULT: ERROR");
                    if (res.getOutput() != null) {
                        // Only the first line of the command's output is forwarded. For output
                        // "bad\nmore" the reply gets "MESSAGE: bad".
                        BufferedReader br = new BufferedReader(new java.io.StringReader(res.getOutput()));
                        try {
                            String line = br.readLine();
                            Helper.DEBUG("wormhole.uploadDicom", "Command stdout: "+line);
                            out.println("MESSAGE: " + line);
                        } finally {
                            br.close();
                        }
                    }
                    if (res.getError() != null) {
                        // The first line of the error stream is forwarded as a second MESSAGE line
                        // after the stdout one.
                        BufferedReader br = new BufferedReader(new java.io.StringReader(res.getError()));
                        try {
                            String line = br.readLine();
                            Helper.DEBUG("wormhole.uploadDicom", "Command stderr: "+line);
                            out.println("MESSAGE: " + line);
                        } finally {
                            br.close();
                        }
                    }

                }
            }
        } catch (Throwable th) {
            Helper.ERRORLOG("wormhole.uploadDicom", Helper.throwable2String(th));
            printErrorMessage(out, "Exception: "+th.toString());
        } finally {
            // Order matters here: File.delete removes a directory only when it is empty, so the
            // directory can go only after cleanup has removed the parts inside it.
            mpRequest.cleanup();
            tempDir.delete();
        }
    }
    /**
     * Deletes a study through StudyRemover. The reply is OK only when removeStudy returns true; a
     * throwable is reported with its text.
     */
    private void deleteStudy(ReplicaDevice device, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        ServletOutputStream out = response.getOutputStream();
        String study = request.getParameter("study");
        if (study == null) {
            printErrorMessage(out, "Missing query parameter: study");
            return;
        }
        String folder = request.getParameter("folder");
        // Only the exact string "true" sets forced; "TRUE", "1" or a missing value give false.
        boolean forced = "true".equals(request.getParameter("forced"));
        String user = request.getParameter("user");
        Helper.DEBUG("wormhole.deleteStudy", "Study: "+study+"; Folder: "+folder+"; Forced: "+forced);
        boolean result = false;
        try {
            // folder and user may be null and are passed on as they are.
            result = StudyRemover.removeStudy(null, study, folder, user, forced);
        } catch (Throwable th) {
            Helper.ERRORLOG("wormhole.deleteStudy", Helper.throwable2String(th));
            printErrorMessage(out, "Exception: "+th.toString());
            return;
        }
        if (result) {
            out.println("RESULT: OK");
        } else if (folder == null) {
            printErrorMessage(out, "Deleting study " + study + " failed");
        } else {
            printErrorMessage(out, "Deleting study " + study + " from folder '" + folder + "' failed");
        }            
    }
    /**
     * Removes one series from a study. There is no boolean result: success means deleteSeries
     * returned without throwing.
     */
    private void removeSerie(ReplicaDevice device, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        ServletOutputStream out = response.getOutputStream();
        String study = request.getParameter("study");
        if (study == null) {
            printErrorMessage(out, "Missing query parameter: study");
            return;
        }
        String serie = request.getParameter("serie");
        if (serie == null) {
            printErrorMessage(out, "Missing query parameter: serie");
            return;
        }
        String user = request.getParameter("user");
        Helper.DEBUG("wormhole.removeSerie", "Study: '"+study+"'; Series: "+serie);
        try {
            // A fresh system session is created for each request and used only for this deletion.
            IMSession session = new IMSession("@system", "System", "ER");
            StudyToolbox.deleteSeries(session, study, serie, user);
            out.println("RESULT: OK");
        } catch (Throwable th) {
            Helper.ERRORLOG("wormhole.removeSeries", Helper.throwable2String(th));
            printErrorMessage(out, "Exception: "+th.toString());
        }
    }
    /**
     * Marks a study obsolete via StudyRemover. OK only when obsoleteStudy returns true, with null
     * passed for its third argument.
     */
    private void obsolete(ReplicaDevice device, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        ServletOutputStream out = response.getOutputStream();
        String study = request.getParameter("study");
        if (study == null) {
            printErrorMessage(out, "Missing query parameter: study");
            return;
        }        
        String user = request.getParameter("user");
        Helper.DEBUG("wormhole.obsolete","Study: '"+study+"'");
        boolean result = false;
        try {
            result = StudyRemover.obsoleteStudy(null, study, null, user);
        } catch (Throwable th) {
            Helper.ERRORLOG("wormhole.obsolete", Helper.throwable2String(th));
            printErrorMessage(out, "Exception: "+th.toString());
            return;
        }
        if (result) {
            out.println("RESULT: OK");
        } else {
            printErrorMessage(out, "Obsoleting study " + study + " failed");
        }
    }
    /**
     * Invalidates a study via StudyRemover.invalidate, passing null for both of its third and
     * fourth arguments. OK only on a true result.
     */
    private void invalidate(ReplicaDevice device, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        ServletOutputStream out = response.getOutputStream();
        String study = request.getParameter("study");
        if (study == null) {
            printErrorMessage(out, "Missing query parameter: study");
            return;
        }
        String user = request.getParameter("user");
        Helper.DEBUG("wormhole.invalidate","Study: '"+study+"'");
        boolean result = false;
        try {
            result = StudyRemover.invalidate(null, study, null, null, user);
        } catch (Throwable th) {
            Helper.ERRORLOG("wormhole.invalidate", Helper.throwable2String(th));
            printErrorMessage(out, "Exception: "+th.toString());
            return;
        }
        if (result) {
            out.println("RESULT: OK");
        } else {
            printErrorMessage(out, "Invalidating study " + study + " failed");
        }
    }
    /**
     * Removes a study through StudyRemover.nukeStudy, keyed by the study parameter even though the
     * log calls it an order.
     */
    private void deleteOrder(ReplicaDevice device, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        ServletOutputStream out = response.getOutputStream();
        String study = request.getParameter("study");
        if (study == null) {
            printErrorMessage(out, "Missing query parameter: study");
            return;
        }
        // Only the exact string "true" sets completed.
        boolean completed = "true".equals(request.getParameter("completed"));
        String user = request.getParameter("user");
        Helper.DEBUG("wormhole.deleteOrder","Order: '"+study+"'; Completed: "+completed);
        boolean result = false;
        try {
            result = StudyRemover.nukeStudy(null, study, null, user, completed);
        } catch (Throwable th) {
            Helper.ERRORLOG("wormhole.deleteOrder", Helper.throwable2String(th));
            printErrorMessage(out, "Exception: "+th.toString());
            return;
        }
        if (result) {
            out.println("RESULT: OK");
        } else {
            printErrorMessage(out, "Removing files from study " + study + " failed");
        }
    }
    /**
     * Removes a chosen set of files from a study. At least one file parameter is required, and the
     * obsolete flag is passed through.
     */
    private void removeFiles(ReplicaDevice device, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        ServletOutputStream out = response.getOutputStream();
        String study = request.getParameter("study");
        if (study == null) {
            printErrorMessage(out, "Missing query parameter: study");
            return;
        }
        // Repeated parameters are collected in request order. For "?file=a&file=b" the list is [a,
        // b].
        String[] files = request.getParameterValues("file");
        if (files == null || files.length == 0) {
            printErrorMessage(out, "Missing query parameter: file");
            return;
        }
        // Arrays.asList gives a fixed-size list view backed by the parameter array.
        List<String> fileList = Arrays.asList(files);
        boolean obsolete = "true".equals(request.getParameter("obsolete"));
        String user = request.getParameter("user");
        Helper.DEBUG("wormhole.removeFiles","Study: '"+study+"'; Files: "+fileList.toString()+"; Obsolete: "+obsolete);
        boolean result = false;
        try {
            result = StudyRemover.removeFiles(null, study, null, user, fileList, obsolete);
        } catch (Throwable th) {
            Helper.ERRORLOG("wormhole.removeFiles", Helper.throwable2String(th));
            printErrorMessage(out, "Exception: "+th.toString());
            return;
        }
        if (result) {
            out.println("RESULT: OK");
        } else {
            printErrorMessage(out, "Removing files from study " + study + " failed");
        }
    }
    /**
     * Deletes parts of a study according to one or more rule parameters, passed to
     * StudyRemover.partialDelete in request order.
     */
    private void partialDelete(ReplicaDevice device, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        ServletOutputStream out = response.getOutputStream();
        String study = request.getParameter("study");
        if (study == null) {
            printErrorMessage(out, "Missing query parameter: study");
            return;
        }
        String[] rules = request.getParameterValues("rule");
        if (rules == null || rules.length == 0) {
            printErrorMessage(out, "Missing query parameter: rule");
            return;
        }
        List<String> ruleList = Arrays.asList(rules);
        String user = request.getParameter("user");
        Helper.DEBUG("wormhole.partialDelete","Study: '"+study+"'; Rules: "+ruleList.toString());
        boolean result = false;
        try {
            result = StudyRemover.partialDelete(null, study, user, ruleList);
        } catch (Throwable th) {
            Helper.ERRORLOG("wormhole.partialDelete", Helper.throwable2String(th));
            printErrorMessage(out, "Exception: "+th.toString());
            return;
        }
        if (result) {
            out.println("RESULT: OK");
        } else {
            printErrorMessage(out, "Partial deleting study " + study + " failed");
        }
    }
    /**
     * Deletes a study's reports for a stated reason. Both study and reason are required.
     */
    private void removeReports(ReplicaDevice device, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        ServletOutputStream out = response.getOutputStream();
        String study = request.getParameter("study");
        if (study == null) {
            printErrorMessage(out, "Missing query parameter: study");
            return;
        }
        String reason = request.getParameter("reason");
        if (reason == null) {
            printErrorMessage(out, "Missing query parameter: reason");
            return;
        }
        String user = request.getParameter("user");
        Helper.DEBUG("wormhole.removeReports","Study: '"+study+"'; Reason: "+reason);
        // rmiDeleteReports returns a Boolean object, so null is possible and must be handled
        // separately from false.
        Boolean result = null;
        try {
            result = StudyRemover.rmiDeleteReports(null, study, reason, user);
        } catch (Throwable th) {
            Helper.ERRORLOG("wormhole.removeReports", Helper.throwable2String(th));
            printErrorMessage(out, "Exception: "+th.toString());
            return;
        }
        // The null test comes first because unboxing a null Boolean would throw. A null result is
        // reported as failure, the same as false.
        if (result != null && result) {
            out.println("RESULT: OK");
        } else {
            printErrorMessage(out, "Deleting the reports of study " + study + " failed");
        }
    }
    

    /**
     * /validate is handled before the device lookup so that a non-replica gets a text answer
     * instead of an HTTP error. Every other path needs a registered device: a lookup failure sends
     * 500 and an unknown address sends 403. Paths are compared exactly, so "/uploadDicom/" or a
     * missing path falls through to the info page.
     */
    private void doWork(HttpServletRequest request, HttpServletResponse response, boolean isPost) throws java.io.IOException {
        if ("/validate".equals(request.getPathInfo())) {
            validate(request, response);
            return;
        }
        ReplicaDevice device = null;
        try {
            device = WormholeLinkServlet.getDeviceFor(request.getRemoteAddr(), false);
        } catch (WormholeException e) {
            // Ambiguous registrations and other lookup failures both become a bare 500; the
            // details go only to the log.
            Helper.ERRORLOG("wormhole.validate", e.getMessage());
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } catch (Throwable th) {
            Helper.ERRORLOG("wormhole.validate", Helper.throwable2String(th));
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        if (device == null) {
            Helper.ERRORLOG("wormhole", "No Replica device registered for " + request.getRemoteAddr());
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // Each action path checks POST before calling its handler, answering 405 with a short
        // reason otherwise.
        if ("/uploadDicom".equals(request.getPathInfo())) {
            if (!isPost) {
                Helper.ERRORLOG("wormhole.uploadDicom", "The uploadDicom request received from " +
                        request.getRemoteAddr() + " is not a POST");
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "uploadDicom requires POST");
                return;
            }
            uploadDicom(device, request, response);
            return;
        }
        // Same pattern as uploadDicom: a POST check, then the handler, then return so that no
        // later branch runs.
        if ("/deleteStudy".equals(request.getPathInfo())) {
            if (!isPost) {
                Helper.ERRORLOG("wormhole.deleteStudy", "The deleteStudy request received from " +
                        request.getRemoteAddr() + " is not a POST");
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "deleteStudy requires POST");
                return;
            }
            deleteStudy(device, request, response);
            return;
        }
        if ("/removeSerie".equals(request.getPathInfo())) {
            if (!isPost) {
                Helper.ERRORLOG("wormhole.removeSerie", "The removeSerie request received from " +
                        request.getRemoteAddr() + " is not a POST");
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "removeSerie requires POST");
                return;
            }
            removeSerie(device, request, response);
            return;
        }
        if ("/obsolete".equals(request.getPathInfo())) {
            if (!isPost) {
                Helper.ERRORLOG("wormhole.obsolete", "The obsolete request received from " +
                        request.getRemoteAddr() + " is not a POST");
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "obsolete requires POST");
                return;
            }
            obsolete(device, request, response);
            return;
        }
        if ("/invalidate".equals(request.getPathInfo())) {
            if (!isPost) {
                Helper.ERRORLOG("wormhole.invalidate", "The invalidate request received from " +
                        request.getRemoteAddr() + " is not a POST");
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "invalidate requires POST");
                return;
            }
            invalidate(device, request, response);
            return;
        }
        if ("/deleteOrder".equals(request.getPathInfo())) {
            if (!isPost) {
                Helper.ERRORLOG("wormhole.deleteOrder", "The deleteOrder request received from " +
                        request.getRemoteAddr() + " is not a POST");
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "deleteOrder requires POST");
                return;
            }
            deleteOrder(device, request, response);
            return;
        }
        if ("/removeFiles".equals(request.getPathInfo())) {
            if (!isPost) {
                Helper.ERRORLOG("wormhole.removeFiles", "The removeFiles request received from " +
                        request.getRemoteAddr() + " is not a POST");
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "removeFiles requires POST");
                return;
            }
            removeFiles(device, request, response);
            return;
        }
        if ("/partialDelete".equals(request.getPathInfo())) {
            if (!isPost) {
                Helper.ERRORLOG("wormhole.partialDelete", "The partialDelete request received from " +
                        request.getRemoteAddr() + " is not a POST");
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "partialDelete requires POST");
                return;
            }
            partialDelete(device, request, response);
            return;
        }
        if ("/removeReports".equals(request.getPathInfo())) {
            if (!isPost) {
                Helper.ERRORLOG("wormhole.removeReports", "The removeReports request received from " +
                        request.getRemoteAddr() + " is not a POST");
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "removeReports requires POST");
                return;
            }
            removeReports(device, request, response);
            return;
        }
        // Reached only by registered replicas whose path matches none of the actions. It renders
        // an HTML page with the request details.
        Helper.DEBUG("wormhole.doWork", "unrecognized: " + request.getPathInfo());
        ServletOutputStream out = response.getOutputStream();
        response.setContentType("text/html");
        out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
        out.println("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
        out.println("<head>");
        out.println("<title>Wormhole Interface</title>");
        out.println("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");
        out.println("<link rel=\"StyleSheet\" href=\"/epws/help/epws.css?ver=\" type=\"text/css\" />");
        out.println("<style>");
        out.println(" .colon {padding-left: 10px; padding-right: 10px;}");
        out.println("</style>");
        out.println("</head><body>");
        out.println("<div id=\"header\">");
        out.println("<div class=\"Logo\"></div>");
        out.println("<h1>Wormhole Interface</h1></div>");
        out.println("<div id=\"content\">");
	out.println("<div class=\"page\">");
            // Values such as the query string come from the caller and are escaped by
            // printProperty, so they show as text.
            out.println("<h2>Request properties</h2>");
            printProperty(out, "Servlet Path", request.getServletPath());
            printProperty(out, "Context Path", request.getContextPath());
            printProperty(out, "Path Info", request.getPathInfo());
            printProperty(out, "Path Translated", request.getPathTranslated());
            printProperty(out, "Query String", request.getQueryString());
            printProperty(out, "Request URI", request.getRequestURI());
            printProperty(out, "Remote Address", request.getRemoteAddr());
            out.println("</div>"); // page
	    out.println("<div class=\"page\">");
            out.println("<h2>Headers</h2>");
            // A header sent with several values prints one row per value, under the same name.
            Enumeration<String> headerNames = request.getHeaderNames();
            while(headerNames.hasMoreElements())
            {
                String headerName = headerNames.nextElement();
                Enumeration<String> values = request.getHeaders(headerName);
                while(values.hasMoreElements()) {
                    printProperty(out, headerName, values.nextElement());
                }
            }
	    out.println("</div>"); //page
        out.println("</div>"); // content
        out.println("</body>");
        out.println("</html>");
    }
}
