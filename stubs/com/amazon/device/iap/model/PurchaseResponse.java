// Stand-in for Amazon In-App Purchasing's PurchaseResponse: the receipt of a purchase, if it went through.
package com.amazon.device.iap.model;

public final class PurchaseResponse {

    /**
     * Only two statuses, so every failed purchase is FAILED; the Amazon SDK also reports
     * INVALID_SKU, ALREADY_PURCHASED and NOT_SUPPORTED.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestId requestId;
    private final UserData userData;
    private final RequestStatus requestStatus;
    private final Receipt receipt;

    public PurchaseResponse(RequestId requestId, UserData userData, boolean successful, Receipt receipt) {
        this.requestId = requestId;
        this.userData = userData;
        this.requestStatus = successful ? RequestStatus.SUCCESSFUL : RequestStatus.FAILED;
        this.receipt = receipt;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public UserData getUserData() {
        return userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
