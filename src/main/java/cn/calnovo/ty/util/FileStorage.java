/*
 * Creates the picture files that the camera and crop screens write into. createTempFile puts a
 * unique part between the prefix and the suffix, and nothing here deletes the files.
 */
package cn.calnovo.ty.util;

import java.io.File;
import java.io.IOException;

import cn.calnovo.ty.AppContext;

/**
 * Files for pictures the app takes, compresses or uploads.
 */
public class FileStorage {

    /**
     * A new empty .jpg file with a name of its own in the app's cache directory (shared through
     * the FileProvider's cache-path), so several pictures in a row never overwrite each other.
     */
    public File createIconFile() throws IOException {
        // Throws IOException when the cache directory cannot take a new file; the CameraHelper
        // callers then open no screen.
        return File.createTempFile("icon_", ".jpg", AppContext.Companion.getInstance().getCacheDir());
    }
}
