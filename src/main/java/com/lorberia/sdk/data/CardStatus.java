/*
 * CardInfo resolves these with valueOf, so the drive's "status" strings must match the names
 * exactly.
 */
package com.lorberia.sdk.data;

/**
 * State of the drive's card.
 */
public enum CardStatus {
	CS_Mounted,
	CS_Unformatted,
	CS_Unsupported,
	CS_FSError,
	CS_Error
}
