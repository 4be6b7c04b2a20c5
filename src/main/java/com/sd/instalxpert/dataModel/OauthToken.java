/*
 * Holds the OAuth token reply as plain strings, expires_in included, so no number parsing happens
 * here. Only access_token has a getter; the other setters just record what a deserializer finds.
 */
package com.sd.instalxpert.dataModel;

/**
 * Response model of the OAuth token request, filled by OauthTokenDeserializer.
 */
public class OauthToken {

    private String access_token;
    private String token_type;
    private String expires_in;
    private String scope;

    public OauthToken() {

    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    public void setExpires_in(String expires_in) {
        this.expires_in = expires_in;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
