/*
 * Signs the user in against the service's Login address. onCreate wires the button to checks that
 * run in order: a blank user name, then a blank password, then no connection, and each of these
 * stops with an alert; only when all pass does doLogin post the form. doLogin shows a blocking
 * progress dialog and queues the request on the app-wide queue. Its reply listener either stores
 * Token, UserID and Name in the session preferences and hands over to MainActivity, or shows the
 * reply's Msg or the shared error text through showError.
 */
package mobile.emsons.View;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import mobile.emsons.MainActivity;
import mobile.emsons.R;
import mobile.emsons.Utility.AllUrls;
import mobile.emsons.Utility.Controller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen. A successful sign-in saves the session that every other screen reads and opens
 * MainActivity.
 */
public class LoginActivity extends AppCompatActivity {
    EditText usernameEditText, passwordEditText;
    Button loginButton;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        sharedPreferences = getSharedPreferences(Controller.SESSION_CONSTANT, Context.MODE_PRIVATE);
        usernameEditText = (EditText) findViewById(R.id.editext_username);
        passwordEditText = (EditText) findViewById(R.id.editext_password);
        loginButton = (Button) findViewById(R.id.btn_login);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the trimmed text is tested, so a name made of spaces counts as blank; the
                // password is also tested trimmed but is sent as typed.
                if (usernameEditText.getText().toString().trim().equals("")) {
                    showError("Enter User Name");
                } else if (passwordEditText.getText().toString().trim().equals("")) {
                    showError("Enter Password");
                } else if (Controller.isConnectedToInternet(getApplicationContext())) {
                    doLogin();
                } else {
                    showError(Controller.InternetText);
                }
            }
        });
    }

    private void doLogin() {
        // Both listeners capture this dialog and dismiss it before doing anything else, on success
        // and failure alike.
        final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setMessage("Processing..");
        progressDialog.show();
        // Not cancelable, so back cannot dismiss it while the request is out.
        progressDialog.setCancelable(false);
        // Volley delivers both listeners on the main thread, which is why they can touch dialogs
        // and start activities directly.
        RequestQueue requestQueue = Controller.getRequestQueue(LoginActivity.this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AllUrls.LOGIN,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // An empty body is treated as a failure and is not parsed.
                        if (!response.isEmpty()) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // n is read as a string: "1" means accepted, and any other value,
                                // e.g. "0", shows the reply's Msg. A missing n, Msg, Token, UserID
                                // or Name throws JSONException and ends in the catch below.
                                if (jsonObject.getString("n").equals("1")) {
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString(Controller.USER_TOKEN, jsonObject.getString("Token"));
                                    editor.putString(Controller.USER_ID, jsonObject.getString("UserID"));
                                    editor.putString(Controller.USER_NAME, jsonObject.getString("Name"));
                                    // commit writes synchronously, so the session is stored before
                                    // MainActivity starts and reads it.
                                    editor.commit();
                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                    // finish takes the sign-in screen off the back stack, so back
                                    // from MainActivity does not return here.
                                    finish();
                                } else {
                                    showError(jsonObject.getString("Msg"));
                                }
                            } catch (JSONException e) {
                                Log.e("catchException", e.toString());
                                showError(Controller.CATCH_ERROR);
                            }
                        } else {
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
                params.put("UserName", usernameEditText.getText().toString().trim());
                params.put("Password", passwordEditText.getText().toString());
                params.put("DeviceType", AllUrls.ANDROID_DEVICE_TYPE);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Used both for validation and for reply errors; the dialog can only be closed with Ok, not
     * with back or a tap outside it.
     */
    public void showError(String message) {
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
