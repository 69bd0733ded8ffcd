/*
 * Opens the system image picker and turns the chosen image into a Bitmap. showGallery stores the
 * activity and listener, then starts the picker. The host activity must forward its own
 * onActivityResult here, which decodes the picked URI and hands the bitmap to the listener.
 */
package com.dordalio.library.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

public class GalleryController {
    private Activity activity;
    /**
     * Request code used for the picker. Results with any other code are ignored.
     */
    public static final int REQUEST_CODE_GALLERY = 1000;

    private OnActivityListener onActivityListener;

    public interface OnActivityListener{
        void onActivityResult(int requestCode, Bitmap bitmap);
    }

    public void showGallery(Activity activity, OnActivityListener onActivityListener){
        this.activity = activity;
        this.onActivityListener = onActivityListener;

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/image");
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    /**
     * Must be called from the host activity's onActivityResult after showGallery, because it uses
     * the activity and listener stored there.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == REQUEST_CODE_GALLERY && resultCode == Activity.RESULT_OK){
            Bitmap bmp = null;
            Uri uri = data.getData();
            if(uri != null){
                try{
                    InputStream inputStream = activity.getContentResolver().openInputStream(uri);
                    // First tries to decode straight from the content resolver stream. Any
                    // exception is swallowed, so the file-path fallback below can try instead.
                    bmp = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }catch(Exception e){}
                if(bmp == null){
                    String path = null;
                    // For content URIs, the file path is read from the MediaStore DATA column of
                    // the first row. For other schemes, the URI path is used as is.
                    if("content".equals(uri.getScheme())){
                        Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                        if(cursor != null){
                            if(cursor.moveToFirst())
                                path = cursor.getString(0);
                            cursor.close();
                        }
                    } else{
                        path = uri.getPath();
                    }
                    bmp = BitmapFactory.decodeFile(path);
                }
            }

            // The listener is called only when some bitmap was decoded. Cancelled picks and
            // unreadable images produce no callback.
            if(bmp != null && onActivityListener != null){
                onActivityListener.onActivityResult(REQUEST_CODE_GALLERY, bmp);
            }
        }
    }

}
