package game;

/** The player's session: when the game was first started, its random seed and token, and the community link. */
public final class Session {

	/**
	 * Set once per run from the clock, before any token is drawn.
	 */
	public static long		startTime;

	/** Seed taken from the clock on the first key press; 0 means not yet set. */
	public static int		startSeed;

	public static int		token;

	/** Address of the community page, from the "communityURL" key of /b/lang. */
	public static String	communityUrl;

	/** A random number of the given number of bits. */
	public static int newToken(int bits) {
		return GMIDlet.random(bits);
	}

	/** The community page for the given language, with the session token; null without a community page. */
	public static String buildUrl(int langCode, String langName) {
		if (communityUrl == null) {
			return null;
		}
		// Joins with '&' when the address already holds a query, else starts one with '?'.
		return communityUrl + (communityUrl.indexOf('?') < 0 ? '?' : '&') + "lang=" + langName + "&code=" + langCode
				+ "&token=" + token;
	}
}
