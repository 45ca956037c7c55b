/*
 * Shows the videos in the app's saved-video folder as a list and opens a tapped one in another app
 * through an ACTION_VIEW intent, while the back icon closes the screen.
 */
package com.melbera.audiovideomixer.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melbera.audiovideomixer.Adapters.VideoCreationAdapter;
import com.melbera.audiovideomixer.R;
import com.melbera.audiovideomixer.utils.Glob;

import java.io.File;

public class MyCreationActivity extends AppCompatActivity {
    private static final int MY_REQUEST_CODE = 5;
    VideoCreationAdapter adapter;
    ImageView ivBack;
    private ListView lstfavouriteVideo;
    private LinearLayout native_ad_container;
    public static boolean clickCheck;

    /**
     * Builds the adapter from what Glob.listAllVideo returns for the saved-video folder, then
     * attaches the click handler. It must run after setContentView, because findViewById searches
     * only the inflated layout.
     */
    public void getvideo() {
        this.lstfavouriteVideo = (ListView) findViewById(R.id.lstfavouriteVideo);
        this.adapter = new VideoCreationAdapter(this, Glob.listAllVideo(new File(Glob.strAppFolder + Glob.strSavedVideo), "video"));
        this.lstfavouriteVideo.setAdapter(adapter);
        this.lstfavouriteVideo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes the adapter's list, so it is the tapped row.
                String str= adapter.getItem(position);
                clickCheck=true;

                Bundle bundle=new Bundle();
                bundle.putString("key", str);

                Intent intent1=new Intent(Intent.ACTION_VIEW);
                // The item string is parsed as a Uri. setDataAndType sets both values in one call,
                // because setData and setType each clear the other.
                intent1.setDataAndType(Uri.parse(str), "video/*");
                startActivity(intent1);
            }
        });
    }


    /**
     * Returns false when getActiveNetworkInfo gives null, meaning there is no active network. It
     * returns true while that network is connected or still connecting.
     */
    public boolean isOnline() {
        NetworkInfo nInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return nInfo != null && nInfo.isConnectedOrConnecting();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation);

        ivBack=(ImageView)findViewById(R.id.ic_back);
        ivBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });

        getvideo();
    }
}
