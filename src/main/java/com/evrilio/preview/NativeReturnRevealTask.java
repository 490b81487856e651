/*
 * Runnable that stores the arguments for MainActivity.revealNativeReturn at construction and
 * passes them to that call, unchanged, each time it is run.
 */
package com.evrilio.preview;

import android.view.View;

public final class NativeReturnRevealTask implements Runnable {
    public final MainActivity activity;
    public final int generation;
    public final Object owner;
    public final View prepared;
    public final String action;
    public final MainActivity.QueuedNative queued;

    public NativeReturnRevealTask(MainActivity activity, int generation, Object owner, View prepared, String action, MainActivity.QueuedNative queued) {
        this.activity = activity;
        this.generation = generation;
        this.owner = owner;
        this.prepared = prepared;
        this.action = action;
        this.queued = queued;
    }

    @Override
    public final void run() {
        // Nothing is checked here: every captured value, including generation, reaches the
        // activity as it stood when the task was built.
        this.activity.revealNativeReturn(this.generation, this.owner, this.prepared, this.action, this.queued);
    }
}
