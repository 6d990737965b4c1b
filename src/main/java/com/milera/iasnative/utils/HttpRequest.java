/*
 * Blocking HTTP GET and JSON POST through one shared OkHttpClient, so connections are pooled
 * across calls. Both wait on the calling thread until the response arrives. Network failures and
 * timeouts throw IOException, while any HTTP status, including error codes, comes back as a normal
 * Response.
 */
package com.milera.iasnative.utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 同步的HTTP请求；调用方读取并关闭返回的Response。
 */
public class HttpRequest {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * A connect attempt gives up after 10 seconds, and a read or write that stalls for 30 seconds
     * fails.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    public static Response get(String url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        return client.newCall(request).execute();
    }

    public static Response postJson(String url, String json) throws IOException {
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
        return client.newCall(request).execute();
    }
}
