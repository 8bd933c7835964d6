/*
 * Checks the sign-in screen against FakeService: the launcher entry, a successful sign-in with its
 * posted fields and saved session, blank fields, and a refused sign-in. Each test starts the
 * server before the activity and stops it afterward. No session is saved beforehand, because the
 * screen writes one itself.
 */
package mobile.emsons;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import mobile.emsons.Utility.AllUrls;
import mobile.emsons.Utility.Controller;
import mobile.emsons.View.LoginActivity;

import static mobile.emsons.FakeService.alertMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    FakeService service;
    LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        service = new FakeService();
        // setupActivity runs create through resume, so the button's listener is attached.
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    @After
    public void tearDown() {
        service.close();
    }

    /**
     * Fills both fields and clicks. Validation alerts appear synchronously, while a request that
     * was sent needs await or last.
     */
    void signIn(String user, String password) {
        ((EditText) activity.findViewById(R.id.editext_username)).setText(user);
        ((EditText) activity.findViewById(R.id.editext_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void theLauncherOpensTheSignInScreen() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("mobile.emsons");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly one activity answers the launcher intent, and it is LoginActivity.
        assertEquals(1, found.size());
        assertEquals(LoginActivity.class.getName(), found.get(0).activityInfo.name);
    }

    @Test
    public void signInSavesTheSessionAndOpensMainActivity() {
        service.reply(AllUrls.LOGIN, "{\"n\":\"1\",\"Token\":\"tok-1\",\"UserID\":\"7\",\"Name\":\"Asha\"}");
        signIn("asha", "secret");
        Map<String, String> sent = service.last(AllUrls.LOGIN);
        assertEquals("asha", sent.get("UserName"));
        assertEquals("secret", sent.get("Password"));
        assertEquals(AllUrls.ANDROID_DEVICE_TYPE, sent.get("DeviceType"));
        // Runs the main looper until the reply is delivered and the screen finishes; the session
        // is read only after that.
        FakeService.await(activity::isFinishing);

        SharedPreferences session = activity.getSharedPreferences(Controller.SESSION_CONSTANT, Context.MODE_PRIVATE);
        assertEquals("tok-1", session.getString(Controller.USER_TOKEN, ""));
        assertEquals("7", session.getString(Controller.USER_ID, ""));
        assertEquals("Asha", session.getString(Controller.USER_NAME, ""));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyFieldShowsItsAlertAndSendsNothing() {
        // A single space is blank once trimmed.
        signIn(" ", "secret");
        assertEquals("Enter User Name", alertMessage());
        signIn("asha", "");
        assertEquals("Enter Password", alertMessage());
        // Both clicks stopped at a field check, so nothing could have been queued.
        assertTrue(service.requests.isEmpty());
    }

    @Test
    public void aRefusedSignInShowsTheRepliesMsg() {
        service.reply(AllUrls.LOGIN, "{\"n\":\"0\",\"Msg\":\"Invalid user name or password\"}");
        signIn("asha", "wrong");
        FakeService.awaitAlert("Invalid user name or password");
        // No activity was started, so the user stays on the sign-in screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
