// Stand-in for the layout engine's data source of one study (mellevex.layout.datasource.SingleStudyDataSource).
package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

public class SingleStudyDataSource extends LayoutDataSource {
    public final String study;

    public SingleStudyDataSource(IMSession session, String study) {
        super(session);
        this.study = study;
    }
}
