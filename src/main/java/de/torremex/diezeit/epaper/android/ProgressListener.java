package de.torremex.diezeit.epaper.android;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor that reports how each exchange went: the answer's status and announced
 * length (-1 when unknown).
 */
public class ProgressListener implements Interceptor {
    private static final String TAG = "ProgressListener";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        Log.d(TAG, request.method() + " " + request.url() + ": " + response.code() + ", "
                + response.body().contentLength() + " bytes");
        return response;
    }
}
