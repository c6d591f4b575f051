/*
 * CardInfo matches "FAT32" and "EXFAT" ignoring case; any other or missing format is UNKNOWN.
 */
package com.lorberia.sdk.data;

/**
 * File system of the drive's card.
 */
public enum CardFormat {
	FAT32,
	EXFAT,
	UNKNOWN
}
