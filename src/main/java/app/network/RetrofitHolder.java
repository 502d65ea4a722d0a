package app.network;

import com.google.gson.Gson;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Incubator Skeleton Retrofit instance
 */
public final class RetrofitHolder {
    public static final RetrofitHolder instance = new RetrofitHolder();
    public static final Retrofit retrofit;

    static {
        // Any exception in this block surfaces as ExceptionInInitializerError on first use of
        // RetrofitHolder, and the class stays unusable afterwards.
        // The sign-on server comes from the setting signon.url; its path must end in /.
        String baseUrl = System.getProperty("signon.url", "https://signon.example");
        Gson gson = new Gson();
        // Reading HttpClientHolder.client loads that class first, so the shared logging client is
        // built before this one.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(HttpClientHolder.client)
                .build();
    }
}
