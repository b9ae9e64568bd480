package com.evvavio.pigsforecast;

import android.content.Context;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

/**
 * One Picasso shared by the whole app, downloading through OkHttp3.
 */
public class CustomPicasso {
    private static Picasso picasso;

    public static synchronized Picasso with(Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext())
                    .downloader(new OkHttp3Downloader(new OkHttpClient()))
                    .build();
        }
        return picasso;
    }
}
