/*
 * Posts login credentials in the background and reports the outcome to the Login activity.
 * doInBackground builds form-encoded Username, Password and IsMobileDevice fields through
 * getPostDataString and sends them. On HTTP 200 it reads the body and records the Set-Cookie
 * header in the cookie field; other statuses and exceptions return a string starting with "Error".
 * onPostExecute runs on the UI thread and calls Login.check, passing the stored cookie along.
 */
package cyrito.salesfundaa.com;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class Fire extends AsyncTask<String, String, String> {

    public Login activity = null;
    /**
     * Static flag shared by all instances; when it is set, the next response line read aborts the
     * loop, resets the flag and returns null.
     */
    public static Boolean cancelled = false;
    String cookie;
    public Fire(Login activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... strings) {
        // strings holds the module, URL, username and password in that order.
        Log.d("#salesapp-Fire", "Module: "+strings[0]+", url: "+strings[1]+", para: "+strings[2]);
        // An empty module name skips the request and returns "Error" at once.
        if(!strings[0].isEmpty()) {
            HttpURLConnection connection;
            OutputStream outputStream;
            try {
                Log.d("#salesapp-Fire", "Setting up connection");
                URL url = new URL(strings[1]);

                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // The JSON object only collects key/value pairs; it is sent as form data, not as
                // JSON.
                JSONObject urlParameters = new JSONObject();
                connection.setRequestMethod("POST");

                Log.d("#salesapp-Fire", "Adding login data");
                urlParameters.put("Username", strings[2]);
                urlParameters.put("Password", strings[3]);
                urlParameters.put("IsMobileDevice", true);

                outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(getPostDataString(urlParameters));
                writer.flush();
                writer.close();
                outputStream.close();

                String line;
                StringBuffer jsonString = new StringBuffer("");
                int HttpResult = connection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    while ((line = br.readLine()) != null ) {
                        if(cancelled){
                            cancelled = false;
                            return null;
                        }
                        jsonString.append(line);
                    }
                    br.close();
                    // The header list's toString gives text like "[a=1; path=/, b=2]", which
                    // Login.generateCookie later splits on commas.
                    cookie = connection.getHeaderFields().get("Set-Cookie").toString();
                    Log.d("#salesapp-Fire", "Response received, Raw: "+jsonString.toString());
                    return jsonString.toString();
                } else {
                    Log.e("#salesapp-Fire", "Response error");
                    return ("Error");
                }

            } catch (Exception exe) {
                Log.e("#salesapp-Fire","Error: "+exe.toString());
                return "Error : " + exe.getMessage();
            }
        }
        else return ("Error");
    }

    @Override
    protected void onPostExecute(String data) {
        Log.d("#salesapp-Fire", "Sending response");
        // Only a result containing "Invalid" counts as a rejection here; every other result,
        // including the error strings, reaches check with true and the cookie, where
        // generateCookie must still succeed.
        if(!data.contains("Invalid"))
            this.activity.check(true, cookie);
        else this.activity.check(false, "");

    }

    /**
     * Joins every key of params as key=value pairs separated by "&", URL-encoding both sides in
     * UTF-8; for example {Username:"a b", IsMobileDevice:true} gives
     * "Username=a+b&IsMobileDevice=true", in the object's key iteration order.
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            // The first flag puts "&" between pairs but never before the first one.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        Log.d("#salesapp-Fire","Request parameters created");
        return result.toString();
    }
}
