/*
 * Wraps an OkHttp client for calls to a remote service that identifies, stores and lists network
 * snapshots and fetches or saves user settings and license data. Each public method puts its own
 * parameters on the request through a small filler lambda and sends it with executeGet or
 * executePost. Those two methods first add whichever of the three stored credentials are set, then
 * read the whole body into memory and hand it to a parser. The default parser checks the
 * ApiResponse status and maps failure statuses to typed ApiException factories before the method
 * decodes the payload. Credentials are plain fields set through setters, so every request sent
 * after a setter call carries the new value.
 */
package api.client;

import android.os.Build;
import android.text.TextUtils;

import com.renledex.android.fing.engine.model.net.NetworkSnapshot;

import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

public class ApiClient {

    /**
     * Built once in the constructor and shared by every call, so timeouts and customizer settings
     * apply to all requests.
     */
    private final OkHttpClient httpClient;
    private final String clientVersion;
    /**
     * These three values are optional and sent with every request only when non-empty; null and ""
     * both mean the value is left off.
     */
    private String installId;
    private String clientToken;
    private String userAuthId;

    /**
     * Receives the body already buffered in memory, so a parser may read it at its own pace
     * without holding the connection open.
     */
    private interface StreamParser<T> {
        T parse(InputStream stream) throws ApiException, IOException;
    }

    /**
     * Adds endpoint-specific query parameters after the shared credentials have been added.
     */
    private interface UrlFiller {
        void fill(final HttpUrl.Builder urlBuilder);
    }

    /**
     * Adds endpoint-specific form parts; may throw IOException, which executePost wraps into
     * ApiException.
     */
    private interface FormFiller {
        void fill(final MultipartBody.Builder formBuilder) throws IOException;
    }

    /**
     * Shared, stateless parsers; rawStreamParser is the one behind getWithUrlParams and
     * postWithForm.
     */
    private static final StreamParser<InputStream> rawStreamParser = ApiClient::checkResponseStream;
    private static final StreamParser<String> stringStreamParser = ApiClient::parseStringResponse;

    /**
     * ApiResponse.parse reads the response header from the stream, so the stream is left at the
     * payload, which Streams.decodeBody then turns into a readable stream according to that
     * header.
     */
    private static InputStream checkResponseStream(InputStream stream) throws ApiException, IOException  {

        ApiResponse response = ApiResponse.parse(stream);

        // Only OK goes on to decoding; AUTHFAIL, ACCOUNTEXPIRED and NETLIMITHIT each get their own
        // exception type so callers can tell them apart.
        if (response.status() != ApiResponse.Status.OK) {
            if (response.status() == ApiResponse.Status.AUTHFAIL) {
                throw ApiException.authError("Auth error", response.message());
            } else if (response.status() == ApiResponse.Status.ACCOUNTEXPIRED) {
                throw ApiException.accountExpired("Account expired", response.message());
            } else if (response.status() == ApiResponse.Status.NETLIMITHIT) {
                throw ApiException.networkLimitReached("Network limit reached", response.message());
            } else {
                // Any other failure status carries the status name as its detail instead of the
                // server message.
                throw ApiException.apiError("Api error", String.valueOf(response.status()));
            }
        }

        return Streams.decodeBody(response, stream);
    }

    /**
     * GET through the default status-checking parser; the returned stream holds the decoded
     * payload.
     */
    private InputStream getWithUrlParams(String urlString, UrlFiller filler) throws ApiException {
        return executeGet(urlString, filler, rawStreamParser);
    }

    /**
     * POST counterpart of getWithUrlParams, with the same parsing.
     */
    private InputStream postWithForm(String urlString, FormFiller filler) throws ApiException {
        return executePost(urlString, filler, rawStreamParser);
    }

    /**
     * Builds the URL, sends it synchronously on the calling thread, buffers the body and parses
     * it; every failure reaches the caller as an ApiException.
     */
    private <T> T executeGet(String urlString, UrlFiller filler, StreamParser<T> parser) throws ApiException {

        try {
            final HttpUrl baseUrl = HttpUrl.parse(urlString);
            // HttpUrl.parse returns null for a malformed string, which is reported here with the
            // bad endpoint in the message.
            if (baseUrl == null) throw new ApiException("Invalid endpoint: " + urlString);

            final HttpUrl.Builder urlBuilder = baseUrl.newBuilder();

            // Credentials go in before the filler runs, so they always come first in the query
            // string.
            if (!TextUtils.isEmpty(installId)) {
                urlBuilder.addQueryParameter("ci", installId);
            }
            if (!TextUtils.isEmpty(clientToken)) {
                urlBuilder.addQueryParameter("ct", clientToken);
            }
            if (!TextUtils.isEmpty(userAuthId)) {
                urlBuilder.addQueryParameter("uai", userAuthId);
            }
            // A null filler is allowed here and means the request sends only the credentials.
            if (filler != null) {
                filler.fill(urlBuilder);
            }

            final Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(urlBuilder.build());

            final Request request = requestBuilder.build();
            Response response = httpClient.newCall(request).execute();
            // A non-2xx HTTP code never reaches the parser; the IOException thrown here is wrapped
            // into ApiException by the catch below.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP response invalid (code=" + response.code() +
                        ",message=" + response.message() + ")");
            }

            // Fully consume the stream
            final ByteArrayInputStream buffered;
            // body.bytes() reads everything before try-with-resources closes the body, so the
            // connection is released before parsing begins.
            try (ResponseBody body = response.body()) {
                if (body == null) {
                    throw new IOException("HTTP response body is empty!");
                }
                buffered = new ByteArrayInputStream(body.bytes());
            }
            return parser.parse(buffered);
        } catch (IOException ex) {
            throw new ApiException(ex);
        } catch (ApiException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ApiException(ex);
        }
    }

    /**
     * Same flow as executeGet but sends a multipart form; the filler is called without a null
     * check, so callers must always pass one.
     */
    private <T> T executePost(String urlString, FormFiller filler, StreamParser<T> parser) throws ApiException {

        try {
            final MultipartBody.Builder formBuilder = new MultipartBody.Builder();
            formBuilder.setType(MultipartBody.FORM);

            if (!TextUtils.isEmpty(installId)) {
                formBuilder.addFormDataPart("ci", installId);
            }
            if (!TextUtils.isEmpty(clientToken)) {
                formBuilder.addFormDataPart("ct", clientToken);
            }
            if (!TextUtils.isEmpty(userAuthId)) {
                formBuilder.addFormDataPart("uai", userAuthId);
            }
            filler.fill(formBuilder);

            final Request.Builder requestBuilder = new Request.Builder();
            // OkHttp's url(String) throws IllegalArgumentException for a malformed URL, which the
            // Throwable branch turns into ApiException.
            requestBuilder.url(urlString);
            requestBuilder.post(formBuilder.build());

            final Request request = requestBuilder.build();
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP response invalid (code=" + response.code() +
                        ",message=" + response.message() + ")");
            }

            // Fully consume the stream
            final ByteArrayInputStream buffered;
            try (ResponseBody body = response.body()) {
                if (body == null) {
                    throw new IOException("HTTP response body is empty!");
                }
                buffered = new ByteArrayInputStream(body.bytes());
            }
            return parser.parse(buffered);
        } catch (IOException ex) {
            throw new ApiException(ex);
        } catch (ApiException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ApiException(ex);
        }
    }

    /**
     * Asks for CODEC_LZ4 response encoding and names the session by its id.
     */
    private static void addSessionParams(final Session session, final HttpUrl.Builder urlBuilder) {

        urlBuilder.addQueryParameter("aenc", ApiResponse.Codec.CODEC_LZ4.toString());
        urlBuilder.addQueryParameter("s", session.getId());
    }

    private static void addFormSessionParams(final Session session, final MultipartBody.Builder formBuilder) {

        formBuilder.addFormDataPart("aenc", ApiResponse.Codec.CODEC_LZ4.toString());
        formBuilder.addFormDataPart("s", session.getId());
    }

    /**
     * Adds the session revision and id and attaches the data, passed through Lz4Codec.compress, as
     * file part "f" named after the session, e.g. session "home" gives "home.fingnet".
     */
    private static void addNetworkUploadParams(final Session session, final byte[] fingnetData, final MultipartBody.Builder formBuilder) {

        formBuilder.addFormDataPart("aenc", ApiResponse.Codec.CODEC_LZ4.toString());
        formBuilder.addFormDataPart("r", Long.toString(session.getRevision()));
        formBuilder.addFormDataPart("s", session.getId());

        final RequestBody LZ4Body = Lz4Codec.compress(Lz4Codec.CODEC, fingnetData);

        formBuilder.addFormDataPart("f", session.getName() + ".fingnet", LZ4Body);
    }

    /**
     * The profile is converted to its proto form and sent as file part "f" named "request";
     * nothing here compresses it.
     */
    private static void addProfileBodyParams(final UserSettings profile, final MultipartBody.Builder formBuilder) throws IOException {

        formBuilder.addFormDataPart("aenc", ApiResponse.Codec.CODEC_LZ4.toString());
        formBuilder.addFormDataPart("f", "request",
                Streams.requestBody(ProtoMapper.userSettingsToProto(profile)));
    }

    /**
     * The encoded snapshot goes as file part "f" named after the session id; kcid and klid are
     * added only when non-empty.
     */
    private static void addIdentifyParams(final ByteArrayOutputStream request,
                                          final Session session,
                                          final String customerId,
                                          final String licenseId,
                                          final MultipartBody.Builder formBuilder) {

        final RequestBody LZ4Body = Lz4Codec.compress(Lz4Codec.CODEC, request.toByteArray());

        formBuilder.addFormDataPart("aenc", ApiResponse.Codec.CODEC_LZ4.toString());
        formBuilder.addFormDataPart("s", session.getId());
        formBuilder.addFormDataPart("f", session.getId(), LZ4Body);
        if (!TextUtils.isEmpty(customerId)) {
            formBuilder.addFormDataPart("kcid", customerId);
        }
        if (!TextUtils.isEmpty(licenseId)) {
            formBuilder.addFormDataPart("klid", licenseId);
        }
    }

    /**
     * klid and u are added even when empty, while kun, kue and kwht appear only when set; cp joins
     * the platform codename and release.
     */
    private void addKitAttachParams(final String appName,
                                    final String customerId,
                                    final String licenseId,
                                    final String utoken,
                                    final String userName,
                                    final String userEmail,
                                    final HttpUrl.Builder urlBuilder) {

        urlBuilder.addQueryParameter("cn", appName);
        urlBuilder.addQueryParameter("cy", "MOBILE");
        urlBuilder.addQueryParameter("cp", "Android " + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE);
        urlBuilder.addQueryParameter("cv", clientVersion);
        urlBuilder.addQueryParameter("klid", licenseId);
        urlBuilder.addQueryParameter("u", customerId);
        if (!TextUtils.isEmpty(userName)) {
            urlBuilder.addQueryParameter("kun", userName);
        }
        if (!TextUtils.isEmpty(userEmail)) {
            urlBuilder.addQueryParameter("kue", userEmail);
        }
        if (!TextUtils.isEmpty(utoken)) {
            urlBuilder.addQueryParameter("kwht", utoken);
        }
    }

    /**
     * klid carries the customerId argument and kwht the licenseId argument; kai and kut are added
     * only when set.
     */
    private static void addKitVerifyParams(final String customerId,
                                           final String utoken,
                                           final String appId,
                                           final String licenseId,
                                           final HttpUrl.Builder urlBuilder) {

        urlBuilder.addQueryParameter("aenc", ApiResponse.Codec.CODEC_LZ4.toString());
        urlBuilder.addQueryParameter("cy", "MOBILE");
        urlBuilder.addQueryParameter("klid", customerId);
        if (!TextUtils.isEmpty(licenseId)) {
            urlBuilder.addQueryParameter("kwht", licenseId);
        }
        if (!TextUtils.isEmpty(appId)) {
            urlBuilder.addQueryParameter("kai", appId);
        }
        if (!TextUtils.isEmpty(utoken)) {
            urlBuilder.addQueryParameter("kut", utoken);
        }
    }

    /**
     * Login and password go in the query string; a non-empty mktoken is sent as "fcm:" followed by
     * the token, and locale codes come from LocationInfo.
     */
    private void addAccountProfileParams(final String appName,
                                         final String login,
                                         final String password,
                                         final String mktoken,
                                         final HttpUrl.Builder urlBuilder) {

        urlBuilder.addQueryParameter("u", login);
        urlBuilder.addQueryParameter("p", password);
        urlBuilder.addQueryParameter("cy", "MOBILE");
        urlBuilder.addQueryParameter("cp", "Android " + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE);
        urlBuilder.addQueryParameter("cv", clientVersion);
        urlBuilder.addQueryParameter("cn", appName);
        urlBuilder.addQueryParameter("ulcc", LocationInfo.countryCode());
        urlBuilder.addQueryParameter("ullc", LocationInfo.languageCode());
        if (!TextUtils.isEmpty(mktoken)) {
            urlBuilder.addQueryParameter("cnt", "fcm:" + mktoken);
        }
    }

    /**
     * Same device and locale fields as addAccountProfileParams but without login or password.
     */
    private void addDeviceParams(final String appName,
                                 final String mktoken,
                                 final HttpUrl.Builder urlBuilder) {

        urlBuilder.addQueryParameter("cy", "MOBILE");
        urlBuilder.addQueryParameter("cp", "Android " + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE);
        urlBuilder.addQueryParameter("cv", clientVersion);
        urlBuilder.addQueryParameter("cn", appName);
        urlBuilder.addQueryParameter("ulcc", LocationInfo.countryCode());
        urlBuilder.addQueryParameter("ullc", LocationInfo.languageCode());
        if (!TextUtils.isEmpty(mktoken)) {
            urlBuilder.addQueryParameter("cnt", "fcm:" + mktoken);
        }
    }

    /**
     * Used where the request needs nothing beyond the response encoding and the shared
     * credentials.
     */
    private static void addEncodingParam(final HttpUrl.Builder urlBuilder) {

        urlBuilder.addQueryParameter("aenc", ApiResponse.Codec.CODEC_LZ4.toString());
    }

    /**
     * Works like checkResponseStream but reads the rest of the stream straight as UTF-8 text
     * without calling Streams.decodeBody.
     */
    private static String parseStringResponse(InputStream stream) throws ApiException, IOException {

        ApiResponse response = ApiResponse.parse(stream);

        if (response.status() != ApiResponse.Status.OK) {
            // A NOTFOUND status is reported with the server message in the text only when a
            // message is present; without one it falls into the generic branch.
            if (response.status() == ApiResponse.Status.NOTFOUND && response.message() != null) {
                throw ApiException.apiError("Server-coded error (" + response.message() + ")", response.message());
            } else if (response.status() == ApiResponse.Status.AUTHFAIL) {
                throw ApiException.authError("auth error", response.message());
            } else {
                throw new ApiException("error: " + response.status());
            }
        }

        return new String(IoUtils.readAll(stream), "UTF-8");
    }

    /**
     * Uses the default 30-second timeouts and no customizer.
     */
    public ApiClient(final String clientVersion) {
        this(clientVersion, null);
    }

    public ApiClient(final String clientVersion,
                     final HttpClientFactory.Customizer customizer) {

        final OkHttpClient.Builder builder = HttpClientFactory.newBuilder();

        // Timeouts are set before the customizer runs, so a customizer can override them.
        builder.connectTimeout(30L, TimeUnit.SECONDS);
        builder.readTimeout(30L, TimeUnit.SECONDS);
        builder.writeTimeout(30L, TimeUnit.SECONDS);

        if (customizer != null) {
            customizer.customize(builder);
        }

        this.clientVersion = clientVersion;
        this.httpClient = builder.build();
    }

    /**
     * Affects only requests sent after this call; requests already under way keep the value they
     * read.
     */
    public void setInstallId(String installId) {
        this.installId = installId;
    }

    public void setClientToken(String clientToken) {
        this.clientToken = clientToken;
    }

    /**
     * A null or empty value removes uai from later requests.
     */
    public void setUserAuthId(String userAuthId) {
        this.userAuthId = userAuthId;
    }

    // Api client primitives

    @SneakyThrows
    public NetworkSnapshot identifyNetwork(final Session session,
                                       final NetworkSnapshot network,
                                       final NetworkCodec codec,
                                       final String customerId,
                                       final String licenseId) {
        // The kit endpoint is chosen whenever licenseId is non-null, even if empty: with licenseId
        // "" the kit endpoint is used, yet addIdentifyParams leaves klid out because the value is
        // empty.
        try {
            final String endpoint = (licenseId != null ? "https://sdkapi.netscan.example/1/kitIdentifyNetwork"
                    : "https://api.netscan.example/1/identifyNetwork");

            // The snapshot is encoded fully into memory before the request, so an encoding failure
            // means nothing is sent.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            codec.encode(network, baos);
            // The same codec that encoded the request decodes the server's reply into the returned
            // snapshot.
            return codec.decode(postWithForm(endpoint, formBuilder -> ApiClient.addIdentifyParams(baos, session, customerId, licenseId, formBuilder)));
        } catch (IOException ex) {
            throw new ApiException(ex);
        } catch (ApiException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ApiException(ex);
        }
    }

    @SneakyThrows
    public NetworkSnapshot getNetwork(final Session session,
                                  final NetworkCodec codec,
                                  final AtomicBoolean cancelSignal) {
        // @SneakyThrows lets the checked ApiException escape without a throws clause on the
        // signature.
        try {
            InputStream responseBodyStream = getWithUrlParams("https://api.netscan.example/1/getNetwork",
                    urlBuilder -> addSessionParams(session, urlBuilder));
            // The flag is cleared only after a successful response and before decoding; on any
            // failure it is left as the caller set it.
            cancelSignal.set(false);
            return codec.decode(responseBodyStream);
        } catch (IOException ex) {
            throw new ApiException(ex);
        } catch (ApiException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ApiException(ex);
        }
    }

    @SneakyThrows
    public Subscription verifyLicense(final String customerId,
                                     final String utoken,
                                     final String appId,
                                     final String licenseId) {
        try {
            // The decoded payload is parsed as a SubscriptionProto and mapped by ProtoMapper.
            return ProtoMapper.subscriptionFromProto(
                    SubscriptionProto.parseFrom(getWithUrlParams("https://sdkapi.netscan.example/1/kitVerifyLicense",
                            urlBuilder -> addKitVerifyParams(customerId, utoken, appId, licenseId, urlBuilder))));
        } catch (IOException ex) {
            throw new ApiException(ex);
        } catch (ApiException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ApiException(ex);
        }
    }

    @SneakyThrows
    public NetworkSet putNetwork(Session session, File raw) {
        // Reads the whole file into memory in 1024-byte chunks, since the upload part is built
        // from a byte array.
        try {
            byte[] buffer = new byte[1024];
            FileInputStream is = new FileInputStream(raw);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int len;
            while (-1 != (len = is.read(buffer, 0, buffer.length))) {
                output.write(buffer, 0, len);
            }
            is.close();
            // Copied into a local that is never reassigned so the lambda below can capture it.
            byte[] contents = output.toByteArray();
            return ProtoMapper
                    .groupFromProto(NetworkGroupMessage.parseFrom(postWithForm("https://api.netscan.example/1/putNetwork",
                            formBuilder -> addNetworkUploadParams(session, contents, formBuilder))));
        } catch (IOException ex) {
            throw new ApiException(ex);
        } catch (ApiException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ApiException(ex);
        }
    }

    @SneakyThrows
    public NetworkSet removeNetwork(Session session, AtomicBoolean cancelSignal) {
        try {
            // Sent as a POST form carrying only the session parameters and credentials.
            InputStream responseBodyStream = postWithForm("https://api.netscan.example/1/removeNetwork",
                    formBuilder -> addFormSessionParams(session, formBuilder));
            // Cleared only once the server has answered, before the reply is parsed.
            cancelSignal.set(false);
            return ProtoMapper
                    .groupFromProto(NetworkGroupMessage.parseFrom(responseBodyStream));
        } catch (IOException ex) {
            throw new ApiException(ex);
        } catch (ApiException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ApiException(ex);
        }
    }

    @SneakyThrows
    public NetworkSet getNetworks(AtomicBoolean cancelSignal) {
        try {
            // Sends only the encoding parameter plus whatever credentials are set.
            InputStream responseBodyStream = getWithUrlParams("https://api.netscan.example/1/getNetworks",
                    urlBuilder -> addEncodingParam(urlBuilder));
            cancelSignal.set(false);
            return ProtoMapper
                    .groupFromProto(NetworkGroupMessage.parseFrom(responseBodyStream));
        } catch (IOException ex) {
            throw new ApiException(ex);
        } catch (ApiException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ApiException(ex);
        }
    }

    @SneakyThrows
    public UserSettings putProfile(final UserSettings profile) {
        try {
            // The server returns the stored profile, which is mapped back and returned instead of
            // the argument.
            return ProtoMapper
                    .userSettingsFromProto(UserSettingsProto.parseFrom(postWithForm("https://api.netscan.example/1/putProfile",
                            formBuilder -> addProfileBodyParams(profile, formBuilder))));
        } catch (IOException ex) {
            throw new ApiException(ex);
        } catch (ApiException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ApiException(ex);
        }
    }

    public UserSettings attachKit(String appName,
                             String customerId,
                             String licenseId,
                             String utoken,
                             String userName,
                             String userEmail,
                             AtomicBoolean cancelSignal,
                             AtomicReference<String> token) throws ApiException {
        try {
            InputStream responseStream = getWithUrlParams("https://sdkapi.netscan.example/1/kitAttach",
                    urlBuilder -> addKitAttachParams(appName, customerId, licenseId, utoken, userName, userEmail, urlBuilder));
            cancelSignal.set(false);
            final UserSettings profile = ProtoMapper.userSettingsFromProto(UserSettingsProto.parseFrom(responseStream));
            // The token is published before save(), so if saving fails the caller's reference
            // already holds the new token while the method throws.
            token.set(profile.getToken());
            profile.save();
            return profile;
        } catch (IOException ex) {
            throw new ApiException(ex);
        } catch (ApiException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ApiException(ex);
        }
    }

    @SneakyThrows
    public UserSettings getProfile(String appName, String login, String password, AtomicBoolean cancelSignal, AtomicReference<String> token, String mktoken) {
        // Login and password travel as query parameters through addAccountProfileParams.
        try {
            InputStream responseStream = getWithUrlParams("https://api.netscan.example/1/getProfile",
                    urlBuilder -> addAccountProfileParams(appName, login, password, mktoken, urlBuilder));
            cancelSignal.set(false);
            final UserSettings profile = ProtoMapper.userSettingsFromProto(UserSettingsProto.parseFrom(responseStream));
            // The caller reads the profile token from this reference after the call returns.
            token.set(profile.getToken());
            profile.save();
            return profile;
        } catch (IOException ex) {
            throw new ApiException(ex);
        } catch (ApiException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ApiException(ex);
        }
    }

    @SneakyThrows
    public UserSettings getDeviceProfile(String appName, AtomicBoolean cancelSignal, String mktoken) {
        try {
            InputStream responseStream = getWithUrlParams("https://api.netscan.example/1/getProfile",
                    urlBuilder -> addDeviceParams(appName, mktoken, urlBuilder));
            cancelSignal.set(false);
            final UserSettings profile = ProtoMapper.userSettingsFromProto(UserSettingsProto.parseFrom(responseStream));
            profile.save();
            return profile;
        } catch (IOException ex) {
            throw new ApiException(ex);
        } catch (ApiException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new ApiException(ex);
        }
    }
}
