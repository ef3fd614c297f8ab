/*
 * Part of the platform server stand-in (see PlatformServer): a game's gifts and the claiming of
 * their cards, one card a user per gift while the stock lasts.
 */
package platform;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import platform.PlatformServer.Gift;
import platform.PlatformServer.Refused;
import platform.PlatformServer.Reply;

/**
 * Lists and hands out cards from the server's gift list. A gift's total is its stock plus the
 * cards already given, so rePart is the percent left: 3 in stock of 12 gives 25.
 */
class GiftApi {

	static void register(final PlatformServer server) {
		// Pages count from 0 here, as the gift list asks for page 0.
		server.route("GET /gamecard/list", request -> {
			long me = request.user().id;
			int gameId = request.getInt("gameId");
			List<Gift> ofGame = new ArrayList<Gift>();
			for (Gift gift : server.gifts) {
				if (gift.gameId == gameId) {
					ofGame.add(gift);
				}
			}
			int size = request.getInt("pageSize");
			int from = Math.min(Math.max(0, request.getInt("page") * size), ofGame.size());
			JSONArray records = new JSONArray();
			for (Gift gift : ofGame.subList(from, Math.min(from + size, ofGame.size()))) {
				int total = gift.cards.size() + gift.given.size();
				String card = gift.given.get(me);
				records.put(PlatformServer.json("id", gift.id, "name", gift.name, "descrip", gift.descrip,
						"use", gift.use, "iconUrl", gift.iconUrl, "type", gift.type, "gameId", gift.gameId,
						"serverId", gift.serverId, "rePart", total == 0 ? 0 : gift.cards.size() * 100 / total,
						"already", card != null, "card", card == null ? "" : card));
			}
			return Reply.json(PlatformServer.json("pageBean", PlatformServer.json("recordList", records)));
		});
		// A user asking again gets the card they were given.
		server.route("POST /gamecard/give", request -> {
			long me = request.user().id;
			int gameId = request.getInt("gameId");
			int serverId = request.getInt("serverId");
			int type = request.getInt("type");
			for (Gift gift : server.gifts) {
				if (gift.gameId == gameId && gift.serverId == serverId && gift.type == type) {
					String card = gift.given.get(me);
					if (card == null) {
						if (gift.cards.isEmpty()) {
							throw new Refused(410, "礼包已领完");
						}
						card = gift.cards.remove(0);
						gift.given.put(me, card);
					}
					JSONObject total = PlatformServer.json("status", PlatformServer.json("status", 1),
							"gamecard", new JSONArray().put(PlatformServer.json("card", card)));
					return Reply.json(PlatformServer.json("total", total));
				}
			}
			throw new Refused(404, "没有这个礼包");
		});
	}
}
