package com.calretro.epvweb.server;

import mellevex.users.UserDir;

// The hanging of a study: the user's layout by name (see EPVWebLayoutServiceImpl).
public class EPVHangingServiceImpl extends EPVUserSettingsServiceImpl {
	private static final long serialVersionUID = 1L;

	public String getLayout(String user, String name) {
		return readText(new UserDir(user).getUserFile("Layouts").resolve(name + LAYOUT_EXT), "/layouts/" + name + LAYOUT_EXT);
	}

	public String getLayoutApp(String user, String name) {
		return getLayout(user, name);
	}
}
