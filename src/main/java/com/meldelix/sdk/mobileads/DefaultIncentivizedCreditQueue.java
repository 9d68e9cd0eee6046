/*
 * Delivers incentivized credits to the ads delegate from a background handler thread, keeping them
 * in pending credit storage until they are processed or run out of attempts. start creates the
 * thread and its handler and schedules a periodic sweep that re-notifies every stored credit not
 * flagged as awaiting validation. addCredit saves a credit and notifies at once, onCreditProcessed
 * reports and removes it, and pause and resume defer the sweep. All of these go through messages,
 * so the handler's state is only touched on its own thread. The delegate's processCredit runs on
 * the main thread, and start must come before addCredit, onCreditProcessed and setAdsDelegate,
 * which use the handler without a null check.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.meldelix.sdk.mobileads.adengine.PendingCreditStorage;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;

class DefaultIncentivizedCreditQueue implements IncentivizedCreditQueue {

    private static final String LOG_TAG = "DefaultIncentivizedCreditQueue";

    private final AdReportService mReportService;

    private final AdConfiguration mConfiguration;

    private Handler mMainHandler;

    private HandlerThread mCreditThread;

    private CreditHandler mCreditHandler;

    private PendingCreditStorage mCreditStorage;

    /**
     * Runs on the credit thread's looper and owns the paused and pending-send state; each credit
     * action arrives as one of the message types below.
     */
    private static class CreditHandler extends Handler {

        private final PendingCreditStorage mCreditStorage;

        private final AdReportService mReportService;

        private final AdConfiguration mConfiguration;

        private final Handler mMainHandler;

        private AdsDelegate mDelegate;

        private boolean mPaused;

        /**
         * Records that a sweep arrived while paused, so resume can restart the periodic sweep at
         * once.
         */
        private boolean mPendingSend;

        public static final int MESSAGE_TYPE_QUEUE = 1;

        public static final int MESSAGE_TYPE_IMMEDIATE = 2;

        public static final int MESSAGE_TYPE_PAUSE = 3;

        public static final int MESSAGE_TYPE_RESUME = 4;

        public static final int MESSAGE_TYPE_PROCESSED = 5;

        public CreditHandler(final PendingCreditStorage creditStorage,
                             final AdReportService reportService,
                             final AdConfiguration configuration,
                             final Looper looper,
                             final Handler mainHandler) {
            super(looper);
            mCreditStorage = creditStorage;
            mReportService = reportService;
            mConfiguration = configuration;
            mMainHandler = mainHandler;
        }

        public void setAdsDelegate(final AdsDelegate delegate) {
            mDelegate = delegate;
        }

        /**
         * Posts a message rather than setting the flag directly, so the flag changes on the
         * handler thread, in order with the other messages.
         */
        public void pause() {
            sendEmptyMessage(MESSAGE_TYPE_PAUSE);
        }

        public void resume() {
            sendEmptyMessage(MESSAGE_TYPE_RESUME);
        }

        private void runOnMainThread(final Runnable runnable) {
            mMainHandler.post(runnable);
        }

        /**
         * Credits flagged as awaiting validation are skipped, and a null list from storage means
         * there is nothing to send.
         */
        private void handleQueuedCredits() {
            final List<IncentivizedCredit> credits = mCreditStorage.getPendingCredits();

            if (credits != null) {
                for (final IncentivizedCredit credit : credits) {
                    if (!credit.isExpValidationReqInProgress()) {
                        sendNotification(credit);

                        if (AdLog.isEnabled()) {
                            AdLog.d(LOG_TAG, "Notification sent for rewardClaim: " + credit.getRewardClaim());
                        }
                    }
                }
            }
        }

        private void sendNotification(final IncentivizedCredit credit) {

            boolean isDelegateNull = mDelegate == null;

            // Without a delegate the credit stays stored with its count unchanged and only a
            // notify report is sent, so a later sweep can try it again.
            if (isDelegateNull) {
                // If the delegate has not been configured, don't send the notification
                mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(),
                                                              credit.getNotificationCount(),
                                                              false,
                                                              false);
                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "No delegate configured to receive Incentivized Credit notifications");
                }
                return;
            }

            // Example with a retry limit of 3 and a count starting at 0: the delegate is called at
            // counts 1, 2 and 3. The next attempt finds 3 >= 3, removes the credit and sends its
            // report with the third argument true instead of calling the delegate.
            if (credit.getNotificationCount() >= mConfiguration.getIncentivizedCreditRetryLimit()) {
                mCreditStorage.removeCredit(credit);
                mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(),
                        credit.getNotificationCount(),
                        true,
                        mDelegate != null);
            } else {
                credit.incrementNotificationCount();

                mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(),
                        credit.getNotificationCount(),
                        false,
                        true);

                // The incremented count is saved before the delegate is called, so the attempt
                // counts even if processing never finishes.
                mCreditStorage.saveCredit(credit);

                // processCredit is posted to the main thread, and the credit thread does not wait
                // for it.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mDelegate.processCredit(credit);
                    }
                });
            }
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MESSAGE_TYPE_QUEUE:
                    if (!mPaused) {
                        handleQueuedCredits();
                        // The sweep reschedules itself every retry interval, given in seconds; for
                        // example, 30 gives a 30000 ms delay.
                        sendEmptyMessageDelayed(MESSAGE_TYPE_QUEUE, mConfiguration.getIncentivizedCreditRetryInterval() * 1000L);
                    } else {
                        // A paused sweep does not reschedule, so the chain stops until resume.
                        mPendingSend = true;
                        if (AdLog.isEnabled()) {
                            AdLog.i(LOG_TAG, "Deferred sending of credits, service is paused");
                        }
                    }
                    break;

                case MESSAGE_TYPE_IMMEDIATE:
                    // The credit is saved before notification so it stays in storage until it is
                    // processed or reaches the retry limit.
                    if ((msg.obj instanceof IncentivizedCredit)) {
                        final IncentivizedCredit credit = (IncentivizedCredit) msg.obj;
                        mCreditStorage.saveCredit(credit);
                        sendNotification(credit);
                    } else if (AdLog.isEnabled()) {
                        AdLog.e(LOG_TAG, "Unexpected object type passed to credit handler: " + msg.obj);
                    }
                    break;

                case MESSAGE_TYPE_PAUSE:
                    mPaused = true;
                    break;

                case MESSAGE_TYPE_RESUME:
                    mPaused = false;
                    if (mPendingSend) {
                        mPendingSend = false;
                        // Any queued sweep is removed first so that only one periodic chain runs
                        // after resume.
                        removeMessages(MESSAGE_TYPE_QUEUE);
                        sendEmptyMessage(MESSAGE_TYPE_QUEUE);
                    }
                    break;

                case MESSAGE_TYPE_PROCESSED:
                    if ((msg.obj instanceof IncentivizedCredit)) {
                        final IncentivizedCredit credit = (IncentivizedCredit) msg.obj;
                        // The processed credit is reported and removed from storage, which ends
                        // its notifications.
                        mReportService.reportIncentivizedCreditProcessed(credit.getAdSlotName(), credit.getImpressionId(), credit.getSurfaceName());
                        mCreditStorage.removeCredit(credit);
                    } else if (AdLog.isEnabled()) {
                        AdLog.e(LOG_TAG, "Unexpected object type passed to credit handler: " + msg.obj);
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    DefaultIncentivizedCreditQueue(final AdReportService reportService,
                                   final AdConfiguration configuration) {
        mReportService = reportService;
        mConfiguration = configuration;
    }

    @Override
    public void start(final Context context,
                      final AdsDelegate delegate,
                      final ClientConfigOptions clientConfigOptions) {

        // The main handler is built on the context's main looper so that delegate calls reach the
        // main thread.
        mMainHandler = new Handler(context.getMainLooper());
        mCreditStorage = PendingCreditStorage.getSharedStorage(context);
        mCreditThread = new HandlerThread("AdsIncentivizedCreditThread", Process.THREAD_PRIORITY_BACKGROUND);
        mCreditThread.start();
        mCreditHandler = new CreditHandler(mCreditStorage, mReportService, mConfiguration, mCreditThread.getLooper(), mMainHandler);
        mCreditHandler.setAdsDelegate(delegate);
        // The first sweep waits one retry interval rather than running immediately.
        mCreditHandler.sendEmptyMessageDelayed(CreditHandler.MESSAGE_TYPE_QUEUE, mConfiguration.getIncentivizedCreditRetryInterval() * 1000L);
    }

    @Override
    public void destroy() {
        if (mCreditHandler != null) {
            // Passing null removes all pending messages and callbacks, which stops the periodic
            // sweep before the thread quits.
            mCreditHandler.removeCallbacksAndMessages(null);
            mCreditHandler = null;
        }

        if (mCreditThread != null) {
            mCreditThread.quit();
            mCreditThread = null;
        }

        // Clearing the main handler drops any delegate calls that have not yet run.
        if (mMainHandler != null) {
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }
    }

    @Override
    public void addCredit(final IncentivizedCredit credit) {
        // A null credit, or one without its required fields, is ignored without logging.
        if (credit != null && credit.hasRequiredFields()) {
            // The flag makes the periodic sweep skip this credit, so while the flag stays set it
            // is notified by the immediate message below and not by the sweep.
            credit.setExpValidationReqInProgress(true);
            mCreditHandler.sendMessage(mCreditHandler.obtainMessage(CreditHandler.MESSAGE_TYPE_IMMEDIATE, credit));
        }
    }

    @Override
    public void onCreditProcessed(final IncentivizedCredit credit) {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Removing credit for rewardClaim: " + credit.getRewardClaim());
        }
        mCreditHandler.sendMessage(mCreditHandler.obtainMessage(CreditHandler.MESSAGE_TYPE_PROCESSED, credit));
    }

    @Override
    public List<IncentivizedCredit> getCredits() {

        // Before start there is no storage, so an empty list is returned.
        if (mCreditStorage == null) {
            return new ArrayList<IncentivizedCredit>();
        }

        return mCreditStorage.getPendingCredits();
    }

    @Override
    public void pause() {
        if (mCreditHandler != null) {
            mCreditHandler.pause();
        }
    }

    @Override
    public void resume() {
        if (mCreditHandler != null) {
            mCreditHandler.resume();
        }
    }

    @Override
    public void setAdsDelegate(final AdsDelegate delegate) {
        // Forwarded straight to the handler; the delegate is read on the credit thread and again
        // in the main-thread runnable.
        mCreditHandler.setAdsDelegate(delegate);
    }

}
