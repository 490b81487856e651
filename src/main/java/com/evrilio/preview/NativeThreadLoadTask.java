/*
 * Defers one thread-load result. The constructor captures every argument, and run hands them
 * unchanged and in the same order to model.applyLoad, so that call happens on whichever thread
 * executes this Runnable.
 */
package com.evrilio.preview;

public final class NativeThreadLoadTask implements Runnable {
    public final NativeThreadModel model;
    public final int generation;
    public final NativeThreadData.Identity identity;
    public final NativeThreadModel.Store store;
    public final long stamp;
    public final NativeThreadData.Conversation conversation;
    public final NativeThreadData.Policy policy;
    public final NativeThreadData.MessagePage page;

    public NativeThreadLoadTask(NativeThreadModel nativeThreadModel, int generation, NativeThreadData.Identity identity, NativeThreadModel.Store store, long stamp, NativeThreadData.Conversation conversation, NativeThreadData.Policy policy, NativeThreadData.MessagePage messagePage) {
        this.model = nativeThreadModel;
        this.generation = generation;
        this.identity = identity;
        this.store = store;
        this.stamp = stamp;
        this.conversation = conversation;
        this.policy = policy;
        this.page = messagePage;
    }

    /**
     * The task performs no checks of its own; generation and stamp reach applyLoad exactly as
     * captured at construction.
     */
    @Override
    public final void run() {
        this.model.applyLoad(this.generation, this.identity, this.store, this.stamp, this.conversation, this.policy, this.page);
    }
}
