import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the carrier's billing library, which is not part of this program and is not
 * rebuilt. It takes no payment: a purchase request changes nothing, and the purchase state is
 * always 0, unpaid.
 */
public class PurchaseManager {

    public void start(MIDlet midlet) {
    }

    public void stop() {
    }

    public void requestPurchase() {
    }

    public int getPurchaseState() {
        return 0;
    }
}
