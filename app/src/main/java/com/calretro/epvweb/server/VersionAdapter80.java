package com.calretro.epvweb.server;

import com.calretro.pacs.common.descriptors.exception.EPException;
import com.calretro.pacs.common.descriptors.usermanager.Envelope;
import com.calretro.pacs.common.descriptors.usermanager.Session;
import com.calretro.pacs.services.usermanager.client.exception.SessionException;
import com.calretro.pacs.services.usermanager.tomcat.EnvelopeManager;
import com.calretro.pacs.services.usermanager.tomcat.StateForRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VersionAdapter80 implements VersionAdapter
{
    @Override
    public String checkSession(HttpServletRequest request, HttpServletResponse response) throws EPException
    {
        // fetch user session manager
        EnvelopeManager envelopeManager = EnvelopeManager.getInstance(request, response);
        
        try
        {
            // retrieve envelope from client
            Envelope secret = envelopeManager.getEnvelope();
            
            // use the session stored in the envelope
            Session session = envelopeManager.check(secret);

            // set locale
            StateForRequest.SetLocale(session);            

            // check session results and parse if valid
            return session.getUser().getUserId();
        }
        catch (SessionException exc)
        {
        	StateForRequest.SetLocale(null);

            // quit with a generic exception
            throw new EPException(exc);
        }
    }
}
