package com.nordanix.android;

import stubs.FacebookService;

/**
 * Facebook bridge: runs the engine's Facebook requests and reports each outcome back to it.
 */
public class GluFBConnect {
	public static GluFBConnect instance = null;

	// The app's Facebook ids, placeholders until the game is registered
	private static final String FB__APP_ID = "000000000000000";
	private static final String FB__APP_SECRET = "00000000000000000000000000000000";
	private static final String FB__APP_NAME = "Your Game Here";

	// Actions as GluJNICallback.facebookEvent numbers them
	public static final int FB_ACTION_LOGIN = 1;
	public static final int FB_ACTION_LOGOUT = 2;
	public static final int FB_ACTION_REQUEST = 3;
	public static final int FB_ACTION_SENDFEED = 4;
	public static final int FB_ACTION_SENDINVITE = 5;

	private FacebookService m_facebook = new FacebookService();

	public GluFBConnect() {
		instance = this;
	}

	public void init() {
		GluJNI.setFBAppIDs(GluUtil.charArrayToByteArray(FB__APP_ID.toCharArray(), true),
				GluUtil.charArrayToByteArray(FB__APP_SECRET.toCharArray(), true),
				GluUtil.charArrayToByteArray(FB__APP_NAME.toCharArray(), true));
	}

	public void login() {
		report(FB_ACTION_LOGIN, m_facebook.login(), "");
	}

	public void logout() {
		report(FB_ACTION_LOGOUT, m_facebook.logout(), "");
	}

	public void request(String param) {
		report(FB_ACTION_REQUEST, m_facebook.request(param), param);
	}

	public void sendFeed(String param) {
		report(FB_ACTION_SENDFEED, m_facebook.sendFeed(param), param);
	}

	public void sendInvite(String param) {
		report(FB_ACTION_SENDINVITE, m_facebook.sendInvite(param), param);
	}

	// result 1 for success, 0 for failure
	private void report(int action, boolean success, String param) {
		GluJNI.javaToNativeFacebook(action, success ? 1 : 0, GluUtil.charArrayToByteArray(param.toCharArray(), true));
	}
}
