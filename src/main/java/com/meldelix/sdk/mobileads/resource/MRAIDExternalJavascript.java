package com.meldelix.sdk.mobileads.resource;

/**
 * A class to encapsulate external javascript code for MRAID.
 */
public class MRAIDExternalJavascript {
	/**
	 * Puts the script body on its own line between the script tags.
	 */
	private static final String NEWLINE = "\n";

	/**
	 * A complete script element for inserting into ad HTML. It defines the global dump helper,
	 * which the internal script also uses, so it must load first. Each method looks up
	 * window.mraidbridge only when it is called, so the bridge may be attached after loading.
	 * credit sends payload and signature only when both are present; otherwise it sends a bare
	 * credit call. report sends nothing native unless params is a non-null object. In that case it
	 * fires an error event on the bridge instead.
	 */
	public static final String JS =
		"<script type=\"text/javascript\">"
		+ NEWLINE
		// Don't hide syntax errors, let them cause exceptions
		+ "\"use strict\";"
		// Logging helper
		+ "console.log(\"Loading mraidext.js\");"
		// dump function for logging and debugging
		+ "var dump=function(c){if(typeof c===\"object\"){var b,a=[];if(c.push){for(b in c){a.push(c[b])}return\"[\"+a.join(\",\")+\"]\"}else{for(b in c){a.push(\"'\"+b+\"': \"+c[b])}return\"{\"+a.join(\",\")+\"}\"}}else{return String(c)}};"
		// begin anonymous IIFE to avoid polluting the global namespace.
		+ "(function(){"
		// create a local helper reference to the global "mraid_ext" object
		+ "var a=window.mraid_ext={};"
		// start - loading data and resources have completed successfully. The game version can begin.
		+ "a.start=function(){"
		+ "console.log(\"Firing start event!\");"
		+ "window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"start\")"
		+ "};"
		// credit - the player has successfully completed the game version
		+ "a.credit=function(c){"
		+ "console.log(\"mraidext.credit\");"
		+ "console.log(\"firing credit event! with data: \"+dump(c));"
		+ "var b=\"mraidext://credit\";"
		+ "if(c&&c.payload&&c.signature){"
		+ "window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"credit\",\"payload\",c.payload,\"signature\",c.signature)"
		+ "}else{"
		+ "window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"credit\")}"
		+ "};"
		// finish - the game version is complete and succesful. (player met all goals, etc.)
		+ "a.finish=function(){"
		+ "console.log(\"firing finish event!\");"
		+ "window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"finish\")"
		+ "};"
		// toast - show a toast/alert on the device with simple message
		+ "a.toast=function(b,c){"
		+ "console.log(\"mraidext.toast\");"
		+ "window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"toast\",\"message\",b,\"duration\",c)"
		+ "};"
		// report - report an event of the given type with an object of params
		+ "a.report=function(b,c){"
		+ "console.log(\"mraidext.report - \"+b);"
		+ "if(c!==null&&(typeof c===\"object\")){"
		+ "window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"report\",\"type\",b,\"params\",JSON.stringify(c))"
		+ "}else{"
		+ "window.mraidbridge.fireErrorEvent(\"params expected to be object, actual type: \"+(typeof c),\"mraidext.report\")}"
		+ "};"
		// failedToStart - loading game resources failed
		+ "a.failedToStart=function(){"
		+ "console.log(\"Firing failed to start event!\");"
		+ "window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"failedtostart\")"
		+ "};"
		// proceed - the player is receiving credit for the pre-game version so proceed to the game experience
		+ "a.proceed=function(){"
		+ "console.log(\"mraidext.proceed\");"
		+ "window.mraidbridge.executeNativeCallWithScheme(\"mraidext\",\"proceed\")"
		+ "}"
		+ "}());"
		+ NEWLINE
		+ "</script>";
}
