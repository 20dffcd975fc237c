/*
 * Hands out a fresh OkHttp builder on every call, which a Customizer may adjust before the client
 * is built.
 */
package api.client;

import okhttp3.OkHttpClient;

public class HttpClientFactory {

    /** Lets a caller adjust the client ApiClient builds (interceptors, timeouts...). */
    public interface Customizer {
        void customize(OkHttpClient.Builder builder);
    }

    public static OkHttpClient.Builder newBuilder() {
        return new OkHttpClient.Builder();
    }
}
