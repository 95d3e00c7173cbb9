package app.game;

import game.model.Achievement;
import game.model.Building;
import game.model.Crop;
import game.model.Equipment;
import game.model.Event;
import game.model.Facility;
import game.model.Item;
import game.model.Mission;
import game.model.Player;
import game.model.Plot;
import game.model.Policy;
import game.model.Project;
import game.model.Reward;
import game.model.Stage;
import game.model.Table;
import game.model.Terrain;
import game.model.Trait;
import game.model.Trigger;
import game.model.Unit;
import game.model.Villager;

import app.farm.BootForm;
import app.farm.FarmScreen;
import app.farm.FontSet;
import game.unit.PlotLink;
import game.unit.ScoreTable;
import game.unit.Squad;
import game.unit.TileMap;
import java.util.Random;
import java.util.Vector;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.SpriteData;
import ralrarex.android.util.TextUtil;
import ralrarex.android.util.SaveData;

public final class GameState {
	public static String[] loadedTexts;
	public static int counter;
	private static GameState instance = null;
	private static ralrarex.android.ui.Renderer renderer = null;
	public static final int[] defaultIndex = new int[]{0};
	public static final int COLOR_ACCENT = Graphics.rgb(67, 222, 255);
	public static final int colorDarkGray = Graphics.rgb(55, 55, 55);
	public static final int colorDark = Graphics.rgb(79, 79, 79);
	public static final int colorGray = Graphics.rgb(143, 143, 143);
	public static final int colorBlue = Graphics.rgb(25, 85, 255);
	public static final int colorNavy = Graphics.rgb(10, 55, 146);
	public static final int COLOR_BLUE = Graphics.rgb(0, 128, 255);
	public static final int colorDarkGreen = Graphics.rgb(4, 72, 43);
	public static final int colorRed = Graphics.rgb(234, 52, 52);
	public static final int colorCream = Graphics.rgb(255, 251, 240);
	public static final int colorYellow = Graphics.rgb(255, 255, 84);
	public static final int colorBrown = Graphics.rgb(63, 44, 23);
	public static final int colorPale = Graphics.rgb(220, 239, 245);
	public static final int colorBlue2 = Graphics.rgb(84, 84, 255);
	/**
	 * Keys and offsets are paired by index, five each, with offsets ascending.
	 */
	public static String[] dataKeys = new String[]{"data1", "data2", "data3", "data4", "data5"};
	public static int[] dataOffsets = new int[]{0, 3, 7, 8, 15};
	public static final String[][] resourceFolders = new String[][]{new String[]{"system", "save1", "save2"}, new String[]{"xls", "sound", "title", "com", "event", "num", "crop", "chip", "game", "season_chip", "map", "face", "eye", "mouth", "vehicle", "body"}};
	/**
	 * In each entry the id list and the flag list run in parallel and must stay the same length.
	 */
	public static final int[][][] layerTable = new int[][][]{{{124, 122}, {0, 1}}, {{125, 132}, {0, 0}}, {{126, 122}, {0, 1}}, {{123, 127, 128}, {0, 0, 0}}, {{123, 129, 130}, {0, 0, 0}}, {{123, 122, 131}, {0, 0, 0}}, {{123, 122}, {0, 1}}, {{123, 122}, {0, 1}}, {{123, 122}, {0, 1}}};
	public static final String LESS_THAN = String.valueOf('<');
	public static final String EQUALS = String.valueOf('=');
	public static final String strGreater = String.valueOf('>');
	public static final String QUESTION_MARK = String.valueOf('?');
	public static final String AT_SIGN = String.valueOf('@');
	public static final String LETTER_A = String.valueOf('A');
	public static final String LETTER_B = String.valueOf('B');
	public static final String LETTER_C = String.valueOf('C');
	public static final int[] identityOrder = new int[]{0, 1, 2, 3, 4, 5};
	/**
	 * This lists 30 of the indexes 0..35. It leaves out 0 to 5 and moves 6 and 7 after 23.
	 */
	public static final int[] indexes36 = new int[]{8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 6, 7, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35};
	public static final int[] indexes2 = new int[]{2, 3};
	public static final String[] menuLabels = new String[]{"", TextUtil.convert("\u6c7a\u5b9a"), TextUtil.convert("\u7d42\u4e86"), TextUtil.convert("\u623b\u308b"), TextUtil.convert("\u306f\u3044"), TextUtil.convert("\u3044\u3044\u3048"), TextUtil.convert("\u78ba\u8a8d"), TextUtil.convert("\u30bb\u30fc\u30d6"), TextUtil.convert("\u30e1\u30cb\u30e5\u30fc"), TextUtil.convert("\u81ea\u5206"), TextUtil.convert("\u4e0a\u4f4d"), TextUtil.convert("\uff7b\uff72\uff84"), TextUtil.convert("\u8a73\u7d30"), TextUtil.convert("\u56de\u8ee2"), TextUtil.convert("\u30d2\u30f3\u30c8"), TextUtil.convert("\u9806\u756a"), TextUtil.convert("\u53cd\u8ee2"), TextUtil.convert("\u6539\u540d"), TextUtil.convert("\u5168\u3066"), TextUtil.convert("\uff98\uff7e\uff6f\uff84"), TextUtil.convert("\u6b21page"), TextUtil.convert("\u5916\u3059"), TextUtil.convert("\u6539\u540d"), TextUtil.convert("\u5207\u66ff"), TextUtil.convert("\u4e00\u89a7"), TextUtil.convert("\u30a2\u30a4\u30c6\u30e0"), TextUtil.convert("\u8ffd\u8de1"), TextUtil.convert("\u5e74\u5ea6"), TextUtil.convert("\u6708\u6b21"), TextUtil.convert("\u4e2d\u6b62")};
	public static final SaveData[] EMPTY_EFFECTS = new SaveData[0];
	public static final int[] DEFAULT_STATS = new int[]{110, 0, 0, 5, 5, 0, -1, -1, -1, -1, 0, 0, 0, -1, 0, 1};
	public static final long[] ZERO_OFFSET = new long[]{0L, 0L, 0L, 0L};
	public static final String[] messages = new String[]{TextUtil.convert("\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093"), TextUtil.convert("\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093"), "", "", "500000", "500000", "", "", "500000", "500000", ""};
	/**
	 * Every row starts zero length, so a row must be replaced before any byte is read from it.
	 */
	public static final byte[][] CELL_SPRITE_DATA = new byte[10][0];
	public static final SaveData[] EMPTY_SQUADS = new SaveData[]{new SaveData(), new SaveData()};
	public static final int[] BASE_LAYOUT = new int[]{0, 3, 0, 0, 0, 0, 0, 0, -1, 2, 1, 0, 0, 0, 0, 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, -1, 0, 0, 12, 0, -1, 0, -1, 0, 0, 1, 0, 12};
	public static final long[] BASE_TIMERS = new long[]{500000L, 0L, 0L, 0L, 0L, 0L, 0L};
	public static final String[] BASE_LABELS = new String[]{"", "", ""};
	public static final byte[][] byteTable34 = new byte[34][0];
	public static final int[] altFrameIndex = new int[]{-1, -1, -1, -1, -1, -1, 138, -1, 136, -1, 130, 131, 132, 133, 134, -1, -1, -1, 137, -1, -1, -1, 135};
	public static final String[] seasonNames = new String[]{TextUtil.convert("\u6625"), TextUtil.convert("\u590f"), TextUtil.convert("\u79cb"), TextUtil.convert("\u51ac")};
	public static final String[] stringTable = new String[]{TextUtil.convert("\u4f55\u3082\u3057\u306a\u3044"), TextUtil.convert("\u8fd1\u6240\u306e\u304a\u723a\u3055\u3093\u306b\uff83\uff9a\uff8c\uff6b\uff9d"), TextUtil.convert("\u91ce\u83dc\u535a\u58eb\u306b\uff83\uff9a\uff8c\uff6b\uff9d")};
	public static final int[] levelThresholds = new int[]{0, 20, 50};
	public static final int[] levelThresholds2 = new int[]{0, 20, 50};
	/**
	 * Each pair is a one-cell x and y step. The three tables hold the same four steps in different
	 * orders, so a direction index means a different step depending on which table reads it.
	 */
	public static final int[][] cellOffsets = new int[][]{new int[]{0, -1}, new int[]{1, 0}, new int[]{0, 1}, new int[]{-1, 0}};
	public static final int[][] dirOffsetsB = new int[][]{new int[]{1, 0}, new int[]{0, 1}, new int[]{-1, 0}, new int[]{0, -1}};
	public static final int[][] dirOffsetsC = new int[][]{new int[]{0, 1}, new int[]{0, -1}, new int[]{1, 0}, new int[]{-1, 0}};
	public static final int[] dirOrder = new int[]{0, 1, 2, 3};
	public static final int[] dirOrderAlt = new int[]{2, 0, 1, 3};
	/**
	 * There are thirteen entries, each made of three pairs, and only entry 1 differs in its first
	 * pair.
	 */
	public static final int[][][] rotationTables = new int[][][]{{{0, 6}, {0, 2}, {0, -2}}, {{0, 4}, {0, 2}, {0, -2}}, {{0, 6}, {0, 2}, {0, -2}}, {{0, 6}, {0, 2}, {0, -2}}, {{0, 6}, {0, 2}, {0, -2}}, {{0, 6}, {0, 2}, {0, -2}}, {{0, 6}, {0, 2}, {0, -2}}, {{0, 6}, {0, 2}, {0, -2}}, {{0, 6}, {0, 2}, {0, -2}}, {{0, 6}, {0, 2}, {0, -2}}, {{0, 6}, {0, 2}, {0, -2}}, {{0, 6}, {0, 2}, {0, -2}}, {{0, 6}, {0, 2}, {0, -2}}};
	public static final String[] genderNames = new String[]{TextUtil.convert("\u7537\u6027"), TextUtil.convert("\u5973\u6027")};
	/**
	 * The job names, levels and tiers are parallel and must keep seven entries each.
	 */
	public static final String[] jobNames = new String[]{TextUtil.convert("\u4f5c\u7269"), TextUtil.convert("\u5efa\u7bc9"), TextUtil.convert("\uff7d\uff80\uff6f\uff8c"), TextUtil.convert("\u6295\u8cc7"), TextUtil.convert("\uff72\uff8d\uff9e\uff9d\uff84"), TextUtil.convert("\u7814\u7a76\uff8e\uff9f\uff72\uff9d\uff84"), TextUtil.convert("\u53ce\u7a6b\u91cf")};
	public static final int[] jobLevels = new int[]{3, 3, 3, 3, 3, 3, 3};
	public static final int[] jobTiers = new int[]{0, 0, 0, 0, 0, 1, 2};
	/**
	 * One Random is shared by every caller in the class.
	 */
	private static Random random = new Random();
	public static final int[] expThresholds = new int[]{0, 45, 75, 100, 150, 350, 600};
	/**
	 * The weather names, temperature deltas and chances are read by the same index and must all
	 * keep six entries.
	 */
	public static final String[] weatherNames = new String[]{TextUtil.convert("\u6674"), TextUtil.convert("\u66c7"), TextUtil.convert("\u96e8 "), TextUtil.convert("\u96ea"), TextUtil.convert("\u53f0\u98a8"), TextUtil.convert("\u5439\u96ea")};
	public static final int[] weatherTempDelta = new int[]{-5, -1, 5, 5, 0, 0};
	public static final int[] weatherChance = new int[]{100, 85, 70, 60, 30, 30};
	public static final int[] moodDelta = new int[]{-1, 2, 1, -2};
	public static final int[][] moodTable = new int[][]{{0, 0, 0, 0}, {20, 0, -10, -10}, {-15, -5, 15, 5}};
	/**
	 * There are twelve rows of four pairs each. The second value of each pair runs 0 to 3 in
	 * order.
	 */
	public static final int[][][] eventTable = new int[][][]{{{30, 0}, {20, 1}, {10, 2}, {40, 3}}, {{30, 0}, {20, 1}, {10, 2}, {40, 3}}, {{50, 0}, {30, 1}, {100, 2}, {0, 3}}, {{40, 0}, {20, 1}, {100, 2}, {0, 3}}, {{40, 0}, {20, 1}, {100, 2}, {0, 3}}, {{40, 0}, {10, 1}, {100, 2}, {0, 3}}, {{50, 0}, {20, 1}, {100, 2}, {0, 3}}, {{50, 0}, {20, 1}, {100, 2}, {0, 3}}, {{40, 0}, {10, 1}, {100, 2}, {0, 3}}, {{40, 0}, {10, 1}, {100, 2}, {0, 3}}, {{40, 0}, {10, 1}, {100, 2}, {0, 3}}, {{30, 0}, {20, 1}, {10, 2}, {40, 3}}};
	private static int[] clipBounds = new int[4];
	public static Vector cachedList = new Vector();
	public static int[] tempPair = new int[2];
	public SpriteSet dialogA;
	public SpriteSet dialogB;
	public SpriteSet sprites;
	public SpriteSet bottomPanel;
	public SpriteSet digitSprites;
	public SpriteSet dialogO;
	public Player[] players;
	public Reward[] rewards;
	public Event[] events;
	public Project[] projects;
	public Terrain[] terrains;
	public Stage[] stages;
	public Facility[] facilities;
	public Unit[] units;
	public int[] baseCounts;
	public Policy[] policies;
	public Trigger[] triggers;
	public Mission[] missions;
	public Achievement[] achievements;
	public Crop[] crops;
	public Trait[] traits;
	public Building[] buildings;
	public Squad squad;
	public game.unit.Character character;
	public ScoreTable scoreTable;
	public PlotLink plotLink;
	public SaveData saveRecord;
	public SaveData slotData;
	public int[] slotValues;
	public String[] names;
	public String[] labels;
	public TileMap tileMap;
	public int[] tileValues;
	public SpriteSet dialogBox;
	public SpriteSet enemySprites;
	public String[] descriptions;
	public Equipment[] equipment;
	public int[] equipmentCounts;
	public Item[] itemEntries;
	public int[] itemCounts;
	public long[][][] history;
	public Vector queue;
	public int animTick;
	public int selection;
	public int mode;
	public String[] titles;
	public int titleIndex;
	public Vector choiceList;
	public Image backgroundImage;
	public Graphics backgroundGraphics;
	public Image bufferImage;
	public Graphics bufferGraphics;
	public int bufferState;
	public String currentText;
	public Table[] tables;
	public int[] tableIndexes;
	public Vector pending;
	public String[] villagerNames;
	public Villager[] villagers;
	public Vector visitors;
	public String[] notes;
	public String platform;
	public boolean dirty;
	private Image workImage;
	private Graphics workGraphics;
	private Graphics overlayGraphics;
	public BootForm bootForm;
	public FontSet fontSet;
	public FarmScreen farmScreen;
	public SpriteSet cursorPanel;
	public SpriteSet infoPanel;
	public SpriteSet decorSprites;
	public SpriteSet helpForm;
	/**
	 * Fixed sizes mean that indexes of 16 or more into params, or 36 or more into counters and
	 * totals, throw.
	 */
	public int[] params = new int[16];
	public int[] counters = new int[36];
	public long[] totals = new long[36];
	public Vector logs = new Vector();
	public Plot[] plots = new Plot[0];
	public Vector drawList = new Vector();
	public Vector updateList = new Vector();
	public Vector removeList = new Vector();
	public int[][] monthlyStats;
	public long[] monthlyIncome;
	public long[] monthlyExpense;
	public long[] monthlyBalance;
	public int selectedMonth;
	public int selectedRow;
	private int[] bounds;
	private int[] recordCounts;
	private int[][][] records;
	boolean resetOnLoad;
	private int[] position;
	private int[] origin;
	private int[] target;
	private int[] offset;
	private int[] size;
	private int[] scroll;
	private int[][] area;
	private int[] colorParts;
	private int[] rect;
	private int[] point;

	public GameState() {
		// Each monthly array has twelve slots, indexed 0 to 11.
		monthlyStats = new int[12][4];
		monthlyIncome = new long[12];
		monthlyExpense = new long[12];
		monthlyBalance = new long[12];
		// Both selections start at -1, outside the 0 to 11 range of the monthly arrays.
		selectedMonth = -1;
		selectedRow = -1;
		bounds = new int[4];
		recordCounts = new int[2];
		// These are fixed 2 by 100 by 10 tables, and indexes past those bounds throw.
		records = new int[2][100][10];
		resetOnLoad = false;
		position = new int[2];
		origin = new int[2];
		target = new int[2];
		offset = new int[2];
		size = new int[2];
		scroll = new int[2];
		area = new int[2][2];
		colorParts = new int[3];
		rect = new int[4];
		point = new int[2];
	}

	/**
	 * The ceiling is checked before the floor, so when floor exceeds ceiling the floor wins. For
	 * example, clamp(5, 10, 3) returns 10.
	 */
	public static int clamp(int a, int floor, int ceiling) {
		if (a > ceiling) {
			a = ceiling;
		}

		if (a < floor) {
			a = floor;
		}

		return a;
	}

	/**
	 * Null gives -1, gold 2 gives 108, gold 0 gives 114, and any other gold value gives 102.
	 */
	public static int getRewardColor(Reward reward) {
		return reward == null ? -1 : (reward.gold == 2 ? 108 : (reward.gold == 0 ? 114 : 102));
	}

	// Draws frame 0 with each part's height scaled per mille; returns the rightmost x reached.
	public static int drawFrameScaledHeight(Graphics g, int x, int y, SpriteData sprite, Image[] images, int heightScale) {
		// Width is pinned at full scale (1000 per mille), so only the height shrinks; clamping a
		// constant keeps both draw methods on the same checks.
		int widthScale = clamp(1000, 0, 1000);
		// Scales outside 0..1000 are clamped. A scale of 0 skips drawing and returns x unchanged.
		heightScale = clamp(heightScale, 0, 1000);
		int right = x;
		int[][] parts;
		int[] part;
		int width;
		int height;
		if (widthScale > 0 && heightScale > 0) {
			// Only frame 0 is drawn. An empty part list returns x.
			parts = sprite.getFrameParts(0);
			int index = 0;

			for (int count = parts.length; index < count; ++index) {
				part = parts[index];
				width = part[4];
				height = part[5];
				int srcX = part[2];
				int srcY = part[3];
				width = width * widthScale / 1000;
				// Integer division truncates. A 40-pixel-tall part at 500 draws 20 tall, and a
				// 7-pixel part at 333 draws 2.
				height = height * heightScale / 1000;
				g.drawRegion(images[part[1]], part[6] + x, part[7] + y, srcX, srcY, width, height);
				// The right edge uses the scaled width. Because right starts at x, a part with a
				// negative x offset never pulls the result left of x.
				int edge = part[6] + x + width;
				if (right < edge) {
					right = edge;
				}
			}
		}

		return right;
	}

	// Draws the given frame with each part's width scaled per mille; returns the rightmost x reached.
	public static int drawFrameScaledWidth(Graphics g, int x, int y, SpriteData sprite, Image[] images, int frame, int widthScale) {
		widthScale = clamp(widthScale, 0, 1000);
		int heightScale = clamp(1000, 0, 1000);
		// With a zero width scale the sprite is never read and x is returned as is.
		if (widthScale > 0 && heightScale > 0) {
			int[][] parts = sprite.getFrameParts(frame);
			int right = x;
			int index = 0;

			for (int count = parts.length; index < count; ++index) {
				int[] part = parts[index];
				int width = part[4];
				int height = part[5];
				int srcX = part[2];
				int srcY = part[3];
				// A part 40 wide at scale 250 draws 10 wide. Height stays whole because
				// heightScale is fixed at 1000.
				width = width * widthScale / 1000;
				height = height * heightScale / 1000;
				// Part layout: [1] image index, [2] and [3] source x and y, [4] and [5] size, [6]
				// and [7] x and y offsets from the draw point.
				g.drawRegion(images[part[1]], part[6] + x, part[7] + y, srcX, srcY, width, height);
				int edge = part[6] + x + width;
				if (right < edge) {
					right = edge;
				}
			}

			return right;
		} else {
			return x;
		}
	}

	/**
	 * Same order as clamp: with floor above ceiling the result is the floor.
	 */
	public static long clampLong(long a, long floor, long ceiling) {
		if (a > ceiling) {
			a = ceiling;
		}

		if (a < floor) {
			a = floor;
		}

		return a;
	}

	public static Plot passPlot(Plot plot) {
		return plot == null ? null : plot;
	}
}
