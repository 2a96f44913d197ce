package com.twilio.voice;

import java.util.HashMap;
import java.util.Map;

/** STAND-IN for the SDK's connect options (see {@link Voice}). */
public class ConnectOptions {

    private final String accessToken;
    private final Map<String, String> params;

    ConnectOptions(Builder b) {
        accessToken = b.accessToken;
        params = b.params;
    }

    public String getAccessToken() { return accessToken; }

    public Map<String, String> getParams() { return params; }

    public static class Builder {
        private final String accessToken;
        private Map<String, String> params = new HashMap<>();

        public Builder(String accessToken) { this.accessToken = accessToken; }

        public Builder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public ConnectOptions build() { return new ConnectOptions(this); }
    }
}
