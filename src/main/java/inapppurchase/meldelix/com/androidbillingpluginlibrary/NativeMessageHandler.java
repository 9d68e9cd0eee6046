/*
 * Builds the JSON envelopes that carry results, errors and log lines to the native layer, and
 * leaves delivery to a subclass's SendMessage(String). Every send funnels through
 * SendMessage(callbackId, data, error), which wraps three fields. data is a JSON string holding at
 * least a boolean status, and error is a JSON string of errorCode and errorMessage, or an empty
 * string on success. Both values are serialized text nested inside the outer JSON, so receivers
 * parse them a second time.
 */
package inapppurchase.meldelix.com.androidbillingpluginlibrary;

import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NativeMessageHandler {
	/**
	 * Log level numbers passed through SendLogMessage as logLevel, rising from trace at 0 to error
	 * at 4.
	 */
	static final int LOG_LEVEL_TRACE = 0;
	static final int LOG_LEVEL_DEBUG = 1;
	static final int LOG_LEVEL_INFO = 2;
	static final int LOG_LEVEL_WARN = 3;
	static final int LOG_LEVEL_ERROR = 4;

	public void SendErrorMessage(String callbackId, int errorCode)
	{
		// The cast picks the map overload, because a bare null would match both the String and Map
		// overloads and not compile.
		SendErrorMessage(callbackId, errorCode, (Map<String, Object>)null);
	}

	public void SendErrorMessage(String callbackId, int errorCode, String additionalInfo)
	{
		Map<String, Object> status = GetDataWithStatus(false, null);
		JSONObject statusJson = new JSONObject(status);
		String data = statusJson.toString();
		String error = GetJsonForError(errorCode, additionalInfo);
		SendMessage(callbackId, data, error);
	}

	public void SendErrorWithDiagnostics(String callbackId, int errorCode, String diagnostics)
	{
		Map<String, Object> status = GetDataWithStatus(false, null);
		JSONObject statusJson = new JSONObject(status);
		String data = statusJson.toString();
		String diagnosticMsg = "Diagnostics=" + diagnostics;
		String error = GetJsonForError(errorCode, diagnosticMsg);
		SendMessage(callbackId, data, error);
	}

	public void SendErrorWithDiagnostics(String callbackId, int errorCode, String diagnostics, Map<String, Object> extraData)
	{
		String diagnosticMsg = "Diagnostics= " + diagnostics;
		SendErrorMessage(callbackId, errorCode, diagnosticMsg, extraData);
	}

	public void SendErrorMessage(String callbackId, int errorCode, Map<String, Object> extraData)
	{
		SendErrorMessage(callbackId, errorCode, "", extraData);
	}

	public void SendErrorMessage(String callbackId, int errorCode, String additionalErrorMessage, Map<String, Object> extraData)
	{
		// A supplied map is modified in place: status false is added to it, replacing any existing
		// status entry.
		Map<String, Object> data = extraData != null?  extraData : new HashMap<String, Object>();
		GetDataWithStatus(false, data);
		String error = GetJsonForError(errorCode, additionalErrorMessage);
		SendMessage(callbackId, new JSONObject(data).toString(), error);
	}

	public void SendNativeException(String callbackId, Throwable exception)
	{
		SendNativeException(callbackId, exception, "none");
	}

	public void SendNativeException(String callbackId, Throwable exception, String diagnostics)
	{
		String error = GetJsonForException(exception, diagnostics);
		String data = new JSONObject(GetDataWithStatus(false, null)).toString();
		SendMessage(callbackId, data, error);
	}

	public void SendSuccessMessage(String callbackId, Map<String, Object> extraData)
	{
		Map<String, Object> data = extraData != null?  extraData : new HashMap<String, Object>();
		GetDataWithStatus(true, data);
		SendMessage(callbackId, new JSONObject(data).toString(), "");
	}

	/**
	 * Log lines reuse the error slot for the logLevel, logCode, logMessage and logTag fields,
	 * while data carries only status true.
	 */
	public void SendLogMessage(String callbackId, String loggingTag, int logLevel, int logCode, String logMessage) {
		Map<String, Object> data = new HashMap<>();
		GetDataWithStatus(true, data);
		String error = GetJsonForLog(loggingTag, logLevel, logCode, logMessage);
		SendMessage(callbackId, new JSONObject(data).toString(), error);
	}

	public String GetJsonForException(Throwable exception, String diagnostics)
	{
		// Flattens the exception into one message string that includes its full stack trace; the
		// error code comes from ExceptionToErrorCodeMap.
		String errorMessage = "exceptionName=" + exception.getClass().getCanonicalName() + " exceptionMessage=" + exception.getMessage() +
				" Stacktrace=" + Log.getStackTraceString(exception) + " Diagnostics=" + diagnostics;

		return GetJsonForError(ExceptionToErrorCodeMap(exception), errorMessage);
	}

	public String GetJsonForError(int errorCode)
	{
		return GetJsonForError(errorCode, "");
	}

	public String GetJsonForLog(String loggingTag, int logLevel, int logCode, String logMessage) {

		Map<String, Object> logInfo = new HashMap<>();
		logInfo.put("logLevel", logLevel);
		logInfo.put("logCode", logCode);
		logInfo.put("logMessage", logMessage);
		logInfo.put("logTag", loggingTag);
		return (new JSONObject(logInfo).toString());
	}

	public String GetJsonForError(int errorCode, String errorMessage)
	{
		Map<String, Object> errorPayload = new HashMap<>();

		errorPayload.put("errorCode", errorCode);
		errorPayload.put("errorMessage", errorMessage);
		return new JSONObject(errorPayload).toString();

	}

	public Map<String, Object> GetDataWithStatus(boolean isSuccessful, Map<String, Object> data )
	{
		if (data == null)
		{
			data = new HashMap<>();
		}

		// Overwrites any status already in the map and returns that same map, so a caller that
		// passed a map may ignore the return value.
		data.put("status", isSuccessful);
		return data;
	}

	public void SendMessage(String callbackId, String data, String error)
	{
		Map<String, Object> callbackPayload = new HashMap<>();
		callbackPayload.put("callbackId", callbackId);
		callbackPayload.put("data", data);
		callbackPayload.put("error", error);

		SendMessage(new JSONObject(callbackPayload).toString());
	}


	/**
	 * Delivery hook implemented by subclasses; it receives the complete envelope as one JSON
	 * string.
	 */
	public abstract void SendMessage(String jsonStrMessage);

	/**
	 * JSONException maps to 10002 and RemoteException to 10001, including their subclasses because
	 * of instanceof. Any other throwable maps to 10000.
	 */
	public int ExceptionToErrorCodeMap(Throwable exception)
	{
		if (exception instanceof JSONException)
		{
			return BillingUtils.JSON_EXCEPTION;
		}
		else if (exception instanceof RemoteException)
		{
			return BillingUtils.REMOTE_EXCEPTION;
		}
		else
		{
			return BillingUtils.UNEXPECTED_EXCEPTION;
		}
	}
}
