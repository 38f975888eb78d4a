/*
 * Plays a user-started connection to a hotspot behind the stub's CG captive portal and answers the
 * portal's captcha over plain HTTP. After the link comes up, the test waits for the
 * captcha-pending status. It then builds CaptchaActivity from the intent saved in the service's
 * notification and reads the URL that the activity's WebView loaded. A wrong answer must get 403
 * and no connected status. The test then fetches the page, solves its sum and posts the right
 * answer, which must get 200, the connected status and a finishing activity.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.autoconnect.WifiNetwork;
import app.connectivity.profile.CredentialStore;
import com.pridevo.unifi.CaptchaActivity;
import com.pridevo.unifi.service.ConnectionService;

/**
 * The CG gateway asks for a captcha before the login: the app's captcha notification
 * opens the gateway's captcha page; a wrong answer is refused, the right one lets the login go on
 * to connected and closes the page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesCaptchaTest {
    /**
     * Statuses are matched as "status/type" strings, so the captcha wait looks for "115/2".
     */
    private static final int USER_CONN = 2, CAPTCHA_PENDING = 115;
    private final SdkPlayer os = new SdkPlayer();

    @Before
    public void setUp() throws Exception {
        os.start();
    }

    @After
    public void tearDown() throws Exception {
        os.stop();
    }

    @Test
    public void gatewayCaptchaRefusesAWrongAnswerThenTheLoginGoesOn() throws Exception {
        // The captcha notification is read through this service's NotificationManager, so the
        // service must exist before the captcha step.
        ConnectionService service = Robolectric.buildService(ConnectionService.class).create().get();
        CredentialStore.getInstance(os.context).setCredentials("", "gisuser", "portal.example", true);
        CredentialStore.getInstance(os.context).setPassword("portal123");
        // The portal flavour is switched before the link comes up, so the login that follows meets
        // the captcha.
        os.stub.setCaptivePortal("cg");
        os.configure("Local CG Hotspot");
        os.scan("Local CG Hotspot");
        WifiNetwork cg = os.waitForListed("Local CG Hotspot");
        os.associated("Local CG Hotspot");

        assertTrue(AppServices.getConnectionManager().connect(cg));
        os.linkUp("Local CG Hotspot");
        SdkPlayer.waitFor(new Callable<Boolean>() { public Boolean call() { return os.statuses.contains(CAPTCHA_PENDING + "/" + USER_CONN); } });

        // the notification opens the captcha screen on the gateway's captcha page
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow returns the Intent saved in the notification's content PendingIntent, so the
        // activity starts as a tap on the notification would start it.
        CaptchaActivity screen = Robolectric.buildActivity(CaptchaActivity.class,
                shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntent()).setup().get();
        // The WebView is taken as the first child of the content frame, so this lookup relies on
        // the activity setting it directly as its content view.
        WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        String captchaUrl = shadowOf(page).getLastLoadedUrl();
        assertTrue(captchaUrl, captchaUrl.startsWith(os.stub.baseUrl() + "/portal/cg/captcha?id="));

        // The id is everything after the first "id=" in the URL: for a URL ending in
        // captcha?id=abc the form becomes "id=abc&answer=", and the answer is appended to it.
        String form = "id=" + captchaUrl.substring(captchaUrl.indexOf("id=") + 3) + "&answer=";
        assertEquals(403, post(os.stub.baseUrl() + "/portal/cg/captcha", form + "0"));
        // Gives the app time to react to the refusal before checking that it did not connect
        // anyway.
        SdkPlayer.idle(20);
        assertFalse(os.statuses.toString(), os.statuses.contains(SdkPlayer.CONNECTED + "/" + USER_CONN));
        // The page holds a sum such as "What is 3 + 4?"; its two operands are added, here giving
        // 7, and the total is sent as the answer.
        Matcher sum = Pattern.compile("What is (\\d+) \\+ (\\d+)\\?").matcher(get(captchaUrl));
        assertTrue(sum.find());
        assertEquals(200, post(os.stub.baseUrl() + "/portal/cg/captcha",
                form + (Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2)))));

        SdkPlayer.waitFor(new Callable<Boolean>() { public Boolean call() { return os.statuses.contains(SdkPlayer.CONNECTED + "/" + USER_CONN); } });
        // A successful login must also close the captcha screen.
        assertTrue(screen.isFinishing());
    }

    /**
     * Reads the whole response body as UTF-8.
     */
    private static String get(String url) throws Exception {
        return new String(new URL(url).openConnection().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * setDoOutput makes HttpURLConnection send a POST with the form as its body; getResponseCode
     * returns a 403 as a number instead of throwing, so the wrong-answer case can be asserted.
     */
    private static int post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }
}
