// Stand-in for the archive platform's lock manager (mellevex.util.LockMgr): one lock per key within
// this process; lock waits while another thread holds the key.
package mellevex.util;

import java.util.HashSet;
import java.util.Set;

public class LockMgr {
    private final Set<Object> held = new HashSet<>();

    public synchronized void lock(Object key) {
        boolean interrupted = false;
        while (held.contains(key)) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        held.add(key);
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void release(Object key) {
        held.remove(key);
        notifyAll();
    }
}
