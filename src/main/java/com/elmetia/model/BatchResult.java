/*
 * Reads the number of successful items from a batch response; a missing key reads as zero.
 */
package com.elmetia.model;

import org.json.JSONObject;

public class BatchResult implements TopicSummaryModel{
    public int successCount;
    
    @Override
    public void fromJSON(JSONObject json, String jsonStr) {
        if(json != null)
            successCount = json.optInt("success_count");
    }
}
