package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.auth.AbstractAuthCallback;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.auth.AuthProvider;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches EOS assignments once auth succeeds and keeps the latest result map.
 */
public class EOSManager {
	private final static String LOG_TAG = EOSManager.class.getSimpleName();
	
	/**
	 * Only assignments whose experiment name is a key here are processed by
	 * validateEOSAssignments; others are logged and skipped.
	 */
	private static Map<String, EOSJsonValidator> eosValidators = new HashMap<String, EOSJsonValidator>() {
		{
			put("zade_network_init", new EOSNetworkInitJsonValidator());
			put("zade_mediator", new EOSMediatorContextValidator());
			put("zade_amazon", new EOSDummyValidator());
			put("zade_banner", new EOSDummyValidator());
			put("zade_expiredads_retry", new EOSDummyValidator());
			put("zade_ilrd_onloaded", new EOSDummyValidator());
			put("zade_mediation_parameters", new EOSDummyValidator());
		}
	};
	
	/**
	 * Null until a fetch completes, and set to null when the response could not be parsed. An auth
	 * failure leaves it unchanged.
	 */
	private Map<String, EOSAssignment> assignments;
	private FetchAssignmentsListener fetchAssignmentsListener;

	private EOSService service = new EOSService();

	/***
	 *  Public accessor for assignment based on experiment name
	 * @param experimentName - the name of the experiment
	 * @return the EOSAssignment object representing this test or null if not found.
	 */
	public EOSAssignment getAssignment(String experimentName) {
		if (assignments != null && assignments.containsKey(experimentName)) {
			return assignments.get(experimentName);
		}
		
		return null;
	}

	/***
	 * Called when we have received a response from the backend on retrieving the assignments
	 */
	private void raiseEvent() {
		if (fetchAssignmentsListener != null) {
			fetchAssignmentsListener.onFetchAssignmentsComplete(assignments);
		}
	}
	
	/***
	 * Used to kick off an initial fetch call for EOS assignments. - will return all eos assignments for the project provided the parameters
	 * @param authProvier - the authprovider to initialize once good credentials
	 * @param appKey - the app key to be used
	 * @param playerId - the playerId to be used
	 * @param clientId - the clientId associated with appKey
	 * @param gameAttributes - the dictionary of game attributes that will allow EOS to pick the correct assignment
	 * @param zadeAttribues - dictionary of zade attributes that drives EOS assignment
	 * @param experiments - the experiment names to request
	 * @param fetchAssignmentsListener - the listener to call back once fetch assignment is completed.
	 */
	public void start(final AuthProvider authProvier, final String appKey, final String playerId, final int clientId, final Map<String, String> gameAttributes, 
			final Map<String, String> zadeAttribues,final List<String> experiments, FetchAssignmentsListener fetchAssignmentsListener) {
		// Each start replaces the listener, so only the most recent caller is notified.
		this.fetchAssignmentsListener = fetchAssignmentsListener;
		if (AdLog.isEnabled()) {
			AdLog.i(LOG_TAG, String.format("Fetching initializing auth session"));
		}
		
		authProvier.initializeUserSession(new AbstractAuthCallback(false) {
			
			@Override
            public void onSuccess(AnonymousSession session) {
				service.fetchAssignments(session.getApiToken(), appKey, playerId, clientId, gameAttributes, zadeAttribues, experiments, new  CompletionBlock<FetchAssignmentsResult>(){
                    @Override
                    public void onComplete(FetchAssignmentsResult result) {
                        if (AdLog.isEnabled()) {
                            AdLog.i(LOG_TAG, String.format("Fetching assignment list"));
                        }
                        
                        // Overwrites any earlier map, possibly with null when the response had no
                        // readable assignments.
                        assignments = result.getAssignments();
                        
                        raiseEvent();
                    }

            });
			}
			
			@Override
			public void onError(String error) {
				if (AdLog.isEnabled()) {
					AdLog.d(LOG_TAG, String.format("Auth initialize session Error: %s", error));
				}
				
				// The listener still fires on auth failure, with whatever assignments were held
				// before (null if never fetched), so callers are not left waiting.
				raiseEvent();
			}
		});
	}

	/**
	 * Utility function to get all assignments for a callee
	 * @return the dictionary object representing assignments. null if there's no assignments
	 */
	public Map<String, EOSAssignment> getAssignments() {
		return assignments;
	}

	/**
	 * Validate and process only EOS json variables by checking their key to using the related EOSJsonValidator objects to process the json values.
	 * This must be called in order to use the EOS Assignments as this takes care of setting the parameters and testResult that is used and accessed by the main sdk.
	 */
	public void validateEOSAssignments(AdReportService reportService) {
		// Assignments must be set before this is called; with a null map, entrySet throws
		// NullPointerException.
		for (Map.Entry<java.lang.String, EOSAssignment> entry : assignments.entrySet()) {
			EOSJsonValidator eosJsonValidator = eosValidators.get(entry.getKey());
			if (eosJsonValidator != null) {
				eosJsonValidator.validateAndProcessJsonVariable(entry.getValue(), reportService);
			} else {
				String message = String.format("Validator for EOSAssignment %s is not implemented", entry.getKey());
				AdLog.w(LOG_TAG, message);
				continue;
			}
		}
	}
}
