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
 * Builds a token request from its annotated fields, posts it to URL d, and parses the reply as c.
 */
public class b
        extends GenericData {
    public HttpTransport a;
    public JsonFactory b_4;

    public String d;

    public String c_3;

    public boolean e;

    /**
     * Defaults to NONE. b_2 sets REFRESH_TOKEN.
     */
    @Key("grant_type")
    public a_2 grantType = a_2.NONE;

    @Key("client_id")
    public String clientId;
    @Key
    public String scope;

    public enum a_2 {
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

    public final c a()
            throws IOException {
        JsonObjectParser content = new JsonObjectParser(b_4);

        UrlEncodedContent requestConfig = new UrlEncodedContent(this);

        HttpRequestFactory requestFactory = a.createRequestFactory();
        GenericUrl tokenUrl = new GenericUrl(d);

        HttpRequest request = requestFactory.buildRequest(HttpMethods.POST, tokenUrl, requestConfig);

        // The reply is parsed only when its Content-Type is that of content (JSON).
        request.setParser(content);

        // e picks where the secret goes. true sends clientId:c_3 in an HTTP Basic Authorization
        // header. false sends c_3 as the client_secret field.
        if (e) {
            String usernameColonPassword = clientId + ":" + c_3;
            byte[] bytes = StringUtils.getBytesUtf8(usernameColonPassword);
            String encoded = StringUtils.newStringUtf8(Base64.encodeBase64(bytes));
            String auth = "Basic " + encoded;
            request.getHeaders().setAuthorization(auth);
        } else {
            put("client_secret", c_3);
        }

        HttpResponse response = request.execute();

        JsonObjectParser parser = HttpMediaType.equalsIgnoreParameters(response.getContentType(), "application/json")
                ? content : null;
        // With no parser, a Content-Type or a body without one throws. null is returned only when
        // both are absent.
        if (parser == null) {
            InputStream content1 = response.getContent();
            if (response.getContentType() != null) {
                throw new IllegalArgumentException("No parser defined for Content-Type: " + response.getContentType());
            }
            if (content1 != null) {
                throw new IllegalArgumentException("Missing Content-Type header in response: " + response.parseAsString());
            }

            return null;
        }

        return parser.parseAndClose(response.getContent(), response.getContentCharset(), c.class);
    }

    public static class b_2
            extends b {

        @Key("refresh_token")
        public String refreshToken;

        public b_2() {
            // Both constructors set the grant type, so every b_2 request is a refresh_token grant.
            grantType = a_2.REFRESH_TOKEN;
        }

        public b_2(HttpTransport transport, JsonFactory jsonFactory, String tokenServerUrl, String clientId, String clientSecret, String refreshToken) {
            super(transport, jsonFactory, tokenServerUrl, clientId, clientSecret);

            grantType = a_2.REFRESH_TOKEN;
            this.refreshToken = Preconditions.checkNotNull(refreshToken);
        }
    }

    public b() {
    }

    private b(HttpTransport transport, JsonFactory jsonFactory, String tokenServerUrl, String clientSecret) {
        this();
        this.a = Preconditions.checkNotNull(transport);
        this.b_4 = Preconditions.checkNotNull(jsonFactory);
        this.d = Preconditions.checkNotNull(tokenServerUrl);
        this.c_3 = Preconditions.checkNotNull(clientSecret);
    }

    public b(HttpTransport transport, JsonFactory jsonFactory, String tokenServerUrl, String clientId, String clientSecret) {
        this(transport, jsonFactory, tokenServerUrl, clientSecret);
        this.clientId = Preconditions.checkNotNull(clientId);
    }
}
