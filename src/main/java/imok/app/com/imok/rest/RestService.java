/*
 * Builds a Retrofit RestAdapter whose endpoint is the "imok.server" system property, or NEWSERVER
 * when unset; each create() call makes a new adapter.
 */
package imok.app.com.imok.rest;

import retrofit.RestAdapter;

public class RestService {

    private static final String OLDSERVER = "http://203.0.113.10:8080/java.rest.iOkay/iokay/";
    public static final String NEWSERVER = "https://api.example/iokay/";

    private RestAdapter restAdapter;

    private RestService() {
        // The property is read once here, so a later change only affects adapters created
        // afterwards.
        restAdapter = new RestAdapter.Builder().setEndpoint(System.getProperty("imok.server", NEWSERVER)).build();
    }

    public RestAdapter getRestAdapter() {
        return restAdapter;
    }

    public static RestService create() {
        return new RestService();
    }

}
