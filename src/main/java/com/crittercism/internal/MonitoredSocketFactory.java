package com.crittercism.internal;

import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * Monitored socket factory. This has a boolean to indicate if it has been
 * installed on the {@link java.net.Socket} class, and creates the
 * {@link com.crittercism.internal.MonitoredSocket} instances.
 */
public final class MonitoredSocketFactory implements SocketImplFactory {
  /**
   * True when the socket factory is installed. This is used to tolerate
   * calling code installing the monitored socket factory on the
   * {@link java.net.Socket} class multiple times.
   */
  private static boolean installed = false;

  /** The tracker configuration. */
  private TrackerConfig config;

  /** Event reporter. */
  private EventSink reporter;

  /**
   * Install the {@link com.crittercism.internal.MonitoredSocketFactory} onto
   * the {@link java.net.Socket} class.
   *
   * @return Whether this socket factory is installed.
   */
  public static boolean install(TrackerConfig config, EventSink reporter) {
    boolean status = false;

    // Repeated calls return true without touching Socket again.
    if (installed) {
      status = installed;
    } else {
      MonitoredSocketFactory msFactory = new MonitoredSocketFactory(config, reporter);
      try {
        // One socket is built first so that a construction failure shows up before the factory
        // becomes global.
        msFactory.createSocketImpl();
        // The JDK allows this factory to be set only once per JVM. A second set from anywhere
        // throws, and that is caught below.
        Socket.setSocketImplFactory(msFactory);
      } catch (Throwable e) {
        // Any failure leaves installed false and returns false. A later call will try again.
        return installed;
      }
      installed = true;
      status = true;
    }

    return status;
  }

  private MonitoredSocketFactory(TrackerConfig config, EventSink reporter) {
    this.config = config;
    this.reporter = reporter;
  }

  @Override
  public final SocketImpl createSocketImpl() {
    return new MonitoredSocket(this.config, this.reporter);
  }
}
