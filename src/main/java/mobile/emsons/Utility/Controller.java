package mobile.emsons.Utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Session keys, shared alert texts, the connectivity check and the request queue that every screen
 * uses.
 */
public class Controller {
    public static final String SESSION_CONSTANT = "session";
    public static final String USER_TOKEN = "user_token";
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";

    public static final String CATCH_ERROR = "Something went wrong. Please try again.";
    public static final String InternetText = "Please Connect to Internet to Continue";

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private static RequestQueue requestQueue;

    /** One queue for the whole app, so its worker threads are started once and not per request. */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
