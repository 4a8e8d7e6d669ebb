// Stand-in for the user manager's user descriptor (com.calretro.pacs.common.descriptors.usermanager.User).
package com.calretro.pacs.common.descriptors.usermanager;

public class User {
    private final String userId;

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
