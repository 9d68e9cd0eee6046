package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;

/**
 * Parses the "context" variable of the mediator assignment (the mediator context per mediator).
 */
public class EOSMediatorContextValidator implements EOSJsonValidator {
	private static final String CONTEXT_KEY = "context";

	@Override
	public void validateAndProcessJsonVariable(EOSAssignment assignment, AdReportService reportService) {
		assignment.setJSONObject(CONTEXT_KEY, EOSAssignment.getJsonFromKey(assignment, CONTEXT_KEY, "{}", reportService, new AdValidation()));
	}
}
