package com.meldelix.sdk.mobileads.config;

/**
 * Holds the user, EOS and mediator contexts that describe the current state used for ad configuration.
 * It records settings and parameters only and does not hold any config itself.
 */
public class ZadeContext {

    private final UserContext mUserContext;
    // Attributes supplied by the game, kept in a map with prefixed keys.
    private final EOSContext mEOSContext;

    // Mediator-specific callback parameters, kept together in one place.
    private final MediatorContext mMediatorContext;

    /**
     * In the builder, a null UserContext is replaced by a new empty one, so getUserContext never
     * returns null. The EOS and mediator contexts stay null unless they are set.
     */
    public static class ZadeContextBuilder {

        private final UserContext mUserContext;
        private EOSContext mEOSContext;
        private MediatorContext mMediatorContext;

        public ZadeContextBuilder(UserContext mUserContext) {
            this.mUserContext = mUserContext != null ? mUserContext : new UserContext();
        }

        public ZadeContextBuilder setEOSContext(EOSContext eosContext) {
            this.mEOSContext = eosContext;
            return this;
        }

        public ZadeContextBuilder setMediatorContext(MediatorContext mediatorContext) {
            this.mMediatorContext = mediatorContext;
            return this;
        }

        public ZadeContext build(){
            return new ZadeContext(this);
        }
    }

    /**
     * Constructor which takes in a builder object and builds the field
     */
    private ZadeContext(ZadeContextBuilder zadeContextBuilder) {
        this.mUserContext = zadeContextBuilder.mUserContext;
        this.mEOSContext = zadeContextBuilder.mEOSContext;
        this.mMediatorContext = zadeContextBuilder.mMediatorContext;
    }

    /**
     * @param userContext User context data. If null, a new empty UserContext is used.
     * @param eosContext  EOS context data. May be null.
     */
    public ZadeContext(final UserContext userContext, final EOSContext eosContext) {
        this(userContext, eosContext, null);
    }

    /**
     * @param userContext User context data. If null, a new empty UserContext is used.
     * @param eosContext  EOS context data. May be null.
     * @param mediatorContext Mediator context data. May be null.
     */
    public ZadeContext(final UserContext userContext, final EOSContext eosContext,
                                 final MediatorContext mediatorContext) {
        // Same null rule as the builder: only the user context gets a default instance.
        this.mUserContext = userContext != null ? userContext : new UserContext();
        this.mEOSContext = eosContext;
        this.mMediatorContext = mediatorContext;
    }

    public UserContext getUserContext() {
        return mUserContext;
    }

    /**
     * This returns null when no EOS context was supplied. The mediator context getter behaves the
     * same way.
     */
    public EOSContext getEOSContext() {
        return mEOSContext;
    }

    public MediatorContext getMediatorContext() {
        return mMediatorContext;
    }
}
