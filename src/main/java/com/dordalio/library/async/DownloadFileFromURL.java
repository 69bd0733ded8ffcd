/*
 * Downloads each given URL in the background into a folder under external storage and then asks
 * the media scanner to index each file that was saved. doInBackground returns an array laid out
 * like the input URLs, and onPostExecute uses it to broadcast a scan request for each non-null
 * entry. The context and folder name come from the constructor and are used in both phases.
 */
package com.dordalio.library.async;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileFromURL extends AsyncTask<String, String, String[]> {

    private Context context;
    private String folder;

    public DownloadFileFromURL(Context context, String folder){
        this.context = context;
        this.folder = folder;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String[] doInBackground(String... urls) {
        // Slot i holds the saved path for urls[i]. It stays null when that download throws; for
        // example, if the second of three fails, the result is [path0, null, path2].
        String[] pathList = new String[urls.length];
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File folder = new File(rootPath + "/"+this.folder);
        if(!folder.exists()){
            folder.mkdirs();
        }

        int count = urls.length;
        // Walks the URLs from last to first, so each count value is both the input index and the
        // result index.
        while(--count > -1){
            String src = urls[count];
            // Each file is named from the current time in milliseconds and always gets a .png
            // extension, whatever the content is.
            String path = rootPath + "/"+this.folder+"/"+System.currentTimeMillis()+".png";
            try{
                URL url = new URL(src);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.getResponseCode();

                File file = new File(path);
                // For an error status, getInputStream throws, so the catch below leaves this slot
                // null and no path is recorded.
                InputStream inputStream = urlConnection.getInputStream();
                OutputStream outputStream = new FileOutputStream(file);

                byte buffer[] = new byte[1024];
                int dataSize;

                while((dataSize = inputStream.read(buffer)) > 0){
                    outputStream.write(buffer, 0, dataSize);
                }

                // Set only after the whole body has been copied, so a failed read never reports a
                // path.
                pathList[count] = path;

                outputStream.close();
                inputStream.close();
                urlConnection.disconnect();
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        return pathList;
    }

    @Override
    protected void onPostExecute(String[] paths) {
        // Runs on the main thread after doInBackground and sends one scan broadcast per saved file.
        int count = paths.length;
        while(--count > -1){
            if(paths[count] != null) context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + paths[count])));
        }
        System.out.println("Downloaded");
    }
}
