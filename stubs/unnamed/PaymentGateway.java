package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Stand-in for the outside billing SDK (not the real one): no payment can be made here.
 * requestPayment answers unpaid unless a test's own call has set it paid with setPaid;
 * recordPurchase keeps the purchase it is told of.
 */
public final class PaymentGateway {
    private static boolean paid;
    /** Purchase ids recorded, in order. */
    public static String recorded = "";

    /** For tests only: the answer of the next requests. */
    public static void setPaid(boolean answer) {
        paid = answer;
    }

    public static boolean requestPayment(Object midlet, Display display, String desc, String gameId,
            String channel, String itemId, String type, int price) {
        System.out.println("PaymentGateway: " + (paid ? "paid " : "unpaid ") + itemId + " " + price + " " + desc);
        return paid;
    }

    public static void recordPurchase(String id, int kind) {
        recorded = recorded + id + ";";
    }
}
