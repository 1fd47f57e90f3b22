/*
 * File and path helpers for images. createTempImage makes a uniquely named .jpg in the public DCIM
 * directory via getAlbumDir, and returns null when external storage is not mounted or the file
 * cannot be created. getRealImagePathFromURI resolves a content URI to a file path through the
 * content resolver, and getTempDir returns the app's cache directory.
 */
package com.pelrivo.android.paloma.library.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.pelrivo.android.library.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class ImageHelper {

    private static final String TAG = "ImageHelper";

    public static File createTempImage( String prefix )
    {
        File imageFile = null;
        // The timestamp makes names differ per second, and createTempFile adds its own random
        // part, so two calls within one second still give distinct files; the 15 or more
        // characters also satisfy createTempFile's minimum prefix length of three.
        String timeStamp = new SimpleDateFormat( "yyyyMMddHHmmss" ).format( new java.util.Date() );
        String imageFileName = prefix + "_" + timeStamp;
        File albumDirectory = getAlbumDir();
        if( albumDirectory != null )
        {
            try
            {
                imageFile = File.createTempFile( imageFileName,  /* prefix */
                        ".jpg",         /* suffix */
                        albumDirectory /* directory */
                );
            }
            catch( IOException e )
            {
                imageFile = null;
                Log.i( TAG, "cant create temp file in: " + albumDirectory + "/" + imageFileName );
            }
        }
        return imageFile;
    }

    /**
     * Get the album directory of the sd card and return the file.
     * @return File
     */
    private static File getAlbumDir() {
        File sdCardDir = null;
        String storageState = Environment.getExternalStorageState();
        // Only a mounted (read/write) state yields a directory; any other state returns null,
        // which createTempImage treats as no file.
        if( Environment.MEDIA_MOUNTED.equals( storageState ) )
        {
            sdCardDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM );
        }
        else
        {
            sdCardDir = null;
            android.util.Log.i( TAG, "External storage is not mounted READ/WRITE." );
        }

        return sdCardDir;
    }

    public static String getRealImagePathFromURI( Context context, Uri contentUri )
    {
        String result = null;
        // A null cursor means the resolver could not query the URI, so its path part is returned
        // as is.
        Cursor cursor = context.getContentResolver().query( contentUri, null, null, null, null );
        if( cursor == null )
        {
            result = contentUri.getPath();
        }
        else
        {
            try
            {
                int idx = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
                // The DATA column is read from the first row only; no rows or no such column leave
                // the result null. The cursor is closed in finally even if reading throws.
                if( cursor.moveToFirst() && idx >= 0 )
                {
                    result = cursor.getString( idx );
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return result;
    }

    public static File getTempDir( Context context )
    {
        return context.getCacheDir();
    }
}
