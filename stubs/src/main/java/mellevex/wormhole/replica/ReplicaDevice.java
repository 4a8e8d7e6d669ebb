// Stand-in for the replica link's device (mellevex.wormhole.replica.ReplicaDevice): a replica
// registered in the device table.
package mellevex.wormhole.replica;

public class ReplicaDevice {
    private final String id;
    private final String host;
    private final int port;
    private final boolean secure;

    public ReplicaDevice(String id, String host, int port, boolean secure) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    public String getId() {
        return id;
    }

    public String toString() {
        return "Replica " + id + " (" + host + ":" + port + (secure ? ", secure" : "") + ")";
    }
}
