// Stand-in for Segment's user traits: a JSONObject, so put returns the Traits itself.
package com.segment.android.models;

import org.json.JSONObject;

public class Traits extends JSONObject {
}
