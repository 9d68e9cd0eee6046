package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdValidation;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One experiment assignment: the experiment name, the variant, and the string variables from the
 * server. It also holds a per-assignment store of JSON objects filled by callers.
 */
public class EOSAssignment {

	private static final String LOG_TAG = EOSAssignment.class.getSimpleName();
	
	private String mExperiment;
	private String mVariant;
	/**
	 * May be null; variableExists guards every read.
	 */
	private Map<String, String> mVariables;
	/**
	 * Filled only through setJSONObject, never derived from mVariables.
	 */
	private Map<String, JSONObject> mJSONObjects;
	
	// Common Variables
	public static final String TRUE_KEY = "true";
	public static final String FALSE_KEY = "false";

	public EOSAssignment(String experiment, String variant, Map<String, String> variables) {
		mExperiment = experiment;
		mVariant = variant;
		mVariables = variables;
		mJSONObjects = new HashMap<String, JSONObject>();
	}
	
	public String getExperiment() {
		return mExperiment;
	}
	
	public String getVariant() {
		return mVariant;
	}

	public Map<String, String> getVariables() {
		return mVariables;
	}
	
	/**
	 * Utility function to check if a key exists within the EOS assignment
	 * @param key - the key of to check for existence 
	 * @return true if key exists, false otherwise
	 */
	public boolean variableExists(String key) {
		if (mVariables == null) {
			return false;
		}

		return mVariables.containsKey(key);
	}

	/**
	 * Utility function to get a key within the EOS assignment
	 * @param key - key of value to get
	 * @return String value of key, null if key does not exists
	 */
	public String getVariable(String key) {
		return getVariable(key, null);
	}

	/**
	 * Utility function to get a key within the EOS assignment
	 * @param key - key of value to get
	 * @param defaultValue - value returned when the key does not exist
	 * @return String value of key, defaultValue if key does not exists
	 */
	public String getVariable(String key, String defaultValue) {
		// Goes through variableExists, so a null map yields defaultValue. A key that is present
		// with a null value returns null, not the default.
		if (variableExists(key)) {
			return mVariables.get(key);
		} else {
			return defaultValue;
		}
	}

	/**
	 * what we use to determine if EOS assignment is enabled or not. True if 'enabled' variable is set to 'true' false otherwise.
	 * @return - true if eos assignment is enabled, false otherwise.
	 */
	public boolean eosAssignmentEnabled() {
		// A missing "enabled" variable counts as "false". The comparison ignores case, so "TRUE"
		// and "True" also enable.
		String value =  getVariable("enabled", FALSE_KEY);
		
		return value.equalsIgnoreCase(TRUE_KEY);
	}
	
	/**
	 * Utility function to get the JSONObject representation of a key within the EOS assignment
	 * @param key - key of json object value to get
	 * @return JSONObject represented by the key. null if key does not exist.
	 */
	public JSONObject getJSONObject(String key) {
		// Returns null unless setJSONObject stored this key.
		return mJSONObjects.get(key);
	}

	/**
	 * Utility function to set a JSONObject type within the EOS assignment
	 * @param key - key of value to set. 
	 * @param json - json representation you are trying to store.
	 */
	public void setJSONObject(String key, JSONObject json) {
		mJSONObjects.put(key, json);
	}
	
	/***
	 * Returns the JSONObject representation of the given key from the EOS assignment.If the key does not exist, or the JSONObject could not be parsed, 
     * the given defaultValue is returned instead. Exceptions that occur are reported.
	 * @param experiment - the EOS assignment to read from
	 * @param key - the key in the EOS experiment variable
	 * @param defaultValue - the expected default value when reading the key
	 * @param reportService - the reporting service for reporting issues
	 * @param validation - receives the error message when parsing fails
	 * 
	 * @return JSONValue represented by key. null if parsing fails and value could not be restored to defaultValue
	 */
	public static JSONObject getJsonFromKey(EOSAssignment experiment, String key, String defaultValue, AdReportService reportService, AdValidation validation) {
		String stringifiedJSON = experiment.getVariable(key, defaultValue);
		try {
			return new JSONObject(stringifiedJSON);
		} catch (JSONException e) {
			AdLog.e(LOG_TAG, "Failed to parse json with error " + e.getLocalizedMessage(), e);
			reportService.reportFailedLoadEOSExperiment(experiment.getExperiment(), experiment.getVariant(), e.getLocalizedMessage());
			
			// try to recover with the defaultValue
			if (!stringifiedJSON.equals(defaultValue)) {
				try {
					return new JSONObject(defaultValue);
				} catch (JSONException secondException) {
					AdLog.e(LOG_TAG, "Failed to parse default json with error " + secondException.getLocalizedMessage(), secondException);
					validation.errorMessage = secondException.getLocalizedMessage();
				}					
			} else {
				validation.errorMessage = e.getLocalizedMessage();
			}
			// Null only when neither the variable nor the default parses; validation.errorMessage
			// then holds the reason.
			return null;
		}		
	}
}
