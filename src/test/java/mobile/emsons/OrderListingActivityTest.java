package mobile.emsons;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mobile.emsons.Utility.AllUrls;
import mobile.emsons.Utility.Controller;
import mobile.emsons.View.OrderListingActivity;

import static mobile.emsons.FakeService.alertMessage;
import static mobile.emsons.FakeService.await;
import static mobile.emsons.FakeService.awaitAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderListingActivityTest {
    static final String ORDERS = "{\"RModel\":{\"n\":\"1\"},\"OrderList\":["
            + "{\"ODID\":101,\"OrderNo\":\"SO-1\",\"OrderDate\":\"2026-11-02\",\"ContactID\":\"C-2001\",\"Amount\":\"12500.00\",\"AutoFillSalesAgentName\":\"Asha Rao\"},"
            + "{\"ODID\":102,\"OrderNo\":\"SO-2\",\"OrderDate\":\"2026-11-10\",\"ContactID\":\"C-2002\",\"Amount\":\"8400.00\",\"AutoFillSalesAgentName\":\"Vikram Shah\"},"
            + "{\"ODID\":103,\"OrderNo\":\"SO-3\",\"OrderDate\":null,\"ContactID\":\"C-2003\",\"Amount\":\"3150.50\",\"AutoFillSalesAgentName\":\"ASHA RAO\"}]}";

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

    OrderListingActivity start(String reply) {
        service.reply(AllUrls.GET_ALLORDER, reply);
        OrderListingActivity activity = Robolectric.setupActivity(OrderListingActivity.class);
        await(() -> activity.findViewById(R.id.relative_order).getVisibility() == View.VISIBLE);
        return activity;
    }

    static RecyclerView list(OrderListingActivity activity) {
        return activity.findViewById(R.id.recycler_orderlist);
    }

    static View row(OrderListingActivity activity, int position) {
        RecyclerView recycler = list(activity);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int search(OrderListingActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.etxt_search)).setText(text);
        return list(activity).getAdapter().getItemCount();
    }

    static void deleteRow(OrderListingActivity activity, int position) {
        row(activity, position).findViewById(R.id.img_more).performClick();
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertEquals("Delete", String.valueOf(menu.getAdapter().getItem(0)));
        menu.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theListShowsTheServicesOrders() {
        OrderListingActivity activity = start(ORDERS);
        assertEquals("tok-1", service.last(AllUrls.GET_ALLORDER).get("Token"));
        assertEquals(3, list(activity).getAdapter().getItemCount());
        View first = row(activity, 0);
        assertEquals("SO-1 Asha Rao", text(first, R.id.txt_saleagent));
        assertEquals("C-2001", text(first, R.id.txt_companyname));
        assertEquals("2026-11-02", text(first, R.id.txt_orderdate));
        assertEquals("12500.00", text(first, R.id.txt_amount));
        assertEquals("", text(row(activity, 2), R.id.txt_orderdate));
    }

    @Test
    public void searchMatchesAgentOrContactWhateverTheCaseAndClearingRestoresAll() {
        OrderListingActivity activity = start(ORDERS);
        assertEquals(2, search(activity, "asha"));
        assertEquals(1, search(activity, "c-2002"));
        assertEquals(0, search(activity, "zzz"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_nodata).getVisibility());
        assertEquals(View.GONE, list(activity).getVisibility());
        assertEquals(3, search(activity, ""));
        assertEquals(View.GONE, activity.findViewById(R.id.txt_nodata).getVisibility());
    }

    @Test
    public void anRModelNOtherThanOneBindsNothingAndABadReplyShowsCatchError() {
        OrderListingActivity activity = start(ORDERS.replace("{\"n\":\"1\"}", "{\"n\":\"0\"}"));
        assertNull(list(activity).getAdapter());
        assertNull(alertMessage());

        activity = start("{\"OrderList\":[]}");
        awaitAlert(Controller.CATCH_ERROR);
        assertNull(list(activity).getAdapter());
    }

    @Test
    public void aBadReplyThatLandsAfterTheUserLeftOpensNoAlert() throws Exception {
        Robolectric.buildActivity(OrderListingActivity.class).create().start().stop().destroy();
        FakeService.letRepliesLand();
        assertNull(alertMessage());
    }

    @Test
    public void aConfirmedDeleteRemovesTheRowAndARefusedOneKeepsIt() {
        OrderListingActivity activity = start(ORDERS);
        service.reply(AllUrls.DELETE_ORDER, "{\"n\":\"0\",\"Msg\":\"Order already shipped\"}");
        deleteRow(activity, 1);
        awaitAlert("Order already shipped");
        assertEquals(3, list(activity).getAdapter().getItemCount());

        service.reply(AllUrls.DELETE_ORDER, "{\"n\":\"1\",\"Msg\":\"Order deleted\"}");
        deleteRow(activity, 1);
        await(() -> service.count(AllUrls.DELETE_ORDER) == 2);
        assertEquals("102", service.last(AllUrls.DELETE_ORDER).get("ODID"));
        assertEquals("tok-1", service.last(AllUrls.DELETE_ORDER).get("Token"));
        await(() -> list(activity).getAdapter().getItemCount() == 2);
        assertEquals("SO-3 ASHA RAO", text(row(activity, 1), R.id.txt_saleagent));
        assertEquals(2, search(activity, ""));
    }
}
