/*
 * Shows the signed-in user's pending orders, with a search box and a delete option on each row.
 * onCreate reads the session token and wires the search field, then, if online,
 * getPendingOrderList fetches the orders with a Volley GET. The reply is parsed into OrderModel
 * objects, which are handed to the inner PendingOrderListAdapter. The adapter keeps a shown list
 * and a full copy: search rewrites the shown list from the copy, and a confirmed delete posts the
 * order's ODID and drops it from both. Both requests are tagged with the activity so onDestroy can
 * cancel them, and every failure ends in the modal showError alert.
 */
package mobile.emsons.View;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobile.emsons.Model.OrderModel;
import mobile.emsons.R;
import mobile.emsons.Utility.AllUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static mobile.emsons.Utility.Controller.CATCH_ERROR;
import static mobile.emsons.Utility.Controller.InternetText;
import static mobile.emsons.Utility.Controller.SESSION_CONSTANT;
import static mobile.emsons.Utility.Controller.USER_TOKEN;
import static mobile.emsons.Utility.Controller.getRequestQueue;
import static mobile.emsons.Utility.Controller.isConnectedToInternet;

public class OrderListingActivity extends AppCompatActivity {
    SharedPreferences sharedPreferences;
    /**
     * Replaced in onCreate by the stored session token, or by "" when none is stored; both
     * requests send it as it stands.
     */
    String token = "";
    RecyclerView recyclerView;
    RelativeLayout orderRelativeLayout;
    ProgressBar progressBar;
    TextView nodataTextView;
    EditText searchEditText;
    LinearLayout searchLinearLayout;
    /**
     * After a successful load this is the same list object the adapter shows, so fliter clearing
     * and refilling the adapter's list also changes this field.
     */
    ArrayList<OrderModel> orderModels;
    /**
     * Stays null until a reply carries at least one order, so search and delete have nothing to
     * act on before then.
     */
    PendingOrderListAdapter pendingOrderListAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderlisting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Pending Order");

        sharedPreferences = getSharedPreferences(SESSION_CONSTANT, Context.MODE_PRIVATE);
        token = sharedPreferences.getString(USER_TOKEN, "");

        recyclerView = (RecyclerView) findViewById(R.id.recycler_orderlist);
        orderRelativeLayout = (RelativeLayout) findViewById(R.id.relative_order);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        nodataTextView = (TextView) findViewById(R.id.txt_nodata);
        searchEditText = (EditText) findViewById(R.id.etxt_search);
        searchLinearLayout = (LinearLayout) findViewById(R.id.linear_search);

        // Makes the field focusable at the moment it is touched, and returns false so the touch
        // still reaches the field's own handling.
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Clearing a non-empty field fires onTextChanged with empty text, and fliter then
                // restores the full list.
                if (hasFocus) {
                    searchEditText.getText().clear();
                }
            }
        });


        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter only exists once orders have been loaded
                if (isConnectedToInternet(getApplicationContext()) && pendingOrderListAdapter != null) {
                    // Lowercased with the default locale, the same way fliter lowercases the agent
                    // names and contact IDs it compares against.
                    String text = searchEditText.getText().toString().toLowerCase(Locale.getDefault());
                    pendingOrderListAdapter.fliter(text);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Offline, no request is made and the screen keeps only the alert, with no adapter, so
        // search stays inactive too.
        if (isConnectedToInternet(getApplicationContext())) {
            getPendingOrderList();
        } else {
            showError(InternetText);
        }


    }

    /**
     * Hides the content behind the progress bar, then issues one GET whose reply builds the list.
     * Every outcome turns the progress bar off and shows the content again: a parsed reply, a JSON
     * error, an empty body or a network error.
     */
    private void getPendingOrderList() {

        // Token and device type travel in the query string, which is why getParams below returns
        // an empty map.
        String url = AllUrls.GET_ALLORDER + "Token=" + token + "&DeviceType=" + AllUrls.ANDROID_DEVICE_TYPE;

        progressBar.setVisibility(View.VISIBLE);
        orderRelativeLayout.setVisibility(View.GONE);

        RequestQueue requestQueue = getRequestQueue(this);

        StringRequest orderListRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("loginresponse", response);
                // An empty body is treated like a failure and shows CATCH_ERROR instead of being
                // parsed.
                if (!response.isEmpty()) {
                    try {
                        Log.e("LoginResp", response);
                        JSONObject jsonObject = new JSONObject(response);
                        // The success flag sits in the nested RModel object and is compared as the
                        // text "1". Any other value shows the content with no list and no alert. A
                        // missing RModel throws JSONException and lands in the catch below.
                        if (jsonObject.getJSONObject("RModel").getString("n").equals("1")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("OrderList");
                            // An empty OrderList sets no adapter and does not touch
                            // nodataTextView, so the screen shows an empty list area.
                            if (jsonArray.length() != 0) {
                                orderModels = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                                    OrderModel orderModel = new OrderModel();

                                    // isNull is true both when the key is missing and when it
                                    // holds JSON null, so each field ends up as a string, never
                                    // null. getString turns numbers into text, so an Amount of
                                    // 250.5 is stored as "250.5".
                                    if (!jsonObject1.isNull("ODID")) {
                                        orderModel.setODID(jsonObject1.getString("ODID"));
                                    } else {
                                        orderModel.setODID("");
                                    }
                                    if (!jsonObject1.isNull("OrderNo")) {
                                        orderModel.setOrderNo(jsonObject1.getString("OrderNo"));
                                    } else {
                                        orderModel.setOrderNo("");
                                    }
                                    if (!jsonObject1.isNull("OrderDate")) {
                                        orderModel.setOrderDate(jsonObject1.getString("OrderDate"));
                                    } else {
                                        orderModel.setOrderDate("");
                                    }
                                    if (!jsonObject1.isNull("ContactID")) {
                                        orderModel.setContactID(jsonObject1.getString("ContactID"));
                                    } else {
                                        orderModel.setContactID("");
                                    }
                                    if (!jsonObject1.isNull("Amount")) {
                                        orderModel.setAmount(jsonObject1.getString("Amount"));
                                    } else {
                                        orderModel.setAmount("");
                                    }
                                    if (!jsonObject1.isNull("EntryDate")) {
                                        orderModel.setEntryDate(jsonObject1.getString("EntryDate"));
                                    } else {
                                        orderModel.setEntryDate("");
                                    }
                                    if (!jsonObject1.isNull("StartDate")) {
                                        orderModel.setStartDate(jsonObject1.getString("StartDate"));
                                    } else {
                                        orderModel.setStartDate("");
                                    }
                                    if (!jsonObject1.isNull("NrOfShipments_Total")) {
                                        orderModel.setNrOfShipments_Total(jsonObject1.getString("NrOfShipments_Total"));
                                    } else {
                                        orderModel.setNrOfShipments_Total("");
                                    }
                                    if (!jsonObject1.isNull("NrOfShipments_Done")) {
                                        orderModel.setNrOfShipments_Done(jsonObject1.getString("NrOfShipments_Done"));
                                    } else {
                                        orderModel.setNrOfShipments_Done("");
                                    }
                                    if (!jsonObject1.isNull("Status")) {
                                        orderModel.setStatus(jsonObject1.getString("Status"));
                                    } else {
                                        orderModel.setStatus("");
                                    }
                                    if (!jsonObject1.isNull("Notes")) {
                                        orderModel.setNotes(jsonObject1.getString("Notes"));
                                    } else {
                                        orderModel.setNotes("");
                                    }
                                    if (!jsonObject1.isNull("Active")) {
                                        orderModel.setActive(jsonObject1.getString("Active"));
                                    } else {
                                        orderModel.setActive("");
                                    }
                                    if (!jsonObject1.isNull("AutoFillSalesAgentName")) {
                                        orderModel.setAutoFillSalesAgentName(jsonObject1.getString("AutoFillSalesAgentName"));
                                    } else {
                                        orderModel.setAutoFillSalesAgentName("");
                                    }
                                    if (!jsonObject1.isNull("SalesAgent")) {
                                        orderModel.setSalesAgent(jsonObject1.getString("SalesAgent"));
                                    } else {
                                        orderModel.setSalesAgent("");
                                    }
                                    if (!jsonObject1.isNull("AttachmentDescription")) {
                                        orderModel.setAttachmentDescription(jsonObject1.getString("AttachmentDescription"));
                                    } else {
                                        orderModel.setAttachmentDescription("");
                                    }
                                    if (!jsonObject1.isNull("Attachment")) {
                                        orderModel.setAttachment(jsonObject1.getString("Attachment"));
                                    } else {
                                        orderModel.setAttachment("");
                                    }


                                    orderModels.add(orderModel);
                                }
                                // The adapter receives this same list object rather than a copy,
                                // which ties the activity field and the adapter's shown list
                                // together.
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
                                recyclerView.setLayoutManager(linearLayoutManager);
                                pendingOrderListAdapter = new PendingOrderListAdapter(getApplicationContext(), orderModels);
                                recyclerView.setAdapter(pendingOrderListAdapter);

                            }


                        }
                        // Reached on every path that parsed without error, including a failed flag
                        // and an empty list.
                        orderRelativeLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        orderRelativeLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        Log.e("catchException", e.toString());
                        e.printStackTrace();
                        showError(CATCH_ERROR);
                    }
                } else {
                    // Restores the layout before the alert, just as the other failure paths do.
                    orderRelativeLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    Log.e("Error", "Empty Response");
                    showError(CATCH_ERROR);

                }
            }


        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error", error.toString());
                orderRelativeLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                showError(CATCH_ERROR);
            }
        }) {
            // Volley only sends these params as a body on requests that carry one, so the GET
            // relies on its URL alone.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                return params;
            }
        };
        // The tag is what onDestroy's cancelAll(this) matches, so only this screen's requests are
        // cancelled.
        orderListRequest.setTag(this);
        requestQueue.add(orderListRequest);
    }

    /**
     * Posts the order's ODID to the delete endpoint; on success the order leaves both the shown list
     * and the search's copy
     */
    private void deleteOrder(final OrderModel orderModel) {
        // Hides the list while the delete is in flight; both reply paths below show it again.
        progressBar.setVisibility(View.VISIBLE);
        orderRelativeLayout.setVisibility(View.GONE);

        RequestQueue requestQueue = getRequestQueue(this);
        StringRequest deleteRequest = new StringRequest(Request.Method.POST, AllUrls.DELETE_ORDER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                orderRelativeLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                try {
                    // An empty or unparsable body throws here and shows CATCH_ERROR
                    JSONObject jsonObject = new JSONObject(response);
                    // The delete reply carries its flag at the top level as "n", unlike the list
                    // reply's RModel.n. On any other value the server's Msg text is shown, and a
                    // missing Msg throws and falls to CATCH_ERROR.
                    if (jsonObject.getString("n").equals("1")) {
                        // remove(Object) matches by equals. Both lists hold the same OrderModel
                        // instances, since the constructor copied references. Removing the order
                        // from tempOrderModels too keeps it from coming back when the search is
                        // cleared.
                        pendingOrderListAdapter.orderModels.remove(orderModel);
                        pendingOrderListAdapter.tempOrderModels.remove(orderModel);
                        pendingOrderListAdapter.notifyDataSetChanged();
                    } else {
                        showError(jsonObject.getString("Msg"));
                    }
                } catch (JSONException e) {
                    Log.e("catchException", e.toString());
                    showError(CATCH_ERROR);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error", error.toString());
                orderRelativeLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                showError(CATCH_ERROR);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Sent as form fields of the POST body; ODID identifies the order to delete.
                params.put("Token", token);
                params.put("DeviceType", AllUrls.ANDROID_DEVICE_TYPE);
                params.put("ODID", orderModel.getODID());
                return params;
            }
        };
        deleteRequest.setTag(this);
        requestQueue.add(deleteRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A reply that lands once the user has left is dropped, so no alert opens on a finished
        // screen.
        getRequestQueue(this).cancelAll(this);
    }

    /**
     * Shows a modal alert that back presses and outside taps cannot close; only Ok dismisses it.
     * It uses the framework AlertDialog, while the delete confirmation uses the support one.
     */
    public void showError(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Alert !")
                .setCancelable(false)
                .setMessage(msg)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; the item is still passed on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Binds orders to rows and owns the search filtering. It is a non-static inner class, so
     * fliter can switch the activity's recyclerView and nodataTextView, and delete can call back
     * into deleteOrder.
     */
    private class PendingOrderListAdapter extends RecyclerView.Adapter<PendingOrderListAdapter.MyViewHolder> {
        Context context;
        /**
         * Rows currently shown; fliter clears and refills it in place.
         */
        ArrayList<OrderModel> orderModels;
        /**
         * A separate list holding every loaded order, the source fliter rebuilds from; deletes
         * remove from it as well.
         */
        ArrayList<OrderModel> tempOrderModels;
        /**
         * Holds only the most recently inflated row; binding reads views through the holder
         * instead.
         */
        View view;

        public PendingOrderListAdapter(Context context, ArrayList<OrderModel> orderModels) {
            this.context = context;
            this.orderModels = orderModels;
            tempOrderModels = new ArrayList<>();
            this.tempOrderModels.addAll(orderModels);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the row root's layout parameters are not applied from
            // the parent.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_orderlist, null);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {

            // The first line joins order number and agent name with a space, so OrderNo "105" and
            // an empty agent name give "105 ".
            holder.salesagentTextView.setText(orderModels.get(position).getOrderNo() + " " + orderModels.get(position).getAutoFillSalesAgentName());
            holder.companynameTextView.setText(orderModels.get(position).getContactID());
            holder.orderdateTextView.setText(orderModels.get(position).getOrderDate());
            holder.amountTextView.setText(orderModels.get(position).getAmount());

            // Set again on every bind, replacing the listener a recycled holder had. It reads the
            // holder when clicked, not the position captured here.
            holder.moreImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    PopupMenu popupMenu = new PopupMenu(OrderListingActivity.this, holder.moreImageView);
                    popupMenu.inflate(R.menu.options_menu);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Only the delete entry is handled; any other menu item does nothing.
                            switch (item.getItemId()) {
                                case R.id.menu_delete:
                                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(OrderListingActivity.this);
                                    builder.setTitle("Confirm");
                                    builder.setMessage("Are you sure you want to delete this Lead?");

                                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (isConnectedToInternet(getApplicationContext())) {
                                                // The position is read when YES is pressed rather
                                                // than at bind time, because a search or a delete
                                                // may have moved rows since then. It indexes the
                                                // shown list, which is the one the user tapped in.
                                                deleteOrder(orderModels.get(holder.getAdapterPosition()));
                                            } else {
                                                showError(InternetText);
                                            }
                                        }
                                    });

                                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    android.support.v7.app.AlertDialog alertDialog = builder.create();
                                    alertDialog.setCancelable(false);
                                    alertDialog.show();
                                    break;
                            }
                            // Returning false reports the click as unhandled; the delete flow has
                            // already started by then.
                            return false;
                        }
                    });

                    popupMenu.show();
                }
            });


        }

        @Override
        public int getItemCount() {
            // Counts the shown list, so the row count follows the current search.
            return orderModels.size();
        }

        // Filters orders by sales agent name or contact ID
        public void fliter(String charText) {
            // The caller already lowercased the text, so repeating it here changes nothing for
            // that path.
            charText = charText.toLowerCase(Locale.getDefault());
            // Clearing first makes each call rebuild from tempOrderModels, so results never pile
            // up across keystrokes.
            orderModels.clear();
            // Empty text restores every loaded order. If none remain after deletes, the no-data
            // message replaces the list.
            if (charText.length() == 0) {
                orderModels.addAll(tempOrderModels);
                if (orderModels.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    nodataTextView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    nodataTextView.setVisibility(View.GONE);
                }
            } else {
                for (OrderModel orderModel : tempOrderModels) {
                    // The else-if adds an order at most once even when both fields match. With
                    // "ab", an agent "Abc" and a contact "xab" give one row, and a non-match on
                    // both gives none.
                    if (orderModel.getAutoFillSalesAgentName().toLowerCase(Locale.getDefault()).contains(charText)) {
                        orderModels.add(orderModel);
                    } else if (orderModel.getContactID().toLowerCase(Locale.getDefault()).contains(charText)) {
                        orderModels.add(orderModel);
                    }
                }
                // With no match the list hides and the no-data text appears; any match reverses
                // that.
                if (orderModels.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    nodataTextView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    nodataTextView.setVisibility(View.GONE);
                }
            }
            // Redraws the whole list, since any number of rows may have changed.
            notifyDataSetChanged();
        }

        /**
         * Looks up the row's views once when it is created, so binding only sets text and the
         * click listener.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView salesagentTextView, companynameTextView, orderdateTextView, amountTextView;
            ImageView moreImageView;

            public MyViewHolder(View itemView) {
                super(itemView);
                salesagentTextView = (TextView) itemView.findViewById(R.id.txt_saleagent);
                companynameTextView = (TextView) itemView.findViewById(R.id.txt_companyname);
                orderdateTextView = (TextView) itemView.findViewById(R.id.txt_orderdate);
                amountTextView = (TextView) itemView.findViewById(R.id.txt_amount);
                moreImageView = (ImageView) itemView.findViewById(R.id.img_more);
            }
        }
    }
}
