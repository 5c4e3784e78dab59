/*
 * Shows the portal in a WebView that fills the activity, opening it with a POST of the URL and
 * form data Login left in its static fields, and hands each download the page starts to a
 * FileDownloader task.
 */
package cyrito.salesfundaa.com;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends AppCompatActivity {

    public static Activity a;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static field always points at the most recently created instance of this activity.
        a = this;
        WebView web = new WebView(this);
        setContentView(web);
        //Keeping the portal's pages inside the app and handing its downloads to FileDownloader
        web.setWebViewClient(new WebViewClient());
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                new FileDownloader().execute(url, URLUtil.guessFileName(url, contentDisposition, mimetype));
            }
        });
        Log.d("#salesapp-WebView", "Loading portal");
        // Login.url and Login.postData are read here, so Login must set them before it starts this
        // activity.
        web.postUrl(Login.url, Login.postData);
    }
}
