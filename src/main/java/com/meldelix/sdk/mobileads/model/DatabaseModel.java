/*
 * Reads typed values from an Android Cursor by column name or by index, falling back to a default
 * when the column is absent or holds SQL NULL. Each name-based overload resolves the index with
 * getColumnIndex, which gives -1 for an unknown column, and delegates to the index-based overload
 * that performs the check. Overloads without a default use 0, null or the shared empty JSON
 * instances. JSON columns are read as strings and parsed, and parse errors are logged rather than
 * thrown.
 */
package com.meldelix.sdk.mobileads.model;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides convenience methods for type specific data retrieval from a database cursor
 * 
 * 
 */

public class DatabaseModel
{
	private static final String LOG_TAG = "DatabaseModel";

	/**
	 * These shared defaults are returned by reference from the JSON getters, so a caller that
	 * modifies a returned default changes it for every later read of a missing column.
	 */
	public static final JSONObject _emptyJsonObject = new JSONObject();
	public static final JSONArray _emptyJsonArray = new JSONArray();

	public static float getFloat(android.database.Cursor cursor, String columnName)
	{
		return getFloat(cursor, columnName, 0f);
	}

	public static float getFloat(android.database.Cursor cursor, int index)
	{
		return getFloat(cursor, index, 0f);
	}

	public static float getFloat(android.database.Cursor cursor, String columnName, float defaultValue)
	{
		int index = cursor.getColumnIndex(columnName);
		return getFloat(cursor, index, defaultValue);
	}

	public static float getFloat(android.database.Cursor cursor, int index, float defaultValue)
	{
		// -1 marks a column the cursor does not have; checking it first keeps the cursor from
		// being read at an invalid index.
		if (index != -1 && !cursor.isNull(index))
			return cursor.getFloat(index);
		return defaultValue;
	}

	public static int getInt(android.database.Cursor cursor, String columnName)
	{
		return getInt(cursor, columnName, 0);
	}

	public static int getInt(android.database.Cursor cursor, String columnName, int defaultValue)
	{
		int index = cursor.getColumnIndex(columnName);
		return getInt(cursor, index, defaultValue);
	}

	public static int getInt(android.database.Cursor cursor, int index)
	{
		return getInt(cursor, index, 0);
	}

	public static int getInt(android.database.Cursor cursor, int index, int defaultValue)
	{
		if (index != -1 && !cursor.isNull(index))
			return cursor.getInt(index);
		return defaultValue;
	}

	public static long getLong(android.database.Cursor cursor, String columnName)
	{
		return getLong(cursor, columnName, 0);
	}

	public static long getLong(android.database.Cursor cursor, String columnName, long defaultValue)
	{
		int index = cursor.getColumnIndex(columnName);
		return getLong(cursor, index, defaultValue);
	}

	public static long getLong(android.database.Cursor cursor, int index)
	{
		return getLong(cursor, index, 0);
	}

	public static long getLong(android.database.Cursor cursor, int index, long defaultValue)
	{
		if (index != -1 && !cursor.isNull(index))
			return cursor.getLong(index);
		return defaultValue;
	}

	public static JSONArray getJSONArray(android.database.Cursor cursor, String columnName)
	{
		return getJSONArray(cursor, columnName, _emptyJsonArray);
	}

	public static JSONArray getJSONArray(android.database.Cursor cursor, int index)
	{
		return getJSONArray(cursor, index, _emptyJsonArray);
	}

	public static JSONArray getJSONArray(android.database.Cursor cursor, String columnName, JSONArray defaultValue)
	{
		int columnIndex = cursor.getColumnIndex(columnName);
		return getJSONArray(cursor, columnIndex, defaultValue);
	}

	public static JSONArray getJSONArray(android.database.Cursor cursor, int columnIndex, JSONArray defaultValue)
	{
		// The raw text is read with a null default, so both a missing column and an empty string
		// skip parsing and return defaultValue. Malformed text is logged with its column name and
		// also returns defaultValue.
		String data = getString(cursor, columnIndex, null);
		JSONArray jsonData = defaultValue;
		if (!TextUtils.isEmpty(data))
		{
			try
			{
				jsonData = new JSONArray(data);
			}
			catch (JSONException e)
			{
				Log.e(LOG_TAG, "Bad JSONArray Data for field (" + cursor.getColumnName(columnIndex) + "): " + data, e);
			}
		}

		return jsonData;
	}

	public static JSONObject getJSONObject(android.database.Cursor cursor, String columnName)
	{
		return getJSONObject(cursor, columnName, _emptyJsonObject);
	}

	public static JSONObject getJSONObject(android.database.Cursor cursor, int index)
	{
		return getJSONObject(cursor, index, _emptyJsonObject);
	}

	public static JSONObject getJSONObject(android.database.Cursor cursor, String columnName, JSONObject defaultValue)
	{
		int columnIndex = cursor.getColumnIndex(columnName);
		return getJSONObject(cursor, columnIndex, defaultValue);
	}

	public static JSONObject getJSONObject(android.database.Cursor cursor, int columnIndex, JSONObject defaultValue)
	{
		// Unlike getJSONArray, malformed text here returns the null produced by the string parser
		// rather than defaultValue. Only a missing, NULL or empty value yields defaultValue.
		String data = getString(cursor, columnIndex, null);
		if(!TextUtils.isEmpty(data))
		{
			return getJSONObject(data, cursor.getColumnName(columnIndex));
		}

		return defaultValue;
	}

	/**
	 * Returns the parsed object, or logs the error and returns null when the text is not a valid
	 * JSON object; fieldName serves only to label that log entry.
	 */
	public static JSONObject getJSONObject(String data, String fieldName)
	{
		JSONObject jsonObject = null;

		try
		{
			jsonObject = new JSONObject(data);
		}
		catch (JSONException e)
		{
			Log.e(LOG_TAG, "Bad JSONObject Data for field (" + fieldName + "): " + data, e);
		}

		return jsonObject;
	}

	public static String getString(android.database.Cursor cursor, String columnName)
	{
		return getString(cursor, columnName, null);
	}

	public static String getString(android.database.Cursor cursor, int index)
	{
		return getString(cursor, index, null);
	}

	public static String getString(android.database.Cursor cursor, String columnName, String defaultValue)
	{
		int index = cursor.getColumnIndex(columnName);
		return getString(cursor, index, defaultValue);
	}

	public static String getString(android.database.Cursor cursor, int index, String defaultValue)
	{
		// A missing column or SQL NULL yields defaultValue; any other value is returned through
		// the cursor's own string conversion.
		return index != -1 && !cursor.isNull(index) ? cursor.getString(index) : defaultValue;
	}
}
