/*
 * Stand-in for de.dwds.ddc.client.DDCHitToken of the DDC client library (not served): a token of a
 * hit as DDC sends it, [match id, attribute values…]; the match id is 0 for tokens the query did
 * not match.
 */
package de.dwds.ddc.client;

import org.json.JSONArray;
import org.json.JSONException;

public class DDCHitToken {

	public JSONArray obj;

	public String[] attrs_;

	DDCHitToken(JSONArray token) throws JSONException {
		obj = token;
		attrs_ = new String[token.length() - 1];
		for (int i = 1; i < token.length(); i++) {
			attrs_[i - 1] = token.get(i).toString();
		}
	}

	public boolean isMatch() {
		return obj.optInt(0, 0) != 0;
	}
}
