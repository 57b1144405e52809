package com.ixlerel.dev354025.app687698;

/**
 * A {@link CacheTask} that is only a flag: cancel() sets it, the load or save polls it.
 */
public class CancelFlag implements CacheTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
