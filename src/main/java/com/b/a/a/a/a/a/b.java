package com.b.a.a.a.a.a;

import com.b.a.a.c.h;
import com.b.a.a.c.k;
import com.b.a.a.c.m;
import com.b.a.a.c.o;
import com.b.a.a.c.t;
import com.b.a.a.d.d;
import com.b.a.a.e.i;
import com.b.a.a.e.j;
import com.b.a.a.e.l;
import com.b.a.a.e.n;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds a token request from its annotated fields, posts it to URL d, and parses the reply as c.
 */
public class b
        extends i {
    public o a;
    public d b_4;

    public String d;

    public String c_3;

    public boolean e;

    /**
     * Defaults to NONE. b_2 sets REFRESH_TOKEN.
     */
    @j(a = "grant_type")
    public a_2 grantType = a_2.NONE;

    @j(a = "client_id")
    public String clientId;
    @j
    public String scope;

    public enum a_2 {
        @n(a = "authorization_code")
        AUTHORIZATION_CODE,
        @n(a = "password")
        PASSWORD,
        @n(a = "assertion")
        ASSERTION,
        @n(a = "refresh_token")
        REFRESH_TOKEN,
        @n(a = "none")
        NONE;
    }

    public final c a()
            throws IOException {
        com.b.a.a.c.c.b content = new com.b.a.a.c.c.b();
        content.b = b_4;

        t requestConfig = new t();
        requestConfig.b = this;

        k requestFactory = a.a();
        com.b.a.a.c.d tokenUrl = new com.b.a.a.c.d(d);

        com.b.a.a.c.j request = requestFactory.a(h.POST, tokenUrl, requestConfig);

        String key = com.b.a.a.c.j.a(content.a());
        // Response parsing looks up m_2 with a key made from the response Content-Type, so content
        // is registered under the key of its own type.
        request.m_2.put(key, content);

        // e picks where the secret goes. true sends clientId:c_3 in an HTTP Basic Authorization
        // header. false sends c_3 as the client_secret field.
        if (e) {
            String usernameColonPassword = clientId + ":" + c_3;
            byte[] bytes = l.a(usernameColonPassword);
            String encoded = l.a(com.b.a.a.e.c.a(bytes));
            String auth = "Basic " + encoded;
            request.b.authorization = auth;
        } else {
            a("client_secret", c_3);
        }

        m response = request.a();

        com.b.a.a.c.j responseRequest = response.h;
        String responseKey = com.b.a.a.c.j.a(response.b);
        com.b.a.a.c.i parser = responseRequest.m_2.get(responseKey);
        // With no parser, a Content-Type or a body without one throws. null is returned only when
        // both are absent.
        if (parser == null) {
            InputStream content1 = response.a();
            if (response.b != null) {
                throw new IllegalArgumentException("No parser defined for Content-Type: " + response.b);
            }
            if (content1 != null) {
                throw new IllegalArgumentException("Missing Content-Type header in response: " + response.c());
            }

            return null;
        }

        return (c) parser.a(response, c.class);
    }

    public static class b_2
            extends b {

        @j(a = "refresh_token")
        public String refreshToken;

        public b_2() {
            // Both constructors set the grant type, so every b_2 request is a refresh_token grant.
            grantType = a_2.REFRESH_TOKEN;
        }

        public b_2(o transport, d jsonFactory, String tokenServerUrl, String clientId, String clientSecret, String refreshToken) {
            super(transport, jsonFactory, tokenServerUrl, clientId, clientSecret);

            grantType = a_2.REFRESH_TOKEN;
            this.refreshToken = com.b.b.a.c.a(refreshToken);
        }
    }

    public b() {
    }

    private b(o transport, d jsonFactory, String tokenServerUrl, String clientSecret) {
        this();
        this.a = com.b.b.a.c.a(transport);
        this.b_4 = com.b.b.a.c.a(jsonFactory);
        this.d = com.b.b.a.c.a(tokenServerUrl);
        this.c_3 = com.b.b.a.c.a(clientSecret);
    }

    public b(o transport, d jsonFactory, String tokenServerUrl, String clientId, String clientSecret) {
        this(transport, jsonFactory, tokenServerUrl, clientSecret);
        this.clientId = com.b.b.a.c.a(clientId);
    }
}
