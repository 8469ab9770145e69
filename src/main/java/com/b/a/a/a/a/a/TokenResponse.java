/*
 * Holds a token response; GenericData binds each @Key field to the JSON key in its annotation, or
 * to the field name for scope.
 */
package com.b.a.a.a.a.a;

import com.google.api.client.util.GenericData;
import com.google.api.client.util.Key;

public class TokenResponse
        extends GenericData {

    @Key("access_token")
    public String accessToken;

    @Key("expires_in")
    public Long expiresIn;

    @Key("refresh_token")
    public String refreshToken;
    @Key
    public String scope;
}
