/*
 * Downloads a file in the background into the public Downloads folder and then offers a chooser to
 * open it as a PDF. doInBackground takes a URL and a file name, refuses names that resolve outside
 * that folder, prepares a view intent in the shared target field, and streams the response body to
 * disk through downloadFile. onPostExecute then runs on the UI thread and starts the chooser only
 * if target is still set, since any failure clears it.
 */
package cyrito.salesfundaa.com;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader extends AsyncTask<String ,Void ,Void> {
    /**
     * Each read fills at most this array of 1024*1024*5 = 5,242,880 bytes, allocated once per
     * download.
     */
    private static final int  BUFFER_SIZE = 1024 * 1024 * 5;
    /**
     * Set in doInBackground and read in onPostExecute; null means there is nothing to open,
     * because the name was refused or the download failed.
     */
    Intent target;
    public static boolean downloadFile(String fileUrl, File directory){
        HttpURLConnection connection = null;
        try {
            Log.d("#salesapp-WebView", "Working for download");

            URL url = new URL(fileUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.connect();
            connection.getContentLength();
            // Both streams close when this block ends, even on error; any exception reaches the
            // catch below and yields false, and a partly written or empty file stays on disk.
            try (InputStream is = connection.getInputStream();
                 FileOutputStream fos = new FileOutputStream(directory)) {
                int inByte;
                byte[] buffer = new byte[BUFFER_SIZE];
                // Copies until read returns -1 at end of stream, writing only the bytes actually
                // read.
                while ((inByte = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, inByte);
                }
            }
            Log.d("#salesapp-WebView", "File saved");
            return true;
        }
        catch(Exception e) {
            Log.d("#salesapp-WebView", "Error: " + e);
            return false;
        }
        finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        String url = params[0];
        String filename = params[1];
        Log.d("#salesapp-WebView", "Downloading file from "+ params[0]+" named "+params[1]);
        String extStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        File folder = new File(extStorageDirectory);
        folder.mkdir();
        File file = new File(folder, filename);
        // Canonical paths resolve ".." and links, so a name like "../x.pdf" ends up outside
        // Downloads and is refused before any file is created; target stays null, so nothing is
        // opened.
        if (!isInsideFolder(folder, file)) {
            Log.d("#salesapp-WebView", "Error: invalid file name " + filename);
            return null;
        }

        target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(Uri.fromFile(file), "application/pdf");
        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            // A failure here is only printed; the FileOutputStream in downloadFile creates or
            // truncates the file anyway.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!downloadFile(url, file)) {
            target = null;
        }
        return null;
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Appending the separator stops a sibling such as "/sdcard/Download2/f" from matching
            // the base "/sdcard/Download"; an IOException during canonicalization counts as
            // outside.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Void dummy) {
        super.onPostExecute(dummy);
        if (target == null) {
            return;
        }

        // Any exception from starting the chooser, such as no app handling the intent, is
        // swallowed.
        Intent chooser = Intent.createChooser(target, "Open File");
        try {
            MainActivity.a.startActivity(chooser);
        } catch (Exception e){}
    }
}
