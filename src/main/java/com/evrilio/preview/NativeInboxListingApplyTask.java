package com.evrilio.preview;

import java.util.List;

// Synthetic lambda: forwards its captured values to an instance method of the screen.
public final class NativeInboxListingApplyTask implements Runnable {
    public final NativeInboxScreen screen;
    public final NativeContactScreen.Identity owner;
    public final NativeInboxScreen.Session started;
    public final String failure;
    public final List rows;
    public final String next;
    public final long unreadCount;
    public final NativeInboxScreen.Session replacement;
    public final boolean more;

    /**
     * Both Session arguments share a type. Only their positions decide which one reaches which
     * parameter of applyListingRead.
     */
    public NativeInboxListingApplyTask(NativeInboxScreen screen, NativeContactScreen.Identity owner, NativeInboxScreen.Session started, String failure, List rows, String next, long unreadCount, NativeInboxScreen.Session replacement, boolean more) {
        this.screen = screen;
        this.owner = owner;
        this.started = started;
        this.failure = failure;
        this.rows = rows;
        this.next = next;
        this.unreadCount = unreadCount;
        this.replacement = replacement;
        this.more = more;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The captured values are forwarded unchanged and in field order.
        this.screen.applyListingRead(this.owner, this.started, this.failure, this.rows, this.next, this.unreadCount, this.replacement, this.more);
    }
}
