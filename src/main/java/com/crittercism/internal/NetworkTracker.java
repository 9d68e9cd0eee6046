package com.crittercism.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.Queue;

import javax.net.ssl.SSLSocket;

/**
 * Tracks the transactions for all the monitored clients. Wraps the monitored
 * socket's input and output streams to track the number of bytes read and
 * written.
 */
public final class NetworkTracker {
  /** Expected scheme from the monitored socket types. */
  RequestMetrics.Scheme scheme;

  /**
   * Configuration handed to the input wrappers; failed-connection
   * transactions are submitted to it.
   */
  private TrackerConfig config;

  /** Supplies the context attached to new transactions. */
  private EventSink reporter;

  /** This transaction wraps the {@code InputStream}s to track bytes read. */
  private InputTracker inputWrapper;

  /** This transaction wraps the {@code OutputStream}s to track bytes written. */
  private OutputTracker outputWrapper;

  /** Transactions that have been enqueued and are waiting to be polled. */
  private final Queue<Transaction> pending;

  /**
   * Basic constructor to set the expected scheme, configuration, reporter,
   * and pending queue.
   */
  public NetworkTracker(RequestMetrics.Scheme scheme, TrackerConfig config, EventSink reporter) {
    this.scheme = scheme;
    this.config = config;
    this.reporter = reporter;
    // LinkedList is not thread-safe. It is only touched inside synchronized blocks on this queue.
    this.pending = new LinkedList<Transaction>();
  }

  //
  // Monitored socket methods.
  //

  /**
   * Called when the socket closes. If the input wrapper's parsed status is OK,
   * its pending work is finished.
   */
  public final void flushPending() {
    try {
      // Nothing was read, or no parser exists yet, so there is nothing to finish.
      if ((this.inputWrapper != null) && (this.inputWrapper.parser != null)) {
        Status status = this.inputWrapper.parser.status;
        StatusCode ok = StatusCode.OK;
        // Only a parsed status of category CODE whose code equals OK's code counts as completed.
        // Any other status leaves the handler unfinished.
        boolean completed = status.category == StatusCategory.CODE
            && status.code == ok.code;
        if (completed && (this.inputWrapper.handler != null)) {
          this.inputWrapper.handler.finish();
        }
      }
    } catch (ThreadDeath td) {
      // Rethrown so that a thread stop is never absorbed by tracking.
      throw td;
    } catch (Throwable t) {
      ErrorLogger.log(t);
    }
  }

  /**
   * Get inputstream of socket. If the stream is open, the input is tracked.
   *
   * @param socket Socket from where the input will be tracked.
   * @param stream Stream that is wrapped to track how many bytes are read.
   */
  public final InputStream wrapInputStream(
      TrackedSocket socket, InputStream stream) {
    try {
      if (stream != null) {
        // Comparison is by identity. A different underlying stream replaces the wrapper, and from
        // then on flushPending sees only the newest one.
        if ((this.inputWrapper != null)
            && (this.inputWrapper.wrappedStream == stream)) {
          stream = this.inputWrapper;
        } else {
          this.inputWrapper = new InputTracker(socket, stream, this.config);
          stream = this.inputWrapper;
        }
      }
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      // If wrapping throws, the stream is returned unwrapped, so the caller can still do I/O.
      ErrorLogger.log(t);
    }
    return stream;
  }

  /**
   * Get outputstream of socket. If the stream is open, the *output* is tracked.
   *
   * @param socket Socket from where the output will be tracked.
   * @param stream Stream that is wrapped to track how many bytes are written.
   */
  public final OutputStream wrapOutputStream(
      TrackedSocket socket, OutputStream stream) {
    try {
      if (stream != null) {
        if ((this.outputWrapper != null)
            && (this.outputWrapper.wrappedStream == stream)) {
          stream = this.outputWrapper;
        } else {
          this.outputWrapper = new OutputTracker(socket, stream);
          stream = this.outputWrapper;
        }
      }
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      ErrorLogger.log(t);
    }
    return stream;
  }

  /**
   * Record a failed SSL handshake by creating a transaction for the error.
   *
   * @param ioe Exception that occurred.
   * @param s The socket that caused the failure.
   */
  public final void recordFailure(IOException ioe, SSLSocket s) {
    try {
      // This tracker's scheme is passed here, whereas plain socket connect failures pass null.
      this.recordConnectFailure(ioe, s.getInetAddress(), s.getPort(), null,
        this.scheme);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      ErrorLogger.log(t);
    }
  }

  /**
   * Record a failed connection. It is done by creating a transaction for such an
   * error.
   *
   * @param ioe Exception that occurred.
   * @param ia Address used for the connection attempt, or null.
   * @param port Port number used for the connection attempt.
   * @param hostname Hostname used for the connection attempt, or null.
   * @param scheme Scheme used for the connection attempt, or null.
   */
  final void recordConnectFailure(
      IOException ioe, InetAddress ia, int port,
      String hostname, RequestMetrics.Scheme scheme) {
    // create a new transaction for this error
    Transaction transaction = this.newTransaction(ia, Integer.valueOf(port), scheme);
    // newTransaction clears the host when an address is given, so the hostname has to be set after
    // construction.
    if (hostname != null) {
      transaction.setHost(hostname);
    }
    // Started and ended at once, since the failure leaves no transfer to time.
    transaction.start();
    transaction.end();
    transaction.metrics.failed = true;
    transaction.setError(ioe);

    // hand the transaction to the configuration
    this.config.submit(transaction);
  }

  /**
   * Start a transaction for a monitored socket with the given address and
   * this tracker's scheme.
   */
  public final Transaction startTransaction(InetAddress address) {
    // Port is null, so newTransaction leaves the transaction's port unset.
    return newTransaction(address, null, this.scheme);
  }

  /**
   * Constructs a transaction with as good info as we can get right now.
   *
   * @param a Address of the site, or null.
   * @param p Port of the connection, or null.
   * @param s Scheme the connection is using, or null.
   * @return The newly constructed transaction.
   */
  final Transaction newTransaction(
      InetAddress a, Integer p, RequestMetrics.Scheme s) {
    // construct transaction and fill in given fields
    Transaction transaction = new Transaction();
    if (a != null) {
      // clear the host and record the address
      transaction.host = null;
      transaction.metrics.address = a;
    }
    // Only positive ports are stored. For example, 0 or -1 leaves the port unset.
    if ((p != null) && (p.intValue() > 0)) {
      transaction.metrics.port = p.intValue();
    }
    if (s != null) {
      transaction.metrics.scheme = s;
    }

    // attach the reporter's context
    if (this.reporter != null) {
      // With no reporter, the transaction gets no context.
      transaction.context = AddressConverter.convert(this.reporter.info);
    }

    // attach the current sample when sampling is on
    if (Sampling.isEnabled()) {
      transaction.setSample(Sampling.current());
    }

    return transaction;
  }

  /**
   * Safely enqueue a transaction on the tracker. One lock is shared by the
   * enqueue and dequeue.
   */
  public final void enqueue(Transaction transaction) {
    // Enqueue and dequeue lock the queue itself, so they never interleave.
    synchronized (this.pending) {
      this.pending.add(transaction);
    }
  }

  /**
   * Safely dequeue the current transaction on the monitored socket. If there
   * is no transaction currently enqueued, null is returned.
   */
  public final Transaction dequeue() {
    synchronized (this.pending) {
      // Returns null when nothing is queued.
      return this.pending.poll();
    }
  }
}
