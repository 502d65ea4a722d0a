/*
 * Builds one shared OkHttpClient at class load with 60-second connect and read timeouts and a
 * logging interceptor.
 */
package app.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * HttpClient instance
 */
public final class HttpClientHolder {
    public static final HttpClientHolder instance = new HttpClientHolder();
    public static final OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(60L, TimeUnit.SECONDS);
        builder.readTimeout(60L, TimeUnit.SECONDS);
        // A new HttpLoggingInterceptor starts at level NONE, so it logs nothing until its level is
        // raised.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        builder.addInterceptor(logging);
        client = builder.build();
    }
}
