// Stand-in for the platform's streamer registry (mellevex.dcprocessing.ImageStreamerManager): the
// streamers by id; a second socket can attach to a streamer by its id.
package mellevex.dcprocessing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageStreamerManager {
    private final Map<String, ImageStreamer> streamers = new ConcurrentHashMap<>();
    private final AtomicInteger next = new AtomicInteger();

    /** A new streamer for the named client; its id is the name and a number. */
    public ImageStreamer newStreamer(ImageStreamer.ImageStreamConnector connector, String name) {
        ImageStreamer s = new ImageStreamer(name + "-" + next.incrementAndGet(), connector);
        streamers.put(s.id(), s);
        return s;
    }

    /** The streamer of that id, now sending to connector; null when there is none. */
    public ImageStreamer attachToStreamer(ImageStreamer.ImageStreamConnector connector, String id) {
        ImageStreamer s = streamers.get(id);
        if (s != null) {
            s.connector = connector;
        }
        return s;
    }

    public void discardStreamer(String id) {
        streamers.remove(id);
    }
}
