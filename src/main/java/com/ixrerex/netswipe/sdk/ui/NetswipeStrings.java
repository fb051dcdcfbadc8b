/*
 * Resolves UI text by key. An app string resource named "netswipe_" plus the key wins; otherwise
 * the text comes from a built-in English table, and an unknown key gives an empty string. The
 * table is filled on the first call.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.content.Context;

import java.util.HashMap;

public class NetswipeStrings {

	/**
	 * Keys in this table already carry the "netswipe_" prefix, because getString adds it before
	 * any lookup.
	 */
	private static HashMap strings;
	
	private static void populate() {
		strings = new HashMap();
		
		strings.put("netswipe_app_title", "Cardco");
		strings.put("netswipe_expiration_date", "Expiry date");
		strings.put("netswipe_rescan_button", "Scan again");
		strings.put("netswipe_manual_entry_button", "Manual entry");
		strings.put("netswipe_ok_button", "OK");
		strings.put("netswipe_done_button", "Done");
		strings.put("netswipe_cvv_button", "Enter CVV");
		strings.put("netswipe_cancel_button", "Cancel");
		strings.put("netswipe_scanning_error", "Sorry, something went wrong.");
		strings.put("netswipe_no_camera", "Could not turn camera on!");
		strings.put("netswipe_flash_on_description", "Switch flash on");
		strings.put("netswipe_flash_off_description", "Switch flash off");

		strings.put("netswipe_enter_card_details_expires", "Expiry date");
		strings.put("netswipe_enter_card_details_expires_hint", "MM / YY");
		strings.put("netswipe_enter_card_details_cvv", "CVV/CVC");
		strings.put("netswipe_enter_card_details_finish", "Finish");
		strings.put("netswipe_enter_card_details_finishing", "Finishing recognition ...");
		strings.put("netswipe_enter_card_details_rescan", "Scan again");
		strings.put("netswipe_enter_card_details_manual_entry", "Manual entry");
		strings.put("netswipe_enter_card_details_tryagain", "Try again");

		strings.put("netswipe_credit_card_progress_text", "Still processing, please enter additional information.");
		strings.put("netswipe_credit_card_progress_text_no_input", "Still processing, please wait.");
		strings.put("netswipe_credit_card_label", "Credit Card");

		strings.put("netswipe_align_card_to_frame", "Align the card with the frame");
		strings.put("netswipe_camera", "Switch camera");

		strings.put("netswipe_error_message_authentication", "Please register at cardco.example to use our Netswipe Mobile SDK, or check your account credentials.");
		strings.put("netswipe_error_message_offline", "No connection to the Internet! Please try again later.");
		strings.put("netswipe_error_message_connect", "The server is currently unreachable! Please try again later.");
		strings.put("netswipe_error_message_timeout", "The request timed out! Please try again later.");
		strings.put("netswipe_error_message_unknown", "An error occurred! Please try again later.");
		strings.put("netswipe_error_message_retry", "Sorry, your credit card could not be detected. Please try again.");
		strings.put("netswipe_error_message_done", "Sorry, your credit card could not be processed.");
		strings.put("netswipe_error_message_card_unsupported", "Sorry, your credit card is not supported!");
	}
	
	public static String getString(Context context, String key) {
		// The table is built lazily on the first request.
		if (strings == null) populate();
		// Callers pass the key without the prefix. Example: "ok_button" looks up the resource
		// "netswipe_ok_button" and falls back to "OK".
		key = "netswipe_" + key;

		try {
			int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
			// getIdentifier returns 0 when the app defines no such string.
			if (id == 0) return lookupDefault(key);
			return context.getString(id);
		} catch (Exception e) {
			return lookupDefault(key);
		}
	}

	private static String lookupDefault(String key) {
		String value = null;
	
		if (strings != null) value = (String)strings.get(key);
		// An unknown key yields "" rather than null.
		if (value == null) value = "";
		
		return value;
	}
	
}
