/*
 * Lets a user fill in a new client's details, optionally attach a picture, and post them to the
 * server. The save button checks the required fields in turn and, if the device is online,
 * addclient decodes any chosen picture, swaps the form for a progress bar and queues a form POST
 * whose body is read from the fields when sent. Every reply and error path restores the form, and
 * a success with n equal to 1 closes the activity. Picking a picture first needs storage and
 * camera permissions, requested at runtime, and the picker's result arrives through
 * onActivityResult.
 */
package mobile.emsons.Fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.myhexaville.smartimagepicker.ImagePicker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mobile.emsons.R;
import mobile.emsons.Utility.AllUrls;
import mobile.emsons.Utility.Controller;

import org.json.JSONException;
import org.json.JSONObject;

public class AddClientFragment extends Fragment {

    View view;
    ScrollView scrollView;
    Button fileButton;
    TextView fileTextView, saveTextView, cancelTextView;
    RelativeLayout addmeetingRelativeLayout;
    EditText fnameEditText, mnameEditText, lnameEditText, companynameEditText, addressEditText, emailEditText, cityEditText, countryEditText, mobileEditText, landlineEditText, attachdescpEditText, noteEditText;
    ProgressBar progressBar;
    SharedPreferences sharedPreferences;
    /**
     * Session token sent with every save; stays empty when no session value is stored.
     */
    String token = "";
    /**
     * Decoded picture, filled by addclient only when a URI was picked and read back by getParams
     * to build the attachment.
     */
    Bitmap bitmap1;

    /**
     * Request code tying requestPerems to the result check in onRequestPermissionsResult; any
     * other code counts as not granted.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 123;

    ImagePicker featureImagePicker;
    /**
     * Null until the picker reports a choice; a null or empty URI means no attachment in both
     * addclient and getParams.
     */
    Uri featureUri = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_addclient_followup, container, false);

        sharedPreferences = getActivity().getSharedPreferences(Controller.SESSION_CONSTANT, Context.MODE_PRIVATE);
        token = sharedPreferences.getString(Controller.USER_TOKEN, "");

        addmeetingRelativeLayout = view.findViewById(R.id.relative_addmeeting);
        progressBar = view.findViewById(R.id.progressBar);
        fnameEditText = view.findViewById(R.id.editext_fname);
        lnameEditText = view.findViewById(R.id.editext_lname);
        mnameEditText = view.findViewById(R.id.editext_mname);
        companynameEditText = view.findViewById(R.id.editext_companyname);
        emailEditText = view.findViewById(R.id.editext_email);
        mobileEditText = view.findViewById(R.id.editext_mobile);
        landlineEditText = view.findViewById(R.id.editext_landline);
        addressEditText = view.findViewById(R.id.editext_address);
        cityEditText = view.findViewById(R.id.editext_city);
        countryEditText = view.findViewById(R.id.editext_country);
        attachdescpEditText = view.findViewById(R.id.editext_AttachmentDescription);
        noteEditText = view.findViewById(R.id.editext_meeting_note);
        fileButton = view.findViewById(R.id.btn_choose_file);
        fileTextView = view.findViewById(R.id.txt_file_name);
        saveTextView = view.findViewById(R.id.btn_save);
        cancelTextView = view.findViewById(R.id.btn_close);

        fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both storage writing and the camera must be granted before the picker opens;
                // otherwise the runtime request is made and its result opens the picker.
                if (checkPermissions()) {
                    selectFeatureImage();
                } else {
                    requestPerems();
                }
            }
        });

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the whole hosting activity, not just this fragment, discarding anything
                // typed.
                getActivity().finish();
            }
        });

        saveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order and only the first failure is shown, so for a form with no
                // first name and a bad email only the first-name alert appears. Middle name,
                // landline, address, city, country, attachment text and notes are optional.
                if (fnameEditText.getText().toString().trim().equals("")) {
                    showError("Enter First Name");
                } else if (lnameEditText.getText().toString().trim().equals("")) {
                    showError("Enter Last Name");
                } else if (companynameEditText.getText().toString().trim().equals("")) {
                    showError("Enter Company Name");
                } else if (emailEditText.getText().toString().trim().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString().trim()).matches()) {
                    showError("Enter Valid Email Address");
                } else if (mobileEditText.getText().toString().trim().equals("") || mobileEditText.getText().toString().trim().length() < 10) {
                    showError("Enter Valid Mobile Number");
                } else {
                    // Offline saves stop here with an alert and never touch the progress bar.
                    if (Controller.isConnectedToInternet(getContext())) {
                        try {
                            // An IOException comes from decoding the picked image, before any
                            // request is queued, so the catch must undo the progress state
                            // addclient has already set.
                            addclient();
                        } catch (IOException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            addmeetingRelativeLayout.setVisibility(View.VISIBLE);
                            showError(Controller.CATCH_ERROR);
                        }
                    } else {
                        showError(Controller.InternetText);
                    }

                }

            }
        });

        return view;
    }


    private void addclient() throws IOException {
        // The form is hidden while the request runs; every branch of the listeners below puts it
        // back, so a new branch must do the same.
        progressBar.setVisibility(View.VISIBLE);
        addmeetingRelativeLayout.setVisibility(View.GONE);

        // Decodes the full picture on the main thread; a URI that can no longer be read throws
        // here and lands in the caller's catch.
        if (featureUri != null && !featureUri.equals(Uri.EMPTY)) {
            bitmap1 = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), featureUri);
        }

        // The app's one request queue; the request is tagged so that leaving the screen cancels it.
        RequestQueue requestQueue = Controller.getRequestQueue(getContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AllUrls.ADD_CONTACT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.e("loginresponse", response);
                // An empty body is treated as a failure rather than parsed, since parsing it would
                // throw.
                if (!response.isEmpty()) {
                    try {
                        Log.e("LoginResp", response);
                        JSONObject jsonObject = new JSONObject(response);
                        // The server marks success with the string 1 under n and puts a user
                        // message under Msg; a missing key throws and falls to the catch.
                        if (jsonObject.getString("n").equals("1")) {
                            progressBar.setVisibility(View.GONE);
                            addmeetingRelativeLayout.setVisibility(View.VISIBLE);
                            Toast.makeText(getContext(), jsonObject.getString("Msg"), Toast.LENGTH_SHORT).show();
                            // On success the toast carries the server's message and the whole
                            // activity closes.
                            getActivity().finish();

                        } else {
                            progressBar.setVisibility(View.GONE);
                            addmeetingRelativeLayout.setVisibility(View.VISIBLE);
                            showError(jsonObject.getString("Msg"));
                        }
                    } catch (JSONException e) {
                        progressBar.setVisibility(View.GONE);
                        addmeetingRelativeLayout.setVisibility(View.VISIBLE);
                        Log.e("catchException", e.toString());
                        e.printStackTrace();
                        showError(Controller.CATCH_ERROR);

                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    addmeetingRelativeLayout.setVisibility(View.VISIBLE);
                    Log.e("Error", "Empty Response");
                    showError(Controller.CATCH_ERROR);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures, timeouts and HTTP error codes all arrive here and get the same
                // generic alert.
                Log.e("error", error.toString());
                progressBar.setVisibility(View.GONE);
                addmeetingRelativeLayout.setVisibility(View.VISIBLE);
                showError(Controller.CATCH_ERROR);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("Token", token);
                // The user id comes from the same session store as the token and is sent empty if
                // absent.
                params.put("EntryBy", sharedPreferences.getString(Controller.USER_ID, ""));
                params.put("DeviceType", AllUrls.ANDROID_DEVICE_TYPE);
                params.put("FirstName", fnameEditText.getText().toString().trim());
                params.put("MiddleName", mnameEditText.getText().toString().trim());
                params.put("LastName", lnameEditText.getText().toString().trim());
                params.put("MobileNumber", mobileEditText.getText().toString().trim());
                params.put("LandLineNumber", landlineEditText.getText().toString().trim());
                params.put("CompanyName", companynameEditText.getText().toString().trim());
                params.put("Address", addressEditText.getText().toString().trim());
                params.put("Email", emailEditText.getText().toString().trim());
                params.put("City", cityEditText.getText().toString().trim());
                params.put("Country", countryEditText.getText().toString().trim());
                // Sends the label text shown beside the file button, which holds the generated
                // file name once a picture has been picked.
                params.put("ispara1", fileTextView.getText().toString().trim());
                // Same test as in addclient, so bitmap1 is set whenever this branch is taken; the
                // image goes as Base64 text inside the form.
                if (featureUri != null && !featureUri.equals(Uri.EMPTY)) {
                    params.put("Attachment", imageToString(bitmap1));
                } else {
                    params.put("Attachment", "");
                }
                params.put("AttachmentDescription", attachdescpEditText.getText().toString().trim());
                params.put("Notes", noteEditText.getText().toString().trim());
                params.put("UserType", "20");
                return params;
            }
        };

        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply that lands once the user has left is dropped: with no context, its toast and
        // alert can't be built.
        Controller.getRequestQueue(getActivity()).cancelAll(this);
    }

    /*Image Upload*/

    private void selectFeatureImage() {

        // The lambda parameter shadows the field, so this.featureUri is what stores the choice for
        // the save step.
        featureImagePicker = new ImagePicker(getActivity(), this, featureUri -> {
            Log.d("URI", featureUri.toString());
            this.featureUri = featureUri;

            // These checks only decide between a log line and a toast; the URI stored above is
            // kept in every branch.
            boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            boolean isRemovable = Environment.isExternalStorageRemovable();

            if (isRemovable && isMounted) {
                Log.e("uri", featureUri.toString());
            } else {
                // On non-removable or unmounted storage, a URI whose text contains externalstorage
                // prompts the user to choose again.
                if (featureUri.toString().contains("externalstorage")) {
                    Toast.makeText(getContext(), "Please select another image", Toast.LENGTH_LONG).show();
                } else {
                    Log.e("uri", featureUri.toString());
                }
            }

            // The label is the current time in milliseconds followed by _attachment.jpg, so each
            // pick gets a new name that getParams sends along.
            fileTextView.setText(System.currentTimeMillis() + "_attachment.jpg");
        }).setWithImageCrop(3, 2);


        featureImagePicker.choosePicture(true /*show camera intents*/);
    }

    /**
     * Modal alert that back presses and outside taps can't close; only Ok dismisses it. Every
     * validation, network and server failure on this screen is reported through it.
     */
    public void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder
                .setTitle("Alert !")
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private boolean checkPermissions() {
        // Returns false at the first permission not granted, so both must be held for true; the
        // check covers this process or its caller.
        int permissionState = 0;
        String[] permisionsRequired = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        for (String p : permisionsRequired) {
            permissionState = getActivity().checkCallingOrSelfPermission(p);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    private void requestPerems() {
        final String permissions[] = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};

        // Below Android M nothing is requested, since permissions there are granted at install
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(permissions, REQUEST_ID_MULTIPLE_PERMISSIONS);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // Cancelled or failed results never reach the picker.
        if (responseCode == Activity.RESULT_OK) {
            featureImagePicker.handleActivityResult(responseCode, requestCode, data);
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Stays false for any other request code, so results from other requests never open the
        // picker.
        boolean allPermissionsGranted = false;
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            allPermissionsGranted = true;
            for (int grantResult : grantResults) {
                allPermissionsGranted = allPermissionsGranted && (grantResult == PackageManager.PERMISSION_GRANTED);
            }

        }

        if (allPermissionsGranted) {

            selectFeatureImage();

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))) {
            showMissingPermissionDialog();
        }
    }

    //App cache
    public void clearApplicationData() {
        // Deletes the cache and code_cache folders inside the app's data directory, found as the
        // parent of the cache directory; other folders there are left alone.
        File cache = getActivity().getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (s.equals("cache") || s.equals("code_cache")) {
                    deleteDir(new File(appDir, s));
                    Log.i("TAG", "File /data/data/APP_PACKAGE/" + s + " DELETED");
                }
            }
        }
    }

    public static boolean deleteDir(File dir) {
        // Removes a tree depth first: children are deleted before their folder, and the first
        // child that can't be deleted stops the walk and returns false. A plain file skips the
        // loop and is deleted directly.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    private void showMissingPermissionDialog() {
        // Explains how to grant the permissions by hand; Settings opens the general system
        // settings screen, not this app's page.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);

        // Set Alert Title
        builder.setTitle("Permission Missing Alert");

        // Set Alert Dialog Message
        builder.setMessage("The permission is missing.\nTo grant this permission click on Settings, then Permissions and turn the permission on.Then click back twice to return to the app");


        builder.setNegativeButton("Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.dismiss();
                    }

                });
        builder.setPositiveButton("Settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                    }

                });
        builder.show();
    }


    //  Convert image to String
    private String imageToString(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect, and the encoded picture can
        // be large.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] imgByte = outputStream.toByteArray();
        // Base64 grows the data by a third, e.g. 300,000 bytes become 400,000 characters before
        // the line breaks that DEFAULT inserts.
        return Base64.encodeToString(imgByte, Base64.DEFAULT);

    }
}
