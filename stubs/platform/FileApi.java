/*
 * Part of the platform server stand-in (see PlatformServer): files for download (an app for the
 * download centre, uploaded chat images), whole or by byte range.
 */
package platform;

import java.net.URLConnection;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import platform.PlatformServer.Refused;
import platform.PlatformServer.Reply;

/**
 * Serves bytes from the server's file map, paced by fileRate. A suffix range bytes=-N gives the
 * last N bytes, and an end beyond the file is cut to its last byte.
 */
class FileApi {

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	static void register(final PlatformServer server) {
		// "Range: bytes=from-to" (to or from may be left out) gives 206 and that part of the file.
		server.route("GET /files/", request -> {
			byte[] file = server.files.get(request.tail);
			if (file == null) {
				throw new Refused(404, "没有这个文件");
			}
			Reply reply = new Reply();
			String type = URLConnection.guessContentTypeFromName(request.tail);
			reply.type = type != null ? type : "application/octet-stream";
			reply.rate = server.fileRate;
			reply.headers.put("Accept-Ranges", "bytes");
			reply.body = file;
			String range = request.headers.get("range");
			if (range == null) {
				return reply;
			}
			Matcher matcher = RANGE.matcher(range.trim());
			if (!matcher.matches() || matcher.group(1).isEmpty() && matcher.group(2).isEmpty()) {
				throw new Refused(416, "范围无效");
			}
			long from, to;
			if (matcher.group(1).isEmpty()) {
				from = Math.max(0, file.length - Long.parseLong(matcher.group(2)));
				to = file.length - 1;
			} else {
				from = Long.parseLong(matcher.group(1));
				to = matcher.group(2).isEmpty() ? file.length - 1 : Math.min(file.length - 1, Long.parseLong(matcher.group(2)));
			}
			if (from > to) {
				throw new Refused(416, "范围无效");
			}
			reply.status = 206;
			reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
			reply.body = Arrays.copyOfRange(file, (int) from, (int) to + 1);
			return reply;
		});
	}
}
