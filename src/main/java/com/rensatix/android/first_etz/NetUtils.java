/*
 * Static helpers for HTTP and file I/O: fetching a URL as text, downloading to a file, reading
 * files, building query URLs and decoding bitmaps. Requests ask for gzip, and openStream unwraps
 * the body only when the server reports gzip encoding. Each public method opens and closes its own
 * streams and connection. Most methods rethrow IOException unchecked through sneakyThrow, so
 * callers see it without a throws clause.
 */
package com.rensatix.android.first_etz;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class NetUtils {

    public static String fetchText(URL url) throws IOException {
        HttpURLConnection conn = null;
        InputStream stream = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            // 20-second connect and read timeouts.
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);
            conn.setRequestProperty("Accept-Encoding", "gzip");
            stream = openStream(conn);
            return readStreamText(stream);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // no action
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    public static String readText(File file) {
        try {
            InputStream stream = null;
            try {
                stream = new FileInputStream(file);
                return readStreamText(stream);
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (IOException e) {
            // The IOException reaches the caller unchanged but undeclared.
            throw sneakyThrow(e);
        }
    }
    public static URL buildUrl(String base, List<NameValuePair> params) {
        try {
            String queryPrefix = base.endsWith("?") ? "" : "?";
            return new URL(base + queryPrefix +
                    URLEncodedUtils.format(params, "UTF-8"));
        } catch (MalformedURLException e) {
            throw sneakyThrow(e);
        }
    }

    public static void download(URL url, File target) {
        downloadIfNewer(url, target, true);
    }
    /**
     * Returns true when the file was downloaded and false when the date check skipped it.
     * force=true always downloads.
     */
    public static boolean downloadIfNewer(URL url, File target, boolean force) {
        try {
            HttpURLConnection conn = null;
            BufferedOutputStream output = null;
            InputStream input = null;
            try {
                byte[] buffer = new byte[8192];
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(20 * 1000);
                conn.setReadTimeout(20 * 1000);
                conn.setRequestProperty("Accept-Encoding", "gzip");

                // The date check runs only when a readable local copy exists.
                if (!force && target.exists() && target.canRead()) {
                    long localModified = target.lastModified();
                    // getLastModified returns 0 when the server sends no Last-Modified header, so
                    // such a response counts as not newer and nothing is downloaded.
                    long remoteModified = conn.getLastModified();
                    if (remoteModified <= localModified) {
                        return false;
                    }
                }
                input = openStream(conn);

                // Data is written to a ".dl" sibling file first, so the target is only replaced
                // once the whole body has been read.
                File partial = new File(target.getAbsolutePath() + ".dl");
                if (partial.exists()) {
                    partial.delete();
                }
                output = new BufferedOutputStream(new FileOutputStream(partial));
                for (;;) {
                    int n = input.read(buffer);
                    if (n < 0) {
                        break;
                    }
                    output.write(buffer, 0, n);
                }

                if (target.exists()) {
                    target.delete();
                }
                // If the rename fails, the partial file is removed and the failure is reported as
                // an IOException.
                if (!partial.renameTo(target)) {
                    partial.delete();
                    throw new IOException("Unable to rename downloaded file");
                }
                return true;
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        // no action
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
                if (output != null) {
                    output.close();
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }
	/**
	 * Reads the whole stream into memory until EOF, then decodes it as UTF-8 in one step, so
	 * multi-byte characters split across reads stay intact.
	 */
	public static String readStreamText(InputStream stream) throws IOException {
		byte[] buffer = new byte[8192];
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		for (;;) {
			int n = stream.read(buffer);
			if (n < 0) {
				break;
			}
			output.write(buffer, 0, n);
		}
		return output.toString("UTF-8");
	}

    /**
     * Returns the text after the last '/' of the URL path: "/a/b.zip" gives "b.zip", "/a/" gives
     * "". A path with no slash is returned unchanged.
     */
    public static String getFileName(URL url) {
        String path = url.getPath();
        int slash = path.lastIndexOf('/');
        if (slash >= 0) {
            if (slash >= path.length()) {
                path = "";
            } else {
                path = path.substring(slash + 1);
            }
        }
        return path;
    }
    public static Bitmap decodeBitmap(Resources resources, File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The file is treated as drawn for xxhdpi (480 dpi) and scaled to the screen's density.
        // For example, a 480-pixel-wide image decodes to 240 pixels on a 240 dpi screen.
        options.inDensity = DisplayMetrics.DENSITY_XXHIGH;
        options.inTargetDensity = resources.getDisplayMetrics().densityDpi;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
    private static InputStream openStream(URLConnection conn) throws IOException {
        // The encoding header is read before getInputStream, and only a value of exactly "gzip"
        // triggers unwrapping.
        final boolean isZipped = "gzip".equals(
                conn.getHeaderField("Content-Encoding"));
        InputStream stream = conn.getInputStream();
        if (isZipped) {
            stream = new GZIPInputStream(stream);
        }
        return stream;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception object is thrown; the
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
