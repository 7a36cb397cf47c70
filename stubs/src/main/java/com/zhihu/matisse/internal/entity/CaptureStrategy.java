/* Stand-in for Matisse's CaptureStrategy (not served by any registry here): only the members this app calls. */
package com.zhihu.matisse.internal.entity;

/**
 * Where a photo taken from the picker would go (public or not, through which FileProvider
 * authority). The stand-in's system picker has no camera entry, so nothing reads it.
 */
public class CaptureStrategy {

    /**
     * Both arguments are dropped; Matisse's CaptureStrategy keeps them as fields.
     */
    public CaptureStrategy(boolean isPublic, String authority) {
    }
}
