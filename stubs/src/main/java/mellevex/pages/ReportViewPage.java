// Stands in for the archive page /cases/reportview.jsp: shows the report rows of study cGr
// (table of setting REPORTTBL).
package mellevex.pages;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportViewPage extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.write("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Report</title></head>"
                + "<body style=\"background:#fff;color:#000;font-family:Arial,sans-serif\"><h3>Report</h3>");
        int n = 0;
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select REPORTTEXT from " + IMEnvBase.getEnv("REPORTTBL") + " where SRCSTUDY=? order by RID")) {
            ps.setString(1, request.getParameter("cGr"));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                out.write("<pre style=\"white-space:pre-wrap\">" + escape(rs.getString(1)) + "</pre>");
                n++;
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        if (n == 0)
            out.write("<p>No report.</p>");
        out.write("</body></html>");
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
