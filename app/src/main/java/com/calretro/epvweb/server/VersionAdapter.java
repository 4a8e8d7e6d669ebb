/*
 * Defines the session check for a servlet request; VersionAdapter80 returns the user id, or throws
 * EPException when the session check fails.
 */
package com.calretro.epvweb.server;

import com.calretro.pacs.common.descriptors.exception.EPException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface VersionAdapter
{
    public String checkSession(HttpServletRequest request, HttpServletResponse response) throws EPException;
}
