// Stand-in for the replica link's exception (mellevex.wormhole.replica.WormholeException).
package mellevex.wormhole.replica;

public class WormholeException extends Exception {
    public WormholeException(String message) {
        super(message);
    }
}
