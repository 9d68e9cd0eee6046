// Stand-in for AppLovin MAX SDK: an ad error.
package com.applovin.mediation;

/**
 * Unlike the AppLovin MAX SDK, where MaxError is an interface that also has getCode, this stub
 * class carries only a message.
 */
public class MaxError {
    private final String message;

    public MaxError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
