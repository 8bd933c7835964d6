/*
 * Checks MainActivity and its DashboardFragment against FakeService, using the session from
 * saveSession. start sets the dashboard reply before the activity is built, since the counts
 * request goes out during start-up, and then waits until scrollView is visible. The tests cover
 * the navigation drawer, the greeting and counts, and missing, refused, empty and malformed
 * replies. They also cover the offline path, the add sheet and its shortcuts, logout accepted and
 * refused, replies that land after the screen is gone, and the fragment hosted on its own.
 */
package mobile.emsons;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import mobile.emsons.Fragment.DashboardFragment;
import mobile.emsons.Utility.AllUrls;
import mobile.emsons.Utility.Controller;
import mobile.emsons.View.AddViewsActivity;
import mobile.emsons.View.LoginActivity;
import mobile.emsons.View.OrderListingActivity;

import static mobile.emsons.FakeService.alertMessage;
import static mobile.emsons.FakeService.await;
import static mobile.emsons.FakeService.awaitAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Listed in the order of the COUNTS fields, whose values run from 11 to 18, so index i expects
     * 11 + i.
     */
    static final int[] COUNT_IDS = {R.id.txt_no_client, R.id.txt_pending_quotes, R.id.txt_pending_samples,
            R.id.txt_pending_client_registration, R.id.txt_pending_vendor, R.id.txt_pending_order,
            R.id.txt_pending_advance, R.id.txt_pending_collection};
    /**
     * NoOfClientCount is a JSON number and the others are strings, so both forms are expected to
     * show as text.
     */
    static final String COUNTS = "{\"n\":\"1\",\"NoOfClientCount\":11,\"PendingQuoteCount\":\"12\",\"PendingSampleCount\":\"13\","
            + "\"PendingClientRegisCount\":\"14\",\"PendingVendorCount\":\"15\",\"PendingOrderCount\":\"16\","
            + "\"PendingAdvanceCount\":\"17\",\"PendingCollectionCount\":\"18\"}";

    FakeService service;

    @Before
    public void setUp() throws Exception {
        service = new FakeService();
        FakeService.saveSession();
    }

    @After
    public void tearDown() {
        service.close();
    }

    MainActivity start(String dashboard) {
        service.reply(AllUrls.DASHBOARD, dashboard);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The dashboard counts as loaded once scrollView becomes visible.
        await(() -> activity.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        return activity;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets animations run for this many milliseconds of the main looper's clock. */
    static void settle(long millis) {
        // idleFor advances the paused looper's clock by the duration and runs the tasks that come
        // due along the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void confirmYes() {
        // Clicks the positive button of the latest dialog, which in these tests is the logout
        // confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theDrawerListsTheHeadingsKeepsOneGroupOpenAndBackClosesItFirst() {
        MainActivity activity = start(COUNTS);
        assertEquals("App Version: v1.0", text(activity, R.id.VersionName));
        ExpandableListView menu = activity.findViewById(R.id.navigationMenu);
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        // 12 top-level headings, so index 11 is the last one.
        assertEquals(12, adapter.getGroupCount());
        assertEquals("Employees", adapter.getGroup(11));
        assertEquals(7, adapter.getChildrenCount(1));
        // Child 0 of group 0 has its sub-menu label hidden.
        View dash = adapter.getChildView(0, 0, true, null, menu);
        assertEquals(View.GONE, dash.findViewById(R.id.subMenuNames).getVisibility());
        // dash is passed back in as the recycled view, so this also checks that a reused row is
        // bound with its own text.
        assertEquals("Meetings", ((TextView) adapter.getChildView(1, 0, false, dash, menu).findViewById(R.id.subMenuNames)).getText());

        // Opening group 3 collapses group 1, so only one group stays open at a time.
        menu.expandGroup(1);
        menu.expandGroup(3);
        assertFalse(menu.isGroupExpanded(1));
        assertTrue(menu.isGroupExpanded(3));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // The close is animated; each pass advances 20 ms and calls computeScroll to step the
        // drawer's drag animation, for at most 50 passes, i.e. one second.
        for (int frame = 0; frame < 50 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            settle(20);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closed the drawer; the second finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDashboardGreetsTheUserAndShowsTheServicesCounts() {
        MainActivity activity = start(COUNTS);
        // The greeting uses the session name Asha.
        assertEquals("Hello Asha", text(activity, R.id.txt_username));
        for (int i = 0; i < COUNT_IDS.length; i++) {
            assertEquals(String.valueOf(11 + i), text(activity, COUNT_IDS[i]));
        }
        // FakeService merges the query and the form body, so these two are found wherever the
        // screen puts them.
        assertEquals("tok-1", service.last(AllUrls.DASHBOARD).get("Token"));
        assertEquals(AllUrls.ANDROID_DEVICE_TYPE, service.last(AllUrls.DASHBOARD).get("DeviceType"));
    }

    @Test
    public void aMissingOrNullCountKeepsItsTextAndNOtherThanOneChangesNone() {
        // PendingOrderCount fills its row, while the null NoOfClientCount and the absent keys
        // leave their rows at the layout's "0".
        MainActivity activity = start("{\"n\":\"1\",\"PendingOrderCount\":\"5\",\"NoOfClientCount\":null}");
        assertEquals("5", text(activity, R.id.txt_pending_order));
        assertEquals("0", text(activity, R.id.txt_no_client));
        assertEquals("0", text(activity, R.id.txt_pending_quotes));

        // With n "0", even a count that is present is ignored, and no alert is shown.
        activity = start("{\"n\":\"0\",\"PendingOrderCount\":\"5\"}");
        assertEquals("0", text(activity, R.id.txt_pending_order));
        assertNull(alertMessage());
    }

    @Test
    public void anEmptyOrBadReplyShowsCatchError() {
        // An empty body and a body without n are both expected to end in CATCH_ERROR.
        for (String reply : new String[]{"", "{\"PendingOrderCount\":\"5\"}"}) {
            // Clears the previous round's dialog so that awaitAlert waits for this round's alert.
            ShadowAlertDialog.reset();
            MainActivity activity = start(reply);
            awaitAlert(Controller.CATCH_ERROR);
            assertEquals("0", text(activity, R.id.txt_pending_order));
        }
    }

    @Test
    public void offlineShowsTheAlertAndSendsNothing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, isConnectedToInternet returns false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The alert is shown during start-up, with no waiting.
        assertEquals(Controller.InternetText, alertMessage());
        ShadowAlertDialog.reset();
        // Logout shows the same alert when offline.
        activity.findViewById(R.id.logout).performClick();
        assertEquals("Please Connect to Internet to Continue", alertMessage());
        // Gives any request that was queued time to reach the server before the check that none
        // arrived.
        Thread.sleep(200);
        assertTrue(service.requests.isEmpty());
    }

    @Test
    public void theAddButtonOpensTheSheetCloseHidesItAndEachShortcutOpensItsForm() {
        MainActivity activity = start(COUNTS);
        BottomSheetBehavior sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottomsheet));
        // The sheet starts hidden.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        activity.findViewById(R.id.addForms).performClick();
        // The sheet moves by animation; a second of looper time lets it settle.
        settle(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        activity.findViewById(R.id.close).performClick();
        settle(1000);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());

        int[] shortcuts = {R.id.txt_new_client, R.id.txt_new_quote, R.id.txt_new_order, R.id.txt_new_sample,
                R.id.txt_new_creditcheck, R.id.txt_new_vender_registration, R.id.txt_new_addmeeting};
        String[] labels = {"New Client", "New Quote", "New Order", "New Sample", "Credit Check",
                "Vendor Registration from Client", "Add Meeting"};
        // Each round reopens the sheet, since a shortcut hides it.
        for (int i = 0; i < shortcuts.length; i++) {
            activity.findViewById(R.id.addForms).performClick();
            settle(1000);
            activity.findViewById(shortcuts[i]).performClick();
            settle(1000);
            assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
            // getNextStartedActivity removes the intent it returns, so each round sees its own.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(AddViewsActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(labels[i], started.getStringExtra("fragment"));
        }
    }

    @Test
    public void thePendingOrderRowOpensTheOrderList() {
        MainActivity activity = start(COUNTS);
        activity.findViewById(R.id.linear_pending_order).performClick();
        assertEquals(OrderListingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutEndsTheSessionAndOpensTheSignInScreen() {
        MainActivity activity = start(COUNTS);
        // Set after start, so the dashboard reply stays as it was.
        service.reply(AllUrls.LOGOUT, "{\"n\":\"1\"}");
        activity.findViewById(R.id.logout).performClick();
        confirmYes();
        assertEquals("tok-1", service.last(AllUrls.LOGOUT).get("Token"));
        await(activity::isFinishing);
        // Every session key is removed, not only the token.
        assertTrue(activity.getSharedPreferences(Controller.SESSION_CONSTANT, Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedLogoutKeepsTheSessionAndReloadsTheDashboard() {
        MainActivity activity = start(COUNTS);
        service.reply(AllUrls.LOGOUT, "{\"n\":\"0\"}");
        activity.findViewById(R.id.logout).performClick();
        confirmYes();
        // A refused logout asks for the dashboard again, and the count reaching 2 marks that
        // reload.
        await(() -> service.count(AllUrls.DASHBOARD) == 2);
        assertFalse(activity.isFinishing());
        assertEquals("tok-1", activity.getSharedPreferences(Controller.SESSION_CONSTANT, Context.MODE_PRIVATE).getString(Controller.USER_TOKEN, ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aBadReplyThatLandsAfterEitherDashboardIsLeftIsDropped() throws Exception {
        // The activity is destroyed before its dashboard request is answered. No reply was set, so
        // the server sends an empty body, which on a live screen ends in CATCH_ERROR.
        Robolectric.buildActivity(MainActivity.class).create().start().stop().destroy();
        FakeService.letRepliesLand();

        // The same case for a DashboardFragment that is added and then removed in a plain host.
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        DashboardFragment older = new DashboardFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, older).commitNow();
        host.getSupportFragmentManager().beginTransaction().remove(older).commitNow();
        // Waits half a second and runs the looper, so any late reply is delivered before the check
        // that no alert appeared.
        FakeService.letRepliesLand();
        assertNull(alertMessage());
    }

    @Test
    public void dashboardFragmentFillsItsCountsInAPlainHostActivity() {
        service.reply(AllUrls.DASHBOARD, COUNTS);
        // A plain FragmentActivity shows that the fragment fills its counts and handles its
        // shortcuts and the order row without MainActivity.
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DashboardFragment()).commitNow();
        // Waits on the last count, 18.
        await(() -> text(host, R.id.txt_pending_collection).equals("18"));
        assertEquals("11", text(host, R.id.txt_no_client));
        host.findViewById(R.id.txt_new_sample).performClick();
        assertEquals("New Sample", shadowOf(host).getNextStartedActivity().getStringExtra("fragment"));
        host.findViewById(R.id.linear_pending_order).performClick();
        assertEquals(OrderListingActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
