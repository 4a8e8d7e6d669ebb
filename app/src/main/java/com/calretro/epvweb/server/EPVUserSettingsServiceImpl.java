/*
 * Keeps each user's web viewer display settings as one row per USERID in the WebViewerSettings
 * table, with a '@system' row as the fallback that is seeded from built-in defaults the first time
 * it is read and found missing. Saving upserts the user's row and then calls
 * IMAdminToolbox.proliferateUser. Loading picks the user's row (USER_DEFAULT) or the system row
 * (SYSTEM_DEFAULT), then adds the popup animation speed from the user's preferences. The overloads
 * without a user argument delegate with the current session's user id. loadSettingsUrl flattens
 * loaded settings into NAME:value lines, and getSavedSettingsList joins three fixed names with the
 * file names found in the user's Settings/Custom directory.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.shared.EPVUserSettingsData;
import com.calretro.epvweb.shared.EPVUserSettingsService;

import mellevex.exception.IMUserAdminException;
import mellevex.imsession.IMEnv;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.users.UserDir;
import mellevex.users.UserFile;
import mellevex.util.Helper;
import mellevex.util.UserPreferences;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * getCurrentSession and getCurrentUserId are inherited. Every database helper here gets its
 * connection from IMEnv.getDB.
 */
public class EPVUserSettingsServiceImpl extends EPVWebLayoutServiceImpl implements EPVUserSettingsService {
    private static final long serialVersionUID = 1L;

    /**
     * Upserts one row per user with MySQL's ON DUPLICATE KEY UPDATE, so a repeat save replaces the
     * row only if USERID carries a unique or primary key. Numbers are bound as text. For example,
     * a float DOUBLE_CLICK_SPEED of 500 is stored as "500.0" and read back with Float.parseFloat,
     * and REPORT_AREA_WIDTH 30 is stored as "30" and read back with Integer.parseInt.
     */
    private void saveSettingsDB(String user, EPVUserSettingsData settings) {
        try {
            Connection con = IMEnv.getDB();

            String query = "INSERT INTO WebViewerSettings ("
                    + "USERID,"
                    + "CBackground,"
                    + "CMenu,"
                    + "CText,"
                    + "CAnnotationDefault,"
                    + "CAnnotationDefaultSelected,"
                    + "CImageOverlay,"
                    + "CLayoutGridBackground,"
                    + "CLayoutGridMovement,"
                    + "ShowScannedDocuments,"
                    + "ShowAnnotations,"
                    + "UseMultipleMonitors,"
                    + "DefaultLinking,"
                    + "DynamicHelp,"
                    + "DoubleClickSpeed,"
                    + "LongClickSpeed,"
                    + "ReportAreaSize"
                    + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
                    + ") ON DUPLICATE KEY UPDATE "
                    + "USERID=VALUES(USERID), "
                    + "CBackground=VALUES(CBackground), "
                    + "CMenu=VALUES(CMenu), "
                    + "CText=VALUES(CText), "
                    + "CAnnotationDefault=VALUES(CAnnotationDefault), "
                    + "CAnnotationDefaultSelected=VALUES(CAnnotationDefaultSelected), "
                    + "CImageOverlay=VALUES(CImageOverlay), "
                    + "CLayoutGridBackground=VALUES(CLayoutGridBackground), "
                    + "CLayoutGridMovement=VALUES(CLayoutGridMovement), "
                    + "ShowScannedDocuments=VALUES(ShowScannedDocuments), "
                    + "ShowAnnotations=VALUES(ShowAnnotations), "
                    + "UseMultipleMonitors=VALUES(UseMultipleMonitors), "
                    + "DefaultLinking=VALUES(DefaultLinking), "
                    + "DynamicHelp=VALUES(DynamicHelp), "
                    + "DoubleClickSpeed=VALUES(DoubleClickSpeed), "
                    + "LongClickSpeed=VALUES(LongClickSpeed), "
                    + "ReportAreaSize=VALUES(ReportAreaSize)";
            // The 17 placeholders are bound by position and must follow the column list above,
            // USERID first.
            PreparedStatement st = con.prepareStatement(query);
            st.setString(1, user);
            st.setString(2, settings.BACKGROUND_COLOR);
            st.setString(3, settings.MENU_COLOR);
            st.setString(4, settings.TEXT_COLOR);
            st.setString(5, settings.ANNOTATION_DEFAULT_COLOR);
            st.setString(6, settings.ANNOTATION_DEFAULT_SELECTED_COLOR);
            st.setString(7, settings.IMAGE_OVERLAYS_COLOR);
            st.setString(8, settings.LAYOUT_GRID_BACKGROUND);
            st.setString(9, settings.LAYOUT_GRID_MOVEMENT);
            st.setBoolean(10, settings.SHOW_SCANNED_DOCUMENTS);
            st.setBoolean(11, settings.SHOW_ANNOTATIONS);
            // ENABLE_WINDOW_OPEN goes in the UseMultipleMonitors column, and both loaders read it
            // back from that same column.
            st.setBoolean(12, settings.ENABLE_WINDOW_OPEN);
            st.setBoolean(13, settings.DEFAULT_LINKING);
            // HELP_STATE is stored as its decimal text. The loaders also accept the words "true"
            // and "false" in this column.
            st.setString(14, String.valueOf(settings.HELP_STATE));
            st.setString(15, String.valueOf(settings.DOUBLE_CLICK_SPEED));
            st.setString(16, String.valueOf(settings.LONG_CLICK_SPEED));
            st.setString(17, String.valueOf(settings.REPORT_AREA_WIDTH));
            st.execute();
            st.close();
        } catch (SQLException s) {
            // A failed save is only logged, so callers get no signal. The loaders, by contrast,
            // rethrow.
            Helper.ERRORLOG(s.getSQLState() + "|" + s.getMessage());
        }
    }

    @Override
    public void saveSettings(String user, String name, EPVUserSettingsData settings) {
        // Only FACTORY_DEFAULT is refused. Every other name, including USER_DEFAULT or a custom
        // name, writes the same single row keyed by user, because the name does not select a row.
        if (name.equals("FACTORY_DEFAULT")) {
            Helper.ERRORLOG("WARNING attempt to overwrite FACTORY_DEFAULT setting");
            return;
        }
        // This runs before proliferateUser. Since saveSettingsDB swallows SQL errors,
        // proliferateUser still runs when the write failed.
        saveSettingsDB(user, settings);
        try {
            // Any exception from proliferateUser is logged and dropped, so the save itself still
            // counts as done.
            IMAdminToolbox.proliferateUser(this.getCurrentSession(), user);
        } catch (IMUserAdminException e) {
            Helper.ERRORLOG(e.getMessage());
        } catch (Exception e) {
            Helper.ERRORLOG(e.getMessage());
        }
    }

    @Override
    public void saveSettings(String name, EPVUserSettingsData settings) {
        // Same as the three-argument form, for the user of the current session.
        saveSettings(this.getCurrentUserId(), name, settings);
    }

    private void loadServerSettings(EPVUserSettingsData ret) {
        try {
            Connection con = IMEnv.getDB();
            Statement st = con.createStatement();

            String query = "SELECT * FROM WebViewerSettings WHERE USERID='@system'";
            ResultSet rs = st.executeQuery(query);
            if (rs.next() == false) {
                // no system row yet: store the built-in defaults
                ret.DOUBLE_CLICK_SPEED = 500;
                ret.LONG_CLICK_SPEED = 500;
                ret.REPORT_AREA_WIDTH = 30;
                ret.HELP_STATE = 2;
                ret.SHOW_SCANNED_DOCUMENTS = true;
                ret.SHOW_ANNOTATIONS = false;
                ret.DEFAULT_LINKING = true;
                ret.ENABLE_WINDOW_OPEN = false;

                ret.BACKGROUND_COLOR = "#000000";
                ret.MENU_COLOR = "#4c4c4c";
                ret.TEXT_COLOR = "#ffffff";
                ret.ANNOTATION_DEFAULT_COLOR = "#00ffd8";
                ret.ANNOTATION_DEFAULT_SELECTED_COLOR = "#ffffff";
                ret.IMAGE_OVERLAYS_COLOR = "#00ffd8";
                ret.LAYOUT_GRID_BACKGROUND = "#b2b2b2";
                ret.LAYOUT_GRID_MOVEMENT = "#4c4c4c";

                // Persisting the defaults means the next call finds the '@system' row instead of
                // reseeding it.
                saveSettingsDB("@system", ret);
            } else {
                // The speeds come back as text. For example, "500.0" parses to 500.0f.
                ret.DOUBLE_CLICK_SPEED = Float.parseFloat(rs.getString("DoubleClickSpeed"));
                ret.LONG_CLICK_SPEED = Float.parseFloat(rs.getString("LongClickSpeed"));
                ret.REPORT_AREA_WIDTH = Integer.parseInt(rs.getString("ReportAreaSize"));
                // Maps DynamicHelp as "true" to 2, "false" to 0, and any other text through
                // Integer.parseInt, so "1" gives 1. Unparsable text such as "yes" throws
                // NumberFormatException, an IllegalArgumentException, and falls back to 2.
                try {
                    String help = rs.getString("DynamicHelp");
                    if (help.equals("true")) {
                        ret.HELP_STATE = 2;
                    } else if (help.equals("false")) {
                        ret.HELP_STATE = 0;
                    } else {
                        ret.HELP_STATE = Integer.parseInt(help);
                    }
                } catch (IllegalArgumentException e) {
                    ret.HELP_STATE = 2;
                }
                ret.SHOW_SCANNED_DOCUMENTS = rs.getBoolean("ShowScannedDocuments");
                ret.SHOW_ANNOTATIONS = rs.getBoolean("ShowAnnotations");
                ret.DEFAULT_LINKING = rs.getBoolean("DefaultLinking");
                ret.ENABLE_WINDOW_OPEN = rs.getBoolean("UseMultipleMonitors");

                ret.BACKGROUND_COLOR = rs.getString("CBackground");
                ret.MENU_COLOR = rs.getString("CMenu");
                ret.TEXT_COLOR = rs.getString("CText");
                ret.ANNOTATION_DEFAULT_COLOR = rs.getString("CAnnotationDefault");
                ret.ANNOTATION_DEFAULT_SELECTED_COLOR = rs.getString("CAnnotationDefaultSelected");
                ret.IMAGE_OVERLAYS_COLOR = rs.getString("CImageOverlay");
                ret.LAYOUT_GRID_BACKGROUND = rs.getString("CLayoutGridBackground");
                ret.LAYOUT_GRID_MOVEMENT = rs.getString("CLayoutGridMovement");
            }
            st.close();
        } catch (SQLException s) {
            Helper.ERRORLOG(s.getSQLState() + "|" + s.getMessage());
            // Load failures are rethrown unchecked after logging, so the RPC caller sees the error
            // instead of half-filled settings.
            throw new RuntimeException(s);
        }
    }

    private EPVUserSettingsData loadServerSettings(String user) {
        EPVUserSettingsData ret = new EPVUserSettingsData();

        loadServerSettings(ret);

        UserPreferences up = new UserPreferences(user);
        up.load();

        // If the "animations" preference text is not an integer, parseInt throws and the whole
        // load fails.
        ret.POPUP_ANIMATION_SPEED = Integer.parseInt(up.getPreference("animations"));
        return ret;
    }

    /**
     * Same column mapping as the system loader, except the row is chosen by a bound USERID.
     */
    private void loadUserSettingsDB(String user, EPVUserSettingsData ret) {
        try {
            Connection con = IMEnv.getDB();

            String query = "SELECT * FROM WebViewerSettings WHERE USERID=?";
            PreparedStatement st = con.prepareStatement(query);
            st.setString(1, user);
            ResultSet rs = st.executeQuery();
            if (rs.next() == false) {
                // With no row for this user, every field comes from the '@system' row, which may
                // be seeded on this very call.
                loadServerSettings(ret);
            } else {
                ret.DOUBLE_CLICK_SPEED = Float.parseFloat(rs.getString("DoubleClickSpeed"));
                ret.LONG_CLICK_SPEED = Float.parseFloat(rs.getString("LongClickSpeed"));
                ret.REPORT_AREA_WIDTH = Integer.parseInt(rs.getString("ReportAreaSize"));
                // Same DynamicHelp mapping as in the system loader: "true" gives 2, "false" gives
                // 0, a number is used as is, and other text gives 2.
                try {
                    String help = rs.getString("DynamicHelp");
                    if (help.equals("true")) {
                        ret.HELP_STATE = 2;
                    } else if (help.equals("false")) {
                        ret.HELP_STATE = 0;
                    } else {
                        ret.HELP_STATE = Integer.parseInt(help);
                    }
                } catch (IllegalArgumentException e) {
                    ret.HELP_STATE = 2;
                }
                ret.SHOW_SCANNED_DOCUMENTS = rs.getBoolean("ShowScannedDocuments");
                ret.SHOW_ANNOTATIONS = rs.getBoolean("ShowAnnotations");
                ret.DEFAULT_LINKING = rs.getBoolean("DefaultLinking");
                ret.ENABLE_WINDOW_OPEN = rs.getBoolean("UseMultipleMonitors");

                ret.BACKGROUND_COLOR = rs.getString("CBackground");
                ret.MENU_COLOR = rs.getString("CMenu");
                ret.TEXT_COLOR = rs.getString("CText");
                ret.ANNOTATION_DEFAULT_COLOR = rs.getString("CAnnotationDefault");
                ret.ANNOTATION_DEFAULT_SELECTED_COLOR = rs.getString("CAnnotationDefaultSelected");
                ret.IMAGE_OVERLAYS_COLOR = rs.getString("CImageOverlay");
                ret.LAYOUT_GRID_BACKGROUND = rs.getString("CLayoutGridBackground");
                ret.LAYOUT_GRID_MOVEMENT = rs.getString("CLayoutGridMovement");
            }
            st.close();
        } catch (SQLException s) {
            Helper.ERRORLOG(s.getSQLState() + "|" + s.getMessage());
            throw new RuntimeException(s);
        }
    }

    /**
     * Builds the USER_DEFAULT result: the user's row, or the system row if the user has none, plus
     * the user's animation preference.
     */
    private EPVUserSettingsData loadUserSettings(String user) {
        EPVUserSettingsData ret = new EPVUserSettingsData();

        loadUserSettingsDB(user, ret);

        UserPreferences up = new UserPreferences(user);
        up.load();

        ret.POPUP_ANIMATION_SPEED = Integer.parseInt(up.getPreference("animations"));

        return ret;
    }

    /**
     * Dispatches on name. Any name other than USER_DEFAULT or SYSTEM_DEFAULT, such as
     * COMPUTER_DEFAULT or a custom name from getSavedSettingsList, is logged and answered with the
     * user settings.
     */
    @Override
    public EPVUserSettingsData loadSettings(String user, String name) {
        if (name.equals("USER_DEFAULT")) {
            return loadUserSettings(user);
        } else if (name.equals("SYSTEM_DEFAULT")) {
            return loadServerSettings(user);
        } else {
            Helper.ERRORLOG("strange request for " + user + " user settings:" + name);
        }

        return loadUserSettings(user);
    }

    /**
     * Produces 15 lines of the form KEY:value, each ending in "\n". Floats print as
     * "DOUBLE_CLICK_SPEED:500.0", booleans as true or false, and a null color as "null".
     * SHOW_SCANNED_DOCUMENTS and ENABLE_WINDOW_OPEN are not included.
     */
    public String loadSettingsUrl(String user, String name) {
        EPVUserSettingsData data = loadSettings(user, name);

        String retVal = "";

        retVal += "ANNOTATION_DEFAULT_COLOR:" + data.ANNOTATION_DEFAULT_COLOR + "\n";
        retVal += "ANNOTATION_DEFAULT_SELECTED_COLOR:" + data.ANNOTATION_DEFAULT_SELECTED_COLOR + "\n";
        retVal += "BACKGROUND_COLOR:" + data.BACKGROUND_COLOR + "\n";
        retVal += "DOUBLE_CLICK_SPEED:" + data.DOUBLE_CLICK_SPEED + "\n";
        retVal += "HELP_STATE:" + data.HELP_STATE + "\n";
        retVal += "IMAGE_OVERLAYS_COLOR:" + data.IMAGE_OVERLAYS_COLOR + "\n";
        retVal += "LAYOUT_GRID_BACKGROUND:" + data.LAYOUT_GRID_BACKGROUND + "\n";
        retVal += "LAYOUT_GRID_MOVEMENT:" + data.LAYOUT_GRID_MOVEMENT + "\n";
        retVal += "LONG_CLICK_SPEED:" + data.LONG_CLICK_SPEED + "\n";
        retVal += "MENU_COLOR:" + data.MENU_COLOR + "\n";
        retVal += "POPUP_ANIMATION_SPEED:" + data.POPUP_ANIMATION_SPEED + "\n";
        retVal += "REPORT_AREA_WIDTH:" + data.REPORT_AREA_WIDTH + "\n";
        retVal += "TEXT_COLOR:" + data.TEXT_COLOR + "\n";
        retVal += "DEFAULT_LINKING:" + data.DEFAULT_LINKING + "\n";
        retVal += "SHOW_ANNOTATIONS:" + data.SHOW_ANNOTATIONS + "\n";

        return retVal;
    }

    @Override
    public EPVUserSettingsData loadSettings(String name) {
        // Resolves the user from the current session, then applies the same name dispatch.
        return loadSettings(getCurrentUserId(), name);
    }

    private void deleteSettingsDB(String user) {
        try {
            Connection con = IMEnv.getDB();

            String query = "DELETE FROM WebViewerSettings WHERE USERID=?";
            PreparedStatement st = con.prepareStatement(query);
            st.setString(1, user);
            st.execute();
            st.close();
        } catch (SQLException s) {
            Helper.ERRORLOG(s.getSQLState() + "|" + s.getMessage());
        }
    }

    @Override
    public void deleteSettings(String u, String name) {
        // Only USER_DEFAULT deletes anything. Other names just log a warning, so the system row
        // cannot be removed through this call.
        if (name.equals("USER_DEFAULT")) {
            deleteSettingsDB(u);
        } else {
            Helper.ERRORLOG("WARNING " + u + " attempts to delete " + name + " user setting");
        }
    }

    @Override
    public void deleteSettings(String name) {
        // Applies the same USER_DEFAULT-only rule to the current session's user.
        deleteSettings(this.getCurrentUserId(), name);
    }

    private UserFile getSettingsDirectory(String username) {
        // Points at the "Settings" entry under the user's directory. Custom settings names are
        // read from its "Custom" subfolder.
        return new UserDir(username).getUserFile("Settings");
    }

    /**
     * The three fixed names always come first. Each entry in Settings/Custom follows with the text
     * after its last dot removed: "night.cfg" gives "night" and "a.b.txt" gives "a.b". An entry
     * with no dot makes lastIndexOf return -1, and substring then throws.
     */
    @Override
    public ArrayList<String> getSavedSettingsList(String user) {
        ArrayList<String> ret = new ArrayList<String>();

        ret.add("FACTORY_DEFAULT");
        ret.add("USER_DEFAULT");
        ret.add("COMPUTER_DEFAULT");

        UserFile dir = getSettingsDirectory(user).resolve("Custom");
        if (dir.exists()) {
            for (String s : dir.toFile().list()) {
                ret.add(s.substring(0, s.lastIndexOf(".")));
            }
        }

        return ret;
    }

    @Override
    public ArrayList<String> getSavedSettingsList() {
        // Lists the settings names for the current session's user.
        return getSavedSettingsList(this.getCurrentUserId());
    }
}
