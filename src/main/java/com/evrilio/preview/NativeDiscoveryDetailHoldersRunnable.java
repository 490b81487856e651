/*
 * Holds a screen, a holder address, a balance string, a quote and an envelope, all fixed at
 * construction. When run, it passes the four data values unchanged to the screen's
 * showHolderBalance.
 */
package com.evrilio.preview;

public final class NativeDiscoveryDetailHoldersRunnable implements Runnable {
    public final NativeDiscoveryDetailScreen screen;
    public final String address;
    public final String balance;
    public final NativeDiscoveryDetailData.Quote quote;
    public final NativeDiscoveryDetailData.Envelope envelope;

    public NativeDiscoveryDetailHoldersRunnable(NativeDiscoveryDetailScreen nativeDiscoveryDetailScreen, String address, String balance, NativeDiscoveryDetailData.Quote quote, NativeDiscoveryDetailData.Envelope envelope) {
        this.screen = nativeDiscoveryDetailScreen;
        this.address = address;
        this.balance = balance;
        this.quote = quote;
        this.envelope = envelope;
    }

    @Override
    public final void run() {
        // Nothing is checked here, so null fields reach showHolderBalance exactly as given.
        this.screen.showHolderBalance(this.address, this.balance, this.quote, this.envelope);
    }
}
