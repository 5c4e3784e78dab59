/*
 * Robolectric tests that drive the app from launch: permission reporting through Dexter, signing
 * in against a local PortalStub, the saved-login relogin path, and downloads through MainActivity
 * and FileDownloader. setUp starts one stub for the whole JVM and sends every https URL to it,
 * grants every permission the manifest requests, and makes AsyncTasks run inline. The helpers then
 * idle the main looper so posted results, Snackbars and started activities can be checked directly
 * after each action.
 */
package cyrito.salesfundaa.com;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Arrays;

import portal.PortalStub;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SalesAppTest {

    private static final String PORTAL = "https://connect.salesportal.example";
    private static final String PASSWORD = "se&cret 1";
    private static final String RELOGIN = PORTAL + "/home/login";
    /**
     * The relogin form the app must build: the password is URL-encoded, so "se&cret 1" becomes
     * se%26cret%201, with a space as %20 rather than +.
     */
    private static final String RELOGIN_DATA = "UserName=agent&Password=se%26cret%201&IsMobile=1&Relogin=TRUE";
    /**
     * These bytes are served by the stub as report.pdf and compared byte for byte after the
     * download test.
     */
    private static final byte[] REPORT = "%PDF-1.4 report".getBytes();
    private static PortalStub portal;
    private Application app;
    private String[] permissions;

    @Before
    public void setUp() throws Exception {
        // portal is static and created once, because URL.setURLStreamHandlerFactory throws an
        // Error if it is called a second time in the same JVM.
        if (portal == null) {
            // The portal's address stays in the code: every https request goes to the stand-in instead
            File files = Files.createTempDirectory("portal").toFile();
            Files.write(new File(files, "report.pdf").toPath(), REPORT);
            portal = new PortalStub("agent", PASSWORD, files);
            // Returning null for every protocol but https keeps the default handlers; the http URL
            // opened below relies on this, and handling it here would loop back into this factory.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", portal.port(), url.getFile()).openConnection();
                }
            });
        }
        app = RuntimeEnvironment.getApplication();
        // The permissions the manifest requests; they are granted here for every test and denied
        // again in deniedPermissionsAreReported.
        permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        // AsyncTask work runs on the calling thread, so a task has finished when execute returns
        // and only its posted results wait for the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Login launch() {
        // Starts Login through the launcher intent, so the test also checks that Login is the
        // launch activity; setup runs it through create, start and resume.
        return Robolectric.buildActivity(Login.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    private static String snack(Activity activity) {
        // The Snackbar appears only after the main looper runs what was posted; null means no
        // Snackbar was shown.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static void signIn(Login login, String username, String password) {
        ((EditText) login.findViewById(R.id.usernameedittext)).setText(username);
        ((EditText) login.findViewById(R.id.passwordedittext)).setText(password);
        login.findViewById(R.id.signinbutton).performClick();
        // Idling after the click lets everything the click posted to the main thread run before
        // the test checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // one or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpensMain(Activity login) {
        assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        // Both a fresh sign-in and a saved login must leave Login's static fields set to the
        // relogin URL and form.
        assertEquals(RELOGIN, Login.url);
        assertEquals(RELOGIN_DATA, new String(Login.postData));
    }

    private static WebView webView(Activity activity) {
        // MainActivity sets the WebView as its whole content view, so it is the first child of
        // android.R.id.content.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void openingStartsTheServiceAndReportsGrantedPermissions() throws Exception {
        Login login = launch();
        assertEquals("All permissions granted", snack(login));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RunAfterBootService.class.getName(), service.getComponent().getClassName());
        // getServiceInfo throws NameNotFoundException if the service is not declared in the
        // manifest, so this line checks the declaration.
        app.getPackageManager().getServiceInfo(service.getComponent(), 0);
    }

    @Test
    public void deniedPermissionsAreReported() {
        shadowOf(app).denyPermissions(permissions);
        Login login = launch();
        // With permissions denied, Dexter starts its own activity to ask for them; the test builds
        // that activity from the started intent and answers every request with denied.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, started(login)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals("Some permissions missing, App won't function normally", snack(login));
    }

    @Test
    public void signingInSavesTheLoginAndOpensThePortal() {
        Login login = launch();
        signIn(login, "agent", PASSWORD);
        assertOpensMain(login);
        SharedPreferences saved = login.getSharedPreferences("login", MODE_PRIVATE);
        assertEquals("agent", saved.getString("usernameedittext", null));
        assertEquals(PASSWORD, saved.getString("passwordedittext", null));
        assertTrue(saved.getBoolean("logined", false));
        String cookie = login.getSharedPreferences("cookie", MODE_PRIVATE).getString("cookie", "");
        // The saved cookie must hold the five Session cookies the stub sets, each with a
        // 36-character UUID value and without the expires and path parts, in exactly this layout.
        assertTrue(cookie, cookie.matches("(Session\\d=[-0-9a-f]{36};){2}0(Session\\d=[-0-9a-f]{36};){3}"));
    }

    @Test
    public void aWrongPasswordGivesTheButtonBack() {
        Login login = launch();
        // The stub answers a wrong password with 200 and no cookies, so the app has to notice the
        // failure without an error status.
        signIn(login, "agent", "wrong");
        assertNull(started(login));
        assertEquals(View.VISIBLE, login.findViewById(R.id.signinbutton).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.progressBar).getVisibility());
        assertEquals(login.getString(R.string.failed), snack(login));
        assertFalse(login.getSharedPreferences("login", MODE_PRIVATE).getBoolean("logined", false));
    }

    @Test
    public void shortInputOrNoNetworkSendsNothing() {
        Login login = launch();
        // A one-letter username, then a one-letter password, must each be refused with a field
        // error before anything is sent.
        signIn(login, "a", "secret");
        assertEquals("Invalid Username", ((EditText) login.findViewById(R.id.usernameedittext)).getError().toString());
        signIn(login, "agent", "s");
        assertEquals("Invalid Password", ((EditText) login.findViewById(R.id.passwordedittext)).getError().toString());
        // A null active network makes Util.isNetworkAvailable return false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        signIn(login, "agent", PASSWORD);
        assertEquals(login.getString(R.string.no_internet), snack(login));
        assertEquals(View.VISIBLE, login.findViewById(R.id.signinbutton).getVisibility());
        assertNull(started(login));
    }

    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            posted = url + " " + new String(postData);
        }
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void comingBackLoggedInOpensThePortalAtTheReloginUrl() {
        // commit writes synchronously, so the saved login is in place before Login reads it at
        // launch.
        app.getSharedPreferences("login", MODE_PRIVATE).edit().putString("usernameedittext", "agent")
                .putString("passwordedittext", PASSWORD).putBoolean("logined", true).commit();
        Login login = launch();
        // peek leaves the intent in the queue, because assertOpensMain still needs to take it with
        // started.
        Intent main = shadowOf(login).peekNextStartedActivity();
        assertOpensMain(login);
        WebView web = webView(Robolectric.buildActivity(MainActivity.class, main).setup().get());
        // Proves that MainActivity posts the relogin form to the relogin URL.
        assertEquals(RELOGIN + " " + RELOGIN_DATA, ((PostingWebView) Shadow.extract(web)).posted);
    }

    @Test
    public void comingBackWithASavedNameAsksForThePassword() {
        // Only the name is saved and logined stays at its default of false, so Login must stay on
        // the form.
        app.getSharedPreferences("login", MODE_PRIVATE).edit().putString("usernameedittext", "agent").commit();
        Login login = launch();
        assertNull(started(login));
        assertEquals("agent", ((EditText) login.findViewById(R.id.usernameedittext)).getText().toString());
        assertTrue(login.findViewById(R.id.passwordedittext).isFocused());
        assertEquals("Log in", ((Button) login.findViewById(R.id.signinbutton)).getText().toString());
    }

    @Test
    public void aDownloadIsSavedAndOfferedToOpen() throws IOException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls the listener the way WebView would; the guessed file name here is report.pdf,
        // taken from the Content-Disposition header.
        shadowOf(webView(main)).getDownloadListener().onDownloadStart(PORTAL + "/report.pdf", "WebView",
                "attachment; filename=\"report.pdf\"", "application/pdf", REPORT.length);
        // Idling delivers the finished task's results, which save the file and start the "Open
        // File" chooser.
        shadowOf(Looper.getMainLooper()).idle();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        assertArrayEquals(REPORT, Files.readAllBytes(saved.toPath()));
        Intent chooser = started(main);
        assertEquals("Open File", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(saved), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void aNameLeavingTheDownloadsFolderIsRefused() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Passes a name that climbs out of Downloads directly to FileDownloader, skipping the name
        // guessing in MainActivity.
        new FileDownloader().execute(PORTAL + "/report.pdf", "../report.pdf");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "../report.pdf").exists());
        assertNull(started(main));
    }
}
