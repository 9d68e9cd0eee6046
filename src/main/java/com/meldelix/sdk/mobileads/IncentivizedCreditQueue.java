package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.List;

/**
 * Defines a queue that can handle incentivized credit processing.
 */
public interface IncentivizedCreditQueue extends AdService {
    /**
     * Add a credit to be processed and (optionally) sent to the delegate if available.
     *
     * @param credit
     *      The credit to process.
     */
    void addCredit(IncentivizedCredit credit);

    /**
     * Processed credits are reported and removed from the queue.
     * @ignore
     *
     * @param credit
     *      The credit that has been processed and can be reported.
     */
    void onCreditProcessed(IncentivizedCredit credit);

    /**
     * Set the delegate to which we'll send credit.
     *
     * @param delegate
     *      The delegate to receive credits.
     */
    @Override
    void setAdsDelegate(AdsDelegate delegate);

    /**
     * Gets a list of currently pending credits
     * @ignore
     */
    List<IncentivizedCredit> getCredits();
}
