// Stand-in for the Play Store's in-app billing service; this build reaches no store.
package com.android.vending.billing;

/** Every item is unpaid; only a test's own call to setPaid marks one as bought. */
public final class Billing {

    private static boolean paid;

    private Billing() {
    }

    /** Asks the store to buy the item; true only once it has been paid for. */
    public static boolean purchase(String sku) {
        return paid;
    }

    /** For tests only. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }
}
