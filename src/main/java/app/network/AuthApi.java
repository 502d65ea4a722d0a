/*
 * Holds a Retrofit service for login and token refresh, created once from the shared
 * RetrofitHolder, and a browser-style User-Agent that callers pass into each call.
 */
package app.network;

import android.os.Build;

import com.ixdetix.incubator.skeleton.qrcode.QRCodeModel;

import kotlin.coroutines.Continuation;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Java API for login and token refresh
 */
public final class AuthApi {
    public static final AuthApi instance = new AuthApi();
    public static final String userAgent;
    public static final AuthService service;

    static {
        service = RetrofitHolder.retrofit.create(AuthService.class);
        userAgent = String.format("Mozilla/5.0 (Linux; Android %s; %s Build/%s)", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.ID);
    }

    public interface AuthService {
        /**
         * The leading slash makes Retrofit resolve the path from the host root, ignoring any path
         * in the base URL; the Continuation parameter makes each method a Kotlin suspend call
         * yielding a QRCodeModel.
         */
        @POST("/incubator/sec/app/login")
        @FormUrlEncoded
        Object login(@Header("User-Agent") String userAgent, @Field("userId") String userId, @Field("password") String password, @Field("deviceId") String deviceId, Continuation<? super QRCodeModel> continuation);

        @POST("/incubator/sec/qrcode/token/refresh")
        @FormUrlEncoded
        Object refreshToken(@Header("User-Agent") String userAgent, @Field("deviceId") String deviceId, Continuation<? super QRCodeModel> continuation);
    }
}
