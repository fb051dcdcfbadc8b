/*
 * Returns the object under "ResponseObject" when that key holds a non-null value, otherwise the
 * given object unchanged.
 */
package com.elnerio.android.lib.cardsupport;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
    public static JSONObject unwrapResponse(JSONObject responseObj) throws JSONException {
        if(!responseObj.isNull("ResponseObject")){
        	responseObj = (JSONObject)responseObj.get("ResponseObject");
        }
        return responseObj;
    }
}
