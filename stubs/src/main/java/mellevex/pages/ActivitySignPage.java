// Stands in for the archive page /cases/activitysign.jsp: answers 200, with the IMAuthentication
// header when the request's archive session is unknown or has expired (the viewer then asks for a login).
package mellevex.pages;

import mellevex.imsession.SessionTable;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActivitySignPage extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] row;
        try {
            row = SessionTable.find(SessionTable.idFrom(request));
        } catch (SQLException e) {
            throw new IOException(e);
        }
        if (row == null || SessionTable.isExpired(row)) {
            response.setHeader("IMAuthentication", "required");
            response.setHeader("Access-Control-Expose-Headers", "IMAuthentication");
        }
        response.setContentType("text/plain");
        response.getWriter().write("ok");
    }
}
