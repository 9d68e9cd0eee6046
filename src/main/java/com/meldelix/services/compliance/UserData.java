/*
 * An immutable holder for one user's compliance response: status fields, an age range, an id and
 * the latest approval date, with getters and a toString for logging.
 */
package com.meldelix.services.compliance;

public class UserData {
    private final String responseStatus;
    private final String userStatus;
    /**
     * The age bounds are boxed Integers, so either one can be null rather than defaulting to zero.
     */
    private final Integer ageLower;
    private final Integer ageUpper;
    private final String userId;
    /**
     * Kept as the raw string; no date parsing or checking happens here.
     */
    private final String mostRecentApprovalDate;

    /**
     * Stores each argument as given, with no null checks and no check that ageLower is at most
     * ageUpper.
     */
    public UserData(String responseStatus, String userStatus, Integer ageLower, Integer ageUpper, String userId, String mostRecentApprovalDate) {
        this.responseStatus = responseStatus;
        this.userStatus = userStatus;
        this.ageLower = ageLower;
        this.ageUpper = ageUpper;
        this.userId = userId;
        this.mostRecentApprovalDate = mostRecentApprovalDate;
    }

    public String getResponseStatus() {
        return responseStatus;
    }
    public String getUserStatus() {
        return userStatus;
    }
    public Integer getAgeLower() {
        return ageLower;
    }

    public Integer getAgeUpper() {
        return ageUpper;
    }
    public String getUserId() {return userId;}
    public String getMostRecentApprovalDate() {return mostRecentApprovalDate;}

    @Override
    public String toString() {
        return "UserData{" +
                "responseStatus='" + responseStatus + '\'' +
                ", userStatus='" + userStatus + '\'' +
                ", ageLower=" + ageLower +
                ", ageUpper=" + ageUpper +
                ", userId='" + userId + '\'' +
                ", mostRecentApprovalDate='" + mostRecentApprovalDate + '\'' +
                '}';
    }
}
