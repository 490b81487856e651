package com.evrilio.preview;

import android.view.View;

/**
 * A Runnable that holds six values and, on run, passes the last five in order to the MainActivity
 * method it calls.
 */
public final class MainActivity$$ExternalSyntheticLambda22 implements Runnable {
    public final MainActivity f$0;
    public final int f$1;
    public final Object f$2;
    public final View f$3;
    public final String f$4;
    public final MainActivity.QueuedNative f$5;

    public MainActivity$$ExternalSyntheticLambda22(MainActivity activity, int index, Object value, View focus, String source, MainActivity.QueuedNative nativeFlow) {
        this.f$0 = activity;
        this.f$1 = index;
        this.f$2 = value;
        this.f$3 = focus;
        this.f$4 = source;
        this.f$5 = nativeFlow;
    }

    @Override
    public final void run() {
        this.f$0._lambda$finishNativeReturn$29$com_evrilio_preview_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
