/*
 * Holds a Retrofit service for decoding a QR token into a QRCodeModel, created once from the
 * shared RetrofitHolder, with the same browser-style User-Agent that callers pass per call.
 */
package app.qrcode;

import android.os.Build;

import com.ixdetix.incubator.skeleton.qrcode.QRCodeModel;

import app.network.RetrofitHolder;

import kotlin.coroutines.Continuation;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Java API for QrCode
 */
public final class QrCodeApi {
    public static final QrCodeApi instance = new QrCodeApi();
    public static final String userAgent;
    public static final QrCodeService service;

    static {
        service = RetrofitHolder.retrofit.create(QrCodeService.class);
        userAgent = String.format("Mozilla/5.0 (Linux; Android %s; %s Build/%s)", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.ID);
    }

    public interface QrCodeService {
        /**
         * No leading slash, so Retrofit appends this path to the base URL's own path rather than
         * to the host root.
         */
        @POST("incubator/sec/qrcode/decode/json")
        @FormUrlEncoded
        Object decodeJson(@Header("User-Agent") String userAgent, @Field("token") String token, @Field("deviceId") String deviceId, Continuation<? super QRCodeModel> continuation);
    }
}
