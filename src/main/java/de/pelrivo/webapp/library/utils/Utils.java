/*
 * Static helpers shared by the library that turn URLs into document ids, file names, folder names
 * and MD5 digests, copy data between Bundle, Map and JSON, read streams, and check the device:
 * main thread, free storage, keyboard and Play Services. The class holds no state. A few helpers
 * build on others: checkDeviceMemory reads getMemoryThresholdFromMetadata, getDocIdFromAssetsUrl
 * ends in convertUrlToDocId, and generateFileNameFromUrl starts from getMimeType.
 */
package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.pelrivo.webapp.library.activity.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
  /**
   * Context.getDir creates the private directory on first call and returns the same one
   * afterwards, so callers can open the store there without checking that it exists.
   */
  public static File getCloudantStoreFile(Context applicationContext) {
    return applicationContext.getDir("cloudant_store", Context.MODE_PRIVATE);
  }

  /**
   * Every slash becomes a pipe, e.g. "audio/a.mp3" gives "audio|a.mp3", so the id holds no path
   * separators; no other character is changed.
   */
  public static String convertUrlToDocId(String url) {
    return url.replace("/", "|");
  }

  /**
   * Returns everything after the last dot, or null when there is none: "x/song.mp3" gives "mp3",
   * while "host.com/path" gives "com/path" because slashes are not considered.
   */
  public static String getExtension(String url) {
    String extension = null;
    if (url.contains(".")) {
      extension = url.substring(url.lastIndexOf(".") + 1);
    }
    return extension;
  }

  public static String getDocIdFromAssetsUrl(String url) {
    String id = url;
    if (StringUtils.startsWith(url, "file:///")) {
      int index = url.lastIndexOf("file:///");
      id = url.substring(index + 8 - 1);
    }

    return convertUrlToDocId(id);
  }

  public static InputStream getByteStream(String content) {
    return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Reads 1024-byte chunks until read returns -1 and returns every byte read; an empty stream
   * yields an empty array, and the stream is left open for the caller to close.
   */
  public static byte[] consumeInputStream(InputStream inputStream) throws IOException {
    int l;
    byte[] buffer = new byte[1024];

    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    // read until the end of the stream
    while ((l = inputStream.read(buffer)) != -1) {
      // writes buffer
      byteBuffer.write(buffer, 0, l);
    }
    return byteBuffer.toByteArray();
  }

  /**
   * Throws when the current thread is not the one behind the main Looper, so callers fail fast
   * instead of touching main-thread-only state.
   */
  public static void verifyThread() {
    if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
      throw new RuntimeException("Yooo!!! Player handling should always be done on Main Thread!");
    }
  }

  /**
   * A null map yields an empty Bundle; each entry is stored with putString, null values included.
   */
  public static Bundle convertMapToBundle(Map<String, String> headers) {
    Bundle result = new Bundle();
    if (headers == null) {
      return result;
    }

    for (String key : headers.keySet()) {
      result.putString(key, headers.get(key));
    }

    return result;
  }

  /**
   * Values are read with getString, which gives null for values that are not strings; a null or
   * empty Bundle yields an empty map.
   */
  public static Map<String, String> convertBundleToMap(Bundle headers) {
    Map<String, String> result = new HashMap<String, String>();
    if (headers == null || headers.size() <= 0) {
      return result;
    }

    for (String key : headers.keySet()) {
      result.put(key, headers.getString(key));
    }

    return result;
  }

  /**
   * A new mutable map on each call, so a caller can add headers without affecting other callers.
   */
  public static Map<String, String> getResponseHeaders() {
    Map<String, String> contentType = new HashMap<>();
    contentType.put("content-type", "application/json");
    return contentType;
  }

  public static String getFolderNameForFile(String requestedUrl) {
    // FilenameUtils takes the extension of the last path segment, lower-cased here, so "Track.MP3"
    // and "clip.mp4" both map to "audio"; no extension maps to "others".
    String extension = FilenameUtils.getExtension(requestedUrl).toLowerCase();
    switch (extension) {
      case "mp3":
      case "m4a":
      case "wma":
      case "aac":
      case "wav":
      case "ogg":
      case "mp4":
      case "flac":
        return "audio";
      default:
        return "others";
    }
  }

  /**
   * Starts from 128 and replaces it only with a positive value from the manifest meta-data key, so
   * a missing or zero entry keeps 128; a missing package is printed and also keeps 128.
   */
  public static int getMemoryThresholdFromMetadata(Context appCtx) {
    int memoryCheckThreshold = 128;
    try {
      PackageManager packageManager = appCtx.getPackageManager();
      ApplicationInfo applicationInfo =
          packageManager.getApplicationInfo(appCtx.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = applicationInfo.metaData;
      int val =
          bundle.getInt("com.pelrivo.library.MEMORY_CHECK_THRESHOLD", 0);
      if (val > 0) {
        memoryCheckThreshold = val;
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return memoryCheckThreshold;
  }

  public static boolean checkDeviceMemory(Context appCtx) {
    File path = Environment.getExternalStorageDirectory();
    StatFs stat = new StatFs(path.getPath());
    // The cast to long applies before the multiplications, so a threshold of 4096 gives
    // 4,294,967,296 bytes without int overflow; the default 128 means more than 134,217,728 bytes
    // must be free.
    return stat.getAvailableBytes() > (long) getMemoryThresholdFromMetadata(appCtx) * 1024 * 1024;
  }

  /**
   * Unlike convertBundleToMap, values keep their original types instead of being read as strings.
   */
  public static Map<String, Object> bundleToMap(Bundle bundle) {
    Map<String, Object> results = new HashMap<>();
    if (bundle != null && bundle.size() > 0) {
      for (String key : bundle.keySet()) {
        results.put(key, bundle.get(key));
      }
    }
    return results;
  }

  public static int getUnixTimestamp() {
    // Milliseconds are divided by 1000, dropping the fraction, before the int cast.
    return (int) (System.currentTimeMillis() / 1000);
  }

  public static String convertUrlToMD5(String url) {

    String digest = null;
    // Null or empty input returns null before any hashing.
    if (StringUtils.isEmpty(url)) {
      return null;
    }
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(url.getBytes(StandardCharsets.US_ASCII), 0, url.length());
      byte[] hash = md.digest();

      //converting byte array to Hexadecimal
      BigInteger bi = new BigInteger(1, hash);
      // hash.length << 1 is 32 for the 16-byte MD5, so "%032x" restores leading zeros that
      // BigInteger drops and the hex string is 32 characters.
      digest = String.format("%0" + (hash.length << 1) + "x", bi);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return digest;
  }

  /**
   * Setting the "com.cloudant" logger to OFF drops its records and those of child loggers that
   * inherit its level; the added console handler is also OFF, so it publishes nothing.
   */
  public static void disableLogging() {
    Handler nh = new ConsoleHandler();
    nh.setLevel(Level.OFF);
    Logger pkglogger = Logger.getLogger("com.cloudant");
    pkglogger = Logger.getLogger("com.cloudant");
    pkglogger.addHandler(nh);
    pkglogger.setLevel(Level.OFF);
  }

  /**
   * Acts only for MainActivity; hiding the keyboard needs the focused view's window token, so with
   * nothing focused the call does nothing.
   */
  public static void hideSoftInput(Activity activity) {
    if (activity instanceof MainActivity) {
      View view = activity.getCurrentFocus();
      InputMethodManager inputMethodManager =
       (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
      if (view != null) {
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  /**
   * JSONObject.wrap converts collections, arrays and maps; when wrap returns null, put removes the
   * key, and a JSONException skips that key, so the result can have fewer keys than the Bundle.
   */
  public static JSONObject bundleToJSON(Bundle bundle) {
    if (bundle == null || bundle.size() <= 0) {
      return new JSONObject();
    }
    JSONObject result = new JSONObject();
    for (String key : bundle.keySet()) {
      try {
        result.put(key, JSONObject.wrap(bundle.get(key)));
      } catch (JSONException e) {
        // ignore exception
      }
    }
    return result;
  }

  /**
   * MimeTypeMap.getFileExtensionFromUrl supplies the extension; with none, or one the map does not
   * know, null is returned.
   */
  public static String getMimeType(String s) {
    String type = null;
    String extension = MimeTypeMap.getFileExtensionFromUrl(s);
    if (StringUtils.isNotEmpty(extension)) {
      type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
    return type;
  }

  /**
   * The extension goes to a MIME type and back, e.g. ".../a.mp3" gives "audio/mpeg" and then
   * "mp3", so the name is a random lowercase UUID plus ".mp3"; with no known type nothing is
   * appended.
   */
  public static String generateFileNameFromUrl(String url) {
    String mimeType = getMimeType(url);
    String fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    String extension = StringUtils.isEmpty(fileExtension) ? "" : "." + fileExtension;
    return StringUtils.lowerCase(UUID.randomUUID().toString()) + extension;
  }

  /**
   * StringUtils.split treats dashes as separators and drops empty tokens, so "42-7" and "-42-7"
   * both yield "42"; null or empty input yields "".
   */
  public static String extractEpisodeIdFromDownloadID(String downloadId) {
    // downloadId structure is episodeId-downloadId
    if (StringUtils.isEmpty(downloadId)) {
      return "";
    }
    return StringUtils.split(downloadId, "-")[0];
  }

  /**
   * Only ConnectionResult.SUCCESS counts; any other state, such as an update being required, gives
   * false.
   */
  public static boolean isPlayServicesAvailable(Context context) {
    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
    return googleApiAvailability.isGooglePlayServicesAvailable(context)
     == ConnectionResult.SUCCESS;
  }
}
