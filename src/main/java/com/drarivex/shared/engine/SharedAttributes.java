package com.drarivex.shared.engine;

/**
 * Holds only constants shared by engine classes such as OAuthController.
 */
public class SharedAttributes {
	// Fragment tag of the dialog that is replaced when a new error dialog is shown.
	public static final String NO_CONNECTION_DIALOG_TAG = "dialog";

}
