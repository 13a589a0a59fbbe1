package com.talvarex.wmie;

import org.json.JSONException;
import org.json.JSONObject;

public class AdController {

    /**
     * The ad campaign answer as a JSON object: filledAssetCount, filledAssetTypes and
     * adCampaignAssets.
     */
    public static JSONObject getAdCampaignJson(String json) throws JSONException {
        // Throws JSONException if the text is not a JSON object.
        return new JSONObject(json);
    }
}
