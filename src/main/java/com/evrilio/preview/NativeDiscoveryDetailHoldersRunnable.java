package com.evrilio.preview;

/**
 * Every field is final, so each run passes the screen's method the same references given to the
 * constructor, whenever it runs.
 */
public final class NativeDiscoveryDetailHoldersRunnable implements Runnable {
    public final NativeDiscoveryDetailScreen screen;
    public final String text;
    public final String secondText;
    public final NativeDiscoveryDetailData.Quote quote;
    public final NativeDiscoveryDetailData.Envelope envelope;

    public NativeDiscoveryDetailHoldersRunnable(NativeDiscoveryDetailScreen nativeDiscoveryDetailScreen, String text, String secondText, NativeDiscoveryDetailData.Quote quote, NativeDiscoveryDetailData.Envelope envelope) {
        this.screen = nativeDiscoveryDetailScreen;
        this.text = text;
        this.secondText = secondText;
        this.quote = quote;
        this.envelope = envelope;
    }

    @Override
    public final void run() {
        this.screen.showHolderBalance(this.text, this.secondText, this.quote, this.envelope);
    }
}
