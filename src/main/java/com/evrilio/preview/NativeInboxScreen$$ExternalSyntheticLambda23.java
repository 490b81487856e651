package com.evrilio.preview;

import java.util.List;

// Synthetic lambda: forwards its captured values to an instance method of the screen.
public final class NativeInboxScreen$$ExternalSyntheticLambda23 implements Runnable {
    public final /* synthetic */ NativeInboxScreen f$0;
    public final /* synthetic */ NativeContactScreen.Identity f$1;
    public final /* synthetic */ NativeInboxScreen.Session f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ List f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ long f$6;
    public final /* synthetic */ NativeInboxScreen.Session f$7;
    public final /* synthetic */ boolean f$8;

    /**
     * Both Session arguments share a type. Only their positions decide which one reaches which
     * parameter of _lambda$load$32.
     */
    public /* synthetic */ NativeInboxScreen$$ExternalSyntheticLambda23(NativeInboxScreen f0, NativeContactScreen.Identity f1, NativeInboxScreen.Session f2, String f3, List f4, String f5, long f6, NativeInboxScreen.Session f7, boolean f8) {
        this.f$0 = f0;
        this.f$1 = f1;
        this.f$2 = f2;
        this.f$3 = f3;
        this.f$4 = f4;
        this.f$5 = f5;
        this.f$6 = f6;
        this.f$7 = f7;
        this.f$8 = f8;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The captured values are forwarded unchanged and in field order.
        this.f$0._lambda$load$32$com_evrilio_preview_NativeInboxScreen(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
