/*
 * Retrofit client that puts a file cache in front of OkHttp. It applies only to requests whose
 * first header is a Cache-Control header with a max-age. execute builds a cache file name from the
 * URL path and asks getFromCache for a file that is fresh enough. When there is none, it calls
 * cacheAndExecute, which runs the network request, stores successful JSON bodies in the app cache
 * directory, and falls back to any stored copy when the server answers with an error status. All
 * other requests go straight to OkClient, and cache hits come back as synthetic 200 responses over
 * a file stream.
 */
package nl.sybelix.common.api;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Header;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public class CacheHttpClient extends OkClient {

    private final File mCacheDir;
    private Context mContext;
    /**
     * Headers attached to every response served from the cache; one list is shared by all
     * instances and all cached responses.
     */
    private static final ArrayList<Header> defaultHeaders = new ArrayList<Header>();

    static {
        Header defaultHeader1 = new Header("Accept", "application/json");
        Header defaultHeader2 = new Header("Content-type", "application/json");
        defaultHeaders.add(defaultHeader1);
        defaultHeaders.add(defaultHeader2);
    }

    public CacheHttpClient(Context context) {
        mCacheDir = context.getCacheDir();
        mContext = context;
    }

    @Override
    public Response execute(Request request) throws IOException {
        Response response;
        List<Header> headerList = request.getHeaders();
        String url = request.getUrl();
        // Take filename from url
        String cacheFileName;
        if (url.contains(".nl/")) {
            cacheFileName = url.split("nl/")[1].replace("/", "_").split("\\?")[0];
        } else if (url.contains(".net/")) {
            cacheFileName = url.split("net/")[1].replace("/", "_").split("\\?")[0];
        } else if (url.contains(".com/")) {
            cacheFileName = url.split("com/")[1].replace("/", "_").split("\\?")[0];
        } else {
            Log.e("CacheHttpClient", "unsupported url format.");
            cacheFileName = "cacheFileName";
        }
        if (headerList != null && headerList.size() > 0) {
            // Only the first header is examined, so a Cache-Control header in any other position
            // leaves the request uncached.
            if (headerList.get(0).getName().contains("Cache-Control")) {
                String maxAgeValue = headerList.get(0).getValue();
                int indexStart = maxAgeValue.lastIndexOf("max-age="); // The index where the max-age directive starts
                // Everything after the last "max-age=" is taken, so "public, max-age=60" gives
                // "60"; the float is then truncated to whole seconds for the age check.
                String convertString = maxAgeValue.substring(indexStart + "max-age=".length(), maxAgeValue.length()); // Get the value only
                float maxAge = Float.valueOf(convertString); // Convert to float
                response = getFromCache(request, cacheFileName, (int) maxAge);
                if (response != null){
                    Log.i("CacheHttpClient", "Cache file found, returning response from cache, url = " + request.getUrl());
                } else {
                    Log.i("CacheHttpClient", "Cache and execute http request, url = " + request.getUrl());
                    response = cacheAndExecute(request, cacheFileName);
                }
            } else {
                response = super.execute(request);
            }
        } else {
            response = super.execute(request);
        }
        return response;
    }

    private Response cacheAndExecute(Request request, String cacheFileName) throws IOException {
        Response response = super.execute(request);
        File cacheFile;
        // Status 400 itself is not above this bound, so it gets no fallback to the cache.
        if (response.getStatus() > 400) {
            Response cachedResponse = getFromCache(request, cacheFileName, Integer.MAX_VALUE); // On error, fall back to the cache regardless of its age
            if (cachedResponse != null) {
                // The unread network body is closed before the cached copy takes its place.
                if (response.getBody() != null) {
                    response.getBody().in().close();
                }
                return cachedResponse;
            }
        }
        // The whole body is read into memory so it can both be written to the cache and returned,
        // because reading consumes the original stream.
        InputStreamReader reader = new InputStreamReader(response.getBody().in(), Charsets.UTF_8);
        String data;
        try {
            data = CharStreams.toString(reader);
        } finally {
            reader.close();
        }
        // Only cache valid json of a successful answer; getFromCache serves every hit as 200.
        if (response.getStatus() >= 200 && response.getStatus() < 300 && CacheManager.isValidJson(data)) {
            try {
                cacheFile = new File(mCacheDir, cacheFileName);
                CacheManager.writeFile(cacheFile, data);
                Log.i("CacheHttpClient", "OK, created cache file: " + cacheFileName);
            } catch (Exception e) {
                Log.e("CacheHttpClient", "Cannot write to cache file: " + cacheFileName);
            }
        }
        // A new stream over the buffered text replaces the consumed body, keeping the length and
        // mime type of the network response.
        TypedInput typedInput = new HttpTypedInput(new ByteArrayInputStream(data.getBytes(Charsets.UTF_8)), response.getBody().length(), response.getBody().mimeType());
        response = new Response(response.getUrl(), response.getStatus(), response.getReason(), response.getHeaders(), typedInput);

        return response;
    }

    /**
     * Returns null when the file is missing, older than cacheMaxAge seconds while online, not
     * parseable as JSON, or cannot be opened; the opened stream goes to the caller inside the
     * response body and is not closed here.
     */
    private Response getFromCache(Request request, String cacheFileName, int cacheMaxAge) {
        Response response = null;
        if (CacheManager.isValidCacheFile(new File(mCacheDir, cacheFileName), (Integer) cacheMaxAge, mContext)) {
            InputStream inputStream;
            long fileSize;
            try {
                File file = new File(mCacheDir, cacheFileName);
                inputStream = new FileInputStream(file);
                fileSize = file.length();
            } catch (Exception ex) {
                return response;
            }
            TypedInput typedInput = new HttpTypedInput(inputStream, fileSize, "application/json; charset=utf-8");
            response = new Response(request.getUrl(), 200, "Success", defaultHeaders, typedInput);
        }
        return response;
    }

    /**
     * Minimal TypedInput that hands out the same stream on every in() call, so its body can be
     * read only once.
     */
    class HttpTypedInput implements TypedInput {

        private InputStream inputStream;
        private long length;
        private String mimeType;

        HttpTypedInput(InputStream inputStream, long length, String mimeType) {
            this.inputStream = inputStream;
            this.length = length;
            this.mimeType = mimeType;
        }

        @Override
        public String mimeType() {
            return mimeType;
        }

        @Override
        public long length() {
            return length;
        }

        @Override
        public InputStream in() throws IOException {
            return inputStream;
        }
    }
}
