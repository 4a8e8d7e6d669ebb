// Stands in for the archive page /main/login.jsp: checks reg_user/reg_passwd against the Users table.
// Right: the request's archive session is signed on again (EXPIRED=0). Wrong: 200 with IMAuthentication.
package mellevex.pages;

import mellevex.imsession.IMEnv;
import mellevex.imsession.SessionTable;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginPage extends HttpServlet {
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String user = request.getParameter("reg_user");
        try {
            Connection db = IMEnv.getDB();
            boolean ok;
            try (PreparedStatement ps = db.prepareStatement("select 1 from Users where USERID=? and PASSWD=?")) {
                ps.setString(1, user);
                ps.setString(2, request.getParameter("reg_passwd"));
                ok = ps.executeQuery().next();
            }
            if (ok) {
                try (PreparedStatement ps = db.prepareStatement("update Session set EXPIRED=0 where SID=? and USERID=?")) {
                    ps.setString(1, SessionTable.idFrom(request));
                    ps.setString(2, user);
                    ps.executeUpdate();
                }
            } else {
                response.setHeader("IMAuthentication", "required");
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        response.setContentType("text/plain");
        response.getWriter().write("ok");
    }
}
