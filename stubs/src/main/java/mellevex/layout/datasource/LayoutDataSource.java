// Stand-in for the layout engine's data source (mellevex.layout.datasource.LayoutDataSource): what a
// layout page is rendered from, here the caller's archive session.
package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

public class LayoutDataSource {
    private final IMSession session;

    public LayoutDataSource(IMSession session) {
        this.session = session;
    }

    public IMSession getSession() {
        return session;
    }
}
