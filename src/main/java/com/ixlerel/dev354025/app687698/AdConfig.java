package com.ixlerel.dev354025.app687698;

/**
 * Stand-in for the app's ad configuration: the app has no ad service here. It only names where an
 * ad would go.
 */
public class AdConfig {
    public enum AdPlacement {
        CONTENT
    }
}
