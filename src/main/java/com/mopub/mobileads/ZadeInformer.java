package com.mopub.mobileads;

/**
 * Provides information on the latest network kit that was called into.
 */
public interface ZadeInformer {

  /**
   * @return The custom event class name of the network kit.
   */
  String getCustomEventClassName();

  /**
   * @return The network creative ID of the network kit.
   */
  String getNetworkCreativeId();
}
