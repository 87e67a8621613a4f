package app.game;

/**
 * Tables of the game, shared through GameCanvas. A "text id" is an index into GameCanvas.gameText
 * (section "game" of text__<code>.txt); menus list text ids, and a row's id is also its action.
 * The level tables are indexed by the level number across all worlds, and hold one entry for each
 * level that levelsPerWorld adds up to; the values match the data under src/main/resources/a/.
 */
public interface GameData
{
	// Options: volume row, then the language row, which is dropped last when there is one language.
	public static final int[] optionsMenu = { 12, 15 };

	// Pause menu: resume, volume, gadget tip, quit level; the pause box draws its rows in this order.
	public static final int[] pauseMenu = { 26, 12, 95, 27 };

	// Game menu: play, gadgets, item book, entitlements, profiles.
	public static final int[] gameMenu = { 28, 29, 30, 31, 98 };

	// Main menu: play, options, help, about; with a portal address the portal row comes second.
	public static final int[] mainMenu = { 0, 2, 3, 4 };
	/**
	 * Text id 1, the portal row, sits second.
	 */
	public static final int[] mainMenuPortal = { 0, 1, 2, 3, 4 };

	// Profile options: select, mode, delete.
	public static final int[] slotMenu = { 82, 40, 34 };

	// Entitlement tabs: novice, pro.
	public static final int[] entitlementTabs = { 36, 37 };

	// Gadget names and the second info line of each gadget: 0 hands, 1 2 4 5 the nets of HUD
	// positions 2 to 5, 3 the special (running).
	public static final int[] gadgetMenu = { 76, 77, 78, 79, 80, 81 };
	public static final int[] gadgetTexts = { 5, 6, 7, 9, 10, 11 };

	// {world, stage} of the level that makes each gadget available, as stateRules raise the rank;
	// the last lies past the levels shipped.
	public static final int[][] gadgetLevels = { { 0, 0 }, { 0, 0 }, { 1, 0 }, { 0, 0 }, { 1, 1 }, { 2, 0 } };

	// World 0 is the one-level tutorial.
	public static final int[] levelsPerWorld = { 1, 2 };

	public static final int[] levelNames = { 45, 46, 47 };
	public static final int[] worldNames = { 70, 71 };

	// Items to catch to clear a level, and the items placed in it.
	public static final int[] levelLimits = { 1, 2, 2 };
	public static final int[] levelItemCounts = { 2, 3, 3 };

	// Level markers on the world map image, at 10/14 of the drawn scale.
	public static final int[][] levelMapPositions = { { 40, 60 }, { 40, 40 }, { 90, 70 } };

	/**
	 * Messages, as {portrait: 0 first speaker, 1 second speaker, 2 special; source: 0 story text,
	 * 1 hint text; index in that section}. 0 first play, 1 first level, 2 first level cleared,
	 * 3-7 end of worlds 1-5, 8 level cleared, 9 all items caught, 10 game over, then the tips.
	 */
	public static final int[][] messages =
	{
		{ 0, 0, 0 }, { 1, 0, 1 }, { 0, 0, 2 }, { 0, 0, 3 }, { 0, 0, 4 }, { 0, 0, 5 }, { 0, 0, 6 },
		{ 0, 0, 7 }, { 1, 0, 8 }, { 0, 0, 9 }, { 2, 0, 10 }, { 0, 1, 0 }, { 1, 1, 1 }, { 0, 1, 2 },
	};

	// Message rows shown as a random tip after a level.
	public static final int[] tipMessages = { 11, 12, 13 };

	// {world, stage + 1, level text index, rank the slot rises to (or -1: unlock the world once)}.
	public static final int[][] stateRules = { { 1, 1, 0, 3 }, { 1, 2, 1, 4 } };

	// Tile sheet of each world: /<name>.png.
	public static final String[] worldFiles = { "tiles0", "tiles1" };

	// Sprite prototypes of the menus: the logo, the ten entitlement icons and the volume arrow.
	public static final int logoSprite = 0;
	public static final int iconSpriteBase = 1;
	public static final int arrowSprite = 11;

	/**
	 * There are ten rows, one per icon prototype 1 to 10. arrowSprite is iconSpriteBase + 10.
	 */
	public static final int[][] iconOffsets =
	{
		{ 24, 20 }, { 24, 20 }, { 24, 20 }, { 24, 20 }, { 24, 20 },
		{ 24, 20 }, { 24, 20 }, { 24, 20 }, { 24, 20 }, { 24, 20 },
	};

	// Idle sequence of the volume arrow for each volume step 0-5.
	public static final int[] arrowStartFrames = { 0, 2, 4, 6, 8, 10 };
}
