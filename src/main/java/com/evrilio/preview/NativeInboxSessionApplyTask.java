package com.evrilio.preview;

import java.util.List;

// Synthetic lambda: forwards its captured values to an instance method of the screen.
public final class NativeInboxSessionApplyTask implements Runnable {
    public final NativeInboxScreen screen;
    public final int current;
    public final String scope;
    public final NativeContactScreen.Identity loaded;
    public final boolean search;
    public final boolean orders;
    public final NativeInboxScreen.State applied;
    public final String failure;
    public final int status;
    public final int listTurn;
    public final int desired;
    public final int unreadCount;
    public final boolean presence;
    public final String next;
    public final List rows;

    /**
     * Four consecutive ints and several booleans share types, so the constructor order must match
     * applySessionRead exactly. Otherwise values would be misrouted without any error.
     */
    public NativeInboxSessionApplyTask(NativeInboxScreen screen, int current, String scope, NativeContactScreen.Identity loaded, boolean search, boolean orders, NativeInboxScreen.State applied, String failure, int status, int listTurn, int desired, int unreadCount, boolean presence, String next, List rows) {
        this.screen = screen;
        this.current = current;
        this.scope = scope;
        this.loaded = loaded;
        this.search = search;
        this.orders = orders;
        this.applied = applied;
        this.failure = failure;
        this.status = status;
        this.listTurn = listTurn;
        this.desired = desired;
        this.unreadCount = unreadCount;
        this.presence = presence;
        this.next = next;
        this.rows = rows;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The captured values are forwarded unchanged. screen receives the call.
        this.screen.applySessionRead(this.current, this.scope, this.loaded, this.search, this.orders, this.applied, this.failure, this.status, this.listTurn, this.desired, this.unreadCount, this.presence, this.next, this.rows);
    }
}
