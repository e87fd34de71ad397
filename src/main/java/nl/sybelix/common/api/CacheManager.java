/*
 * Static helpers behind the file cache: freshness and JSON checks on cache files, JSON reading and
 * writing with the shared Gson setup, and seeding the cache directory from bundled assets. A file
 * counts as usable when it exists, is not a directory, is younger than the requested max age or
 * the device is offline, and parses as JSON. writeAssetsToCache copies the jsoncache and
 * imagecache asset folders into the cache directory without overwriting existing files. JSON
 * copies get the oldest possible timestamp and images the current time. A network check and an MD5
 * hex helper complete the set.
 */
package nl.sybelix.common.api;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Time;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CacheManager {

    /**
     * The whole file is parsed once only to confirm it holds JSON; the parsed value is thrown
     * away.
     */
    public static boolean isValidCacheFile(File cacheFile, Integer cacheMaxAgeInSeconds, Context context) {
        if (fileExists(cacheFile)) {
            if (isValid(cacheFile, cacheMaxAgeInSeconds, context)) {
                JsonElement result = readFromJson(cacheFile, JsonElement.class);
                return (result != null);
            }
        }
        return false;
    }

    // Note: if empty string is passed, returns FALSE because of malformed Json
    public static boolean isValidJson(String json) {
        try {
            Gson gson = new GsonHelper().createGson();
            JsonElement jsonElement = gson.fromJson(json, JsonElement.class);
            if (jsonElement != null) {
                return true;
            }
        } catch (Exception e) {
            // Malformed json, return false
        }
        return false;
    }

    /**
     * Returns null when the file is missing, stale while online, or unreadable as classType.
     */
    public static <T> T getResultFromFile(File cacheFile, Integer cacheMaxAgeInSeconds, Context context, Class<T> classType) {
        if (fileExists(cacheFile)) {
            Log.i("CacheManager", "Cache file " + cacheFile.getPath() + " found");
            if (isValid(cacheFile, cacheMaxAgeInSeconds, context)) {
                return readFromJson(cacheFile, classType);
            }
        } else {
            Log.i("CacheManager", "File with filename " + cacheFile.getPath() + " doesn't exist");
        }
        return null;
    }

    /**
     * Age is whole seconds since the last-modified time, with milliseconds truncated: with a max
     * age of 60, a file written 59.9 s ago passes and one written 60 s ago fails. When no
     * connected network exists, a file of any age passes.
     */
    public static boolean isValid(File cacheFile, Integer cacheMaxAgeInSeconds, Context context) {
        boolean result = false;

        Time time = new Time();
        time.setToNow();
        long currentTime = time.toMillis(false);
        long fileLastModifiedTime = cacheFile.lastModified();
        long timeElapsedInMillis = currentTime - fileLastModifiedTime;
        long timeElapsedInSeconds = timeElapsedInMillis / 1000;
        if ((timeElapsedInSeconds < cacheMaxAgeInSeconds) || !isNetworkAvailable(context)) {
            // Use cache, and also use cache when no internet is available
            result = true;
        }
        return result;
    }

    /**
     * Copies the bytes unchanged and closes both streams; the input is closed even when opening
     * the output fails.
     */
    public static void writeFile(File file, InputStream inputStream) throws IOException {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                ByteStreams.copy(inputStream, fileOutputStream);
            } finally {
                fileOutputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Writes with the writer's default charset and reports an IOException by returning false
     * instead of throwing; a partly written file may stay behind.
     */
    public static boolean writeFile(File file, String body) {
        boolean result = false;
        OutputStreamWriter writer = null;

        try {
            FileOutputStream f = new FileOutputStream(file);
            writer = new OutputStreamWriter(f);
            writer.write(body);
            writer.close();
            result = true;
        } catch (IOException e) {
            Log.w("CacheManager", "File write failed: " + e.toString());
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * A missing file is logged and gives null rather than an exception.
     */
    public static <T> T readFromJson(File cacheFile, Class<T> classType) {
        InputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(cacheFile);
        } catch (FileNotFoundException e) {
            // Reading json from cache file
            Log.d("CacheManager", e.getMessage());
            return null;
        }
        return readFromJson(fileInputStream, classType);
    }

    /**
     * Any exception while parsing, such as malformed JSON or a type mismatch, is logged and gives
     * null; the reader, and with it the given stream, is closed on both paths.
     */
    public static <T> T readFromJson(InputStream inputStream, Class<T> classType) {
        T result = null;
        JsonReader jsonReader = null;

        try {
            jsonReader = new JsonReader(new InputStreamReader(inputStream));
            Gson gson = new GsonHelper().createGson();
            result = gson.fromJson(jsonReader, classType);
            jsonReader.close();
        } catch (Exception ex) {
            Log.w("CacheManager", "Cannot read json: " + ex.getMessage());
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (Exception e) {
                    Log.w("CacheManager", e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * A directory with the file's name counts as absent.
     */
    public static boolean fileExists(File file) {
        return file.exists() && !file.isDirectory();
    }

    public static void writeAssetsToCache(Context context) {
        Log.i("CacheManager", "Checking assets...");
        writeJsonAssetsToFile(context);
        writeImageAssetsToFile(context);
    }

    /**
     * Existing cache files are skipped, so assets never overwrite data already fetched. Each asset
     * is parsed and re-serialized with a plain Gson, so only parseable JSON is written.
     */
    private static void writeJsonAssetsToFile(Context context){
        AssetManager assetManager = context.getAssets();
        String[] files;
        try {
            files = assetManager.list("jsoncache");
            for (int i = 0; i < files.length; i++) {
                File file = new File(context.getCacheDir(), files[i]);
                if (fileExists(file)) {
                    continue;
                }
                Log.i("CacheManager", "Writing json asset " + files[i] + " to file.");
                InputStream inputStream = assetManager.open("jsoncache/" + files[i]);
                // A stream reporting zero available bytes is treated as an empty asset and
                // skipped.
                if (inputStream.available() == 0) {
                    Log.w("CacheManager", "Inputstream not available for file " + files[i]);
                    inputStream.close();
                } else {
                    // Validate and stringify json asset
                    JsonElement jsonElement = readFromJson(inputStream, JsonElement.class);
                    if (jsonElement != null) {
                        Gson gson = new Gson();
                        String data = gson.toJson(jsonElement);
                        writeFile(file, data);
                    }
                    // Timestamp 0 makes the copy as old as possible, so isValid rejects it for
                    // ordinary max ages while online and accepts it when offline.
                    if (!file.setLastModified(0)) {
                        Log.w("CacheManager", "Error, cannot set last modified date");
                    }
                }
            }
        } catch (IOException e) {
            Log.e("CacheManager", e.getMessage());
        }
    }

    /**
     * Images are copied unchanged and all get one time taken before the loop, so they start out as
     * fresh.
     */
    private static void writeImageAssetsToFile(Context context){
        AssetManager assetManager = context.getAssets();
        String[] files;
        try {
            files = assetManager.list("imagecache");
            long currentTime = System.currentTimeMillis();
            for (int i = 0; i < files.length; i++) {
                File file = new File(context.getCacheDir(), files[i]);
                if (fileExists(file)) {
                    continue;
                }
                Log.i("CacheManager", "Writing image asset " + files[i] + " to file.");
                InputStream inputStream = assetManager.open("imagecache/" + files[i]);
                if (inputStream.available() == 0) {
                    Log.w("CacheManager", "Inputstream not available for file " + files[i]);
                    inputStream.close();
                } else {
                    writeFile(file, inputStream);
                    if (!file.setLastModified(currentTime)) {
                        Log.w("CacheManager", "Error, cannot set last modified date");
                    }
                }
            }
        } catch (IOException e) {
            Log.e("CacheManager", e.getMessage());
        }
    }

    /**
     * Only an active network that is also connected counts; with no active network the result is
     * false.
     */
    public static boolean isNetworkAvailable(Context applicationContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Hex MD5 hash of a string
    public static String generateMD5(String newImageUrl) {
        // Stays null when the MD5 algorithm is not available.
        String md5 = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            digest.update(newImageUrl.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer MD5Hash = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // OR-ing 0x100 forces three hex digits, so dropping the first keeps a leading
                // zero: byte 0x0a gives "10a" and then "0a".
                MD5Hash.append(Integer.toHexString(messageDigest[i] & 0xff | 0x100).substring(1, 3));
            }
            md5 = MD5Hash.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        return md5;
    }

}
