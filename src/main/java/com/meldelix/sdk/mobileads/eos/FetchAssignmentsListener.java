package com.meldelix.sdk.mobileads.eos;

import java.util.Map;

/**
 * Listener called back once the EOS assignments have been fetched (null if the fetch failed).
 */
public interface FetchAssignmentsListener {

	void onFetchAssignmentsComplete(Map<String, EOSAssignment> assignmentMap);
}
