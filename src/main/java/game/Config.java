package game;

/** Fixed game settings. */
public final class Config {

	/** Within this many pixels of the player, a car on rough ground slows the player down. */
	public static final int	nearDistance	= 48;
}
