package com.meldelix.sdk.mobileads.eos;

import android.util.Log;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchAssignmentsResult extends ApiResult {
	private final static String LOG_TAG = FetchAssignmentsResult.class.getSimpleName();

	interface FetchAssignmentsResultKey {
		String Data = "data";//array of key information
		String Error = "error";
        //these are keys att the response object
        String Experiment = "experiment";
        String Variant = "variant";
        String Variables = "variables";
	}

	/*
	 * Experiment name mapped to the EOSAssignment with experiment info, variant, and key value pairs from EOS variables.
	 */
	private final Map<String, EOSAssignment> mAssigments;

	public FetchAssignmentsResult(SimpleHttpResponse response) {
		super(response);
		// The map may be null: when the data is not a JSON object, the "data" array is missing, or
		// parsing throws.
		mAssigments = readAssignments(getData());
	}

	/**
	 * The map of experiments mapped to assignments.
	 * 	
	 * @return
	 */
	public Map<String, EOSAssignment> getAssignments() {
		return mAssigments;
	}

	/**
	 * Reads all json values in the response into the EOSAssignment that associates with it.
     * Sample json response of the assignments call
     * /*
     {
          "status": "ok",
            "data": [{
                        "experiment": "women_in_select_ads",
                        "variables": {},
                        "variant": "control"
                        }, {
                        "experiment": "zade_mediation_parameters",
                        "variables": {
                            "enabled": "true",
                            "manager_configuration": {
                                "delegate": "Zade"
                            }
                        },
                        "variant": "experiment"
                        }]
          }
     */
	public static Map<String, EOSAssignment> readAssignments(Object data) {

		try {
			Map<String, EOSAssignment> assignments = null;
			// Any data that is not a JSON object, including null or an array, yields null rather
			// than an empty map.
			if (data instanceof JSONObject) {
				JSONObject jsonObj = (JSONObject) data;
				assignments = readAssignmentsFromJSON(jsonObj);
			} else {
				assignments = null;
			}

			return assignments;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception parsing FetchAssignmentResult", e);
		}

		return null;
	}

	protected static Map<String, EOSAssignment> readAssignmentsFromJSON(JSONObject jsonObj) {
		Map<String, EOSAssignment> assignments = new HashMap<String, EOSAssignment>();
        JSONArray assignmentJson = jsonObj.optJSONArray(FetchAssignmentsResultKey.Data);
        // A missing or non-array "data" gives null; an empty array gives an empty map.
        if(assignmentJson == null) {
            return null;
        }
        for (int i = 0; i < assignmentJson.length(); i++) {
			try {
                // An entry missing experiment, variant or a variables object is logged and
                // skipped; the other entries are kept.
                JSONObject assignmentObj = assignmentJson.getJSONObject(i);
                String experiment = assignmentObj.getString(FetchAssignmentsResultKey.Experiment);
                String variant = assignmentObj.getString(FetchAssignmentsResultKey.Variant);

                JSONObject var =  assignmentObj.getJSONObject(FetchAssignmentsResultKey.Variables);
                Iterator<String> keys = var.keys();
                Map<String,String> variables = new HashMap<String,String>(); //keys/values for the variables
                while(keys.hasNext()) {
                    String key = keys.next();
                    // getString coerces non-string values to text. A nested object such as
                    // manager_configuration is stored as JSON text, which getJsonFromKey can parse
                    // back.
                    String value = var.getString(key);
                    variables.put(key, value);
                }
                // If an experiment name appears twice, the later entry replaces the earlier one.
                assignments.put(experiment, new EOSAssignment(experiment,variant,variables));
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Exception parsing FetchAssignmentResult", e);
			}
		}

		return assignments;
	}
}
