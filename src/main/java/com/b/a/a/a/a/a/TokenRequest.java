/*
 * Sends a token request and returns the parsed reply. The @Key fields of this GenericData
 * (grant_type, client_id, scope, plus refresh_token in RefreshTokenRequest) become the url-encoded
 * form body, which execute POSTs to tokenServerUrl through transport. A JSON reply is parsed with
 * jsonFactory into a TokenResponse. The non-key fields transport, jsonFactory and tokenServerUrl
 * must be set before execute; the public constructors reject null for them, but the no-argument
 * constructor leaves them null. The client secret travels either in a Basic Authorization header
 * or as a form field, as useBasicAuthentication decides.
 */
package com.b.a.a.a.a.a;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpMethods;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.util.Base64;
import com.google.api.client.util.GenericData;
import com.google.api.client.util.Key;
import com.google.api.client.util.StringUtils;
import com.google.api.client.util.Value;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds a token request from its annotated fields, posts it to tokenServerUrl, and parses the reply
 * as a TokenResponse.
 */
public class TokenRequest
        extends GenericData {
    public HttpTransport transport;
    public JsonFactory jsonFactory;

    public String tokenServerUrl;

    /**
     * Reaches the server only through the branch in execute, never as an ordinary key field.
     */
    public String clientSecret;

    /**
     * Defaults to false, so unless it is set, the secret is sent in the form body.
     */
    public boolean useBasicAuthentication;

    /**
     * Defaults to NONE. RefreshTokenRequest sets REFRESH_TOKEN.
     */
    @Key("grant_type")
    public GrantType grantType = GrantType.NONE;

    @Key("client_id")
    public String clientId;
    @Key
    public String scope;

    public enum GrantType {
        @Value("authorization_code")
        AUTHORIZATION_CODE,
        @Value("password")
        PASSWORD,
        @Value("assertion")
        ASSERTION,
        @Value("refresh_token")
        REFRESH_TOKEN,
        @Value("none")
        NONE;
    }

    public final TokenResponse execute()
            throws IOException {
        JsonObjectParser jsonParser = new JsonObjectParser(jsonFactory);

        // The content holds this object and encodes it only when the request is sent, so the
        // client_secret put further down is still included.
        UrlEncodedContent content = new UrlEncodedContent(this);

        HttpRequestFactory requestFactory = transport.createRequestFactory();
        GenericUrl tokenUrl = new GenericUrl(tokenServerUrl);

        HttpRequest request = requestFactory.buildRequest(HttpMethods.POST, tokenUrl, content);

        // The reply is parsed only when its Content-Type is that of jsonParser (JSON).
        request.setParser(jsonParser);

        // useBasicAuthentication picks where the secret goes. true sends clientId:clientSecret in an
        // HTTP Basic Authorization header. false sends clientSecret as the client_secret field.
        if (useBasicAuthentication) {
            // For example, clientId "app" and secret "s3" give "app:s3", which Base64-encodes to
            // "YXBwOnMz", so the header is "Basic YXBwOnMz".
            String usernameColonPassword = clientId + ":" + clientSecret;
            byte[] bytes = StringUtils.getBytesUtf8(usernameColonPassword);
            String encoded = StringUtils.newStringUtf8(Base64.encodeBase64(bytes));
            String auth = "Basic " + encoded;
            request.getHeaders().setAuthorization(auth);
        } else {
            // Stored as an extra key in this object's data, so it is encoded into the body
            // together with the annotated fields.
            put("client_secret", clientSecret);
        }

        // With the library's default settings, a non-success status throws here, so error replies
        // are never parsed as a TokenResponse.
        HttpResponse response = request.execute();

        // Media parameters are ignored, so "application/json; charset=UTF-8" selects the JSON
        // parser, while "text/plain" leaves parser null.
        JsonObjectParser parser = HttpMediaType.equalsIgnoreParameters(response.getContentType(), "application/json")
                ? jsonParser : null;
        // With no parser, a Content-Type or a body without one throws. null is returned only when
        // both are absent.
        if (parser == null) {
            InputStream responseContent = response.getContent();
            if (response.getContentType() != null) {
                throw new IllegalArgumentException("No parser defined for Content-Type: " + response.getContentType());
            }
            if (responseContent != null) {
                throw new IllegalArgumentException("Missing Content-Type header in response: " + response.parseAsString());
            }

            return null;
        }

        // Uses the charset from the response headers and closes the content stream after reading
        // it.
        return parser.parseAndClose(response.getContent(), response.getContentCharset(), TokenResponse.class);
    }

    /**
     * Adds the refresh token to the form; the annotated key is sent as refresh_token.
     */
    public static class RefreshTokenRequest
            extends TokenRequest {

        @Key("refresh_token")
        public String refreshToken;

        public RefreshTokenRequest() {
            // Both constructors set the grant type, so every RefreshTokenRequest is a refresh_token grant.
            grantType = GrantType.REFRESH_TOKEN;
        }

        public RefreshTokenRequest(HttpTransport transport, JsonFactory jsonFactory, String tokenServerUrl, String clientId, String clientSecret, String refreshToken) {
            super(transport, jsonFactory, tokenServerUrl, clientId, clientSecret);

            grantType = GrantType.REFRESH_TOKEN;
            // checkNotNull throws NullPointerException for a null token, so this constructor never
            // builds a request without one.
            this.refreshToken = Preconditions.checkNotNull(refreshToken);
        }
    }

    public TokenRequest() {
    }

    /**
     * Checks every argument for null before storing it; it is reached only through the public
     * five-argument constructor.
     */
    private TokenRequest(HttpTransport transport, JsonFactory jsonFactory, String tokenServerUrl, String clientSecret) {
        this();
        this.transport = Preconditions.checkNotNull(transport);
        this.jsonFactory = Preconditions.checkNotNull(jsonFactory);
        this.tokenServerUrl = Preconditions.checkNotNull(tokenServerUrl);
        this.clientSecret = Preconditions.checkNotNull(clientSecret);
    }

    /**
     * Leaves useBasicAuthentication false, so a request built this way sends the secret as a form
     * field.
     */
    public TokenRequest(HttpTransport transport, JsonFactory jsonFactory, String tokenServerUrl, String clientId, String clientSecret) {
        this(transport, jsonFactory, tokenServerUrl, clientSecret);
        this.clientId = Preconditions.checkNotNull(clientId);
    }
}
