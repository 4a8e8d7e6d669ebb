/*
 * Serves one frame of an image for the getFrame.epw path. process first resolves the study and
 * file identifiers through findIdentifiers, either straight from the parameters or by querying the
 * object table by SOP instance UID and/or file name. It then redirects to another host if
 * RedirectToolbox names one. Otherwise it builds the frame image from the Frame, Format, Mode, Ref
 * and Size parameters and sends the requested byte range of its file. findIdentifiers fills the
 * study and fileName fields that process reads afterwards, so it has to run first.
 */
package com.calretro.iface.link;

import mellevex.dcprocessing.Frame;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.filters.IMFilterStringPart;
import mellevex.http.Range;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.RedirectToolbox;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

////////////////////////////////////////////////////////////////////////
//
// A Frame Filter
//
// getFrame.epw?(Object|(Study,File))[&Frame=f][&Format=fmt][&Ref=r][&Size=n][&Mode=m]
//

public class GetFrame
    extends EPWLink
{
    GetFrame() {
    }

    /**
     * Set by findIdentifiers from the request or the table lookup; process passes them to
     * RedirectToolbox and Frame.
     */
    String study = null;
    String fileName = null;
    
    /**
     * Returns false only after writing an error response, so the caller must stop. True means
     * study is set and, outside no-object-table mode, fileName too.
     */
    boolean findIdentifiers()
        throws IMException, IOException
    {
        String sopIUid = request.getParameter("Object");
        this.study = request.getParameter("Study");
        this.fileName = request.getParameter("File");

        // With no object table no lookup is made, so only Study is required and File may stay
        // null.
        if(DotcomConfig.selfDevice().isNoObjectTable()) {
            if(this.study == null) {
                printError(HttpServletResponse.SC_BAD_REQUEST,
                           "Missing study identifier parameter");
                return false;
            }
            return true;
        }

        // If the caller didn't specify the image identifier in terms of
        // the Study and file identifiers, then we need to look up the image
        // by its SOP Instance UID and/or file name.

        if(study != null && fileName != null) {
            // Both given explicitly, so the Object parameter is ignored and no query runs.
            return true;
        }

        // The lookup needs at least one key; Study alone is not enough here.
        if(sopIUid == null && fileName == null) {
            printError(HttpServletResponse.SC_BAD_REQUEST,
                       "Missing object identifier parameters");
            return false;
        }

        TableDescriptor tdesc = new TableDescriptor();

        TableParams tparams = new TableParams();

        // Only SYUI and FNAM are fetched, since those are the two values copied into the fields.
        tparams.setDefaultFields(new String[] {
                "SYUI",
                "FNAM",
            });

        Properties filters = new Properties();
        // Each key that was given becomes an exact-match filter; a missing key adds no filter.
        if(sopIUid != null) {
            filters.setProperty("SPUI",
                                IMFilterStringPart.mkExactMatchingFilter(sopIUid, false));
        }
        if(fileName != null) {
            filters.setProperty("FNAM",
                                IMFilterStringPart.mkExactMatchingFilter(fileName, false));
        }
        
        tparams.setFilters(filters);
        tparams.setDefaultSort(new String[] { "a_FNAM" });
        tparams.setDefaultPageSize(-1);     // all rows, please

        tdesc.setTableParams(tparams);

        tdesc.setFieldManager(IMBaseFieldManager.DEFAULTFIELDMANAGER);

        SQLResult result = new SQLResult(tdesc);

        // A second matching row finds both fields already set and fails as ambiguous; for example,
        // an Object that matches two rows gives 400 on the second row. A Study given without File
        // is overwritten by the first row.
        while(result.next()) {
            if(study != null && fileName != null) {
                printError(HttpServletResponse.SC_BAD_REQUEST,
                           "Ambiguous study identifiers; multiple matching studies were found");
                return false;
            }
            study   = result.getValue("SYUI");
            fileName = result.getValue("FNAM");
        }
        // Both fields were not given together, so with no matching row at least one stays null and
        // an empty result always ends in 404.
        if(study == null || fileName == null) {
            printError(HttpServletResponse.SC_NOT_FOUND,
                       "The requested image object was not found");
            return false;
        }
        return true;
    }

    @Override
    protected void initLink(final HttpServletRequest request,   // servlet request
                            final HttpServletResponse response) // servlet response
        throws EPWLink.SessionException, EPWLink.InsufficientRightsException,
               SQLException, IOException, IMException
    {
        initLink(request, response, false);
    }

    @Override
    public void process()
        throws Exception
    {
        Helper.DEBUG("Processing frame request");

        if(!findIdentifiers()) {
            return;
        }

        // A non-null host sends the client to getFrame.epw on that host with query parameters from
        // getRedirectParams, and nothing is served locally.
        String redirHost = RedirectToolbox.getRedirectForStudy(session,study);
        Helper.DEBUG("redirhost:" + redirHost);       
        if (redirHost != null) {
            String redirURL = redirHost + "/epws/getFrame.epw" +
                "?" + RedirectToolbox.getRedirectParams( session );
            response.sendRedirect( redirURL );
            return;
        }       
        
        // Frame and Ref default to 1. A missing or non-numeric value makes parseInt throw and the
        // default stays, so Frame=abc serves frame 1.
        int frame = 1;
        try {
            frame = Integer.parseInt(request.getParameter("Frame"));
        } catch(Throwable th) {
        }

        // Format defaults to jpg and Mode to an empty string.
        String format = request.getParameter("Format");
        if(format == null) {
            format = "jpg";
        }

        String mode = request.getParameter("Mode");
        if(mode == null) {
            mode = "";
        }

        int ref = 1;
        try {
            ref = Integer.parseInt(request.getParameter("Ref"));
        } catch(Throwable th) {
        }

        // There is no default "Size"; it stays null if not given.
        //
        String size = request.getParameter("Size");

        String imageFileName = null;

        try {
            // Any failure while building the frame, naming its file or creating it answers 404
            // before any content type is set.
            Frame image = new Frame(study, fileName, frame, format, mode, size, ref);
            Helper.DEBUG("getFrame.epw [1]");
            imageFileName = image.getImageFileName();
            Helper.DEBUG("getFrame.epw [2]");
            image.checkAndCreateImage();   // create the frame, if it doesn't exist
            Helper.DEBUG("getFrame.epw [3]");
        } catch(Throwable th) {
            Helper.DEBUG("Image not found. " + th.toString());
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // at this point, the image file should exist; if sending it fails,
        // we just return "not found".
        //
        response.setContentType(request.getServletContext().getMimeType(imageFileName)); // of the Format asked for

        Range range = new Range(request, response); // requested byte range 

        Helper.DEBUG("getFrame.epw [4]");       
        
        try {
            // Any failure while sending the file or range is logged and answered with 404.
            range.sendRequestedRange(imageFileName);
            Helper.DEBUG("getFrame.epw [5]");
        } catch(Throwable th) {
            Helper.DEBUG(th);
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Helper.DEBUG("getFrame.epw [6]");       
    }
}
