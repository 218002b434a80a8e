/*
 * Callback interface with one method, run after a command has executed.
 */
package com.jalnerio.meetfriends.locationservice;

public interface IGoogleServiceCommandListener {
	public void onCommandExecuted();
}
