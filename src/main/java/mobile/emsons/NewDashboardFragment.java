/*
 * Builds the dashboard screen: a greeting, pending-work counts loaded from the server, and a
 * bottom sheet of quick-create actions. onCreateView reads the session token and user name from
 * private shared preferences and wires the host activity's toolbar add button to open the sheet.
 * It also links each sheet action to a target screen. With a connection it fetches the counts by a
 * GET request tagged with this fragment, swapping a progress bar for the scroll content until an
 * outcome arrives. Leaving the view cancels any request still tagged with this fragment.
 */
package mobile.emsons;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import mobile.emsons.Utility.AllUrls;
import mobile.emsons.Utility.Controller;
import mobile.emsons.View.AddViewsActivity;
import mobile.emsons.View.OrderListingActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NewDashboardFragment extends Fragment {
    View view;

    LinearLayout bottomsheet;
    /**
     * Controls the sheet's state: the toolbar button expands it, and every click handler below
     * hides it before leaving.
     */
    BottomSheetBehavior sheetBehavior;
    LinearLayout newclientLinearLayout, venderregisterLinearLayout,newquoteLinearLayout, neworderLinearLayout, newsampleLinearLayout, creditcheckLinearLayout, addmeetingLinearLayout;
    TextView pendingcollection, pendingadvance, pendingorderTextView, pendingvendorTextView, pendingclientregTextView, pendingquoteTextView, clientTextView, pendingsampleTextView, usernameTextView;
    RelativeLayout pendingorderRelativeLayout;
    ProgressBar progressBar;
    ScrollView scrollView;
    SharedPreferences sharedPreferences;
    /**
     * Both default to an empty string when the session file lacks them; with an empty name the
     * greeting is just the word Hello.
     */
    String token="", name="";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, so the container adds the returned view itself. The session file
        // is the one MainActivity reads and clears on logout.
        view = inflater.inflate(R.layout.new_dashboard, container, false);
        sharedPreferences=getActivity().getSharedPreferences(Controller.SESSION_CONSTANT, Context.MODE_PRIVATE);
        token=sharedPreferences.getString(Controller.USER_TOKEN,"");
        name=sharedPreferences.getString(Controller.USER_NAME,"");

        // The add button lives in the activity's toolbar, not in this layout; each new view
        // creation sets its listener again, replacing the earlier one.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ImageView imageView= (ImageView) toolbar.findViewById(R.id.addForms);
        imageView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
             // sheetBehavior is assigned further down in this method; the listener reads the field
             // only when clicked.
             sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
         }
        });
        usernameTextView=(TextView) view.findViewById(R.id.txt_username);
        bottomsheet = (LinearLayout) view.findViewById(R.id.bottomsheet);
        sheetBehavior = BottomSheetBehavior.from(bottomsheet);
        // Starts hidden, so the sheet appears only after the add button is tapped.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        ImageView close=(ImageView) bottomsheet.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
        // The greeting is set once per view creation from the name read above.
        usernameTextView.setText("Hello "+name);
        // The quick-action rows are looked up inside the sheet rather than in the whole layout.
        newclientLinearLayout = (LinearLayout) bottomsheet.findViewById(R.id.txt_new_client);
        newquoteLinearLayout = (LinearLayout) bottomsheet.findViewById(R.id.txt_new_quote);
        neworderLinearLayout=(LinearLayout) bottomsheet.findViewById(R.id.txt_new_order);
        newsampleLinearLayout=(LinearLayout) bottomsheet.findViewById(R.id.txt_new_sample);
        creditcheckLinearLayout=(LinearLayout) bottomsheet.findViewById(R.id.txt_new_creditcheck);
        venderregisterLinearLayout=(LinearLayout) bottomsheet.findViewById(R.id.txt_new_vender_registration);
        addmeetingLinearLayout=(LinearLayout) bottomsheet.findViewById(R.id.txt_new_addmeeting);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        pendingorderRelativeLayout = (RelativeLayout) view.findViewById(R.id.linear_pending_order);
        clientTextView = (TextView) view.findViewById(R.id.txt_no_client);
        pendingquoteTextView = (TextView) view.findViewById(R.id.txt_pending_quotes);
        pendingsampleTextView = (TextView) view.findViewById(R.id.txt_pending_samples);
        pendingclientregTextView=(TextView) view.findViewById(R.id.txt_pending_client_registration);
        pendingvendorTextView=(TextView) view.findViewById(R.id.txt_pending_vendor);
        pendingorderTextView=(TextView) view.findViewById(R.id.txt_pending_order);
        pendingadvance=(TextView) view.findViewById(R.id.txt_pending_advance);
        pendingcollection=(TextView) view.findViewById(R.id.txt_pending_collection);

        // Opens the order list directly; unlike the sheet actions it passes no extra.
        pendingorderRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                Intent intent = new Intent(getActivity(), OrderListingActivity.class);
                startActivity(intent);
            }
        });

        newclientLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                // AddViewsActivity receives the chosen action as a "fragment" string extra; each
                // row below sends its own label, such as "New Quote" or "Add Meeting".
                Intent intent = new Intent(getActivity(), AddViewsActivity.class);
                intent.putExtra("fragment", "New Client");
                startActivity(intent);
            }
        });
        newquoteLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                Intent intent = new Intent(getActivity(), AddViewsActivity.class);
                intent.putExtra("fragment", "New Quote");
                startActivity(intent);
            }
        });
        neworderLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                Intent intent = new Intent(getActivity(), AddViewsActivity.class);
                intent.putExtra("fragment", "New Order");
                startActivity(intent);
            }
        });
        newsampleLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                Intent intent = new Intent(getActivity(), AddViewsActivity.class);
                intent.putExtra("fragment", "New Sample");
                startActivity(intent);
            }
        });
        creditcheckLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                Intent intent = new Intent(getActivity(), AddViewsActivity.class);
                intent.putExtra("fragment", "Credit Check");
                startActivity(intent);
            }
        });
        venderregisterLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                Intent intent = new Intent(getActivity(), AddViewsActivity.class);
                intent.putExtra("fragment", "Vendor Registration from Client");
                startActivity(intent);
            }
        });
        addmeetingLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                Intent intent = new Intent(getActivity(), AddViewsActivity.class);
                intent.putExtra("fragment", "Add Meeting");
                startActivity(intent);
            }
        });

        // Offline, the counts are never requested and the layout keeps its default values behind
        // an alert.
        if (Controller.isConnectedToInternet(getContext())) {
            getDashboard();
        } else {
            showError(Controller.InternetText);
        }
        return view;
    }

    private void getDashboard() {
        // Token and device type travel in the query string, appended straight to AllUrls.DASHBOARD
        // with no separator added here. Example: token abc gives DASHBOARD followed by
        // Token=abc&DeviceType= and the device type.
        String url= AllUrls.DASHBOARD+"Token="+token+"&DeviceType="+AllUrls.ANDROID_DEVICE_TYPE;
        // Hides the content while loading; every outcome path below reverses both views.
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        // Uses the app-wide queue from Controller; onDestroyView fetches it again to cancel by
        // tag.
        RequestQueue requestQueue = Controller.getRequestQueue(getActivity());
        final StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("loginresponse",response);
                        if (!response.isEmpty()) {
                            try {
                                Log.e("LoginResp",response);
                                JSONObject jsonObject = new JSONObject(response);
                                // Only an n of "1" updates counts; any other value still reveals
                                // the content, with no alert and the previous texts left as they
                                // were.
                                if (jsonObject.getString("n").equals("1")) {
                                       // isNull is true for both a missing key and a JSON null, so
                                       // either leaves that count's text unchanged; getString
                                       // turns a number such as 7 into "7".
                                       if(!jsonObject.isNull("NoOfClientCount")){
                                           clientTextView.setText(jsonObject.getString("NoOfClientCount"));
                                       }
                                       if(!jsonObject.isNull("PendingQuoteCount")){
                                           pendingquoteTextView.setText(jsonObject.getString("PendingQuoteCount"));
                                       }
                                       if(!jsonObject.isNull("PendingSampleCount")){
                                           pendingsampleTextView.setText(jsonObject.getString("PendingSampleCount"));
                                       }
                                       if(!jsonObject.isNull("PendingClientRegisCount")){
                                           pendingclientregTextView.setText(jsonObject.getString("PendingClientRegisCount"));
                                       }
                                       if(!jsonObject.isNull("PendingVendorCount")){
                                           pendingvendorTextView.setText(jsonObject.getString("PendingVendorCount"));
                                       }
                                       if(!jsonObject.isNull("PendingOrderCount")){
                                           pendingorderTextView.setText(jsonObject.getString("PendingOrderCount"));
                                       }
                                       if(!jsonObject.isNull("PendingAdvanceCount")){
                                           pendingadvance.setText(jsonObject.getString("PendingAdvanceCount"));
                                       }
                                       if(!jsonObject.isNull("PendingCollectionCount")){
                                           pendingcollection.setText(jsonObject.getString("PendingCollectionCount"));
                                       }
                                }
                                // Runs after a successful parse whether or not n was "1".
                                scrollView.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            } catch (JSONException e) {
                                // An unparseable body or a missing n key lands here before any
                                // count is changed, so the content reappears as it was, with an
                                // alert.
                                scrollView.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                Log.e("catchException", e.toString());
                                e.printStackTrace();
                                showError(Controller.CATCH_ERROR);
                            }
                        } else {
                            scrollView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            Log.e("Error", "Empty Response");
                            showError(Controller.CATCH_ERROR);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("error", error.toString());
                        scrollView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        showError(Controller.CATCH_ERROR);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };
        // The tag lets onDestroyView cancel only the requests tagged with this fragment.
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply that lands once the user has left is dropped: with no context, its alert can't
        // be built.
        Controller.getRequestQueue(getActivity()).cancelAll(this);
    }


    public void showError(String message) {
        // Built on getContext(), so it needs the fragment attached to a context; only Ok closes
        // it.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle("Alert !")
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
