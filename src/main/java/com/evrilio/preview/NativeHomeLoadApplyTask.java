package com.evrilio.preview;

// Synthetic lambda: forwards its captured values to an instance method of the screen.
public final class NativeHomeLoadApplyTask implements Runnable {
    /**
     * screen receives the call. The remaining fields are passed to it in declaration order.
     */
    public final NativeHomeScreen screen;
    public final int expected;
    public final boolean needEvent;
    public final boolean eventLoaded;
    public final NativeHomeData.Event event;
    public final String cookie;
    public final boolean authFailure;
    public final boolean settled;
    public final NativeContactScreen.Identity identity;
    public final String avatar;
    public final long notices;
    public final long messages;

    /**
     * Arguments are stored one-to-one. Their order must match the parameter order of
     * applyLoad, since the types alone do not fix that order: several booleans and longs sit
     * next to each other.
     */
    public NativeHomeLoadApplyTask(NativeHomeScreen screen, int expected, boolean needEvent, boolean eventLoaded, NativeHomeData.Event event, String cookie, boolean authFailure, boolean settled, NativeContactScreen.Identity identity, String avatar, long notices, long messages) {
        this.screen = screen;
        this.expected = expected;
        this.needEvent = needEvent;
        this.eventLoaded = eventLoaded;
        this.event = event;
        this.cookie = cookie;
        this.authFailure = authFailure;
        this.settled = settled;
        this.identity = identity;
        this.avatar = avatar;
        this.notices = notices;
        this.messages = messages;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.screen.applyLoad(this.expected, this.needEvent, this.eventLoaded, this.event, this.cookie, this.authFailure, this.settled, this.identity, this.avatar, this.notices, this.messages);
    }
}
