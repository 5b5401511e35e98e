/*
 * Stand-in for de.dwds.ddc.client.DDCHit of the DDC client library (not served): one hit of a DDC
 * search with its metadata, the words of its left and right context and its tokens.
 */
package de.dwds.ddc.client;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DDCHit {

	public Map<String, String> meta_ = new HashMap<String, String>();

	public String[] left_;

	public DDCHitToken[] match_;

	public String[] right_;

	DDCHit(JSONObject hit) throws JSONException {
		JSONObject meta = hit.optJSONObject("meta_");
		if (meta != null) {
			for (String key : meta.keySet()) {
				meta_.put(key, meta.get(key).toString());
			}
		}
		JSONArray ctx = hit.getJSONArray("ctx_");
		left_ = words(ctx.getJSONArray(0));
		JSONArray tokens = ctx.getJSONArray(1);
		match_ = new DDCHitToken[tokens.length()];
		for (int i = 0; i < match_.length; i++) {
			match_[i] = new DDCHitToken(tokens.getJSONArray(i));
		}
		right_ = words(ctx.getJSONArray(2));
	}

	private static String[] words(JSONArray context) throws JSONException {
		String[] words = new String[context.length()];
		for (int i = 0; i < words.length; i++) {
			JSONArray token = context.optJSONArray(i);
			words[i] = token == null ? context.getString(i) : token.getString(1);
		}
		return words;
	}
}
