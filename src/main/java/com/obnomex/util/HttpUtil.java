/*
 * Offers blocking HTTP helpers over one shared OkHttp client with fixed timeouts. post sends a
 * URL-encoded form and returns the body as text, and get returns the body as bytes. post and get
 * always use the shared client. createClient derives a client that adds Basic authorization, for
 * callers that issue their own calls.
 */
package com.obnomex.util;

import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP through OkHttp. The calls block, so they belong on a background thread; post and get
 * answer null on any failure, including a status other than 2xx.
 */
public final class HttpUtil {
    private static final String TAG = "HttpUtil";

    /**
     * One client is shared so connections and threads are pooled across calls; connecting may take
     * up to 15 s, and each read up to 30 s.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private HttpUtil() {
    }

    /**
     * A client that sends the credentials as HTTP Basic authorization with every request. Without
     * a user or password it is the plain client.
     */
    public static OkHttpClient createClient(String user, String password) {
        // If either value is null, the shared client is returned unchanged and no Authorization
        // header is added.
        if (user == null || password == null) {
            return client;
        }
        // The header value is built once per client, not on every request.
        final String authorization = Credentials.basic(user, password);
        // newBuilder keeps the base client's timeouts and shares its connection pool and
        // dispatcher.
        return client.newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // header() replaces any Authorization header the request already had.
                return chain.proceed(chain.request().newBuilder().header("Authorization", authorization).build());
            }
        }).build();
    }

    public static String post(String url, Map<String, String> form) {
        try {
            FormBody.Builder body = new FormBody.Builder();
            // A null form sends an empty body; a field whose value is null is left out entirely,
            // key included.
            if (form != null) {
                for (Map.Entry<String, String> field : form.entrySet()) {
                    if (field.getValue() != null) {
                        body.add(field.getKey(), field.getValue());
                    }
                }
            }
            Request request = new Request.Builder().url(url).post(body.build()).build();
            Response response = client.newCall(request).execute();
            try {
                // The body is read completely before the finally block closes the response, which
                // hands the connection back to the pool.
                return response.isSuccessful() ? response.body().string() : null;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "POST " + url + " failed", e);
            return null;
        }
    }

    public static byte[] get(String url) {
        try {
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            try {
                return response.isSuccessful() ? response.body().bytes() : null;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "GET " + url + " failed", e);
            return null;
        }
    }
}
