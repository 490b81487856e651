package com.evrilio.preview;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A Runnable that holds seven values. On run it passes the last six, in constructor order, to the
 * NativeAccountScreen method it calls.
 */
public final class NativeAccountScreen$$ExternalSyntheticLambda2 implements Runnable {
    public final NativeAccountScreen f$0;
    public final TextView f$1;
    public final LinearLayout f$2;
    public final NativeAccountScreen.Panel f$3;
    public final NativeAccountScreen.Device f$4;
    public final boolean f$5;
    public final boolean f$6;

    public NativeAccountScreen$$ExternalSyntheticLambda2(NativeAccountScreen nativeAccountScreen, TextView textView, LinearLayout linearLayout, NativeAccountScreen.Panel panel, NativeAccountScreen.Device device, boolean firstFlag, boolean secondFlag) {
        this.f$0 = nativeAccountScreen;
        this.f$1 = textView;
        this.f$2 = linearLayout;
        this.f$3 = panel;
        this.f$4 = device;
        this.f$5 = firstFlag;
        this.f$6 = secondFlag;
    }

    @Override
    public final void run() {
        // Both booleans are forwarded unchanged in their constructor order.
        this.f$0._lambda$confirm$23$com_evrilio_preview_NativeAccountScreen(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
