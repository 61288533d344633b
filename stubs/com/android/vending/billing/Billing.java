// Stand-in for the Play Store's in-app billing service; this build reaches no store.
package com.android.vending.billing;

/** Every item is unpaid: this build reaches no store, so no purchase is ever made. */
public final class Billing {

    private Billing() {
    }

    /** Asks the store to buy the item; with no store it is never paid for. */
    public static boolean purchase(String sku) {
        return false;
    }
}
