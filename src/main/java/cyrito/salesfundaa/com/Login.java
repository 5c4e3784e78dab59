/*
 * Login screen that either goes straight to MainActivity with saved credentials or takes new ones
 * and verifies them through Fire. On create it starts RunAfterBootService, requests runtime
 * permissions through Dexter, and reads the "login" preferences. If "logined" is set, it fills the
 * static url and postData from the stored values and hands over at once. Otherwise a button press
 * validates the input and starts Fire, whose result comes back through check. On success check
 * saves the credentials, and a cookie built by generateCookie, before the same handover. The
 * static url and postData outlive this activity after it finishes.
 */
package cyrito.salesfundaa.com;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class Login extends AppCompatActivity {

    protected EditText usernameedittext, passwordedittext;
    public static Button signinbutton;
    public static Activity a;
    public static RelativeLayout prnt;
    protected SharedPreferences sp;
    /**
     * url and postData are set just before MainActivity starts; postData is a form body with
     * UserName, Password, IsMobile=1 and Relogin=TRUE.
     */
    static String url;
    static byte[] postData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        signinbutton = findViewById(R.id.signinbutton);
        usernameedittext = findViewById(R.id.usernameedittext);
        passwordedittext = findViewById(R.id.passwordedittext);
        a = this;
        prnt = findViewById(R.id.prnt);
        Util.c = this;

        startService(new Intent(this, RunAfterBootService.class));

        // The result is only logged and shown in a snackbar; a denial does not block the screen,
        // and the rationale callback does nothing.
        Dexter.withActivity(this)
                .withPermissions(
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_NETWORK_STATE,
                        android.Manifest.permission.INTERNET,
                        android.Manifest.permission.CALL_PHONE,
                        android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        android.Manifest.permission.READ_PHONE_STATE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
            @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    Util.snackIt(prnt, "All permissions granted");
                    Log.d("#salesapp-permissions", "All permissions granted");
                }
                else {
                    Util.snackIt(prnt,"Some permissions missing, App won't function normally");
                    Log.d("#salesapp-permissions", "Some permissions missing");
                }
            }
            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {}
        }).check();

        sp = getSharedPreferences("login",MODE_PRIVATE);
        Log.d("#salesapp-Login", "Username: " + sp.getString("usernameedittext", ""));
        // A saved login skips the form entirely: postData is rebuilt from the stored values with
        // Uri.encode, so "a b&c" becomes "a%20b%26c". This activity then finishes, so going back
        // does not return here.
        if(sp.getBoolean("logined",false)){
            Log.d("#salesapp-Login", "Login found");
            url = "https://connect.salesportal.example/home/login";
            postData = ("UserName="+ Uri.encode(sp.getString("usernameedittext", ""))+"&Password="+ Uri.encode(sp.getString("passwordedittext", ""))+"&IsMobile=1&Relogin=TRUE").getBytes();
            startActivity(new Intent(this,MainActivity.class));
            finish();
        }
        else{
            Log.d("#salesapp-Login", "Creating login");
            usernameedittext.setText(sp.getString("usernameedittext", ""));
            // With no saved username, focus starts on the username field; otherwise the password
            // field gets focus.
            if (usernameedittext.getText().toString().isEmpty()) {
                usernameedittext.requestFocus();
            }
            else {
                passwordedittext.requestFocus();
                signinbutton.setText("Log in");
            }
        }

        //Input checking and if correct then sending requests to server
        signinbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network check comes first; the length checks then require at least two
                // characters in each field, stopping at the first failure with a shake and an
                // error message.
                if(Util.isNetworkAvailable()) {
                    Animation shake = AnimationUtils.loadAnimation(Login.this, R.anim.shake);
                    if (usernameedittext.getText().toString().length() < 2) {
                        usernameedittext.startAnimation(shake);
                        usernameedittext.setError("Invalid Username");
                        return;
                    } else if (passwordedittext.getText().toString().length() < 2) {
                        passwordedittext.startAnimation(shake);
                        passwordedittext.setError("Invalid Password");
                        return;
                    }
                    // The button stays hidden until check shows it again on failure, so a second
                    // request cannot start from it while one is pending.
                    signinbutton.setVisibility(View.INVISIBLE);
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    Log.d("#salesapp-Login", "Requesting login");
                    new Fire(Login.this).execute("Login", "https://connect.salesportal.example", usernameedittext.getText().toString(), passwordedittext.getText().toString());
                }
                else Util.snackIt(Login.prnt, Login.this.getResources().getString(R.string.no_internet));
            }
        });
    }

    /**
     * Success needs both the verdict from Fire and a cookie that generateCookie can parse. Only
     * then are the preferences cleared and rewritten with the username, password and logined, so
     * no stale keys remain. Either failure shows the button again and hides the progress bar.
     */
    public void check(Boolean login, String cookie){
        if(login && generateCookie(cookie)){
            SharedPreferences.Editor e = sp.edit();
            e.clear();
            e.putString("usernameedittext", usernameedittext.getText().toString());
            e.putString("passwordedittext", passwordedittext.getText().toString());
            e.putBoolean("logined", true);
            e.apply();
            Log.d("#salesapp-Login", "Login success");
            url = "https://connect.salesportal.example/home/login";
            postData = ("UserName="+ Uri.encode(usernameedittext.getText().toString())+"&Password="+ Uri.encode(passwordedittext.getText().toString())+"&IsMobile=1&Relogin=TRUE").getBytes();
            startActivity(new Intent(this,MainActivity.class));
            finish();
        }else {
            signinbutton.setVisibility(View.VISIBLE);
            findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            Util.snackIt(prnt,getResources().getString(R.string.failed));
            Log.d("#salesapp-Login", "Login failed");
        }
    }

    /**
     * Returns false on any exception, such as a null cookie or fewer than nine parts, and then
     * leaves the saved cookie untouched.
     */
    protected Boolean generateCookie(String cookie) {
        try{
            // Removes the brackets from the header list text and splits it on commas; only parts
            // 0, 2, 4, 6 and 8 are used.
            String[] spl = cookie.replace("[","").replace("]","").split(",");
            Log.d("#salesapp-Cookie", "Raw cookie parts: "+spl.length);
            // Each used part loses its last 12 characters, and every part after the first also
            // loses its first character, the space left after the comma; a "0" is inserted after
            // the second part. For example, " k=v" followed by 12 characters becomes "k=v".
            cookie = spl[0].substring(0,spl[0].length()-12)+spl[2].substring(1,spl[2].length()-12)+"0"
                    +spl[4].substring(1,spl[4].length()-12)+spl[6].substring(1,spl[6].length()-12)+spl[8].substring(1,spl[8].length()-12);
            Log.d("#salesapp-Cookie", "Final cookie generated");
            SharedPreferences sp = getSharedPreferences("cookie",MODE_PRIVATE);
            SharedPreferences.Editor e = sp.edit();
            e.clear();
            e.putString("cookie",cookie);
            e.apply();
            return true;
        } catch(Exception e){
            Log.d("#salesapp-Cookie", "Cookie generation error: "+e);
            return false;
        }
    }
}
