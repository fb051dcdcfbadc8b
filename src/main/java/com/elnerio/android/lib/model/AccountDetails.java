/*
 * Reads an account type from a server JSON reply after passing the reply through
 * JsonUtil.unwrapResponse. The field stays null when the key is absent or null, and JSON errors
 * surface as the unchecked PaymentException.
 */
package com.elnerio.android.lib.model;

import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.PaymentException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountDetails {

	private String accountType;

	public AccountDetails() {
		super();
	}

	public final String getAccountType() {
		return accountType;
	}

	public final void loadFromJson(JSONObject jsonObject) {
		try {
			jsonObject = JsonUtil.unwrapResponse(jsonObject);

			if (!jsonObject.isNull("accountType")) {
				accountType = jsonObject.getString("accountType");
			}
		} catch (JSONException e) {
			throw new PaymentException(e.getMessage());
		}
	}
}
