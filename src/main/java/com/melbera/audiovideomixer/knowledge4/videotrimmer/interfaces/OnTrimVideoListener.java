/*
 * Save and cancel callbacks of K4LVideoTrimmer; getResult and onError may arrive off the UI
 * thread.
 */
package com.melbera.audiovideomixer.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {
    void onTrimStarted();

    void getResult(final Uri uri);

    void cancelAction();

    void onError(final String message);
}
