/*
 * Builds an ACTION_SEND intent and opens the system chooser for one of three kinds of content,
 * chosen in order: an image, an audio file, or plain text. An image comes from a JSON request,
 * from a web URL wrapped into such a request, or from an attachment in the local images document
 * store; it is decoded to a Bitmap and inserted into the media store so the intent can carry a
 * content URI. Audio is downloaded into a new MediaStore entry first. getImageBitmap and
 * downloadAudioFile each start an AsyncTask and block on its result, so the chooser opens only
 * after the network work has ended. On every image or audio failure the method logs and returns
 * without opening the chooser.
 */
package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.cloudant.sync.documentstore.Attachment;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareHelper {

    private final static String TAG = "ShareHelper";

    /**
     * Shares text, an image (url, local attachment or JSON) or an audio file via the system chooser.
     *
     * @param activity The activity that starts the chooser
     * @param data     A 'ShareData' object
     */
    public static void shareIt(Activity activity, ShareData data) {
        // Stays null unless one of the image sources decodes successfully.
        Bitmap bitmap = null;
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The resource title is kept for images and audio. Only the text branch may replace it.
        String finalTitle = activity.getString(R.string.dialog_share_title);

        // From URL to Bitmap
        if (StringUtils.isNotEmpty(data.bitmapJSON) || StringUtils.isNotEmpty(data.imageUrl)) {
            // bitmapJSON wins when both bitmapJSON and imageUrl are set.
            if (StringUtils.isNotEmpty(data.bitmapJSON)) {
                bitmap = getImageBitmap(data.bitmapJSON);
            } else if (data.imageUrl.startsWith("http")) {
                Log.e(TAG, "WRONG USAGE OF shareSheet PARAMETER -> TRY getImageBitmap() WITHOUT POST PARAMETER");
                // An http or https imageUrl is wrapped as {"url": imageUrl}, so it takes the same
                // BitmapAsync path as bitmapJSON.
                JSONObject json = new JSONObject();
                try {
                    json.put("url", data.imageUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                bitmap = getImageBitmap(json.toString());
            } else {
                try {
                    // Any other imageUrl is passed as the key to getAttachmentFromDoc on the
                    // images store. An IOException here leaves bitmap null.
                    File cloudantDb = Utils.getCloudantStoreFile(activity);
                    SyncDocumentStore imagesStore = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, cloudantDb);
                    Attachment imageAttachment = imagesStore.getAttachmentFromDoc(data.imageUrl);
                    if (imageAttachment != null) {
                        InputStream is = imageAttachment.getInputStream();
                        try {
                            bitmap = BitmapFactory.decodeStream(is);
                        } finally {
                            // Closed in finally, so the attachment stream is released even if
                            // decoding throws.
                            is.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Null covers all three sources: a failed async task, a missing attachment, or an
            // undecodable stream.
            if (bitmap == null) {
                Log.e(TAG, "Error when parsing image from " + data.imageUrl);
                return;
            }

            // insertImage returns a content URI string, or null on failure. The title is built
            // from the current time in milliseconds, e.g. "IMG_" followed by the millis.
            String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "IMG_" + System.currentTimeMillis(), "");
            if (path == null) {
                Log.e(TAG, "Error when storing image from " + data.imageUrl);
                return;
            }
            Uri uri = Uri.parse(path);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            if (StringUtils.isNotEmpty(data.message)) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, data.message);
            }
            sendIntent.setType("image/*");

        } else if (StringUtils.isNotEmpty(data.audioURL)) {
            ContentResolver resolver = activity.getApplicationContext().getContentResolver();

            // On Android Q and later the primary external volume is addressed explicitly.
            // RELATIVE_PATH below is also only set from Q on.
            Uri externalURI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                externalURI = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            }

            String contentType = resolver.getType(Uri.parse(data.audioURL));
            // fall back to "audio/mpeg" if the content type is unknown
            if (StringUtils.isEmpty(contentType)) {
                contentType = "audio/mpeg";
            }
            // guessFileName takes the name from the URL path and the content type.
            String fileName = URLUtil.guessFileName(data.audioURL, null, contentType);

            // A generic "downloadfile" name, or an empty one, is replaced by a random UUID plus
            // the MIME extension, e.g. audio/mpeg gives "<uuid>.mp3".
            if (StringUtils.isEmpty(fileName) || StringUtils.startsWithIgnoreCase(fileName, "downloadfile")) {
                fileName = UUID.randomUUID().toString() + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
            }

            Log.d(TAG, "Filename :: " + fileName);

            ContentValues details = new ContentValues();
            details.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
            details.put(MediaStore.Audio.Media.MIME_TYPE, contentType);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                details.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/Audio");
            }

            // Creates an empty media entry that the download then fills. A null result means the
            // entry could not be created.
            Uri fileURI = resolver.insert(externalURI, details);
            if (fileURI == null) {
                Log.e(TAG, "Error when creating audio entry for " + data.audioURL);
                return;
            }

            try {
                // Opened for writing. The descriptor is closed in finally, after the blocking
                // download, whether the download succeeds or throws.
                ParcelFileDescriptor pfd = resolver.openFileDescriptor(fileURI, "w");
                try {
                    downloadAudioFile(data.audioURL, pfd.getFileDescriptor());// BLOCKING -> we can't trigger openIntent until this method is done with copying the stream into the fileURI
                } finally {
                    pfd.close();
                }
                // Reached only after a successful download, because downloadAudioFile throws
                // IOException on failure and the catch below returns early.
                sendIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
                if (StringUtils.isNotEmpty(data.message)) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, data.message);
                }
                sendIntent.setType("audio/*");
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        } else {
            // The body is the subject, a newline, then the message. For example, subject "News"
            // and message "Hi" give "News\nHi" with the title "News".
            sendIntent.setType("text/plain");
            String shareBody = "";
            if (StringUtils.isNotEmpty(data.subject)) {
                shareBody = data.subject;
                finalTitle = data.subject;
            }

            if (StringUtils.isNotEmpty(data.message)) {
                // finalTitle still holds the resource title here. The message becomes the title
                // only if the subject and the resource title are both empty.
                if (StringUtils.isEmpty(finalTitle)) {
                    // use the message as title if no subject exists
                    finalTitle = data.message;
                }
                if (StringUtils.isNotEmpty(shareBody)) {
                    // add new line before message text
                    shareBody = shareBody + "\n";
                }
                shareBody = shareBody + data.message;
            }
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        }

        // Lets the receiving app read the image or audio content URI. setFlags replaces any flags
        // set earlier.
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(sendIntent, finalTitle));
    }

    /**
     * The constructor defaults subject and message to "" and all three media sources to null, so a
     * fresh instance takes the text branch.
     */
    public static class ShareData {
        public String subject;
        public String message;
        public String imageUrl;
        public String bitmapJSON;
        public String audioURL;

        public ShareData() {
            subject = "";
            message = "";
            imageUrl = null;
            bitmapJSON = null;
            audioURL = null;
        }

        public void setSubject(String value) {
            subject = value;
        }

        public void setMessage(String value) {
            message = value;
        }

        public void setImageUrl(String value) {
            imageUrl = value;
        }

        public void setBitmapJSON(String value) {
            bitmapJSON = value;
        }
    }

    /**
     * Blocks until BitmapAsync finishes. Any exception, including interruption or a failed task,
     * is printed and yields null.
     */
    public static Bitmap getImageBitmap(String bitmapJSON) {
        Bitmap bitmap = null;
        try {
            AsyncTask task = new AsyncTaskUtil.BitmapAsync().execute(bitmapJSON);
            bitmap = (Bitmap) task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Blocks until AudioAsync has written the stream to the descriptor. A failed download is
     * thrown as an IOException.
     */
    public static void downloadAudioFile(String fromUrl, FileDescriptor toPath) throws IOException {
        Object downloaded = null;
        try {
            AsyncTask task = new AsyncTaskUtil.AudioAsync(toPath).execute(fromUrl);
            downloaded = task.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Boolean.TRUE.equals also treats a null result, left by a caught exception, as failure.
        if (!Boolean.TRUE.equals(downloaded)) {
            throw new IOException("Audio download failed: " + fromUrl);
        }
    }

}
