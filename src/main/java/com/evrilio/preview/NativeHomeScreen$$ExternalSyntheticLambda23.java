package com.evrilio.preview;

// Synthetic lambda: forwards its captured values to an instance method of the screen.
public final class NativeHomeScreen$$ExternalSyntheticLambda23 implements Runnable {
    /**
     * f$0 receives the call. The remaining fields are passed to it in declaration order.
     */
    public final /* synthetic */ NativeHomeScreen f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ NativeHomeData.Event f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ boolean f$7;
    public final /* synthetic */ NativeContactScreen.Identity f$8;
    public final /* synthetic */ String f$9;
    public final /* synthetic */ long f$10;
    public final /* synthetic */ long f$11;

    /**
     * Arguments are stored one-to-one. Their order must match the parameter order of
     * _lambda$load$12, since the types alone do not fix that order: several booleans and longs sit
     * next to each other.
     */
    public /* synthetic */ NativeHomeScreen$$ExternalSyntheticLambda23(NativeHomeScreen f0, int f1, boolean f2, boolean f3, NativeHomeData.Event f4, String f5, boolean f6, boolean f7, NativeContactScreen.Identity f8, String f9, long f10, long f11) {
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
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$load$12$com_evrilio_preview_NativeHomeScreen(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11);
    }
}
