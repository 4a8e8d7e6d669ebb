/*
 * Declares a GWT remote procedure call interface for saving, loading, deleting and listing named
 * EPVUserSettingsData entries, with each operation offered both with and without an explicit user
 * argument.
 */
package com.calretro.epvweb.shared;

import com.calretro.pacs.common.descriptors.session.NoLoginRequired;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.ArrayList;

/**
 * GWT resolves this path against the module base URL, and the generated client proxy sends its
 * calls to that address.
 */
@RemoteServiceRelativePath("../../EPVWeb/epvweb/epv")
public interface EPVUserSettingsService extends RemoteService {

	void saveSettings(final String settingsName, final EPVUserSettingsData settings);

	void saveSettings(final String user,
			final String settingsName, final EPVUserSettingsData settings);

	/**
	 * Only this overload carries NoLoginRequired; the overload that takes a user does not.
	 */
	@NoLoginRequired
	EPVUserSettingsData loadSettings(final String settingsName);

	EPVUserSettingsData loadSettings(final String user,
			final String settingsName);

	void deleteSettings(final String settingsName);

	void deleteSettings(final String user,
			final String settingsName);

	ArrayList<String> getSavedSettingsList();
	ArrayList<String> getSavedSettingsList(final String user);
}
