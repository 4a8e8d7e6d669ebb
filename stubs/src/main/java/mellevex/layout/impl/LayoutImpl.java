// Stand-in for the layout engine (mellevex.layout.impl.LayoutImpl): renders the layout that the path
// names (see LayoutDescriptor) as an HTML page for the signed-in user, creating each macro part by
// its class name.
package mellevex.layout.impl;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

import com.calretro.pacs.common.descriptors.usermanager.Session;

import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.layout.datasource.SingleStudyDataSource;
import mellevex.layout.macro.button.ButtonMacro;

public class LayoutImpl {
    public static void doOper(HttpServletRequest request, Session sess, PrintWriter out, String path,
            String[] pathElements) throws Exception {
        LayoutDescriptor layout = LayoutDescriptor.get(pathElements[0]);
        IMSession is = new IMSession(request, null, out);
        is.regID = sess.getUser().getUserId();
        is.sessionId = sess.getSessionId();
        LayoutDataSource ds = layout.singleStudy
                ? new SingleStudyDataSource(is, pathElements.length > 1 ? pathElements[1] : null)
                : new LayoutDataSource(is);
        StringBuilder page = new StringBuilder("<html><head><title>" + layout.type + "</title></head><body>\n");
        for (String part : layout.parts) {
            if (part.startsWith("macro ")) {
                String[] m = part.substring(6).trim().split("\\s+", 2);
                ButtonMacro macro = (ButtonMacro) Class.forName("mellevex.layout.macro.button." + m[0])
                        .getConstructor(LayoutPart.class).newInstance(new LayoutPart(layout.type, part));
                macro.checkProperties();
                macro.init();
                page.append(macro.getHtml("  ", OperatingMode.HTML, ds, m.length > 1 ? m[1] : null)).append('\n');
            } else {
                page.append(part).append('\n');
            }
        }
        out.print(page.append("</body></html>\n"));
    }
}
