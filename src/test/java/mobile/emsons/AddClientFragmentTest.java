/*
 * Drives the New Client form inside AddViewsActivity against FakeService. Each test opens a fresh
 * activity after a session is saved, so the form sends token "tok-1" and user "7". The server is
 * stopped after each test, so the next test can bind the same port. The tests cover the order of
 * the field checks, the posted parameters, refused and failed saves, the permission and picker
 * path for an attachment, the other shortcut labels, the AutoSuggestAdapter filter and
 * clearApplicationData.
 */
package mobile.emsons;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import mobile.emsons.Adapter.AutoSuggestAdapter;
import mobile.emsons.Fragment.AddClientFragment;
import mobile.emsons.Utility.AllUrls;
import mobile.emsons.Utility.Controller;
import mobile.emsons.View.AddViewsActivity;

import static mobile.emsons.FakeService.alertMessage;
import static mobile.emsons.FakeService.await;
import static mobile.emsons.FakeService.awaitAlert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddClientFragmentTest {
    /**
     * Parallel arrays: REQUIRED[i] is filled with VALID[i], and their order is the order in which
     * the form's checks run, which the first test relies on.
     */
    static final int[] REQUIRED = {R.id.editext_fname, R.id.editext_lname, R.id.editext_companyname, R.id.editext_email, R.id.editext_mobile};
    static final String[] VALID = {"Ravi", "Kumar", "Lotus Traders", "ravi@lotus.in", "9876543210"};

    FakeService service;
    AddViewsActivity activity;

    @Before
    public void setUp() throws Exception {
        service = new FakeService();
        // The session is saved before the activity is built, so the form finds it.
        FakeService.saveSession();
        activity = open("New Client");
    }

    @After
    public void tearDown() {
        service.close();
    }

    static AddViewsActivity open(String label) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddViewsActivity.class).putExtra("fragment", label);
        // setup() takes the activity through create, start and resume, so the New Client
        // fragment's views exist when this returns.
        return Robolectric.buildActivity(AddViewsActivity.class, intent).setup().get();
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    void fillValid() {
        for (int i = 0; i < REQUIRED.length; i++) {
            type(REQUIRED[i], VALID[i]);
        }
    }

    @Test
    public void eachCheckStopsAtItsFirstFailingFieldAndSendsNothing() throws Exception {
        // One message for each entry of REQUIRED, in the same order.
        String[] messages = {"Enter First Name", "Enter Last Name", "Enter Company Name", "Enter Valid Email Address", "Enter Valid Mobile Number"};
        for (int i = 0; i < REQUIRED.length; i++) {
            // Each click fails on field i because fields 0 to i-1 were filled in earlier rounds;
            // the alert appears at once, so no waiting is needed.
            activity.findViewById(R.id.btn_save).performClick();
            assertEquals(messages[i], alertMessage());
            type(REQUIRED[i], VALID[i]);
        }
        // With every other field valid, these two cases show that "ravi@lotus" as the email and a
        // nine-digit mobile number are still refused.
        type(R.id.editext_email, "ravi@lotus");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Enter Valid Email Address", alertMessage());
        type(R.id.editext_email, VALID[3]);
        type(R.id.editext_mobile, "987654321");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("Enter Valid Mobile Number", alertMessage());
        // Gives any request that was queued time to reach the server before the check that none
        // arrived.
        Thread.sleep(200);
        assertTrue(service.requests.isEmpty());
    }

    @Test
    public void aValidFormPostsItsFieldsShowsTheMsgAndCloses() {
        service.reply(AllUrls.ADD_CONTACT, "{\"n\":\"1\",\"Msg\":\"Client added successfully\"}");
        fillValid();
        // The padded city checks trimming: " Pune " is expected to arrive as "Pune".
        type(R.id.editext_city, " Pune ");
        activity.findViewById(R.id.btn_save).performClick();
        Map<String, String> sent = service.last(AllUrls.ADD_CONTACT);
        // last only waits for the request; this runs the main looper until the reply is delivered
        // and the form closes the activity.
        await(activity::isFinishing);
        assertEquals("Client added successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("tok-1", sent.get("Token"));
        assertEquals("7", sent.get("EntryBy"));
        assertEquals("Ravi", sent.get("FirstName"));
        assertEquals("ravi@lotus.in", sent.get("Email"));
        assertEquals("9876543210", sent.get("MobileNumber"));
        assertEquals("Pune", sent.get("City"));
        // No file was picked, so Attachment is sent as an empty string.
        assertEquals("", sent.get("Attachment"));
        assertEquals("20", sent.get("UserType"));
    }

    @Test
    public void aRefusalShowsTheMsgAndKeepsTheFormUntilClose() {
        service.reply(AllUrls.ADD_CONTACT, "{\"n\":\"0\",\"Msg\":\"A contact with this email already exists\"}");
        fillValid();
        activity.findViewById(R.id.btn_save).performClick();
        awaitAlert("A contact with this email already exists");
        assertFalse(activity.isFinishing());
        // relative_addmeeting holds the form, which is still shown after a refusal.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relative_addmeeting).getVisibility());
        // btn_close finishes the host activity.
        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMissingPermissionIsAskedForBeforeThePicker() {
        // Robolectric grants no permissions by default, so this click has to request them.
        activity.findViewById(R.id.btn_choose_file).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, asked.requestedPermissions);
        // The only activity started is the system's permission request, not the picker
        assertFalse(Intent.ACTION_CHOOSER.equals(shadowOf(activity).getNextStartedActivityForResult().intent.getAction()));
        // Once the permission intent has been taken, nothing else is queued, so the picker was not
        // started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Reads the picked image as the framework does, where Robolectric would make one up. */
    @Implements(MediaStore.Images.Media.class)
    public static class ReadingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // try-with-resources closes the stream; an IOException from opening the URI propagates
            // to the caller, as it does from the framework's method.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    void pick(Uri image) {
        // Granted first so that the click goes straight to the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        activity.findViewById(R.id.btn_choose_file).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // Delivers the picked URI as a successful result for the chooser's request.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
    }

    @Test
    public void aPickedImageIsSentAsBase64UnderAttachment() {
        Uri image = Uri.parse("content://media/external/images/media/42");
        // Three bytes that are not an image; with the default shadow, getBitmap still returns a
        // bitmap, so the attachment is not empty.
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        pick(image);
        String name = ((TextView) activity.findViewById(R.id.txt_file_name)).getText().toString();
        // The shown file name is digits followed by "_attachment.jpg", and the same name is
        // expected under ispara1.
        assertTrue(name, name.matches("\\d+_attachment\\.jpg"));

        service.reply(AllUrls.ADD_CONTACT, "{\"n\":\"1\",\"Msg\":\"Client added successfully\"}");
        fillValid();
        activity.findViewById(R.id.btn_save).performClick();
        Map<String, String> sent = service.last(AllUrls.ADD_CONTACT);
        assertEquals(name, sent.get("ispara1"));
        assertTrue(Base64.decode(sent.get("Attachment"), Base64.DEFAULT).length > 0);
    }

    @Test
    @Config(shadows = ReadingMedia.class)
    public void aPickedImageThatCanNoLongerBeReadShowsCatchErrorAndBringsBackTheForm() throws Exception {
        // Nothing is ever written to this path in the cache directory, so under ReadingMedia the
        // image cannot be read. After save, the test expects CATCH_ERROR, the form shown, the
        // progress bar gone and no request sent.
        pick(Uri.fromFile(new File(activity.getCacheDir(), "removed.jpg")));
        fillValid();
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(Controller.CATCH_ERROR, alertMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relative_addmeeting).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        Thread.sleep(200);
        assertTrue(service.requests.isEmpty());
    }

    @Test
    public void theOtherShortcutsOpenTitledAndEmptyAndUpCloses() {
        // A second activity opened next to the one from setUp, so both labels are checked side by
        // side.
        AddViewsActivity quote = open("New Quote");
        assertEquals("New Quote", quote.getSupportActionBar().getTitle());
        assertNull(quote.getSupportFragmentManager().findFragmentById(R.id.frame));
        assertEquals("New Client", activity.getSupportActionBar().getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof AddClientFragment);
        // android.R.id.home is the toolbar's up arrow.
        shadowOf(quote).clickMenuItem(android.R.id.home);
        assertTrue(quote.isFinishing());
    }

    @Test
    public void autoSuggestFilterPublishesTheWholeListForAnyTextAndNothingForNull() {
        // Built directly on the activity, outside the form, to test the filter alone.
        AutoSuggestAdapter adapter = new AutoSuggestAdapter(activity, android.R.layout.simple_list_item_1);
        adapter.setData(Arrays.asList("Lotus Traders", "Nova Pharma"));
        final int[] changed = new int[2];
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0]++;
            }

            @Override
            public void onInvalidated() {
                changed[1]++;
            }
        });
        // "zz" matches neither name, yet both are kept, because the filter publishes the whole
        // list. Filtering runs on a worker thread and its result is published through the main
        // looper, hence the await.
        adapter.getFilter().filter("zz");
        await(() -> changed[0] == 1);
        assertEquals(2, adapter.getCount());
        assertEquals("Nova Pharma", adapter.getItem(1));
        // A null constraint ends in onInvalidated rather than onChanged.
        adapter.getFilter().filter(null);
        await(() -> changed[1] == 1);
    }

    @Test
    public void clearApplicationDataDeletesOnlyCacheAndCodeCache() throws Exception {
        // The parent of the cache directory is the app's data directory.
        File data = activity.getCacheDir().getParentFile();
        File[] dirs = {new File(data, "cache/images"), new File(data, "code_cache"), new File(data, "files")};
        for (File dir : dirs) {
            // mkdirs returns false when the directory already exists, so isDirectory accepts that
            // case.
            assertTrue(dir.mkdirs() || dir.isDirectory());
            assertTrue(new File(dir, "a.txt").createNewFile());
        }
        ((AddClientFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame)).clearApplicationData();
        // The whole cache directory is gone, not only its contents, while files and its a.txt are
        // left in place.
        assertFalse(new File(data, "cache").exists());
        assertFalse(dirs[1].exists());
        assertTrue(new File(dirs[2], "a.txt").exists());
    }
}
