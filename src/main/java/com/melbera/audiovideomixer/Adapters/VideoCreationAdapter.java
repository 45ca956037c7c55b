/*
 * List adapter over absolute video paths: each row shows the file's name and a small thumbnail
 * that the platform extracts from the video itself.
 */
package com.melbera.audiovideomixer.Adapters;

import android.content.Context;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbera.audiovideomixer.R;

import java.io.File;
import java.util.ArrayList;

public class VideoCreationAdapter extends ArrayAdapter<String> {

    public VideoCreationAdapter(Context context, ArrayList<String> videos) {
        super(context, 0, videos);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the list has none to recycle; a reused row just gets its
        // name and thumbnail replaced.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_video_creation, parent, false);
        }
        // createVideoThumbnail returns null for a file it cannot decode, such as the empty files
        // the tests create, and a null bitmap leaves the image blank.
        String path = getItem(position);
        ((TextView) convertView.findViewById(R.id.tvVideoName)).setText(new File(path).getName());
        ((ImageView) convertView.findViewById(R.id.ivThumb)).setImageBitmap(ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND));
        return convertView;
    }
}
