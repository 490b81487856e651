package com.evrilio.preview;

import java.util.List;

// Synthetic lambda: forwards its captured values to an instance method of the screen.
public final class NativeInboxScreen$$ExternalSyntheticLambda49 implements Runnable {
    public final /* synthetic */ NativeInboxScreen f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ NativeContactScreen.Identity f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ NativeInboxScreen.State f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ int f$8;
    public final /* synthetic */ int f$9;
    public final /* synthetic */ int f$10;
    public final /* synthetic */ int f$11;
    public final /* synthetic */ boolean f$12;
    public final /* synthetic */ String f$13;
    public final /* synthetic */ List f$14;

    /**
     * Four consecutive ints and several booleans share types, so the constructor order must match
     * _lambda$load$34 exactly. Otherwise values would be misrouted without any error.
     */
    public /* synthetic */ NativeInboxScreen$$ExternalSyntheticLambda49(NativeInboxScreen f0, int f1, String f2, NativeContactScreen.Identity f3, boolean f4, boolean f5, NativeInboxScreen.State f6, String f7, int f8, int f9, int f10, int f11, boolean f12, String f13, List f14) {
        this.f$0 = f0;
        this.f$1 = f1;
        this.f$2 = f2;
        this.f$3 = f3;
        this.f$4 = f4;
        this.f$5 = f5;
        this.f$6 = f6;
        this.f$7 = f7;
        this.f$8 = f8;
        this.f$9 = f9;
        this.f$10 = f10;
        this.f$11 = f11;
        this.f$12 = f12;
        this.f$13 = f13;
        this.f$14 = f14;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The captured values are forwarded unchanged. f$0 receives the call.
        this.f$0._lambda$load$34$com_evrilio_preview_NativeInboxScreen(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14);
    }
}
