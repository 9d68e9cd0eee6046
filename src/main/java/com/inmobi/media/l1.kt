/*
 * Relays banner ad callbacks to the BannerAdEventListener held in a, one override per event. Each
 * override passes its arguments to a single listener method. The overrides named a, b and c map to
 * listener methods with descriptive names. onImraidLog instead calls a class that is looked up by
 * name at runtime.
 */
package com.inmobi.media

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener

import java.lang.reflect.Method

internal class l1(adEventListener: BannerAdEventListener) :
    k1() {
    /**
     * The wrapped listener that every override sends its events to. It is set once from the
     * constructor and exposed to Java as a plain field.
     */
    @JvmField
    val a: BannerAdEventListener = adEventListener

    public override fun onAdLoadSucceeded(ad: InMobiBanner, info: AdMetaInfo) {
        a.onAdLoadSucceeded(ad, info)
    }

    public override fun onAdLoadFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {
        a.onAdLoadFailed(ad, status)
    }

    /**
     * This two-argument a is told apart from the rewards overload below only by its second
     * parameter type, and it reports a failed fetch.
     */
    public override fun a(ad: InMobiBanner, status: InMobiAdRequestStatus) {
        a.onAdFetchFailed(ad, status)
    }

    public override fun onAdFetchSuccessful(ad: InMobiBanner, info: AdMetaInfo) {
        a.onAdFetchSuccessful(ad, info)
    }

    public override fun b(ad: InMobiBanner) {
        a.onAdDisplayed(ad)
    }

    /**
     * The single-argument a reports a dismissal, b reports a display and c reports that the user
     * left the app.
     */
    public override fun a(ad: InMobiBanner) {
        a.onAdDismissed(ad)
    }

    public override fun onAdClicked(ad: InMobiBanner, params: Map<Any, Any>) {
        a.onAdClicked(ad, params)
    }

    public override fun c(ad: InMobiBanner) {
        a.onUserLeftApplication(ad)
    }

    public override fun onAdImpression(ad: InMobiBanner) {
        a.onAdImpression(ad)
    }

    public override fun a(ad: InMobiBanner, rewards: Map<Any, Any>) {
        a.onRewardsUnlocked(ad, rewards)
    }

    public override fun onImraidLog(ad: InMobiBanner, data: String) {
        try {
            // Looks up a class named IMraidLog in the default package; if it is not present, the
            // catch below only prints the stack trace and the log is dropped.
            val inMobiWrapper: Class<*> = Class.forName("IMraidLog")
            val imraidLog: Method = inMobiWrapper.getDeclaredMethod(
                "imraidLog",
                BannerAdEventListener::class.java,
                InMobiBanner::class.java,
                String::class.java
            )
            // Needs a no-argument constructor, and creates a new instance on every call; the
            // wrapped listener is passed first so that class can call it.
            val `object` = inMobiWrapper.newInstance()
            imraidLog.invoke(`object`, a, ad, data)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun onRequestPayloadCreated(payload: ByteArray?) {
        a.onRequestPayloadCreated(payload)
    }

    override fun onRequestPayloadCreationFailed(status: InMobiAdRequestStatus) {
        a.onRequestPayloadCreationFailed(status)
    }
}
