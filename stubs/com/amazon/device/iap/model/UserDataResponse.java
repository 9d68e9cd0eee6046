// Stand-in for Amazon In-App Purchasing's UserDataResponse.
package com.amazon.device.iap.model;

public final class UserDataResponse {

    /**
     * Only two statuses; the Amazon SDK also has NOT_SUPPORTED.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;

    public UserDataResponse(RequestId requestId, boolean successful, UserData userData) {
        this.requestId = requestId;
        this.requestStatus = successful ? RequestStatus.SUCCESSFUL : RequestStatus.FAILED;
        this.userData = userData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }
}
