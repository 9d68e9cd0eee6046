package com.meldelix.services.compliance;

// Implemented by the game (a C# proxy): every answer of the compliance plug-in reaches it as JSON.
public interface AgeGateInterface {
	/**
	 * Every answer comes through this one method, so answers are told apart by their JSON content.
	 */
	public void SendData(String json);
}
