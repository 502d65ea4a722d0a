package app.network;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.BuiltInConverters;
import retrofit2.CallAdapter;
import retrofit2.CompletableFutureCallAdapterFactory;
import retrofit2.Converter;
import retrofit2.DefaultCallAdapterFactory;
import retrofit2.OptionalConverterFactory;
import retrofit2.Platform;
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
        Platform platform = Platform.PLATFORM;
        List converterFactories = new ArrayList();
        List callAdapterFactories = new ArrayList();

        Objects.requireNonNull("https://signon.example", "baseUrl == null");
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.d(null, "https://signon.example");
        HttpUrl baseUrl = urlBuilder.build();
        Objects.requireNonNull(baseUrl, "baseUrl == null");
        List<String> pathSegments = baseUrl.pathSegments;
        if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
            throw new IllegalArgumentException("baseUrl must end in /: " + baseUrl);
        }
        Gson gson = new Gson();
        converterFactories.add((Converter.Factory) Objects.requireNonNull(new GsonConverterFactory(gson), "factory == null"));
        // Reading HttpClientHolder.client loads that class first, so the shared logging client is
        // built before this one.
        Call.Factory client = Objects.requireNonNull(Objects.requireNonNull(HttpClientHolder.client, "client == null"), "factory == null");
        Call.Factory callFactory = client == null ? new OkHttpClient(new OkHttpClient.Builder()) : client;
        Executor executor = platform.defaultCallbackExecutor();

        callAdapterFactories = new ArrayList(callAdapterFactories);
        DefaultCallAdapterFactory defaultCallAdapterFactory = new DefaultCallAdapterFactory(executor);
        callAdapterFactories.addAll(platform.hasJava8Types ? Arrays.asList(new CallAdapter.Factory[]{CompletableFutureCallAdapterFactory.INSTANCE, defaultCallAdapterFactory}) : Collections.singletonList(defaultCallAdapterFactory));
        // Capacity matches the adds exactly: one built-in, the Gson factory, and Optional on Java
        // 8, e.g. 1 + 1 + 1 = 3.
        ArrayList converters = new ArrayList(1 + converterFactories.size() + (platform.hasJava8Types ? 1 : 0));
        // Order matters: the first factory that handles a type wins, so built-ins come before
        // Gson.
        converters.add(new BuiltInConverters());
        converters.addAll(converterFactories);
        converters.addAll(platform.hasJava8Types ? Collections.singletonList(OptionalConverterFactory.INSTANCE) : Collections.emptyList());

        // false leaves each service method unvalidated until it is first called.
        Retrofit built = new Retrofit(callFactory, baseUrl, Collections.unmodifiableList(converters), Collections.unmodifiableList(callAdapterFactories), executor, false);
        Intrinsics.checkExpressionValueIsNotNull(built, "Retrofit.Builder()\n     \u2026ent.get)\n        .build()");

        retrofit = built;
    }
}
