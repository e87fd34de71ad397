/*
 * Joins several MP3 assets into one temporary file in the cache directory by copying their bytes
 * back to back, and returns the file's path. It returns null when nothing could be read or
 * written. BackgroundMediaPlayer plays the result and later removes it with clearTempFile.
 */
package nl.jalnedex.core.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

public class Mp3Combiner
{
	public static String combine(Context context, String[] sounds)
	{
		try {
			Log.i("Audiocoach", "Combining " + sounds.length + " files into one.");

			String filenames = "";

			ArrayList<InputStream> streams = new ArrayList<InputStream>();
			int totalFileSize = 0;

			for (String filename : sounds)
			{
				AssetFileDescriptor afd = null;

				// A missing asset is skipped, so the result holds only the clips that exist; if
				// none exist, null is returned before any file is created.
				try {
					afd = context.getAssets().openFd(filename);
				} catch (FileNotFoundException notFound) {
					// Missing assets are logged below.
				}

				if (afd != null)
				{
					filenames += filename + ", ";
					totalFileSize += afd.getLength();
					streams.add(afd.createInputStream());
				}
				else
					Log.i("Audiocoach", "FILE NOT FOUND: " + filename);
			}

			if (streams.size() == 0)
				return null;

			File cacheDir = context.getCacheDir();
			// The random UUID in the prefix gives each request its own file name.
			String randomGuid = UUID.randomUUID().toString();

			File outputFile = File.createTempFile("audiocoach_" + randomGuid, ".mp3", cacheDir);
			FileOutputStream fostream = null;
			boolean written = false;

			try {
				fostream = new FileOutputStream(outputFile);

				for (InputStream s : streams)
				{
					// create a buffer to read in the bytes
					byte[] buffer = new byte[1024];
					int len;

					// read bytes from the input stream and store them in buffer
					while ((len = s.read(buffer, 0, buffer.length)) > 0)
						fostream.write(buffer, 0, len);

					// close the current input stream
					s.close();
				}

				fostream.close();

				for (InputStream s : streams)
					s.close();

				written = true;
			} finally {
				// On a failure while writing, the streams are closed and the partial file is
				// deleted. The exception then reaches the outer catch, which logs it and returns
				// null.
				if (!written)
				{
					if (fostream != null)
						try { fostream.close(); } catch (IOException ignored) { }
					for (InputStream s : streams)
						try { s.close(); } catch (IOException ignored) { }
					outputFile.delete();
				}
			}

			Log.i("Audiocoach", "Combined " + sounds.length + " files (" + filenames + ") into: " + outputFile.getPath());

			return outputFile.getPath();

		} catch (FileNotFoundException e)
		{
			Log.e("Audiocoach", e.getMessage(), e);
		}
		catch (IOException e) {
			Log.e("Audiocoach", e.getMessage(), e);
		}

		return null;
	}

	/**
	 * Deletes the combined file named by a path that combine returned.
	 */
	public static void clearTempFile(Context context, String fileName)
	{
		File file = new File(fileName);
		if (file != null)
		{
			file.delete();
			Log.i("Audiocoach", "Removed temp file.");
		}
	}
}
