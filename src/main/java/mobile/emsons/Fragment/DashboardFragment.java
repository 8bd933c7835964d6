/*
 * Shows a dashboard of counts and shortcut links. onCreateView inflates the layout, reads the
 * saved token, binds the views and click handlers, then either calls getDashboard or shows an
 * alert when Controller.isConnectedToInternet returns false. getDashboard hides the content behind
 * a progress bar and sends a GET carrying the token and device type in its query string. When the
 * reply's "n" field is "1", it copies each non-null count into its text view. Every outcome of the
 * request restores the content and hides the spinner, while onDestroyView cancels the request by
 * the tag getDashboard gave it.
 */
package mobile.emsons.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import mobile.emsons.R;
import mobile.emsons.Utility.AllUrls;
import mobile.emsons.Utility.Controller;
import mobile.emsons.View.AddViewsActivity;
import mobile.emsons.View.OrderListingActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {

    /**
     * Root view from onCreateView; every findViewById lookup below goes through it, so it must be
     * inflated first.
     */
    View view;
    /**
     * The first eight views show counts from the dashboard reply; the seven "new…" and credit,
     * vendor and meeting views act as shortcut buttons.
     */
    TextView clientTextView,pendingquoteTextView,pendingsampleTextView,pendingclientregTextView,pendingvendorTextView,pendingorderTextView,pendingadvance,pendingcollection,newclientTextView,newquoteTextView,neworderTextView,newsampleTextView,creditcheckTextView,venderregisterTextView,addmeetingTextView;
    LinearLayout pendingorderLinearLayout;
    ProgressBar progressBar;
    ScrollView scrollView;
    SharedPreferences sharedPreferences;
    /**
     * Empty until onCreateView reads the session store; getDashboard puts it into the URL as it
     * stands at call time.
     */
    String token="";
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself;
        // passing container still gives the root its layout params.
        view=inflater.inflate(R.layout.fragment_dashboard,container,false);



        // Reads the private session store. If no token has been stored, the default is
        // used and the dashboard request is still sent.
        sharedPreferences=getActivity().getSharedPreferences(Controller.SESSION_CONSTANT,Context.MODE_PRIVATE);
        token=sharedPreferences.getString(Controller.USER_TOKEN,"");

        // Shortcut views: each click starts AddViewsActivity with a label in the "fragment" extra.
        newclientTextView=(TextView)view.findViewById(R.id.txt_new_client);
        newquoteTextView=(TextView)view.findViewById(R.id.txt_new_quote);
        neworderTextView=(TextView)view.findViewById(R.id.txt_new_order);
        newsampleTextView=(TextView)view.findViewById(R.id.txt_new_sample);
        creditcheckTextView=(TextView)view.findViewById(R.id.txt_new_creditcheck);
        venderregisterTextView=(TextView)view.findViewById(R.id.txt_new_vender_registration);
        addmeetingTextView=(TextView)view.findViewById(R.id.txt_new_addmeeting);





        progressBar=(ProgressBar) view.findViewById(R.id.progressBar);
        scrollView=(ScrollView) view.findViewById(R.id.scrollView);
        pendingorderLinearLayout=(LinearLayout) view.findViewById(R.id.linear_pending_order);
        clientTextView=(TextView) view.findViewById(R.id.txt_no_client);
        pendingquoteTextView=(TextView) view.findViewById(R.id.txt_pending_quotes);
        pendingsampleTextView=(TextView) view.findViewById(R.id.txt_pending_samples);
        pendingclientregTextView=(TextView) view.findViewById(R.id.txt_pending_client_registration);
        pendingvendorTextView=(TextView) view.findViewById(R.id.txt_pending_vendor);
        pendingorderTextView=(TextView) view.findViewById(R.id.txt_pending_order);
        pendingadvance=(TextView) view.findViewById(R.id.txt_pending_advance);
        pendingcollection=(TextView) view.findViewById(R.id.txt_pending_collection);

        // The pending-order row opens the order list with no extras, unlike the shortcuts below.
        pendingorderLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OrderListingActivity.class);
                startActivity(intent);

            }
        });


        newclientTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddViewsActivity.class);
                // Every shortcut sends the same key "fragment"; only this string value tells the
                // seven clicks apart, so it must be kept exactly as written.
                intent.putExtra("fragment","New Client");
                startActivity(intent);
            }
        });

        newquoteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddViewsActivity.class);
                intent.putExtra("fragment","New Quote");
                startActivity(intent);
            }
        });

        neworderTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddViewsActivity.class);
                intent.putExtra("fragment","New Order");
                startActivity(intent);
            }
        });
        newsampleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddViewsActivity.class);
                intent.putExtra("fragment","New Sample");
                startActivity(intent);
            }
        });

        creditcheckTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddViewsActivity.class);
                intent.putExtra("fragment","Credit Check");
                startActivity(intent);
            }
        });

        venderregisterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddViewsActivity.class);
                intent.putExtra("fragment","Vendor Registration from Client");
                startActivity(intent);
            }
        });

        addmeetingTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddViewsActivity.class);
                intent.putExtra("fragment","Add Meeting");
                startActivity(intent);
            }
        });



    // The connection check runs before any request is built. When offline, the spinner is never
    // shown, and the count views keep whatever text the layout gives them.
    if (Controller.isConnectedToInternet(getContext())) {
        getDashboard();
    } else {
        showError(Controller.InternetText);

    }
        // The request completes asynchronously, so this view is returned before any counts arrive.
        return view;
    }





    /**
     * Fetches the counts and fills the text views; it relies on the token field and the views
     * bound in onCreateView.
     */
    private void getDashboard(){

        // Plain concatenation: with token "abc" the URL is DASHBOARD + "Token=abc&DeviceType=" +
        // ANDROID_DEVICE_TYPE, so DASHBOARD must already end where a query parameter can follow.
        String url=AllUrls.DASHBOARD+"Token="+token+"&DeviceType=" + AllUrls.ANDROID_DEVICE_TYPE;


        // Content is hidden until a callback runs; each branch of both listeners sets these two
        // visibilities back.
        progressBar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        // The app's one request queue; the request is tagged so that leaving the screen cancels it.
        RequestQueue requestQueue=Controller.getRequestQueue(getActivity());
        StringRequest stringRequest=new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.e("loginresponse",response);

                // An empty body is handled like a failure: the content is shown again and the
                // CATCH_ERROR alert appears.
                if(!response.isEmpty()) {

                    try {

                        Log.e("LoginResp", response);
                        JSONObject jsonObject = new JSONObject(response);
                        // getString throws JSONException if "n" is missing, which lands in the
                        // catch below. Any value other than "1" skips all updates but raises no
                        // alert.
                        if (jsonObject.getString("n").equals("1")) {
                            // isNull is true both for a missing key and for JSON null; in either
                            // case the view keeps its earlier text. getString turns a number into
                            // its text, so 5 becomes "5".
                            if (!jsonObject.isNull("NoOfClientCount")) {
                                clientTextView.setText(jsonObject.getString("NoOfClientCount"));
                            }
                            if (!jsonObject.isNull("PendingQuoteCount")) {
                                pendingquoteTextView.setText(jsonObject.getString("PendingQuoteCount"));
                            }
                            if (!jsonObject.isNull("PendingSampleCount")) {
                                pendingsampleTextView.setText(jsonObject.getString("PendingSampleCount"));
                            }
                            if (!jsonObject.isNull("PendingClientRegisCount")) {
                                pendingclientregTextView.setText(jsonObject.getString("PendingClientRegisCount"));
                            }
                            if (!jsonObject.isNull("PendingVendorCount")) {
                                pendingvendorTextView.setText(jsonObject.getString("PendingVendorCount"));
                            }
                            if (!jsonObject.isNull("PendingOrderCount")) {
                                pendingorderTextView.setText(jsonObject.getString("PendingOrderCount"));
                            }
                            if (!jsonObject.isNull("PendingAdvanceCount")) {
                                pendingadvance.setText(jsonObject.getString("PendingAdvanceCount"));
                            }
                            if (!jsonObject.isNull("PendingCollectionCount")) {
                                pendingcollection.setText(jsonObject.getString("PendingCollectionCount"));
                            }

                        }

                        // Reached whether or not "n" was "1", so the content is shown even when no
                        // counts were updated.
                        scrollView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                    } catch (JSONException e) {
                        // A parse failure part way through still shows the counts that were set
                        // before the exception.
                        scrollView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        Log.e("catchException", e.toString());
                        e.printStackTrace();
                        showError(Controller.CATCH_ERROR);

                    }
                }
                else {
                    scrollView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    Log.e("Error", "Empty Response");
                    showError(Controller.CATCH_ERROR);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley reports timeouts, connection failures and non-2xx statuses here; all of
                // them get the same generic alert.
                Log.e("error",error.toString());
                scrollView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                showError(Controller.CATCH_ERROR);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley only sends getParams in a POST or PUT body; this is a GET, so every
                // parameter travels in the URL and this map stays empty.
                Map<String,String> map=new HashMap<String, String>();
                return map;
            }
        };

        // Tagging with this fragment instance is what lets cancelAll(this) in onDestroyView find
        // the request.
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


    //Alert dialog
    public void showError(String message) {
        // setCancelable(false) means back presses and outside taps don't close the alert; only
        // "Ok" dismisses it. The builder uses getContext(), so the fragment must be attached when
        // this runs.
        new AlertDialog.Builder(getContext()).setTitle("Alert !").setCancelable(false).setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}

        }).show();

    }
}
