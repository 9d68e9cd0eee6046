package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.service.ApiToken;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.List;
import java.util.Map;

public class EOSService {
	private final static String LOG_TAG = EOSService.class.getSimpleName();

	private CompletionBlock<FetchAssignmentsResult> mCompletionBlock;
	private boolean mRequestInProgress = false;

	/***
	 * Used to fetch assignments from the server.
     * @param apiToken - apitoken used for auth session, used as headers
	 * @param appKey - the app-key that will be used for the assignment call
	 * @param playerId - the playerId to be used for this assignment call. i.e zid
	 * @param clientId - the clientId associated with the appKey
	 * @param gameAttributes - the dictionary list of request.custom.[key] parameters to match for EOS
	 * @param zadeAttribues - the dictionary list of zade attributes for request.custom.[key] parameters to match for EOS
	 * @param experiments - the experiment names to request
	 * @param completionBlock - the runnable to call upon completion
	 */
	public void fetchAssignments(final ApiToken apiToken, final String appKey, final String playerId, final int clientId, 
                                 final Map<String, String> gameAttributes, final Map<String, String> zadeAttribues, final List<String> experiments, CompletionBlock<FetchAssignmentsResult> completionBlock) {
		// The completion block is replaced even while a request is in flight. The in-flight result
		// therefore goes to the latest caller's block.
		mCompletionBlock = completionBlock;
		
		// Only one request runs at a time; a second call while one is pending starts nothing new.
		if (mRequestInProgress) {
			return;
		}
		mRequestInProgress = true;
		
		ApiCall<FetchAssignmentsResult> assignCall = new FetchAssignmentsCall(apiToken, appKey, playerId, clientId, gameAttributes, zadeAttribues, experiments);
		
		assignCall.execute(ServiceThreadPoolExecutor.getSharedThreadPool(), new CompletionBlock<FetchAssignmentsResult>() {

			@Override
			public boolean runOnBackgroundThread() {
				// The completion is asked to run on a background thread, so listeners further up
				// should not assume the main thread.
				return true;
			}
			
			@Override
			public void onComplete(FetchAssignmentsResult result) {
				
				if (AdLog.isEnabled()) {
					AdLog.d(LOG_TAG, String.format("EOS Service assignment call completed."));
				}
				
				onResult(result);
			}
		});
	}

	void onResult(FetchAssignmentsResult result) {
		// The flag is cleared before the callback, so the callback may start a new fetch.
		mRequestInProgress = false;
		mCompletionBlock.onComplete(result);
	}
}
