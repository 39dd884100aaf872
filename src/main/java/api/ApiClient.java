/*
 * Builds the Retrofit service for the portal API and caches it in static fields. It rebuilds the
 * service only when the saved base address changes. Each call rereads "app_mode", so a new address
 * takes effect on the next call. The OkHttp interceptor rereads "angular_token" on every request,
 * so a new token needs no rebuild.
 */
package api;

import java.io.IOException;

import app.shortcut.AppPrefs;

import json.JsonMapper;

import lt.lanlelin.protegus_gator.requests.IRequestService;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The portal API client. Requests go to the address the page saved as "app_mode", or to the
 * portal, and carry the page's session token.
 */
public class ApiClient {
    public static final String DEFAULT_BASE_URL = "https://app.portal.example/";

    private static String baseUrl;
    private static IRequestService service;

    public static synchronized IRequestService getInstance() {
        String url = AppPrefs.getInstance().getString("app_mode");
        if (url.contentEquals("")) {
            url = DEFAULT_BASE_URL;
        } else if (!url.endsWith("/")) {
            url = url + "/";
        }
        if (service == null || !url.equals(baseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    String token = AppPrefs.getInstance().getString("angular_token");
                    Request request = chain.request();
                    // An empty token sends the request without an Authorization header.
                    if (!token.contentEquals("")) {
                        request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                    }
                    return chain.proceed(request);
                }
            }).build();
            service = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(JsonMapper.gson()))
                    .build()
                    .create(IRequestService.class);
            baseUrl = url;
        }
        return service;
    }
}
