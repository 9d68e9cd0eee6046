package com.crittercism.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PlainSocketImpl;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * A monitored socket implementation built on PlainSocketImpl.
 *
 * Only few methods are overriden: {@code connect}, {@code close},
 * {@code getInputStream}, and {@code getOutputStream}.
 *
 * To use, set a {@link java.net.SocketImplFactory} that creates monitored
 * sockets.
 */
public final class MonitoredSocket
    extends PlainSocketImpl
    implements TrackedSocket {
  /**
   * Tracks all the transactions for state changes.
   */
  private NetworkTracker tracker;

  /**
   * Basic constructor that sets the tracker configuration, event reporter,
   * and network tracker.
   */
  public MonitoredSocket(TrackerConfig config, EventSink reporter) {
    // Each socket gets its own tracker, so wrapped streams and queued transactions are never
    // shared between sockets.
    super();
    tracker = new NetworkTracker(RequestMetrics.Scheme.HTTP, config, reporter);
  }

  //
  // Monitored socket methods.
  //

  @Override
  public final void close() throws IOException {
    // The socket is closed before pending work is flushed. If super.close() throws, flushPending()
    // is skipped.
    super.close();
    tracker.flushPending();
  }

  /**
   * Connects to the named host and port, recording a failed attempt before
   * rethrowing.
   *
   * @param hostname Hostname to connect to.
   * @param port Port number hostname is listening on.
   * @throws IOException If the connection fails.
   */
  @Override
  public final void connect(String hostname, int port)
      throws IOException {
    try {
      super.connect(hostname, port);
    } catch (IOException ioe) {
      // After a failed connect this address may still be null. newTransaction only records an
      // address when it is non-null.
      InetAddress ia = this.getInetAddress();
      // A failure is recorded only when a hostname was given, even if an address is known.
      if (hostname != null) {
        try {
          // No scheme is passed, so newTransaction leaves the transaction's scheme as it was
          // constructed.
          this.tracker.recordConnectFailure(ioe, ia, port, hostname, null);
        } catch (ThreadDeath td) {
          throw td;
        } catch (Throwable t) {
          ErrorLogger.log(t);
        }
      }
      // The caller always sees the original IOException, whether or not tracking succeeded.
      throw ioe; // re-throw to calling code
    }
  }

  /**
   * Connects to the address supplied at the port number, recording a failed
   * attempt before rethrowing.
   *
   * @param ipAddr Address of interface to connect on.
   * @param port Port number address is listening on.
   * @throws IOException If the connection fails.
   */
  @Override
  public final void connect(InetAddress ipAddr, int port)
      throws IOException {
    try {
      super.connect(ipAddr, port);
    } catch (IOException ioe) {
      if (ipAddr != null) {
        try {
          this.tracker.recordConnectFailure(ioe, ipAddr, port, null, null);
        } catch (ThreadDeath td) {
          throw td;
        } catch (Throwable t) {
          ErrorLogger.log(t);
        }
      }
      throw ioe; // re-throw to calling code
    }
  }

  /**
   * Connects to the address supplied, bounded by timeoutMills milliseconds,
   * recording a failed attempt before rethrowing.
   *
   * @param remoteAddr Address of interface to connect on.
   * @param timeoutMills Timeout on connecting to remote address.
   * @throws IOException If the connection fails.
   */
  @Override
  public final void connect(SocketAddress remoteAddr, int timeoutMills)
      throws IOException {
    try {
      super.connect(remoteAddr, timeoutMills);
    } catch (IOException ioe) {
      if (remoteAddr != null) {
        try {
          // Only an InetSocketAddress with a resolved address is recorded. For an unresolved one,
          // getAddress() returns null and nothing is tracked.
          if (remoteAddr instanceof InetSocketAddress) {
            InetSocketAddress isa = (InetSocketAddress) remoteAddr;
            InetAddress inetAddr = isa.getAddress();
            int port = isa.getPort();
            if (inetAddr != null) {
              this.tracker.recordConnectFailure(ioe, inetAddr, port, null, null);
            }
          }
        } catch (ThreadDeath td) {
          throw td;
        } catch (Throwable t) {
          ErrorLogger.log(t);
        }
      }
      throw ioe;
    }
  }

  /**
   * Get inputstream of socket. If the stream is open, the input is tracked.
   *
   * @return The tracked stream.
   */
  @Override
  public final InputStream getInputStream() throws IOException {
    InputStream stream = super.getInputStream();
    // Repeated calls on the same underlying stream return the same wrapper, so byte counts
    // accumulate in one place.
    return tracker.wrapInputStream(this, stream);
  }

  /**
   * Get outputstream of socket. If the stream is open, the *output* is tracked.
   *
   * @return The tracked stream.
   */
  @Override
  public final OutputStream getOutputStream() throws IOException {
    OutputStream stream = super.getOutputStream();
    return tracker.wrapOutputStream(this, stream);
  }

  //
  // Transaction management.
  //

  @Override
  public final Transaction getTransaction() {
    InetAddress address = getInetAddress();
    int port = getPort();
    // newTransaction ignores a port of 0 or less, such as the port of a socket that never
    // connected.
    return tracker.newTransaction(address, port, tracker.scheme);
  }

  @Override
  public final void setTransaction(Transaction transaction) {
    // Transactions are queued first in, first out. Each pollTransaction() returns the oldest one
    // not yet polled.
    tracker.enqueue(transaction);
  }

  @Override
  public final Transaction pollTransaction() {
    return tracker.dequeue();
  }

  //
  // Unmodified pass-through methods.
  //

  @Override
  public final Object getOption(int optID) throws SocketException {
    return super.getOption(optID);
  }

  @Override
  public final void setOption(int optID, Object value) throws SocketException {
    super.setOption(optID, value);
  }
}
