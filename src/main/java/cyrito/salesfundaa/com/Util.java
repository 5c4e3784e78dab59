/*
 * Static helpers that show a long Snackbar under a view and check connectivity through the Context
 * held in c.
 */
package cyrito.salesfundaa.com;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;
import android.view.View;

public class Util {

    public static Context c;

    public static void snackIt(View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    public static boolean isNetworkAvailable() {
        // c must be set before this is called, or this line throws NullPointerException.
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, so the result is false; the no-network test
        // depends on this.
        return info != null && info.isConnected();
    }
}
