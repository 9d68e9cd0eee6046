package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.AdReportService;

/**
 * Validator for the EOS assignments whose plain string variables are read as they are.
 */
public class EOSDummyValidator implements EOSJsonValidator {

	@Override
	public void validateAndProcessJsonVariable(EOSAssignment assignment, AdReportService reportService) {
		// nothing to process
	}
}
