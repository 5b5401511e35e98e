/*
 * Stand-in for de.dwds.ddc.client.DDCQueryResponse of the DDC client library, which no registry
 * serves. It parses the JSON answer of a DDC search: "hits_" is a list of hits, each with "meta_"
 * (the document's metadata) and "ctx_" = [left context, hit tokens, right context], where a token
 * is [match id, word, further attributes…] (a context token may also be a plain word).
 */
package de.dwds.ddc.client;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DDCQueryResponse {

	public DDCHit[] hits_;

	public DDCQueryResponse(String json) throws JSONException {
		JSONObject response = new JSONObject(json);
		JSONArray hits = response.optJSONArray("hits_");
		hits_ = new DDCHit[hits == null ? 0 : hits.length()];
		for (int i = 0; i < hits_.length; i++) {
			hits_[i] = new DDCHit(hits.getJSONObject(i));
		}
	}
}
