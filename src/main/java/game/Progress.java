package game;

/** Results carried between levels. */
public final class Progress {

	/** Score of the level being played; cleared when a level is unloaded. */
	public static int	levelScore;

	/** The result of the last race whose final track was reached. */
	public static int	finalResult;
}
