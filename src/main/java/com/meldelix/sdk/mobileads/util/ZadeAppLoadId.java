/*
 * Holds one process-wide app load id, and set stores a value only when validate accepts it.
 * Long.MIN_VALUE is the only value rejected, and rejecting it logs a warning.
 */
package com.meldelix.sdk.mobileads.util;

/**
 * Singleton holding the app load id.
 */
public enum ZadeAppLoadId {
    INSTANCE;

    private static final String LOG_TAG = ZadeAppLoadId.class.getSimpleName();
    /**
     * Compared with equals, so a null id passes validation and can be stored.
     */
    private static final Long VERTICA_RESERVED_INT = Long.MIN_VALUE; //-9223372036854775808
    private Long appLoadId;

    public Long get() {
        return appLoadId;
    }

    /**
     * Returns the ValidationResult either way, so callers can tell whether the stored id changed;
     * on invalid the previous id stays.
     */
    public ZadeAppLoadId.ValidationResult set(Long appLoadId) {
        ValidationResult result = validate(appLoadId);
        if(result == ValidationResult.valid){
            this.appLoadId = appLoadId;
        }
        return result;
    }

    private static ValidationResult validate(Long appLoadId){
        if (VERTICA_RESERVED_INT.equals(appLoadId)) {
            ValidationResult result = ValidationResult.invalid.withAppLoadId(appLoadId);
            AdLog.w(LOG_TAG, result.message);
            return result;
        }

        return ValidationResult.valid.withAppLoadId(appLoadId);
    }

    /** enum representing the result of checking against reserved values. */
    public enum ValidationResult {
        invalid("AppLoadId is invalid, received: [%d].")
        ,valid("AppLoadId valid, received: [%d].");

        private String message;
        private Long appLoadId;

        ValidationResult(String message) {
            this.message = message;
        }

        public String getMessage() {
            return String.format(this.message, this.appLoadId);
        }

        /**
         * Writes the id onto the shared enum constant and returns that constant, so getMessage
         * formats whichever id was set most recently.
         */
        public ValidationResult withAppLoadId(Long appLoadId){
            this.appLoadId = appLoadId;
            return this;
        }
    }
}
