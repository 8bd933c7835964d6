package mobile.emsons.Utility;

/**
 * Addresses of the web service. BASE_URL is the one setting that points the app at the service;
 * the system property "service.url" overrides it (the tests point it at their own port).
 */
public class AllUrls {
    public static final String BASE_URL = System.getProperty("service.url", "http://localhost:8080/");

    public static final String ANDROID_DEVICE_TYPE = "Android";

    public static final String LOGIN = BASE_URL + "api/Login";
    public static final String LOGOUT = BASE_URL + "api/Logout";
    // These two end in "?" because the callers append the query string.
    public static final String DASHBOARD = BASE_URL + "api/Dashboard?";
    public static final String GET_ALLORDER = BASE_URL + "api/GetAllOrder?";
    public static final String ADD_CONTACT = BASE_URL + "api/AddContact";
    public static final String DELETE_ORDER = BASE_URL + "api/DeleteOrder";
}
