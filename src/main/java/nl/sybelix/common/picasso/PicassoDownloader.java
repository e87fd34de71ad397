/*
 * Picasso downloader that passes each load straight to OkHttpDownloader and returns its response
 * unchanged; the constructor's context goes to the superclass and is also kept in a field.
 */
package nl.sybelix.common.picasso;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.OkHttpDownloader;

import java.io.IOException;

public class PicassoDownloader extends OkHttpDownloader {
    private final Context mContext;
    public PicassoDownloader(Context context) {
        super(context);
        mContext = context;
    }

    @Override public Downloader.Response load(Uri uri, int networkPolicy) throws IOException {
        Downloader.Response response = super.load(uri, networkPolicy);
        return response;
    }
};
