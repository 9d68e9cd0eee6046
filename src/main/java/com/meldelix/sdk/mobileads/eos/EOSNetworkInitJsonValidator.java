package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;

/**
 * Parses the "json" variable of the network init assignment (the networks per mediator to initialize).
 */
public class EOSNetworkInitJsonValidator implements EOSJsonValidator {
	private static final String JSON_KEY = "json";

	@Override
	public void validateAndProcessJsonVariable(EOSAssignment assignment, AdReportService reportService) {
		assignment.setJSONObject(JSON_KEY, EOSAssignment.getJsonFromKey(assignment, JSON_KEY, "{}", reportService, new AdValidation()));
	}
}
