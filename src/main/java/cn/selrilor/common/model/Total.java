/*
 * Parses a response holding a status object and a list of game cards, each nested part parsed by
 * its own type.
 */
package cn.selrilor.common.model;

import cn.selrilor.common.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Total implements JsonResponse {

	private TotalStatus status;

	private List<GameCard> gamecard;

	public TotalStatus getStatus() {
		return status;
	}

	public void setStatus(TotalStatus status) {
		this.status = status;
	}

	public List<GameCard> getGamecard() {
		return gamecard;
	}

	public void setGamecard(List<GameCard> gamecard) {
		this.gamecard = gamecard;
	}

	@Override
	public void parse(JSONObject object) {
		JSONObject infoObj = JsonUtil.getJSONObject(object, "status");
		if (infoObj != null) {
			this.status = new TotalStatus();
			status.parse(infoObj);
			infoObj = null;
		}
		// The list is rebuilt only when the array exists, and null elements are skipped. An
		// element that is not a JSONObject makes the cast throw ClassCastException.
		JSONArray infoArray = JsonUtil.getJSONArray(object, "gamecard");
		if (infoArray != null) {
			this.gamecard = new ArrayList<GameCard>();
			int length = infoArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = (JSONObject) infoArray.opt(i);
				if (jsonObject != null) {
					GameCard gameCard = new GameCard();
					gameCard.parse(jsonObject);
					this.gamecard.add(gameCard);
					jsonObject = null;
				}
			}
			infoArray = null;
		}
	}

}
