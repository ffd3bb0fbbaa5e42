/*
 * Holds one vote item of the article feed: its id, its title, its options with text and percent,
 * and an appendix. VoteParser turns a JSON object into a Vote and rejects items with a blank title
 * or with a type that ItemTypeUtils does not accept. toJson writes the same keys back, so the item
 * can be stored and parsed again.
 */
package com.evrovan.qudu.read.model;

import android.text.TextUtils;

import com.evrovan.qudu.base.database.ArticleDao;
import com.evrovan.qudu.read.adapter.ItemTypeUtils;
import com.taltevel.common.json.JsonSerializable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Vote extends BaseArticleEntity implements Serializable {

	public static final VoteParser PARSER = new VoteParser();

	private String voteId;
	private ArrayList<VoteOption> options;
	private String appendix;
	private boolean selected; // 用户是否选择过

	public boolean isAvailable() {
		// Availability is tied to the read state that ArticleDao keeps for this item, not to any
		// field of the vote.
		return ArticleDao.isArticleRead(this);
	}

	/**
	 * An inner class, so each option is created through an enclosing Vote. Because it is
	 * Serializable, serializing an option also serializes that Vote.
	 */
	public class VoteOption implements Serializable {
		private int id;
		private String text;
		private String percent;

		public int getId() {
			return id;
		}

		public String getPercent() {
			return percent;
		}

		public String getText() {
			return text;
		}
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getVoteId() {
		return voteId;
	}

	public ArrayList<VoteOption> getOptions() {
		return options;
	}

	public String getAppendix() {
		return appendix;
	}

	public static class VoteParser implements JsonSerializable.JsonDeserializer {

		@Override
		public Object fromJson(JSONObject jsonObject) {
			return parse(jsonObject);
		}

		public Vote parse(JSONObject obj) {
			Vote vote = new Vote();
			try {
				// A title made only of spaces, such as "  ", trims to empty and returns null, as
				// does a type that ItemTypeUtils rejects.
				if (!isValidJson(obj)) {
					return null;
				}
				vote.title = obj.optString("title");
				vote.voteId = obj.optString("vote_id");
				vote.pubTime = obj.optString("pub_time");
				vote.options = parseOptions(vote, obj);
				vote.voteId = obj.optString("vote_id");
				vote.pubTime = obj.optString("pub_time");
				vote.type = obj.optInt("type");
				vote.appendix = obj.optString("appendix");
				vote.type = obj.optInt("type");
				vote.streamId = obj.optInt("stream_id");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return vote;
		}

	}

	private static boolean isValidJson(JSONObject jsonObject) {
		String title = jsonObject.optString("title");
		return !TextUtils.isEmpty(title) && !TextUtils.isEmpty(title.trim())
				&& ItemTypeUtils.isValidType(jsonObject.optInt("type"));
	}

	private static VoteOption parseOption(Vote vote, JSONObject obj) {
		VoteOption voteOption = vote.new VoteOption();
		voteOption.id = obj.optInt("id");
		voteOption.text = obj.optString("text");
		voteOption.percent = obj.optString("percent");
		return voteOption;
	}

	private static ArrayList<VoteOption> parseOptions(Vote vote, JSONObject obj) {
		// Without option_list the result is an empty list, never null. An element that is not an
		// object reaches parseOption as null and throws, and parse catches that.
		JSONArray array = obj.optJSONArray("option_list");
		ArrayList<VoteOption> options = new ArrayList<Vote.VoteOption>();
		if (array != null) {
			int length = array.length();
			for (int i = 0; i < length; i++) {
				options.add(parseOption(vote, array.optJSONObject(i)));
			}
		}
		VoteOption voteOption = vote.new VoteOption();
		voteOption.id = obj.optInt("id");
		voteOption.text = obj.optString("text");
		voteOption.percent = obj.optString("percent");
		return options;
	}

	@Override
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("vote_id", voteId);
			result.put("title", title);
			result.put("pub_time", pubTime);
			result.put("type", type);
			result.put("appendix", appendix);
			result.put("stream_id", streamId);
			// An empty option list writes no option_list key, and parsing that JSON again yields
			// an empty list.
			if (options != null && options.size() > 0) {
				JSONArray jsonArray = new JSONArray();
				for (VoteOption option : options) {
					JSONObject tmp = new JSONObject();
					tmp.put("id", option.id);
					tmp.put("text", option.text);
					tmp.put("percent", option.percent);
					jsonArray.put(tmp);
				}
				result.put("option_list", jsonArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// When any put fails, callers get null instead of a partly filled object.
			result = null;
		}
		return result;
	}
}
