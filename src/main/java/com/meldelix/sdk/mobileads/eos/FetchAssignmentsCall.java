/*
 * Builds the request for the "assignments" method of the "optimize" plugin, version v3, and turns
 * the HTTP response into a FetchAssignmentsResult. The body carries the player id, client id,
 * prefixed custom attributes, wrapped experiment names and, when one has been set, an environment.
 * The environment is static, so a value set through setEOSEnvironment applies to every later call.
 */
package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.service.ApiToken;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchAssignmentsCall extends ApiCall<FetchAssignmentsResult> {
	private final static String LOG_TAG = FetchAssignmentsCall.class.getSimpleName();
	private static final String PLUGIN = "optimize";
	private static final String METHOD = "assignments";
	private static final String VERSION = "v3";

    /**
     * Shared by all instances; the empty value means no environment field is sent, leaving the
     * server default.
     */
    private static String mEOSEnvironment = "";
    private static final String EOS_ENVIRONMENT_UNSET = "";

	private final String mPlayerId;
	private final int mClientId;
	private final Map<String, String> mGameAttributes;
	private final Map<String, String> mZADEAttributes;
	private final List<String> mExperiments;

	/**
	 * JSON field names used in the request body.
	 */
	interface FetchAssignmentsParameterKey {

		String AppId = "app-id";
		String PlayerId = "playerId";
		String ZID = "zid";
		String ClientId = "clientId";
		String Attributes = "attributes";
		String EOSEnvironment = "environment";
		String Assignments = "assignments";
		String Experiment = "experiment";
		String AttributesKeyPrefix = "request.custom.";//to be used when we send down key/value pairs for eos assignment tests

	}

	public static enum EosEnvironmentType {
		PRODUCTION("production"),
		STAGING("staging"),
		DEVELOPMENT("development");

		private final String eosEnvironmentType;

		private EosEnvironmentType(String environment) {
			this.eosEnvironmentType = environment;
		}

		public String getEosEnvironmentType() {
			return eosEnvironmentType;
		}
	}

	/**
	 * The app id is not kept in a field; it goes to setOverrideAppId.
	 */
	public FetchAssignmentsCall(ApiToken apiToken, String appId, String playerId, int clientId, Map<String, String> gameAttributes, Map<String, String> zadeAttributes, List<String> experiments) {
		super(PLUGIN, METHOD, VERSION);
		setToken(apiToken);
		mPlayerId = playerId;
		mClientId = clientId;
		mGameAttributes = gameAttributes;
		mZADEAttributes = zadeAttributes;
		mExperiments = experiments;
		setOverrideAppId(appId);
	}

    /**
     * Function that sets the EOS experiments environment. Defaults to production mode if no environment has been set.
     * @param eosEnvironmentType Type of EosEnvironment from a supplied list of enum options
     */
    public static void setEOSEnvironment(final EosEnvironmentType eosEnvironmentType) {
        // Null resets to the unset value, so later requests omit the environment.
        if(eosEnvironmentType != null) {
            FetchAssignmentsCall.mEOSEnvironment = eosEnvironmentType.getEosEnvironmentType();
        } else{
            AdLog.w(LOG_TAG, "Invalid environment parameter. Defaulting to production");
            FetchAssignmentsCall.mEOSEnvironment = EOS_ENVIRONMENT_UNSET;
        }
    }

	@Override
	public JSONObject getParameters() throws JSONException {
		JSONObject params = new JSONObject();

		// Required Parameters
		params.put(FetchAssignmentsParameterKey.PlayerId, mPlayerId);
		// The same player id is sent under both playerId and zid.
		params.put(FetchAssignmentsParameterKey.ZID, mPlayerId);
		params.put(FetchAssignmentsParameterKey.ClientId, mClientId);

		// Optional Parameters
        JSONObject grouppedCustomAttribute = new JSONObject();
		// Game attributes are added first and zade attributes second, so on a shared key the zade
		// value wins because put replaces; game {"level":"3"} with zade {"level":"5"} gives
		// "request.custom.level":"5".
		if (mGameAttributes != null) {
            for (String key : mGameAttributes.keySet()) {
				grouppedCustomAttribute.put(FetchAssignmentsParameterKey.AttributesKeyPrefix + key, mGameAttributes.get(key));
			}
        }

        //Here we are sending down zade keys that we want.
        if(mZADEAttributes != null) {
            for(String key: mZADEAttributes.keySet()) {
                grouppedCustomAttribute.put(FetchAssignmentsParameterKey.AttributesKeyPrefix + key, mZADEAttributes.get(key));
            }
        }

        // The attributes object is left out entirely when both maps are null or empty.
        if(grouppedCustomAttribute.length() > 0) {
		    params.put(FetchAssignmentsParameterKey.Attributes, grouppedCustomAttribute);
        }

		// add any experiment names we want EOS assignments to return to us.
		if (mExperiments != null && mExperiments.size() > 0) {
			// Each name is wrapped in its own object, so ["a","b"] becomes
			// [{"experiment":"a"},{"experiment":"b"}]; nothing is sent when the list is null or
			// empty.
			JSONArray assignments = new JSONArray();
			for (String experiment : mExperiments) {
				JSONObject assignmentJson = new JSONObject();
				assignmentJson.put(FetchAssignmentsParameterKey.Experiment, experiment);
				assignments.put(assignmentJson);
			}
			params.put(FetchAssignmentsParameterKey.Assignments, assignments);
		}

        // Add the environment setting that we want the requests to reflect, only when one has been set.
        if (!mEOSEnvironment.equals(EOS_ENVIRONMENT_UNSET)) {
            params.put(FetchAssignmentsParameterKey.EOSEnvironment, mEOSEnvironment);
        }
		return params;
	}

	@Override
	public FetchAssignmentsResult createResult(SimpleHttpResponse response) {
		// Parsing of the response body happens in the FetchAssignmentsResult constructor.
		return new FetchAssignmentsResult(response);
	}
}
