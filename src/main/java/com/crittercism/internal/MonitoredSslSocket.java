package com.crittercism.internal;

import com.android.org.conscrypt.OpenSSLSocketImplWrapper;
import com.android.org.conscrypt.SSLParametersImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A monitored SSL socket. Thin wrapping of methods and, therefore, only a
 * few methods are changed: {@code startHandshake}, {@code close},
 * {@code getInputStream}, and {@code getOutputStream}. Handshake failures and
 * stream use are reported to a {@link NetworkTracker}.
 */
public final class MonitoredSslSocket
    extends OpenSSLSocketImplWrapper
    implements TrackedSocket {
  /**
   * Tracks all the transactions for state changes.
   */
  private NetworkTracker tracker;

  /**
   * Basic constructor that sets the tracker configuration, event reporter,
   * and network tracker.
   */
  protected MonitoredSslSocket(TrackerConfig config, EventSink reporter,
      Socket socket, String hostname, int port, boolean autoClose, SSLParametersImpl sslParameters) {
    super(socket, hostname, port, autoClose, sslParameters);
    // Unlike the plain socket, this tracker tags its transactions as HTTPS.
    tracker = new NetworkTracker(RequestMetrics.Scheme.HTTPS, config, reporter);
  }

  //
  // Transaction management.
  //

  @Override
  public final Transaction getTransaction() {
    InetAddress address = getInetAddress();
    // Only the address is recorded here. No port is passed, so the transaction's port stays unset.
    return tracker.startTransaction(address);
  }

  @Override
  public final void setTransaction(Transaction transaction) {
    tracker.enqueue(transaction);
  }

  @Override
  public final Transaction pollTransaction() {
    return tracker.dequeue();
  }

  //
  // Monitored socket methods.
  //

  @Override
  public final void startHandshake() throws IOException {
    try {
      super.startHandshake();
    } catch (IOException ioe) {
      // recordFailure logs its own errors instead of throwing, so the handshake exception below is
      // always the one rethrown.
      tracker.recordFailure(ioe, this);
      throw ioe;
    }
  }

  @Override
  public final void close() throws IOException {
    // Closed before flushing. A close failure skips flushPending().
    super.close();
    tracker.flushPending();
  }

  /**
   * Get inputstream of socket. If the stream is open, the input is tracked.
   */
  @Override
  public final InputStream getInputStream() throws IOException {
    InputStream stream = super.getInputStream();
    // The same underlying stream yields the same tracking wrapper across calls.
    return tracker.wrapInputStream(this, stream);
  }

  /**
   * Get outputstream of socket. If the stream is open, the *output* is tracked.
   */
  @Override
  public final OutputStream getOutputStream() throws IOException {
    OutputStream stream = super.getOutputStream();
    return tracker.wrapOutputStream(this, stream);
  }
}
