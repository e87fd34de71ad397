package nl.jalnedex.core.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

import nl.jalnedex.core.BaseApplication;

/**
 * Ids for this installation of the app.
 */
public class Installation {

    private static final String INSTALLATION = "INSTALLATION";
    private static String sId;

    /**
     * A UUID drawn on first use and kept in the file INSTALLATION in the app's files dir, so it stays
     * the same until the app is reinstalled or its data cleared.
     */
    public static synchronized String getUniqueId(Context context, BaseApplication app) {
        if (sId == null) {
            File file = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!file.exists()) {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(getRandomId().getBytes("UTF-8"));
                    out.close();
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                sId = in.readLine();
                in.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sId;
    }

    /**
     * A new id on every call, safe to use in a file name.
     */
    public static String getRandomId() {
        return UUID.randomUUID().toString();
    }
}
