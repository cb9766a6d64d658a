/*
 * Downloads, caches and decodes images. A photo is fetched either from a direct URL or from the
 * first src attribute of a page. It is requested twice over HTTP so that its bounds can choose a
 * power-of-two sample size, then written as PNG to a cache file that later calls decode instead.
 * Writes go to a temp file that is renamed into place, so the final name receives only a complete
 * file. Also offers a two-stream local loader and a recursive directory cleaner.
 */
package com.miritec.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.miritec.android.ui.family.FamilyPhotoCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FileProvider {
	private static final String LOG_TAG = "FileProvider";
	
	/**
	 * Passed to Bitmap.compress as the quality argument.
	 */
	private static final int MAX_PHOTO_SIZE = 100;

	// buffer sizes used when reading and decoding images
	static final int IMG_BUFFER_LEN = 16384;
	static final int BMP_BUFFER_LEN = 1048576;

	
	/**
	 * The file name comes from FamilyPhotoCache for the uid, inside the app cache directory.
	 */
	public static File getPhotoFile(Context ctx, String uid) {
		return new File(ctx.getCacheDir(), FamilyPhotoCache.getFileNameForUser(uid));
	}
		
	/**
	 * Fetches the page and returns the first src= value up to the next space, with quotes
	 * stripped: src="img/p.jpg" width=9 gives img/p.jpg. Returns "" on a non-200 status, a network
	 * error, no match, or the NoImage.gif placeholder.
	 */
	public static String getPhotoLink(String urlString) {
		String ret = "";

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(urlString);
		HttpResponse responseGet;
		try {
			responseGet = client.execute(get);
			HttpEntity resEntityGet = responseGet.getEntity();
			if(responseGet.getStatusLine().getStatusCode() == 200)
			{
				String httpresult = EntityUtils.toString(resEntityGet);
				int from = httpresult.indexOf("src=");
				// from > 0 also rejects a match at the very start of the body.
				if (from > 0) {
					from += 4;
					int to = httpresult.indexOf(" ", from);
					if (to > from) {
						ret = httpresult.substring(from, to);
						ret = ret.replace("\"", "");
						Log.v(LOG_TAG, "Dirrect photo URL = " + ret);
						if (ret.contains("/NoImage.gif")) {
							ret = "";
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return ret;
	}

	
	/**
	 * Cache-first: decodes localFile if it holds a valid image; otherwise it downloads and scales
	 * the image, then stores the result as PNG at localFile. A null context or file returns null
	 * without network access; write failures propagate as IOException.
	 */
	public static Bitmap downloadFile (String remoteUrl, boolean directUrl, Context ctx, int image_w, int image_h, File localFile) throws IOException {
		Bitmap ret = null;
		
		if (ctx == null || localFile == null) {
			return ret;
		}
		ret = openBitmapFileFromAppStorage(ctx, localFile);
		if (ret == null) {
			ret = downloadFile(remoteUrl, directUrl, image_w, image_h);
			if (ret != null) {
				writeBmpToFile(ctx, ret, localFile);
			}
		}
		
		return ret;
	}
	
	/**
	 * Streams the raw response body into local_file through saveStream without decoding it.
	 */
	public static void downloadFile(Context ctx, String url, File local_file) throws IOException {
		URL m_url = new URL(url);
		HttpURLConnection conn = (HttpURLConnection)m_url.openConnection();
		conn.setRequestMethod("GET");
		conn.setInstanceFollowRedirects(true);
		conn.setDoInput(true);
		conn.connect();
		InputStream is = conn.getInputStream();
		saveStream(ctx, is, local_file);
		conn.disconnect();
	}
	
	
	static void saveStream(Context ctx, InputStream is, File local_file) throws IOException {
		// Sibling temp name with a "_tmp" suffix; content reaches local_file only through the
		// rename at the end.
		File tmpfile = new File(local_file.getParentFile(), local_file.getName() + "_tmp");
		if (tmpfile.exists() == false)
			tmpfile.createNewFile();
		
		FileOutputStream fos = new FileOutputStream(tmpfile, false);
		BufferedOutputStream bos = new BufferedOutputStream(fos, 5*1024);
		byte[] buf = new byte[5*1024];
		int nread = 0;
		
		// The first pass writes zero bytes; the loop ends when read returns -1.
		do {
			bos.write(buf, 0, nread);
			nread = is.read(buf, 0, buf.length);
		} while (nread >= 0);
		bos.flush();
		bos.close();
		fos.close();
		is.close();
		
		// On rename failure the temp file is removed and the caller gets an IOException.
		if (tmpfile.renameTo(local_file) == false) {
			tmpfile.delete();
			throw new IOException("Could not rename temp file");
		}
	}	

	/**
	 * Non-direct URLs are first resolved through getPhotoLink; an empty, null or "null" result
	 * returns null. Errors are logged and yield null rather than being thrown.
	 */
	public static Bitmap downloadFile(String urlString, boolean directUrl, int image_w, int image_h) {
		Bitmap ret = null;
		String photoURLString = "";
		if (directUrl) {
			photoURLString = urlString;
		}
		else {
			photoURLString = getPhotoLink(urlString);
		}
		if ((photoURLString == null) || (photoURLString.equals("null")) || (photoURLString.length() == 0)) {
			return ret;
		}
		
		HttpURLConnection conn = null;
		try {
			URL m_url = new URL(photoURLString);
			conn = (HttpURLConnection)m_url.openConnection();
			conn.setDoInput(true);
			conn.connect();

			InputStream is = conn.getInputStream();
			if (is != null) {
				FlushedInputStream fis = new FlushedInputStream(is);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // The bounds-only decode consumes the stream, which is why the connection is
                // reopened below for the real decode.
                BitmapFactory.decodeStream(fis, null, options);

                if (options.outHeight > 0 && options.outWidth > 0) {
                    // Scales by the side whose size differs most from the request. Example: an
                    // 800x600 image with a 100x100 request gives 700 >= 500, so height is used;
                    // 800/100 = 8, log2 8 = 3, and inSampleSize is 2^3 = 8. Inside the branch both
                    // ratios use integer division, so a zero image_w or image_h throws
                    // ArithmeticException, which is caught below as null.
                    Boolean forHeight = Math.abs(options.outHeight - image_h) >= Math.abs(options.outWidth - image_w);
                    // Images under 16384 bytes at two bytes per pixel, such as 90x90 (16200), keep
                    // their full size.
                    if (((options.outHeight * options.outWidth) * 2) >= IMG_BUFFER_LEN) {
                        final double heightRatio = options.outHeight / image_h;
                        final double widthRatio = options.outWidth / image_w;
                        final double sampleRatio = forHeight ? heightRatio : widthRatio;
                        // Rounds the ratio down to a power of two, so a ratio of 6 gives 4.
                        options.inSampleSize = (int) Math.pow(2d, Math.floor(Math.log(sampleRatio) / Math.log(2d)));
                    }

                    options.inJustDecodeBounds = false;
                    options.inTempStorage = new byte[IMG_BUFFER_LEN];
                    fis.close();
                    is.close();
                    conn.disconnect();

                    conn = (HttpURLConnection)m_url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    is = conn.getInputStream();
                    if (is != null) {
                        fis = new FlushedInputStream(is);
                        ret = BitmapFactory.decodeStream(fis, null, options);
                    }
                }

				fis.close();
				is.close();
				Log.v(LOG_TAG, " download file bmp - " + ret);
			}
			conn.disconnect();
			// Cleared so the finally block doesn't disconnect again.
			conn = null;
		} catch (MalformedURLException e) {
			ret = null;
			Log.v(LOG_TAG, "downloadFile exception in url", e);
		} catch (IOException e) {
			ret = null;
			Log.v(LOG_TAG, "downloadFile exception" + e);
		} catch (Exception e) {
			ret = null;
			Log.v(LOG_TAG, "downloadFile exception" + e);
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return ret;
	} 
	
	/**
	 * Compresses bmp as PNG into a ".tmp" sibling, deletes any existing target, renames the temp
	 * file into place and returns the file Uri. Each failed delete or rename throws IOException.
	 */
	public static Uri writeBmpToFile(Context ctx, Bitmap bmp, File file_name) throws IOException {
		File tmp = new File(file_name.getParentFile(), file_name.getName() + ".tmp");
		if (tmp.exists()) {
			if (!tmp.delete())
				throw new IOException("Could not delete old temp file");
		}
		FileOutputStream fos = new FileOutputStream(tmp, false);
		bmp.compress(Bitmap.CompressFormat.PNG, MAX_PHOTO_SIZE, fos);
		fos.flush();
		fos.close();
		if (file_name.exists()) {
			if (!file_name.delete())
				throw new IOException("Could not delete original file");
		}
		if (!tmp.renameTo(file_name)) {
			throw new IOException("Could not rename temp file");
		}
		
		return Uri.fromFile(file_name);
	}
	
	public static Bitmap openBitmapFileFromAppStorage(Context ctx, File local_file) {
		Bitmap ret = null;
		
		if (local_file.exists() == false || ctx == null) {
			return ret;
		}
		try {
			FileInputStream fin = new FileInputStream(local_file);
			BufferedInputStream bin = new BufferedInputStream(fin, IMG_BUFFER_LEN);
			ret = BitmapFactory.decodeStream(bin);
			// An undecodable cache file is deleted so the next cache-first load downloads the
			// image again.
			if (ret == null) {
				local_file.delete();
			}
			bin.close();
			fin.close();
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "Could not open image.", e);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not open image", e);
		}
		
		return ret;
	}
	

    /**
     * Wraps a stream so that skip keeps going when the underlying stream skips 0 bytes before the
     * end of data, by reading single bytes instead; it stops short only at EOF.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int byte_ = read();
                    if (byte_ < 0) {
                        break;  // we reached EOF
                    } else {
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

	/**
	 * Decodes an image from two streams over the same data: is supplies the bounds and is2 the
	 * pixels. With is2 null, is is reset and reused, so it must support a reset to its start. A
	 * failure is logged and null returned.
	 */
	public static Bitmap loadBitmap(InputStream is, InputStream is2) {
		Bitmap ret = null;

		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, opts);
			if (opts.outHeight > 0 && opts.outWidth > 0) {
				final int MAX_SIZE = 200;
				int scale_size = opts.outHeight < opts.outWidth ? opts.outHeight : opts.outWidth;
				opts.inSampleSize = 1;
				// Raises the sample size by one per halving of the shorter side: 1000 goes to 500,
				// 250 and then 125, giving inSampleSize 4.
				while (scale_size > MAX_SIZE) {
					++opts.inSampleSize;
					scale_size /= 2;
				}
	
				opts.inJustDecodeBounds = false;
				if (is2 == null) {
					is.reset();
					is2 = is;
				} else {
					is.close();
				}
				ret = BitmapFactory.decodeStream(is2, null, opts);
				is2.close();
			}
		} catch (IOException e) {
			android.util.Log.e(LOG_TAG, "Could not open selected image", e);
		}
		return ret;
	}
	
	/**
	 * Deletes everything beneath file depth-first, so directories are emptied before their own
	 * delete; file itself is kept.
	 */
	public static void deleteTree(File file) {
		File[] list = file.listFiles();
		for (File f : list) {
			if (f.isDirectory()) {
				deleteTree(f);
			}
			try {
				f.delete();
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Failed to delete file", e);
			}
		}
	}
}
