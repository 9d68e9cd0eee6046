/*
 * Lets callers give a billing service its callbacks, passed as one string.
 */
package com.meldelix.payments;

public interface BillingService {

    void setCallbacks(String gameObjects);
}
