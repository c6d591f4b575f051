/*
 * Static helpers shared by the file tasks. address turns a missing drive into an IOException so
 * tasks fail through their normal catch, and cardPath and urlFor build request paths and URLs.
 * join, nameOf and parentOf do string arithmetic on paths over trim. isCardError classifies a
 * failure for the handlers' card flag.
 */
package com.lorberia.sdk.tasks;

import com.lorberia.sdk.impl.Log;

import com.lorberia.sdk.data.CardInfo;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.DriveClient;
import com.lorberia.sdk.impl.DriveSettings;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Paths and answers shared by the file tasks. The drive serves its card under "/card/<path>".
 */
final class DriveFiles {

	private DriveFiles() {
	}

	/** The drive's "host:port"; an IOException when there is no drive to ask. */
	static String address(Device device) throws IOException {
		String address = (device == null) ? null : device.getAddress();
		if(address == null)
			throw new IOException("no drive");
		return address;
	}

	/** The request path of a drive path: "/card" plus the path with each segment URL-encoded. */
	static String cardPath(String drivePath) {
		String path = (drivePath == null) ? "" : drivePath;
		// A relative or empty path is treated as starting at the root.
		if(!path.startsWith("/"))
			path = "/" + path;

		StringBuilder sb = new StringBuilder("/card");
		// The -1 limit keeps empty segments, so trailing and doubled slashes survive. Example: "/a
		// b/c" splits into "", "a b" and "c" and becomes "/card/a%20b/c"; "/" becomes "/card/".
		String[] segments = path.split("/", -1);
		for(int i = 1; i < segments.length; i++) {
			// URLEncoder does form encoding, where a space becomes "+", so that is rewritten to
			// %20 for a path; a literal plus is already encoded as %2B.
			sb.append('/').append(URLEncoder.encode(segments[i], StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return sb.toString();
	}

	/** The http URL of a drive file, built from the drive's current address; the entry's own URL without one. */
	static String urlFor(Device device, FileEntry entry) {
		String address = (device == null) ? null : device.getAddress();
		// Without a Device address the entry's stored URL is used as it is.
		if(address == null)
			return entry.getFullUrl(false, true);
		return "http://" + address + cardPath(entry.getPath());
	}

	/** dir and name with one slash between them; "", "/" and "//" all mean the root. */
	static String join(String dir, String name) {
		// Example: join("/a/", "b") and join("/a", "b") both give "/a/b", and join("/", "b") gives
		// "/b". An empty name leaves a trailing slash, which FileListTask uses for its cache key.
		return trim(dir) + "/" + name;
	}

	/** The last segment of a path ("/a/b.txt" gives "b.txt"). */
	static String nameOf(String path) {
		String trimmed = trim(path);
		// With no slash, lastIndexOf gives -1 and the whole trimmed string is returned.
		return trimmed.substring(trimmed.lastIndexOf('/') + 1);
	}

	/** The folder holding a path ("/a/b.txt" gives "/a", "/b.txt" gives ""). */
	static String parentOf(String path) {
		String trimmed = trim(path);
		// For "b.txt", lastIndexOf is -1 and max keeps the end at 0, giving "".
		return trimmed.substring(0, Math.max(0, trimmed.lastIndexOf('/')));
	}

	/**
	 * Whether a failed request was the card's fault: the drive refused to write (403 read-only) or
	 * is full (507), or its settings now show no usable card.
	 */
	static boolean isCardError(Device device, IOException e) {
		if(e instanceof DriveClient.DriveException) {
			int status = ((DriveClient.DriveException) e).status;
			// These statuses settle it without asking the drive.
			if(status == 403 || status == 507)
				return true;
		}
		if(device == null)
			return false;

		// For any other failure the drive's current settings are fetched, which is a further
		// request on the calling thread. No settings means no card fault is claimed.
		DriveSettings settings = device.fetchSettings();
		if(settings == null)
			return false;

		// Only the first card is looked at; a missing, unmounted or read-only card counts as a
		// card fault.
		CardInfo card = settings.getCard(0);
		boolean cardError = card == null || card.getStatus() != CardStatus.CS_Mounted || card.isReadOnly();
		if(cardError)
			Log.e("WearableSDK", "The drive's card is not usable: " + e.getMessage());
		return cardError;
	}

	private static String trim(String path) {
		String trimmed = (path == null) ? "" : path;
		// Removes every trailing slash, so "//" trims to "", the root.
		while(trimmed.endsWith("/"))
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		return trimmed;
	}
}
