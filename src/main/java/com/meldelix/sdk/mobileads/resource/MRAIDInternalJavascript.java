package com.meldelix.sdk.mobileads.resource;

/**
 * A class to encapsulate private javascript code for MRAID.
 */
public class MRAIDInternalJavascript {
	/**
	 * The script below reads window.mraidbridge once, at load time, so the bridge must exist
	 * before it runs. Its completion listeners call the global dump, so the external script must
	 * load first. Each request that takes a callback gets the next id from a counter that starts
	 * at 0. The callback is stored under that id, and the id is sent to native code. When native
	 * code answers with that callbackId, the callback receives its data field. Events with no
	 * payload are ignored, and unknown ids are only logged. cacheSet and cacheRemove take no
	 * callback.
	 */
	private final static String NEWLINE = "\n";

	/**
	 * Internal javascript API exposed to pages through the "mraid_internal" object.
	 */
	public static final String JS =
		"<script type=\"text/javascript\">"
		+ NEWLINE
		// Don't hide syntax errors, let them cause exceptions
		+ "\"use strict\";"
		// Logging helper
		+ "console.log(\"Loading mraid_internal.js\");"
		+ "(function(){"
		// create a local helper references to the global "mraid_internal" object.
		+ "var a=window.mraid_internal={},e=window.mraidbridge,b=0,c={},"
		// define a common event listener for dispatching JSON native call events
		+ "d=function(f){if(!f){return}var g=f.callbackId;console.log(\"mraidinternal handleNativeEvent listener - callbackId=\"+g);if(c[g]){c[g](f.data)}else{console.log(\"mraidinternal - missing native handler event for callbackId: \"+g)}};"
		// --------------------------------------------------------------------------------
		// 
		// MRAID Cache API for key-value pairs.
		// 
		// --------------------------------------------------------------------------------
		// Handle a "cacheGetCompletedEvent" from the native SDK here and
		// forward it to the common dispatcher.
		+ "e.addEventListener(\"cacheGetCompletedEvent\",function(f){console.log(\"mraidbridge.cacheGetCompletedEvent - json=\"+dump(f));d(f)});"
		// Get a value in the cache, 
		// - key is required
		// - Callback function is required
		+ "a.cacheGet=function(f,h){" 
		+ "var g=b++;"
		+ "c[g]=h;" 
		+ "console.log(\"mraidinternal.cacheGet - key=\"+f+\", callbackId=\"+g);"
		+ "e.executeNativeCallWithScheme(\"mraidinternal\",\"cacheGet\",\"key\",f,\"callbackId\",g)};"
		// Set a Value in the cache,
		// - key is required
		// - value is required
		+ "a.cacheSet=function(f,g){"
		+ "console.log(\"mraidinternal.cacheSet - key=\"+f+\", value=\"+g);"
		+ "e.executeNativeCallWithScheme(\"mraidinternal\",\"cacheSet\",\"key\",f,\"value\",g)"
		+ "};"
		// Remove Value in the cache.
		// key is required
		+ "a.cacheRemove=function(f){"
		+ "console.log(\"mraidinternal.cacheRemove - key=\"+f);"
		+ "e.executeNativeCallWithScheme(\"mraidinternal\",\"cacheRemove\",\"key\",f)"
		+ "};"
		// --------------------------------------------------------------------------------
		// 
		// Facebook request dialog
		// 
		// - A "params" object is required and is passed on as JSON.
		// - A callback function is required; it is called when the
		// "showFacebookRequestDialogCompleted" event arrives.
		+ "e.addEventListener(\"showFacebookRequestDialogCompleted\",function(f){console.log(\"mraidbridge.showFacebookRequestDialogCompleted - json=\"+JSON.stringify(f));d(f)});"
		+ "a.showFacebookRequestDialog=function(g,h){"
		+ "var f=b++;"
		+ "c[f]=h;"
		+ "e.executeNativeCallWithScheme(\"mraidinternal\",\"showfacebookrequestdialog\",\"params\",JSON.stringify(g),\"callbackId\",f)"
		+ "}}());"
		+ NEWLINE
		+ "</script>";
}
