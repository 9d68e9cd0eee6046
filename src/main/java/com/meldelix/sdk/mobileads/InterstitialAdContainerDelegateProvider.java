package com.meldelix.sdk.mobileads;

import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static registry that lets a delegate reach a container through an int id, such as an intent
 * extra. An entry keeps its delegate until onDelegateDestroyed is called with its id.
 */
public final class InterstitialAdContainerDelegateProvider {
    private static final SparseArray<InterstitialAdContainerDelegate> sAdContainerDelegates = new SparseArray<>();

    public InterstitialAdContainerDelegateProvider() {
        throw new UnsupportedOperationException("You cannot create instances of InterstitialAdContainerDelegateProvider");
    }

    /**
     * Get the corresponding delegate for an interstitial.
     * @param id The interstitial id.
     * @return returns null if there is no matching delegate
     */
    public static InterstitialAdContainerDelegate getDelegate(int id) {
        return sAdContainerDelegates.get(id);
    }

    /**
     * Every call gets a new id, so registering the same delegate twice leaves two entries.
     */
    public static InterstitialAdContainerDelegateId onDelegateCreated(InterstitialAdContainerDelegate delegate) {
        InterstitialAdContainerDelegateId id = new InterstitialAdContainerDelegateId();
        sAdContainerDelegates.put(id.getId(), delegate);
        return id;
    }

    public static void onDelegateDestroyed(InterstitialAdContainerDelegateId id) {
        sAdContainerDelegates.remove(id.getId());
    }

    /*
     * Unique id under which a delegate is registered with the InterstitialAdContainerDelegateProvider.
     */
    public static final class InterstitialAdContainerDelegateId {
        private static final AtomicInteger sNextId = new AtomicInteger();
        private final int mId;

        private InterstitialAdContainerDelegateId() {
            // Ids start at 0 and rise by one per instance. The atomic counter keeps concurrent
            // registrations from sharing an id.
            mId = sNextId.getAndIncrement();
        }

        public int getId() {
            return mId;
        }
    }
}
