/*
 * Declares one factory call that builds an AdService from untyped arguments.
 */
package com.meldelix.sdk.mobileads;

public interface AdServiceFactory {

  public AdService instantiate(Object args);
}
