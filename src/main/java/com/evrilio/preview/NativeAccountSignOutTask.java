/*
 * Captures a sign-out confirmation's views, panel, device and two flags, and when run hands them
 * unchanged to the screen's confirmSignOut, so the call can be posted and run later.
 */
package com.evrilio.preview;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class NativeAccountSignOutTask implements Runnable {
    public final NativeAccountScreen screen;
    public final TextView cancel;
    public final LinearLayout actions;
    public final NativeAccountScreen.Panel panel;
    public final NativeAccountScreen.Device device;
    public final boolean allDevices;
    public final boolean forRecovery;

    /**
     * allDevices and forRecovery are both booleans, so only their position keeps them apart, and
     * their order must match the parameter order of confirmSignOut.
     */
    public NativeAccountSignOutTask(NativeAccountScreen nativeAccountScreen, TextView cancel, LinearLayout actions, NativeAccountScreen.Panel panel, NativeAccountScreen.Device device, boolean allDevices, boolean forRecovery) {
        this.screen = nativeAccountScreen;
        this.cancel = cancel;
        this.actions = actions;
        this.panel = panel;
        this.device = device;
        this.allDevices = allDevices;
        this.forRecovery = forRecovery;
    }

    @Override
    public final void run() {
        this.screen.confirmSignOut(this.cancel, this.actions, this.panel, this.device, this.allDevices, this.forRecovery);
    }
}
