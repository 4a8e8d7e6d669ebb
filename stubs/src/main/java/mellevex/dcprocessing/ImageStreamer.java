// Stand-in for the platform's rate-controlled image streamer (mellevex.dcprocessing.ImageStreamer):
// it keeps what the viewer's socket tells it (parameters, tables, the study table, bandwidth,
// returned pings) and answers from that; it streams nothing by itself.
package mellevex.dcprocessing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ImageStreamer {
    /** Where a streamer sends: the socket of the viewer it is attached to. */
    public interface ImageStreamConnector {
        void send(byte[] buffer, int start, int length);

        void send(String text);
    }

    /** 4096 random bytes, sent to measure the line. */
    public static final byte[] rndBuff = new byte[4096];

    static {
        new Random().nextBytes(rndBuff);
    }

    private final String id;
    ImageStreamConnector connector;
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private final List<String> tables = new ArrayList<>();
    private String studyTable;
    private float bandwidth = -1;
    private boolean metricStarted;
    private volatile boolean running;
    private int pings;
    private String lastPing;

    ImageStreamer(String id, ImageStreamConnector connector) {
        this.id = id;
        this.connector = connector;
    }

    public String id() {
        return id;
    }

    public void PingReturned(String payload) {
        pings++;
        lastPing = payload;
    }

    public void startMetric() {
        metricStarted = true;
    }

    public void initMetric(float bw) {
        bandwidth = bw;
    }

    public void ScaleBandwidth(float factor) {
        bandwidth *= factor;
    }

    /** Keeps the "key=value;..." parameters and answers "P" with all it holds. */
    public String SetParameters(String params) {
        for (String p : params.split(";")) {
            if (p.indexOf('=') > 0) {
                parameters.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
            }
        }
        StringBuilder reply = new StringBuilder("P");
        parameters.forEach((k, v) -> reply.append(reply.length() > 1 ? ";" : "").append(k).append('=').append(v));
        return reply.toString();
    }

    /** Keeps a new table; false when it is empty or already held. */
    public boolean newTable(String table) {
        if (table.isEmpty() || tables.contains(table)) {
            return false;
        }
        return tables.add(table);
    }

    public void initStudyTable(String table) {
        studyTable = table;
        running = true;
    }

    public void setDone() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public String GetStatistics() {
        return "I" + id + ";bandwidth=" + bandwidth + ";metric=" + metricStarted + ";tables=" + tables.size()
                + ";study=" + studyTable + ";running=" + running + ";pings=" + pings + ";lastPing=" + lastPing;
    }
}
