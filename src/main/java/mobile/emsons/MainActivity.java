/*
 * Hosts the app's main screen: a navigation drawer with a fixed expandable menu, a frame that
 * starts with the dashboard fragment, and a toolbar logout button. onCreate reads the session
 * token from private shared preferences, and the logout request later sends it. Logout runs only
 * after a connectivity check and a confirmation dialog, then posts to the server. A success reply
 * wipes the stored session and moves to the login screen; other replies reload the dashboard or
 * show an alert.
 */
package mobile.emsons;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.emsons.Utility.AllUrls;
import mobile.emsons.Utility.Controller;
import mobile.emsons.View.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    TextView versionNameTextView;
    ExpandableListView Elv;
    List<String> MenuHeadings;
    HashMap<String, List<String>> MenuSubHeadings;
    ExpandableListViewAdapter adapter;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

       /**
        * Stays empty until onCreate reads the stored token; doLogOut sends whatever value it holds
        * then.
        */
       String token="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ImageView logout = (ImageView) toolbar.findViewById(R.id.logout);

        // An empty token means no session was saved.
        sharedPreferences = getSharedPreferences(Controller.SESSION_CONSTANT, Context.MODE_PRIVATE);
        // Kept as a field, but doLogOut takes a fresh editor before clearing.
        editor = sharedPreferences.edit();

        token = sharedPreferences.getString(Controller.USER_TOKEN, "");
        versionNameTextView = (TextView)findViewById(R.id.VersionName);
        // The version label is fixed text, not read from the package.
        versionNameTextView.setText("App Version: v1.0");
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's navigation button; syncState sets the button's icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NewDashboardFragment fragment = new NewDashboardFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame, fragment);
        // The dashboard fragment fills the frame on each creation of this activity; the logout
        // path below repeats the same replace when the reply's n is not 1.
        transaction.commit();

        Elv = (ExpandableListView) findViewById(R.id.navigationMenu);
        // keep only one menu group expanded at a time
        Elv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                int totalGroupCount = adapter.getGroupCount();

                // Collapses every other group, and collapsing an already collapsed group has no
                // effect. Example: expanding Sales (1) while Procurement (3) is open closes 3 and
                // leaves 1 open.
                for (int groupPos = 0; groupPos < totalGroupCount; groupPos++) {
                    if (groupPos != groupPosition) {
                        Elv.collapseGroup(groupPos);
                    }
                }
            }
        });
        createNavigationDrawer();
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline, no confirmation appears and no request is sent; an alert asks for a
                // connection instead.
                if (Controller.isConnectedToInternet(getApplicationContext())) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                    alertDialog.setTitle("Confirm Logout")
                            .setCancelable(false)
                            .setMessage("Are you sure you want to logout ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    doLogOut();

                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    showError("Please Connect to Internet to Continue");
                }
            }
        });
    }
    private void doLogOut() {
        // The dialog becomes non-cancelable only after show(), and every reply and error path
        // below dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMessage("Processing..");
        progressDialog.show();
        progressDialog.setCancelable(false);
        RequestQueue requestQueue = Controller.getRequestQueue(MainActivity.this);
        // Sends the token and device type as POST form fields through the shared request queue;
        // Volley delivers the callbacks on the main thread, so they can touch views directly.
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, AllUrls.LOGOUT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.isEmpty()) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // A missing n key throws JSONException and takes the catch branch;
                                // success needs n to read exactly as "1".
                                if (jsonObject.getString("n").equals("1")) {
                                    progressDialog.dismiss();
                                    editor = sharedPreferences.edit();
                                    // Clears every key in the session file, the token included,
                                    // and commit writes synchronously before the login screen
                                    // starts.
                                    editor.clear();
                                    editor.commit();
                                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    // Finishing removes this activity, so Back from the login
                                    // screen does not return here.
                                    finish();

                                } else {
                                    progressDialog.dismiss();
                                    // Any reply whose n is not 1 leaves the session in place and
                                    // reloads a fresh dashboard, with no alert.
                                    NewDashboardFragment fragment = new NewDashboardFragment();
                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.frame, fragment);
                                    transaction.commit();
                                }
                            } catch (JSONException e) {
                                progressDialog.dismiss();
                                showError(Controller.CATCH_ERROR);
                            }
                        } else {
                            progressDialog.dismiss();
                            showError(Controller.CATCH_ERROR);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Log.e("error", error.toString());
                        showError(Controller.CATCH_ERROR);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("Token", token);
                params.put("DeviceType", AllUrls.ANDROID_DEVICE_TYPE);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    private void createNavigationDrawer() {
        // Twelve headings at positions 0 to 11. The map below is keyed by this text, so two equal
        // headings would share one entry.
        MenuHeadings = Arrays.asList("Dashboard", "Sales", "Products", "Procurement", "Production", "Quality", "Logistics", "Payments",
                 "Tools", "Contacts", "Admin", "Employees");

        MenuSubHeadings = new HashMap<String, List<String>>();
        // The single "-" entry gives a heading one child, which the adapter's child view hides, so
        // the group expands to nothing visible.
        String[] dashboard = {"-"};
        MenuSubHeadings.put(MenuHeadings.get(0), Arrays.asList(dashboard));
        String[] Sales = {"Meetings", "Sample", "Price Lists", "Quote", "Sales Order", "Shipments", "Collections"};
        MenuSubHeadings.put(MenuHeadings.get(1), Arrays.asList(Sales));
        String[] product = {"-"};
        MenuSubHeadings.put(MenuHeadings.get(2), Arrays.asList(product));
        String[] procurement = {"Vendors", "Samples", "Purchase Orders", "Receipts", "Testing", "Specs", "Credit Terms",
                "Performa Invoice"};
        MenuSubHeadings.put(MenuHeadings.get(3), Arrays.asList(procurement));
        String[] production = {"Inventory", "Production"};
        MenuSubHeadings.put(MenuHeadings.get(4), Arrays.asList(production));
        String[] quality = {"Certifications", "Procedures", "Batch Checks"};
        MenuSubHeadings.put(MenuHeadings.get(5), Arrays.asList(quality));
        String[] logistics = {"Packing", "Dispatch"};
        MenuSubHeadings.put(MenuHeadings.get(6), Arrays.asList(logistics));
        String[] payments = {"Invoice", "Payments", "Bank Statements", "Collections", "Funding", "Subsidies"};
        MenuSubHeadings.put(MenuHeadings.get(7), Arrays.asList(payments));
        String[] tools = {"Links"};
        MenuSubHeadings.put(MenuHeadings.get(8), Arrays.asList(tools));
        String[] contacts = {"-"};
        MenuSubHeadings.put(MenuHeadings.get(9), Arrays.asList(contacts));
        String[] admin = {"-"};
        MenuSubHeadings.put(MenuHeadings.get(10), Arrays.asList(admin));
        String[] employees = {"Attendance"};
        MenuSubHeadings.put(MenuHeadings.get(11), Arrays.asList(employees));

        // The adapter's constructor stores these references without copying, so later changes to
        // these collections would reach the menu.
        adapter = new ExpandableListViewAdapter(this, MenuHeadings, MenuSubHeadings,Elv);
        Elv.setAdapter(adapter);
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it fall through to
        // the default Back handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Closes the drawer and reports the item as handled; the item itself is not inspected.
     */
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void showError(String message) {
        // A non-cancelable alert that only the Ok button closes.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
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
