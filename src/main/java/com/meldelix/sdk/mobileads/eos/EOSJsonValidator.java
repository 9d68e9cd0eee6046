package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.AdReportService;

/**
 * Validates the variables of an EOS assignment and stores what the SDK reads from it on the assignment.
 */
public interface EOSJsonValidator {

	void validateAndProcessJsonVariable(EOSAssignment assignment, AdReportService reportService);
}
