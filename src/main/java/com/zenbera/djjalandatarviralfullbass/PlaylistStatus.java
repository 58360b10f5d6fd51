package com.zenbera.djjalandatarviralfullbass;

/**
 * What a playlist manager is doing or last did. The managers store its name in their
 * SharedPreferences and send it with their broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
