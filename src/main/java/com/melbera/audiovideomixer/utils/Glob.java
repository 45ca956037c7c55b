/*
 * Shared storage paths and a folder listing. The app folder sits under external storage, and the
 * three subfolder names, each starting with a slash, are appended to it. listAllVideo filters a
 * folder's files by a MIME type guessed from each file's name.
 */
package com.melbera.audiovideomixer.utils;

import android.os.Environment;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

public class Glob {
    public static String strAppFolder = Environment.getExternalStorageDirectory().getPath() + "/AudioVideoMixer";
    public static String strSavedVideo = "/SavedVideo";
    public static String strTempAudio = "/TempAudio";
    public static String strTempVideoWithoutAudio = "/TempVideoWithoutAudio";

    /**
     * The absolute paths of the files in the folder whose type begins with the kind ("video" gives
     * the videos), in the order the folder lists them. A missing folder gives an empty list.
     */
    public static ArrayList<String> listAllVideo(File folder, String kind) {
        ArrayList<String> list = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // The type comes from the file name's extension only: "a.mp4" counts as video and
                // "notes.txt" does not, whatever the files contain. An unknown extension gives
                // null and is skipped.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                if (type != null && type.startsWith(kind)) {
                    list.add(file.getAbsolutePath());
                }
            }
        }
        return list;
    }
}
