// Stand-in for the user manager toolbox's download statistics (com.calretro.pacs.toolbox.ObjectDownloadStatistics):
// counts the objects handed out for download.
package com.calretro.pacs.toolbox;

public class ObjectDownloadStatistics {
    private static final ObjectDownloadStatistics INSTANCE = new ObjectDownloadStatistics();
    private long objects;

    public static ObjectDownloadStatistics getInstance() {
        return INSTANCE;
    }

    public synchronized void add(int n) {
        objects += n;
    }

}
