/*
 * The asynchronous counterpart GWT RPC pairs with EPVWebService: each method mirrors one there,
 * returns at once, and hands the result or failure to its AsyncCallback later.
 */
package com.calretro.epvweb.client;

import java.util.ArrayList;

import com.calretro.epvweb.shared.EPVUserData;
import com.calretro.epvweb.shared.ima.ERIma;
import com.google.gwt.user.client.rpc.AsyncCallback;

public interface EPVWebServiceAsync {

	void getStudyDescriptor(String studyid, String userid, AsyncCallback<String> callback);

	void getImageLightData(String img, String studyid, float[] ellipse, AsyncCallback<float[]> callback);

	/**
	 * Void results reach onSuccess as null.
	 */
	void setImageLimit(String imageID, AsyncCallback<Void> callback);

	void getIma(String imageID, AsyncCallback<ArrayList<ERIma>> callback);

	void test(String arg1, String arg2, String arg3, AsyncCallback<Void> callback);

	void getUserData(String browser, AsyncCallback<EPVUserData> callback);
}
