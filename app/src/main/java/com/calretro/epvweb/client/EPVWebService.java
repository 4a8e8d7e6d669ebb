/*
 * Declares the viewer's GWT remote calls; the client invokes them through EPVWebServiceAsync, and
 * GWT serializes every argument and result across the wire.
 */
package com.calretro.epvweb.client;

import java.util.ArrayList;

import com.calretro.epvweb.shared.EPVUserData;
import com.calretro.epvweb.shared.ima.ERIma;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

// the viewer's service at /EPVWeb/epvweb/epv
@RemoteServiceRelativePath("epv")
public interface EPVWebService extends RemoteService {

	String getStudyDescriptor(String studyid, String userid);

	float[] getImageLightData(String img, String studyid, float[] ellipse);

	void setImageLimit(String imageID);

	/**
	 * ERIma travels in the reply list, so it must stay GWT-serializable.
	 */
	ArrayList<ERIma> getIma(String imageID);

	void test(String arg1, String arg2, String arg3);

	EPVUserData getUserData(String browser);
}
