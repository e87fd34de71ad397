/*
 * Builds and hands out one shared Picasso instance that has an extra disk-cache request handler.
 * The first call to with builds it and stores that call's context and cache directory in static
 * fields, which the handler reads; later calls return the same instance and ignore their context.
 * For each request, canHandleRequest hashes the URI with CacheManager.generateMD5 and accepts only
 * when a file of that name exists in the cache directory and CacheManager.isValid approves it.
 * load then opens that file as a disk result. Requests it declines go to Picasso's other handlers,
 * including the network path through PicassoDownloader.
 */
package nl.sybelix.common.picasso;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import nl.sybelix.common.api.CacheManager;

public class PicassoWrapper {
    private static final String TAG = PicassoWrapper.class.getName();

    private static Picasso instance = null;

    private static Context mContext;

    private static File imageCacheDirectory;

    public static Picasso with(Context context) {
        if (instance == null) {
            instance = buildCustomPicasso(context);
        }

        return instance;
    }

    private static Picasso buildCustomPicasso(Context context) {

        // Set context
        mContext = context;

        // Set image cache directory
        imageCacheDirectory = mContext.getCacheDir();

        // Extra handlers added with addRequestHandler are asked before Picasso's network handler,
        // so an accepted cached file is used instead of a download.
        return new Picasso.Builder(context)
                .downloader(new PicassoDownloader(context))
                .addRequestHandler(cacheRequestHandler)
                .build();
    }

    // Serves images from the local cache directory while the cached file is still valid
    private static RequestHandler cacheRequestHandler = new RequestHandler() {
        @Override
        public boolean canHandleRequest(Request data) {
            boolean result = false;
            Uri uri = data.uri;
            try {
                if (uri != null) {
                    String key = CacheManager.generateMD5(data.uri.toString());
                    File cached = new File(imageCacheDirectory, key);
                    // Files whose lastModified is below 1000 are declined without calling isValid.
                    if(CacheManager.fileExists(cached) && cached.lastModified() >= 1000) {
                        result = CacheManager.isValid(cached, 86400, mContext);
                    }
                }
            } catch (Exception e) {
            }
            // Any exception from hashing or the file checks leaves result false, so the request is
            // declined.
            return result;
        }
        @Override
        public Result load(Request data, int networkPolicy) throws IOException {
            Result result = null;
            InputStream inputStream;
            String key = CacheManager.generateMD5(data.uri.toString());
            File cachedImage = new File(imageCacheDirectory, key);
            // Only existence is checked again here, not validity; if the file is missing or cannot
            // be opened, null is returned.
            if(CacheManager.fileExists(cachedImage)) {
                try {
                    inputStream = new FileInputStream(cachedImage);
                }catch (Exception e){
                    Log.e(TAG, "Exception in load() " + e);
                    return result;
                }
                Log.d(TAG, "Loaded from cache: "+data.uri.toString());
                result = new Result(inputStream, Picasso.LoadedFrom.DISK);
            }
            return result;
        }
    };
}
