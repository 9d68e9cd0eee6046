/*
 * Immutable outcome of a compliance gate call, built only by its two factories. A completed result
 * has status 0, error false and the response text. A failed one has the caller's status code,
 * error true and the message in mResponse.
 */
package com.meldelix.services.compliance;

public class ComplianceGateResult {
	public final int mStatusCode;
	public final String mResponse;
	public final boolean mError;

	private ComplianceGateResult(int statusCode, String response, boolean error) {
		mStatusCode = statusCode;
		mResponse = response;
		mError = error;
	}

	public static ComplianceGateResult CreateCompleteComplianceGateResult(String response) {
		return new ComplianceGateResult(0, response, false);
	}

	public static ComplianceGateResult CreateFailedComplianceGateResult(int statusCode, String message) {
		return new ComplianceGateResult(statusCode, message, true);
	}
}
