// Stand-in for Amazon In-App Purchasing's PurchaseUpdatesResponse: the user's receipts.
package com.amazon.device.iap.model;

import java.util.List;

/**
 * Unlike Amazon's class, it has no hasMore() paging and no NOT_SUPPORTED status.
 */
public final class PurchaseUpdatesResponse {

    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestId requestId;
    private final UserData userData;
    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestId requestId, UserData userData, boolean successful, List<Receipt> receipts) {
        this.requestId = requestId;
        this.userData = userData;
        this.requestStatus = successful ? RequestStatus.SUCCESSFUL : RequestStatus.FAILED;
        this.receipts = receipts;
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

    public List<Receipt> getReceipts() {
        return receipts;
    }
}
