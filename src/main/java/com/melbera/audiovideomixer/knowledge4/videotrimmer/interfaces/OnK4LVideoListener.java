/*
 * K4LVideoTrimmer calls this once the video is prepared and its range set.
 */
package com.melbera.audiovideomixer.knowledge4.videotrimmer.interfaces;

public interface OnK4LVideoListener {
    void onVideoPrepared();
}
