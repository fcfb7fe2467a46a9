/*
 * Finds the file for a URL in the media folder of the app cache and returns its bytes as base64
 * text from one shared instance.
 */
package com.pelvovik.core.android.service;

import android.util.Base64;

import com.pelvovik.core.android.BaseApplication;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * Media the app holds on the device, kept in its cache under the URL they came from.
 */
public class MediaManager {
    public static final MediaManager instance = new MediaManager();

    public static MediaManager getInstance() {
        return instance;
    }

    /**
     * The media held for that URL, as base64, else null.
     */
    public String getBase64ForUrl(String url) {
        try {
            // URL-encoding the whole URL turns slashes and colons into percent escapes, so it
            // forms one flat file name.
            File file = new File(new File(BaseApplication.getInstance().getCacheDir(), "media"), URLEncoder.encode(url, "UTF-8"));
            // NO_WRAP keeps the base64 on one line; a missing file or a failed read gives null.
            return file.exists() ? Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
