// Stand-in for Segment's event properties: the key-value pairs as a JSONObject.
package com.segment.android.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Props extends JSONObject {

    public Props(Object... keyValuePairs) {
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            try {
                put(String.valueOf(keyValuePairs[i]), keyValuePairs[i + 1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
