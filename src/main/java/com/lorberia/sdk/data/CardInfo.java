/*
 * Parses one card entry into status, format, sizes and a read-only flag, keeping defaults for
 * anything missing, and offers static checks of file and folder names. Both name checks share
 * hasValidCharacters. The phone check caps UTF-8 bytes, while the card check caps chars and adds
 * the FAT32 trailing-character rule. A null JSON object leaves a mounted card of unknown format
 * with zero sizes.
 */
package com.lorberia.sdk.data;

import com.lorberia.sdk.impl.Log;

import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * The drive's card, from one entry of the "cards" array of the settings snapshot, plus the file
 * name rules for the phone and for each card format.
 */
public class CardInfo {

	private static final String INVALID_NAME_CHARS 	= "/\\:*?\"<>|";
	private static final int MAX_NAME_LENGTH 		= 255;

	private CardStatus _status 	= CardStatus.CS_Mounted;
	private CardFormat _format 	= CardFormat.UNKNOWN;
	private long _total 		= 0;
	private long _used 			= 0;
	private long _free 			= 0;
	private boolean _readOnly 	= false;

	/**
	 * Reads "status", "format", "total", "used", "free" and "readOnly". A missing status reads as
	 * mounted, an unknown one as an error; a missing free size is total minus used.
	 */
	public CardInfo(JSONObject json) {
		if(json == null)
			return;

		// isNull makes a JSON null behave like a missing status, keeping the default CS_Mounted.
		String status = json.isNull("status") ? "" : json.optString("status", "");
		if(status.length() > 0) {
			try {
				// valueOf needs the exact constant name, so "cs_mounted" or "Mounted" fall into
				// the catch and become CS_Error.
				_status = CardStatus.valueOf(status);
			}
			catch(IllegalArgumentException e) {
				Log.e("WearableSDK", "Unknown card status " + status);
				_status = CardStatus.CS_Error;
			}
		}

		String format = json.isNull("format") ? "" : json.optString("format", "");
		if(format.equalsIgnoreCase("FAT32"))
			_format = CardFormat.FAT32;
		else if(format.equalsIgnoreCase("EXFAT"))
			_format = CardFormat.EXFAT;

		_total = json.optLong("total", 0);
		_used = json.optLong("used", 0);
		// Example: total 1000 and used 300 with no "free" gives 700, and used above total gives 0
		// rather than a negative size; an explicit "free" is taken as it is.
		_free = json.has("free") ? json.optLong("free", 0) : Math.max(0, _total - _used);
		_readOnly = json.optBoolean("readOnly", false);
	}

	public CardStatus getStatus() {
		return _status;
	}

	/**
	 * Size of the card in bytes.
	 */
	public long getTotal() {
		return _total;
	}

	/**
	 * Bytes in use.
	 */
	public long getUsed() {
		return _used;
	}

	/**
	 * Bytes free.
	 */
	public long getFree() {
		return _free;
	}

	public boolean isReadOnly() {
		return _readOnly;
	}

	public CardFormat getFormat() {
		return _format;
	}

	/**
	 * "EXFAT" or "FAT32", or null when the format is unknown.
	 */
	public String stringForFormat() {
		switch(_format) {
			case EXFAT:
				return "EXFAT";
			case FAT32:
				return "FAT32";
			default:
				return null;
		}
	}

	/**
	 * A file or folder name for the phone: non-empty, not "." or "..", none of / \ : * ? " < > |
	 * or control characters, and at most 255 bytes in UTF-8.
	 */
	public static boolean isValidLocalName(String name) {
		if(!hasValidCharacters(name))
			return false;

		// The byte count is what is capped: 200 two-byte characters such as é make 400 bytes and
		// fail, though the name is only 200 chars long.
		return name.getBytes(Charset.forName("UTF-8")).length <= MAX_NAME_LENGTH;
	}

	/**
	 * A file or folder name for a card of the given format: the same characters as for the phone,
	 * at most 255 characters, and on FAT32 no trailing dot or space. An unknown or null format
	 * gets the common rules only.
	 */
	public static boolean isValidNameForFormat(String name, CardFormat format) {
		if(!hasValidCharacters(name))
			return false;

		// Here the cap counts UTF-16 chars, so the same 200-char name that fails isValidLocalName
		// passes for a card.
		if(name.length() > MAX_NAME_LENGTH)
			return false;

		if(format == CardFormat.FAT32) {
			// name is non-empty here because hasValidCharacters rejected empty names, so length()
			// - 1 is a valid index.
			char last = name.charAt(name.length() - 1);
			if(last == '.' || last == ' ')
				return false;
		}

		return true;
	}

	private static boolean hasValidCharacters(String name) {
		if(name == null || name.length() == 0)
			return false;

		if(name.equals(".") || name.equals(".."))
			return false;

		for(int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Rejects the controls 0x00 to 0x1F and DEL; characters above 0x7F are allowed.
			if(c < 0x20 || c == 0x7F)
				return false;
			if(INVALID_NAME_CHARS.indexOf(c) >= 0)
				return false;
		}

		return true;
	}
}
