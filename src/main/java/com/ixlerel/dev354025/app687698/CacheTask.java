package com.ixlerel.dev354025.app687698;

/**
 * A running cache load or save that another thread may cancel.
 */
public interface CacheTask {
    void cancel();

    boolean isCancelled();
}
