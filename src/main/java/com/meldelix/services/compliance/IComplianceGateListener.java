/*
 * Receives a gate outcome either as a ComplianceGateResult or as plain text.
 */
package com.meldelix.services.compliance;

public interface IComplianceGateListener {
	public void onResponseReceived(ComplianceGateResult result);

	public void onResponseReceived(String result);
}
