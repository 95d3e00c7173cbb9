package app.game;

import android.graphics.Bitmap;
import android.graphics.Color;
import app.farm.BootForm;
import app.farm.FarmScreen;
import app.farm.FontSet;
import app.farm.FrameLoop;
import app.farm.GameForm;
import app.farm.Main;
import app.hud.Dialog;
import app.hud.GameHud;
import game.form.EventForm;
import game.model.Achievement;
import game.model.BaseEntry;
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
import game.unit.Cell;
import game.unit.Character;
import game.unit.FarmPlot;
import game.unit.GridCell;
import game.unit.PlotLink;
import game.unit.PlotRecord;
import game.unit.ScoreTable;
import game.unit.Squad;
import game.unit.TileMap;
import game.unit.UnitController;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;
import ralrarex.android.asset.AssetLoader;
import ralrarex.android.asset.Downloader;
import ralrarex.android.easing.Easing;
import ralrarex.android.input.Selector;
import ralrarex.android.res.Codec;
import ralrarex.android.res.ResourceManager;
import ralrarex.android.resource.ResourcePack;
import ralrarex.android.screen.Screen;
import ralrarex.android.storage.RecordStore;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Renderer;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.SpriteData;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextBox;
import ralrarex.android.ui.TextStyle;
import ralrarex.android.util.Archive;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.Crypt;
import ralrarex.android.util.IndexedList;
import ralrarex.android.util.Lang;
import ralrarex.android.util.SaveData;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextCodec;
import ralrarex.android.util.TextUtil;
import ralrarex.android.widget.Widget;
import ralrarex.common.path.PathUtil;

public final class GameState {

	public static String[] loadedTexts;
	public static int currentSlot;
	private static GameState instance = null;
	private static ralrarex.android.ui.Renderer renderer = null;
	public static final int[] defaultIndex = new int[]{0};
	public static final int colorAccent = Graphics.rgb(67, 222, 255);
	public static final int colorDarkGray = Graphics.rgb(55, 55, 55);
	public static final int colorDark = Graphics.rgb(79, 79, 79);
	public static final int colorGray = Graphics.rgb(143, 143, 143);
	public static final int colorBlue = Graphics.rgb(25, 85, 255);
	public static final int colorNavy = Graphics.rgb(10, 55, 146);
	public static final int colorAzure = Graphics.rgb(0, 128, 255);
	public static final int colorDarkGreen = Graphics.rgb(4, 72, 43);
	public static final int colorRed = Graphics.rgb(234, 52, 52);
	public static final int colorCream = Graphics.rgb(255, 251, 240);
	public static final int colorYellow = Graphics.rgb(255, 255, 84);
	public static final int colorBrown = Graphics.rgb(63, 44, 23);
	public static final int colorPale = Graphics.rgb(220, 239, 245);
	public static final int colorBlue2 = Graphics.rgb(84, 84, 255);
	/** The digit font of the contest show's combo number (white, font 20 of the num sheet). */
	public static final int numberFont = 20;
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
	public static final String GREATER_THAN = String.valueOf('>');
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
	public static final SaveData[] EMPTY_TABLES = new SaveData[0];
	public static final int[] DEFAULT_STATS = new int[]{110, 0, 0, 5, 5, 0, -1, -1, -1, -1, 0, 0, 0, -1, 0, 1};
	public static final long[] DEFAULT_LONGS = new long[]{0L, 0L, 0L, 0L};
	public static final String[] messages = new String[]{TextUtil.convert("\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093"), TextUtil.convert("\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093"), "", "", "500000", "500000", "", "", "500000", "500000", ""};
	/**
	 * Every row starts zero length, so a row must be replaced before any byte is read from it.
	 */
	public static final byte[][] DEFAULT_BLOCKS = new byte[10][0];
	public static final SaveData[] EMPTY_SQUADS = new SaveData[]{new SaveData(), new SaveData()};
	public static final int[] BASE_LAYOUT = new int[]{0, 3, 0, 0, 0, 0, 0, 0, -1, 2, 1, 0, 0, 0, 0, 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, -1, 0, 0, 12, 0, -1, 0, -1, 0, 0, 1, 0, 12};
	public static final long[] BASE_TIMERS = new long[]{500000L, 0L, 0L, 0L, 0L, 0L, 0L};
	public static final String[] BASE_LABELS = new String[]{"", "", ""};
	public static final byte[][] BASE_BLOCKS = new byte[34][0];
	public static final int[] altFrameIndex = new int[]{-1, -1, -1, -1, -1, -1, 138, -1, 136, -1, 130, 131, 132, 133, 134, -1, -1, -1, 137, -1, -1, -1, 135};
	public static final String[] seasonNames = new String[]{TextUtil.convert("\u6625"), TextUtil.convert("\u590f"), TextUtil.convert("\u79cb"), TextUtil.convert("\u51ac")};
	public static final String[] hintOptions = new String[]{TextUtil.convert("\u4f55\u3082\u3057\u306a\u3044"), TextUtil.convert("\u8fd1\u6240\u306e\u304a\u723a\u3055\u3093\u306b\uff83\uff9a\uff8c\uff6b\uff9d"), TextUtil.convert("\u91ce\u83dc\u535a\u58eb\u306b\uff83\uff9a\uff8c\uff6b\uff9d")};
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
	public SpriteSet faceSprites;
	public SpriteSet dialogB;
	public SpriteSet sprites;
	public SpriteSet gameSprites;
	public SpriteSet digitSprites;
	public SpriteSet soundSheet;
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
	public int[] plotMaxCounts;
	public SpriteSet chipSprites;
	public SpriteSet seasonChipSprites;
	public String[] descriptions;
	public Equipment[] equipment;
	public int[] equipmentCounts;
	public Item[] itemEntries;
	public int[] taskLastRun;
	public long[][][] history;
	public Vector savedTaskNames;
	public int animTick;
	public int selection;
	public int mode;
	public String[] titles;
	public int progressStep;
	public Vector takenRequests;
	public Image backgroundImage;
	public Graphics backgroundGraphics;
	public Image bufferImage;
	public Graphics bufferGraphics;
	public int bufferState;
	public String currentText;
	public Table[] tables;
	public int[] taskRunCounts;
	/** The name each task last ran with, which its records' line is filled with. */
	public String[] taskNames;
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
	/** The view the map is drawn in; invalidate() has it redrawn after the map changes. */
	public GameView mapRenderer;
	public SpriteSet bodySprites;
	public SpriteSet eyeSprites;
	public SpriteSet mouthSprites;
	public SpriteSet helpForm;
	/** The contest show's sheet: the 240-pixel field strip (30), the stalls (31 to 36) and their effects. */
	public SpriteSet fieldSprites;
	/** The field work animations; FarmPlot rounds stage times to the frame counts of 6 and 8. */
	public SpriteSet animations;
	/** Animated portraits: 95 on the card, 96 the icon, for villagers whose portrait is -2. */
	public SpriteSet portraitSprites;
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
	private int[] gridPos;
	private int[] offset;
	private int[] cellSpan;
	private int[] cellIndex;
	private int[][] area;
	private int[] slotPosition;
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
		gridPos = new int[2];
		offset = new int[2];
		cellSpan = new int[2];
		cellIndex = new int[2];
		area = new int[2][2];
		slotPosition = new int[3];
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




    /**
     * Adds the delta to the same cell in every layer of history. Every layer needs at least
     * aRow + 1 rows and aCol + 1 columns.
     */
    private void addToMatrix(int aRow, int aCol, long aDelta) {
        for(int i = 0; i < this.history.length; i++) {
            this.history[i][aRow][aCol] += aDelta;
        }
    }

    private EventForm executeEvent(int[] aEvent, boolean topLevel, String pageName, int[] pageArgs) {
        if (aEvent == null)
            return null;
        if (aEvent.length == 0)
            return null;
        EventForm form = null;
        int type = aEvent[0];
        // The parameters are copied so that substituting page arguments never changes the caller's
        // aEvent array.
        int[] evtParams = new int[aEvent.length];
        System.arraycopy(aEvent, 0, evtParams, 0, evtParams.length);
        // parameters at or below this value refer to page arguments
        for(int i = 1; i < evtParams.length; i++) {
            // Integer.MIN_VALUE is -2147483648, so this threshold is MIN_VALUE + 99 and covers
            // page argument indexes 0 to 99. For example, MIN_VALUE + 2 is replaced by
            // pageArgs[2]. Index 0, the event type, is never substituted, and pageArgs must be
            // non-null whenever such a parameter appears.
            if (evtParams[i] <= -2147483549)
                evtParams[i] = pageArgs[evtParams[i] - Integer.MIN_VALUE];

        }

        // Returns the last form this event created, or null if it created none. The types grouped
        // with default, and any unknown type, change nothing.
        switch(type) {
        case 0: // '\0'
            // A negative delta is spent and recorded in row 1 as a positive amount. Zero or a
            // positive delta is added and recorded in row 0.
            if (evtParams[1] < 0) {
                spendGold(-evtParams[1], 4);
                if (topLevel)
                    addMessage(0, StringUtil.format(TextUtil.convert("<co=FF0000><0></co> \u5F15\u304B\u308C\u307E\u3057\u305F"), GameForm.formatAmount(evtParams[1])));
            } else {
                addGold(evtParams[1], 4);
                if (topLevel)
                    addMessage(0, StringUtil.format(TextUtil.convert("\u81E8\u6642\u53CE\u5165 <co=0000FF><0></co> \u5165\u624B\u3057\u307E\u3057\u305F"), GameForm.formatAmount(evtParams[1])));
            }
            break;

        case 7: // '\007'
            addResearchPoints(evtParams[1]);
            if (topLevel)
                addMessage(0, StringUtil.format(TextUtil.convert("\u7814\u7A76\uFF8E\uFF9F\uFF72\uFF9D\uFF84\u3092<co=0000FF><0></co>\u5165\u624B\u3057\u307E\u3057\u305F"), formatNumber(evtParams[1])));
            break;

        case 38: // '&'
            scoreTable.addScore(evtParams[1], evtParams[2]);
            // The label and the amount go as one tab-separated string, matching the <0> and <1>
            // placeholders.
            if (topLevel)
                addMessage(0, StringUtil.format(TextUtil.convert("<co=0000FF><0></co>\u3092<co=0000FF><1></co>\u5165\u624B\u3057\u307E\u3057\u305F"), ScoreTable.labels[evtParams[1]] + "\t" + evtParams[2]));
            break;

        case 1: // '\001'
            form = startTask(evtParams[1], pageName, pageArgs);
            break;

        case 3: // '\003'
            // Form 24 goes into the queue before the catalog form, and only the catalog form is
            // returned.
            queueForm(new EventForm(24));
            form = EventForm.fromCatalog(evtParams[1], pageName);
            queueForm(form);
            break;

        case 2: // '\002'
            // Only an absent or empty pageArgs builds straight from the template. With one
            // argument, the form is queued only if findController finds that page; with two or more,
            // nothing is queued and null is returned.
            if (pageArgs == null || pageArgs != null && pageArgs.length == 0) {
                String text = pageName;
                if (evtParams.length > 2) {
                    // With exactly three parameters the text stays pageName. From index 3 on, each
                    // parameter picks a Table label formatted with pageName, and the pieces are
                    // joined by tabs.
                    if (evtParams.length > 3) {
                        text = "";
                        for (int i = 3; i < evtParams.length; i++) {
                            if (i != 3)
                                text += "\t";
                            text += StringUtil.format(Table.labels[evtParams[i]], pageName);
                        }

                    }
                    // fromTemplate is built while slotData.values[8] holds evtParams[2], and the
                    // previous value is put back right after, so the override lasts only for this
                    // form.
                    int save = slotData.values[8];
                    slotData.values[8] = evtParams[2];
                    form = EventForm.fromTemplate(evtParams[1], text);
                    slotData.values[8] = save;
                } else {
                    form = EventForm.fromTemplate(evtParams[1], pageName);
                }
                queueForm(form);
            } else if (pageArgs.length == 1) {
                if (findController(pageArgs[0]) != null) {
                    form = EventForm.fromTemplateRank(evtParams[1], pageArgs[0], pageName);
                    queueForm(form);
                }
            }
            break;

        case 4: // '\004'
        {
            String text = pageName;
            if (evtParams.length > 2) {
                text = "";
                for (int i = 2; i < evtParams.length; i++) {
                    if (i != 2)
                        text += "\t";
                    text += StringUtil.format(Table.labels[evtParams[i]], pageName);
                }

            }
            form = EventForm.fromTable(villagerNames[evtParams[1]], text);
            queueForm(form);
            break;
        }

        case 6: // '\006'
            form = EventForm.forSlot(evtParams[1]);
            queueForm(form);
            break;

        case 33: // '!'
            form = new EventForm(50);
            // Needs pageArgs with at least one entry.
            form.unit = findController(pageArgs[0]);
            queueForm(form);
            break;

        case 34: // '"'
            form = new EventForm(49);
            form.trait = traits[pageArgs[0]];
            queueForm(form);
            traits[pageArgs[0]].level = 1;
            break;

        case 35: // '#'
            form = new EventForm(48);
            form.player = players[pageArgs[0]];
            queueForm(form);
            players[pageArgs[0]].activate();
            break;

        case 41: // ')'
        {
            UnitController controller = findController(pageArgs[0]);
            form = new EventForm(61);
            // Needs pageArgs with at least two entries: a controller and an actor index.
            form.equipment = equipment[pageArgs[1]];
            form.unit = controller;
            queueForm(form);
            break;
        }

        case 44: // ','
        {
            UnitController controller = findController(pageArgs[0]);
            form = new EventForm(61);
            form.equipment = equipment[pageArgs[1]];
            form.unit = controller;
            queueForm(form);
            break;
        }

        // Events 45, 47 and 55 share one layout: cell index, reward kind, amount and an optional
        // count. They differ only in source (0, 1 or 2) and, for kind 1, in the message
        // template. Kinds 0 to 3 grant research points, points, an actor or an equipment; any
        // higher kind is a ScoreTable index offset by 4. The form is always queued, but the reward
        // is applied only when topLevel is true.
        case 45: // '-'
            form = new EventForm(62);
            form.villager = villagers[evtParams[1]];
            form.kind = evtParams[2];
            form.amount = evtParams[3];
            if (evtParams.length >= 5)
                form.count = evtParams[4];
            form.source = 0;
            queueForm(form);
            if (topLevel) {
                if (evtParams[2] == 0) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u7814\u7A76\uFF8E\uFF9F\uFF72\uFF9D\uFF84\u3092<co=0000FF><0></co>\u5165\u624B\u3057\u307E\u3057\u305F"), formatNumber(evtParams[3])));
                    addResearchPoints(evtParams[3]);
                } else if (evtParams[2] == 1) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u81E8\u6642\u53CE\u5165 <co=0000FF><0></co> \u5165\u624B\u3057\u307E\u3057\u305F"), GameForm.formatAmount(evtParams[3])));
                    addGold(evtParams[3], 4);
                } else if (evtParams[2] == 2) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\uFF71\uFF72\uFF83\uFF91 <co=0000FF><0></co>\u3092\u3082\u3089\u3044\u307E\u3057\u305F"), equipment[evtParams[3]].name));
                    equipment[evtParams[3]].markUsed();
                    // The optional count is used only when it exceeds 1, so a missing, zero or
                    // negative count still grants one.
                    if (evtParams.length >= 5 && evtParams[4] > 1)
                        equipment[evtParams[3]].addCount(evtParams[4]);
                    else
                        equipment[evtParams[3]].addCount(1);
                } else if (evtParams[2] == 3) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u88C5\u5099<co=0000FF>\u300E<0>\u300F</co>\u3092\u3082\u3089\u3044\u307E\u3057\u305F"), units[evtParams[3]].name));
                    if (evtParams.length >= 5 && evtParams[4] > 1)
                        baseCounts[evtParams[3]] += evtParams[4];
                    else
                        baseCounts[evtParams[3]]++;
                } else {
                    // The message shows a tenth of the amount, while addScore receives the full
                    // amount. For kind 5 with amount 30, label 1 is shown with 3, and 30 is added.
                    addMessage(0, StringUtil.format(TextUtil.convert("<co=0000FF><0></co>\u3092<co=0000FF><1></co>\u5165\u624B\u3057\u307E\u3057\u305F"), ScoreTable.labels[evtParams[2] - 4] + "\t" + evtParams[3] / 10));
                    scoreTable.addScore(evtParams[2] - 4, evtParams[3]);
                }
            }
            break;

        case 47: // '/'
            form = new EventForm(62);
            form.villager = villagers[evtParams[1]];
            form.kind = evtParams[2];
            form.amount = evtParams[3];
            if (evtParams.length >= 5)
                form.count = evtParams[4];
            form.source = 1;
            queueForm(form);
            if (topLevel) {
                if (evtParams[2] == 0) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u7814\u7A76\uFF8E\uFF9F\uFF72\uFF9D\uFF84\u3092<co=0000FF><0></co>\u5165\u624B\u3057\u307E\u3057\u305F"), formatNumber(evtParams[3])));
                    addResearchPoints(evtParams[3]);
                } else if (evtParams[2] == 1) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u81E8\u6642\u53CE\u5165 <co=0000FF><0></co> \u5165\u624B\u3057\u307E\u3057\u305F"), GameForm.formatAmount(evtParams[3])));
                    addGold(evtParams[3], 4);
                } else if (evtParams[2] == 2) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\uFF71\uFF72\uFF83\uFF91 <co=0000FF><0></co>\u3092\u3082\u3089\u3044\u307E\u3057\u305F"), equipment[evtParams[3]].name));
                    equipment[evtParams[3]].markUsed();
                    if (evtParams.length >= 5 && evtParams[4] > 1)
                        equipment[evtParams[3]].addCount(evtParams[4]);
                    else
                        equipment[evtParams[3]].addCount(1);
                } else if (evtParams[2] == 3) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u88C5\u5099<co=0000FF>\u300E<0>\u300F</co>\u3092\u3082\u3089\u3044\u307E\u3057\u305F"), units[evtParams[3]].name));
                    if (evtParams.length >= 5 && evtParams[4] > 1)
                        baseCounts[evtParams[3]] += evtParams[4];
                    else
                        baseCounts[evtParams[3]]++;
                } else {
                    addMessage(0, StringUtil.format(TextUtil.convert("<co=0000FF><0></co>\u3092<co=0000FF><1></co>\u5165\u624B\u3057\u307E\u3057\u305F"), ScoreTable.labels[evtParams[2] - 4] + "\t" + evtParams[3] / 10));
                    scoreTable.addScore(evtParams[2] - 4, evtParams[3]);
                }
            }
            break;

        case 55: // '7'
            form = new EventForm(62);
            form.villager = villagers[evtParams[1]];
            form.kind = evtParams[2];
            form.amount = evtParams[3];
            if (evtParams.length >= 5)
                form.count = evtParams[4];
            form.source = 2;
            queueForm(form);
            if (topLevel) {
                if (evtParams[2] == 0) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u7814\u7A76\uFF8E\uFF9F\uFF72\uFF9D\uFF84\u3092<co=0000FF><0></co>\u5165\u624B\u3057\u307E\u3057\u305F"), formatNumber(evtParams[3])));
                    addResearchPoints(evtParams[3]);
                } else if (evtParams[2] == 1) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u4F9D\u983C\u5831\u916C <co=0000FF><0></co> \u5165\u624B\u3057\u307E\u3057\u305F"), GameForm.formatAmount(evtParams[3])));
                    addGold(evtParams[3], 4);
                } else if (evtParams[2] == 2) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\uFF71\uFF72\uFF83\uFF91 <co=0000FF><0></co>\u3092\u3082\u3089\u3044\u307E\u3057\u305F"), equipment[evtParams[3]].name));
                    equipment[evtParams[3]].markUsed();
                    if (evtParams.length >= 5 && evtParams[4] > 1)
                        equipment[evtParams[3]].addCount(evtParams[4]);
                    else
                        equipment[evtParams[3]].addCount(1);
                } else if (evtParams[2] == 3) {
                    addMessage(0, StringUtil.format(TextUtil.convert("\u88C5\u5099<co=0000FF>\u300E<0>\u300F</co>\u3092\u3082\u3089\u3044\u307E\u3057\u305F"), units[evtParams[3]].name));
                    if (evtParams.length >= 5 && evtParams[4] > 1)
                        baseCounts[evtParams[3]] += evtParams[4];
                    else
                        baseCounts[evtParams[3]]++;
                } else {
                    addMessage(0, StringUtil.format(TextUtil.convert("<co=0000FF><0></co>\u3092<co=0000FF><1></co>\u5165\u624B\u3057\u307E\u3057\u305F"), ScoreTable.labels[evtParams[2] - 4] + "\t" + evtParams[3] / 10));
                    scoreTable.addScore(evtParams[2] - 4, evtParams[3]);
                }
            }
            break;

        case 46: // '.'
            slotData.values[6] = BitUtil.add(slotData.values[6], 1024);
            break;

        case 5: // '\005'
        case 8: // '\b'
        case 14: // '\016'
        case 16: // '\020'
        case 17: // '\021'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        default:
            break;

        case 10: // '\n'
        {
            int index = evtParams[1];
            // Items with flag 64 can be built repeatedly: each event adds 1 to plotMaxCounts, or
            // evtParams[2] when given.
            if (plots[index].hasFlag(64))
                if (evtParams.length <= 2)
                    plotMaxCounts[index]++;
                else
                    plotMaxCounts[index] += evtParams[2];
            // built is checked before markBuilt below, so only the first build of an item whose
            // rate is not 16 posts the message. Later builds of flag-64 items queue the same form
            // with kind 1 instead.
            if (plots[index].built == 0 && plots[index].rate != 16) {
                form = new EventForm(22);
                form.plot = plots[index];
                queueForm(form);
                if (topLevel)
                    addMessage(0, StringUtil.format(TextUtil.convert("<co=0000FF><0></co>\u304C\u8A2D\u7F6E\u53EF\u80FD"), plots[index].name));
            } else if (plots[index].hasFlag(64) && plots[index].rate != 16) {
                form = new EventForm(22);
                form.plot = plots[index];
                form.kind = 1;
                queueForm(form);
            }
            plots[index].markBuilt();
            plots[index].changed = true;
            break;
        }

        case 11: // '\013'
            // Only the first discovery, while usageCount is 0, marks the actor and posts the
            // message; the count rises on every event.
            if (equipment[evtParams[1]].usageCount == 0) {
                equipment[evtParams[1]].markUsed();
                if (topLevel)
                    addMessage(0, StringUtil.format(TextUtil.convert("\uFF71\uFF72\uFF83\uFF91 <co=0000FF><0></co>\u3092\u767A\u898B\u3057\u307E\u3057\u305F"), equipment[evtParams[1]].name));
            }
            equipment[evtParams[1]].addCount(1);
            break;

        case 24: // '\030'
            form = new EventForm(64);
            queueForm(form);
            break;

        case 40: // '('
            slotData.values[6] = BitUtil.add(slotData.values[6], 32);
            // The grid is rebuilt before findCenterTile so the focus uses the rebuilt layout. Focus goes
            // only to the first non-null area.
            tileMap.rebuild();
            for (int i = 0; i < policies.length; i++) {
                if (policies[i] != null) {
                    farmScreen.focusOn(tileMap.findCenterTile(i));
                    break;
                }
            }
            farmScreen.resetTimers();
            break;

        case 23: // '\027'
            farmScreen.resetTimers();
            // The index after slotData.values[1] is filled evtParams[2] times, wrapping at 12; for 11
            // that is (11 + 1 + 12) % 12 = 0. evtParams[1] is also the weatherNames index used in
            // the message.
            for (int i = 0; i < evtParams[2] + 0; i++)
                fillRow((slotData.values[1] + 1 + 12) % 12, evtParams[1]);

            form = EventForm.createSimple(StringUtil.format(TextUtil.convert("\u7FCC\u6708\u306E\u5929\u6C17\u304C\n<co=0,0,255><0></co>\u306B\u306A\u308A\u307E\u3057\u305F"), weatherNames[evtParams[1]]));
            queueForm(form);
            break;

        case 37: // '%'
            projects[evtParams[1]].recordId = 1;
            // Bit 2048 is set whether or not topLevel is true, but the map objects are refreshed
            // only when it is.
            if (topLevel) {
                addMessage(0, StringUtil.format(TextUtil.convert("\u65b0\u3057\u3044\u4F9D\u983C\u304C\u8FFD\u52A0\u3055\u308C\u307E\u3057\u305F"), GameForm.formatAmount(evtParams[1])));
                tileMap.updateObjects();
            }
            slotData.values[6] = BitUtil.add(slotData.values[6], 2048);
            break;

        case 25: // '\031'
            players[evtParams[1]].activate();
            // Only the first item with a matching buildingId is marked built; null slots are
            // skipped.
            for (int i = 0; i < plots.length; i++) {
                if (plots[i] == null)
                    continue;
                if (plots[i].buildingId == evtParams[1]) {
                    plots[i].markBuilt();
                    break;
                }
            }

            form = new EventForm(48);
            form.player = players[evtParams[1]];
            queueForm(form);
            break;

        case 42: // '*'
            form = new EventForm(60);
            queueForm(form);
            slotData.values[6] = BitUtil.add(slotData.values[6], 4096);
            break;

        case 39: // '\''
            slotData.values[6] = BitUtil.add(slotData.values[6], 16);
            break;

        case 31: // '\037'
            for (int i = 0; i < visitors.size(); i++) {
                UnitController controller = (UnitController)visitors.elementAt(i);
                // Only controllers with mode 3 are touched. Bit 512 records that a controller's
                // queue was cleared, so repeating this event never clears the same controller
                // twice.
                if (controller.mode != 3)
                    continue;
                if (!BitUtil.isSet(controller.statusFlags, 512)) {
                    controller.clearQueue();
                    controller.statusFlags = BitUtil.add(controller.statusFlags, 512);
                }
            }

            break;

        case 29: // '\035'
        {
            UnitController controller = null;
            // The first controller whose villagerIndex equals evtParams[2] is used. If there is none,
            // nothing is queued and null is returned.
            for (int i = 0; i < visitors.size(); i++) {
                UnitController candidate = (UnitController)visitors.elementAt(i);
                if (candidate.villagerIndex != evtParams[2])
                    continue;
                controller = candidate;
                break;
            }

            if (controller != null) {
                form = EventForm.fromTemplateRank(evtParams[1], controller.unitId, pageName);
                queueForm(form);
            }
            break;
        }

        case 30: // '\036'
            slotData.values[24] += evtParams[1];
            break;

        case 12: // '\f'
        case 13: // '\r'
            villagers[evtParams[1]].activate();
            // Flag 8 takes precedence over flag 4. Type 13 passes evtParams[2] as kind, while
            // type 12 keeps -1. The flag-4 message is posted even when topLevel is false.
            if (villagers[evtParams[1]].hasFlag(8)) {
                form = new EventForm(23);
                form.villager = villagers[evtParams[1]];
                form.kind = -1;
                if (type == 13)
                    form.kind = evtParams[2];
                queueForm(form);
                slotData.values[6] = BitUtil.add(slotData.values[6], 2);
            } else if (villagers[evtParams[1]].hasFlag(4)) {
                form = new EventForm(70);
                form.villager = villagers[evtParams[1]];
                form.kind = -1;
                queueForm(form);
                addMessage(0, StringUtil.format(TextUtil.convert("\u65B0\u3057\u3044\uFF7D\uFF80\uFF6F\uFF8C\u306E\u5FDC\u52DF\u304C\u3042\u308A\u307E\u3059"), villagers[evtParams[1]].getName()));
            }
            break;

        case 27: // '\033'
            crops[evtParams[1]].progress = 1;
            if (topLevel && crops[evtParams[1]].hasFlag(16))
                addMessage(0, TextUtil.convert("\u65B0\u3057\u3044\uFF7A\uFF9D\uFF83\uFF7D\uFF84\u3092\u767A\u898B\u3057\u307E\u3057\u305F"));
            slotData.values[6] = BitUtil.add(slotData.values[6], 4);
            break;

        case 43: // '+'
            slotData.values[28]++;
            break;

        case 49: // '1'
            facilities[evtParams[1]].setState(1);
            // The message appears only for index 60, and only after bit 8 of slotData.values[6] has
            // been set, as event 36 does.
            if (topLevel)
                if (BitUtil.isSet(slotData.values[6], 8) && evtParams[1] == 60)
                    addMessage(0, TextUtil.convert("\u65B0\u3057\u3044\u6295\u8CC7\u304C\u5897\u3048\u307E\u3057\u305F"));
            break;

        case 48: // '0'
            slotData.values[6] = BitUtil.add(slotData.values[6], 2048);
            break;

        case 51: // '3'
            equipment[evtParams[1]].markUsed();
            equipment[evtParams[1]].isUnlocked = true;
            if (topLevel)
                addMessage(0, TextUtil.convert("\u65B0\u3057\u3044\uFF71\uFF72\uFF83\uFF91\u304C\u4F5C\u6210\u3067\u304D\u307E\u3059"));
            break;

        case 52: // '4'
            if (events[evtParams[1]].groups.size() > 0) {
                int arr[] = (int[])events[evtParams[1]].groups.elementAt(0);
                // tiles is indexed by the second element first, then by the first.
                farmScreen.selectCell(tileMap.tiles[arr[1]][arr[0]]);
            }
            break;

        case 36: // '$'
            slotData.values[6] = BitUtil.add(slotData.values[6], 8);
            addMessage(0, TextUtil.convert("\u65B0\u3057\u3044\u6295\u8CC7\u304C\u5897\u3048\u307E\u3057\u305F"));
            break;

        case 15: // '\017'
            // The counter is raised before the comparison, so an actor whose upkeep equals the new
            // value is marked in this same event. Actors with usageCount 1 are skipped.
            slotData.values[19]++;
            for (int i = 0; i < equipment.length; i++) {
                if (equipment[i].usageCount == 1)
                    continue;
                if (equipment[i].upkeep <= slotData.values[19])
                    equipment[i].markUsed();
            }

            break;

        case 18: // '\022'
            slotData.values[6] = BitUtil.add(slotData.values[6], 1);
            break;

        case 32: // ' '
            // evtParams[1] must be 0 or 1, giving 2 or 3.
            slotData.values[9] = indexes2[evtParams[1]];
            break;

        case 9: // '\t'
            equipment[evtParams[1]].addCount(1);
            break;

        case 50: // '2'
            waterPlots();
            break;

        case 26: // '\032'
            events[evtParams[1]].setState(1);
            break;

        case 53: // '5'
            slotData.values[34] = evtParams[1];
            slotData.values[35] = evtParams[2];
            if (topLevel)
                addMessage(0, TextUtil.convert("\u3057\u3070\u3089\u304F\u89B3\u5149\u5BA2\u304C\u5897\u3048\u305D\u3046\u3067\u3059!!"));
            break;

        case 28: // '\034'
            stages[evtParams[1]].discovered = 1;
            if (topLevel)
                addMessage(0, StringUtil.format(TextUtil.convert("<co=0,0,255><0></co>\u3092\u767A\u898B\u3057\u307E\u3057\u305F"), stages[evtParams[1]].name));
            break;

        case 54: // '6'
            slotData.values[38] = 13;
            break;

        case 56: // '8'
            triggers[evtParams[1]].setPhase(1);
            form = new EventForm(29);
            form.kind = evtParams[1];
            queueForm(form);
            break;
        }
        return form;
    }

    /**
     * Digits are grouped by threes from the right, and the sign is put back afterwards. -1234567
     * gives "-1,234,567", and 999 gives "999".
     */
    public static String formatNumber(long aValue) {
        boolean neg = aValue < 0L;
        if (neg)
            aValue = -aValue;
        String ret = "";
        String num = "" + aValue;
        int count = 0;
        for(int i = num.length() - 1; i >= 0; i--) {
            if (count > 0 && count % 3 == 0)
                ret = "," + ret;
            ret = num.charAt(i) + ret;
            count++;
        }

        if (neg)
            ret = "-" + ret;
        return ret;
    }

    /**
     * The first call creates and sets up the shared instance, and later calls return it unchanged.
     * A failure in ResourceManager.init is printed, and setup goes on.
     */
    public static GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
            GameState gameState = instance;
            renderer = Renderer.getInstance();
            gameState.platform = IApplication.getProperty("microedition.platform");
            IApplication.getProperty("MIDlet-Jar-URL");
            PathUtil.init();
            try {
                ResourceManager.init();
            } catch(Exception e) {
                e.printStackTrace();
            }
            ResourceManager.addFolders(resourceFolders[1]);
            gameState.loadTables();
            // Each sheet is the sheet.txt of one folder of resourceFolders[1].
            gameState.soundSheet = SpriteSet.load("sound");
            gameState.sprites = SpriteSet.load("com");
            gameState.digitSprites = SpriteSet.load("num");
            gameState.chipSprites = SpriteSet.load("chip");
            gameState.seasonChipSprites = SpriteSet.load("season_chip");
            gameState.bodySprites = SpriteSet.load("body");
            gameState.gameSprites = SpriteSet.load("game");
            gameState.eyeSprites = SpriteSet.load("eye");
            gameState.mouthSprites = SpriteSet.load("mouth");
            gameState.faceSprites = SpriteSet.load("face");
            gameState.fieldSprites = SpriteSet.load("event");
            gameState.portraitSprites = SpriteSet.load("vehicle");
            gameState.animations = SpriteSet.load("crop");
            AssetLoader.setBasePath("farm");
            // placeholder key words, unpacked little-endian into the key bytes
            int arr[] = {
                0
            };
            // Each int supplies four key bytes, lowest byte first, so 0x11223344 gives 0x44, 0x33,
            // 0x22, 0x11.
            byte key[] = new byte[arr.length * 4];
            for(int i = 0; i < key.length; i++)
                key[i] = (byte)(arr[i / 4] >> (i % 4) * 8 & 0xff);

            Crypt.setKey(key);
            // placeholder table values
            Codec.setTable(new long[34]);
            GameHud.init();
            Image scratch = null;
            Graphics scratchGraphics = null;
            try {
                scratch = Image.create(4, 4);
                scratchGraphics = scratch.getGraphics();
                scratchGraphics.setColor(Graphics.rgb(0, 0, 0));
                scratchGraphics.fillRect(0, 0, 4, 4);
                scratchGraphics.setBlend(1, 128, 128);
                scratchGraphics.setColor(Graphics.rgb(255, 255, 255));
                scratchGraphics.fillRect(0, 0, 4, 4);
                scratchGraphics.setBlend(0, 255, 0);
                // The scratch image and its graphics are disposed even if drawing throws; dirty is
                // cleared only when drawing completes.
                gameState.dirty = false;
            } finally {
                if (scratchGraphics != null)
                    scratchGraphics.dispose();
                if (scratch != null)
                    scratch.dispose();
            }
            gameState.bootForm = new BootForm();
            gameState.fontSet = new FontSet();
            gameState.farmScreen = new FarmScreen();
            gameState.mapRenderer = GameView.getInstance();
        }
        return instance;
    }

    private static void writeObjectList(OutputStream out, Vector v) throws IOException {
        // A null list is written as count -1, so a reader can tell it apart from an empty list,
        // which writes 0. Every element must be a UnitController.
        if (v == null) {
            StreamUtil.writeInt(out, -1);
        } else {
            StreamUtil.writeInt(out, v.size());
            for(int i = 0; i < v.size(); i++)
                ((UnitController)v.elementAt(i)).save(out);

        }
    }

    public static void writeIntTable(OutputStream out, IndexedList table) throws IOException {
        // This writer has no null marker, so table must be non-null. Each element must be an
        // int[], written as its length followed by its values.
        StreamUtil.writeInt(out, table.size);
        for(int i = 0; i < table.size; i++) {
            int arr[] = (int[])table.items[i];
            StreamUtil.writeInt(out, arr.length);
            for(int j = 0; j < arr.length; j++)
                StreamUtil.writeInt(out, arr[j]);

        }
    }

    // writes only the positive entries as (index byte, short value) pairs
    private static void writeSparseArray(OutputStream out, int v[]) throws IOException {
        // Null writes -1. Only positive entries count toward the size, so zeros and negatives are
        // left out. Each index is one byte and each value a short, so the layout holds for up to
        // 256 entries with values up to 32767.
        if (v == null) {
            StreamUtil.writeInt(out, -1);
        } else {
            int size = 0;
            for(int i = 0; i < v.length; i++) {
                if (v[i] > 0)
                    size++;
            }
            StreamUtil.writeInt(out, size);
            for(int i = 0; i < v.length; i++)
                if (v[i] > 0) {
                    out.write((byte)i);
                    StreamUtil.writeShort(out, (short)v[i]);
                }

        }
    }

    private static void writeIntMatrix(OutputStream out, int v[][]) throws IOException {
        if (v == null) {
            StreamUtil.writeInt(out, -1);
        } else {
            // Null writes -1. Otherwise the row count is written, then for each row its length as
            // an int and each entry as a short, so entries must fit in 16 bits.
            StreamUtil.writeInt(out, v.length);
            for(int i = 0; i < v.length; i++) {
                StreamUtil.writeInt(out, v[i].length);
                for(int j = 0; j < v[i].length; j++)
                    StreamUtil.writeShort(out, (short)v[i][j]);

            }

        }
    }

    /**
     * Queues a form on the frame loop after the screens already there, so the forms of one event
     * show in the order they were queued.
     */
    private void queueForm(EventForm form) {
        FrameLoop.getInstance().push(form);
    }



    /**
     * 绘制滚动条
     * 
     * 用于在游戏中绘制垂直滚动条，支持显示滚动条的位置和大小
     * 
     * @param g 图形上下文
     * @param x 滚动条左上角 x 坐标
     * @param y 滚动条左上角 y 坐标
     * @param h 滚动条总高度
     * @param i 当前显示项的索引
     * @param j 可滚动的项总数
     */
    public static void drawScrollBar(Graphics g, int x, int y, int h,
            int i, int j) {
        // Raising j to at least 3 keeps the divisor j+1 at 4 or more, so the thumb height
        // h*4/(j+1) never exceeds h.
        if (j < 3) {
            j = 3;
        }
        
        // 绘制滚动条背景轨道
        g.setColor(Graphics.rgb(90, 59, 10));
        // The track is 5 wide, starting one pixel left of and above x/y, which leaves a 1-pixel
        // rim around the 3-wide thumb.
        g.fillRect(x - 1, y - 1, 5.0F, h + 2);
        
        // 绘制滚动条轨道内侧填充
        g.setColor(Graphics.rgb(141, 111, 77));
        g.fillRect(x + 1, y, 1.0F, h - 2);
        
        // 绘制滚动条顶部边缘装饰
        g.setColor(Graphics.rgb(141, 111, 77));
        g.fillRect(x, y, 3.0F, 1.0F);
        
        // 绘制滚动条底部边缘装饰
        g.setColor(Graphics.rgb(141, 111, 77));
        g.fillRect(x, y - 1 + h - 2, 3.0F, 1.0F);
        
        // 防止除零错误
        if (j < 0) {
            j = 0;
        }
        
        // 计算滑块位置
        int thumbY = y + i * h / (j + 1);
        // The thumb covers four items' share of the track. With h=100, j=9 and i=3, the thumb is
        // 40 high and starts 30 below y.
        int thumbHeight = h * 4 / (j + 1);
        
        // 确保滑块不超出滚动条范围
        if (thumbY + thumbHeight > y + h) {
            thumbHeight = y + h - thumbY;
        }
        
        // 只有当滑块高度大于 0 时才绘制
        if (thumbHeight > 0) {
            // 绘制滑块主体
            g.setColor(Graphics.rgb(255, 141, 73));
            g.fillRect(x, thumbY, 3.0F, thumbHeight);
            
            // 绘制滑块四角
            g.setColor(Graphics.rgb(255, 141, 73));
            g.fillRect(x, thumbY, 1.0F, 1.0F);
            g.fillRect(x + 3 - 1, thumbY, 1.0F, 1.0F);
            g.fillRect(x, thumbY + thumbHeight - 1, 1.0F, 1.0F);
            g.fillRect(x + 3 - 1, thumbHeight + thumbY - 1, 1.0F, 1.0F);
        }
    }
    
    /**
     * 绘制带框框
     * 
     * 绘制一个带有外边框和内填充的框
     * 
     * @param g 图形上下文
     * @param x 框左上角 x 坐标
     * @param y 框左上角 y 坐标
     * @param w 框宽度
     * @param h 框高度
     * @param borderColor 外边框颜色
     * @param fillColor 内填充颜色
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h,
                                 int borderColor, int fillColor) {
        // 绘制外边框
        drawWithColor(g, x, y, w - 1, h - 1, borderColor);
        
        // 绘制内填充
        drawBevel(g, x + 1, y + 1, w - 2, h - 2, fillColor);
    }
    
    /**
     * 绘制双边框
     * 
     * 绘制一个带有四层的框，从外到内依次绘制
     * 
     * @param g 图形上下文
     * @param x 框左上角 x 坐标
     * @param y 框左上角 y 坐标
     * @param w 框宽度
     * @param h 框高度
     * @param borderColor1 第一层颜色
     * @param bgColor 第二层颜色
     * @param borderColor2 第三层颜色
     * @param decoColor 第四层颜色
     */
    public static void drawThickFrame(Graphics g, int x, int y, int w, int h,
                                     int borderColor1, int bgColor, int borderColor2, int decoColor) {
        // 第一层
        drawWithColor(g, x, y, w - 1, h - 1, borderColor1);
        
        // 第二层
        drawWithColor(g, x + 1, y + 1, w - 3, h - 3, bgColor);
        
        // 第三层
        drawWithColor(g, x + 2, y + 2, w - 5, h - 5, borderColor2);
        
        // 第四层
        drawBevel(g, x + 3, y + 3, w - 6, h - 6, decoColor);
    }
    
    /**
     * 绘制渐变填充矩形
     * 
     * 用于在游戏中绘制一个带有渐变填充效果的矩形，支持从顶部到底部的颜色渐变
     * 
     * @param g 图形上下文
     * @param x 矩形左上角 x 坐标
     * @param y 矩形左上角 y 坐标
     * @param w 矩形宽度
     * @param h 矩形高度
     * @param startR 渐变起始 R 值
     * @param startG 渐变起始 G 值
     * @param startB 渐变起始 B 值
     * @param endR 渐变结束 R 值
     * @param endG 渐变结束 G 值
     * @param endB 渐变结束 B 值
     */
    public static void drawGradient(Graphics g,
                               int x, int y, int w, int h,
                               int startR, int startG, int startB,
                               int endR, int endG, int endB) {
        // 确保宽度和高度大于零
        if (w <= 0 || h <= 0) {
            // Zero or negative size draws nothing and skips the step division.
            return;
        }
        
        // 计算渐变结束位置
        int endY = y + h;
        
        // 计算每 4 行的颜色变化步长
        double stepR = (double)(endR - startR) / (h / 4 + 1);
        double stepG = (double)(endG - startG) / (h / 4 + 1);
        double stepB = (double)(endB - startB) / (h / 4 + 1);
        
        // 初始化当前颜色
        double currentR = startR + 0 * stepR;
        double currentG = startG + 0 * stepG;
        double currentB = startB + 0 * stepB;
        
        // 绘制渐变矩形
        while (y < endY) {
            // 确保颜色值在有效范围内
            if (currentR > 255) currentR = 255;
            if (currentR < 0) currentR = 0;
            if (currentG > 255) currentG = 255;
            if (currentG < 0) currentG = 0;
            if (currentB > 255) currentB = 255;
            if (currentB < 0) currentB = 0;
            
            // 设置当前颜色
            g.setColor(Graphics.rgb((int)currentR, (int)currentG, (int)currentB));
            
            // 计算当前行的高度（确保不超出边界）
            int currentHeight = y + 4 > endY ? endY - y : 4;
            
            // 绘制当前行
            g.fillRect(x, y, w, currentHeight);
            
            // 更新位置和颜色
            y += currentHeight;
            currentR += stepR;
            currentG += stepG;
            currentB += stepB;
        }
    }
    
    /**
     * 绘制图块
     * 绘制精灵某一帧的各个部件
     * 
     * @param g 图形上下文
     * @param x 目标 x 坐标
     * @param y 目标 y 坐标
     * @param width 绘制宽度，-1 表示使用部件原宽度
     * @param height 绘制高度，-1 表示使用部件原高度
     * @param sprite 精灵数据
     * @param frameIndex 帧索引
     * @param srcWidth 第二组宽度，-1 表示使用部件原宽度
     * @param srcHeight 第二组高度，-1 表示使用部件原高度
     */
    public static void drawTiles(Graphics g, int x, int y, int width,
                                  int height, ralrarex.android.ui.SpriteData sprite, int frameIndex,
                                  int srcWidth, int srcHeight) {
        SpriteSet sheet = sprite.getSheet();
        int[][] frames = sprite.getFrameParts(frameIndex);
        for (int i = 0; i < frames.length; i++) {
            // Frame part columns: 1 is the image index (negative means skip), 2 and 3 the source
            // x/y, 4 and 5 the source size, 6 and 7 the offset from x/y.
            if (frames[i][1] >= 0) {
                // width/height replace the first size pair passed to drawScaledRegion.
                // srcWidth/srcHeight replace the second pair. -1 keeps the part's own size
                // from columns 4 and 5.
                int drawWidth = width == -1 ? frames[i][4] : width;
                int drawHeight = height == -1 ? frames[i][5] : height;
                int srcX = frames[i][2];
                int srcY = frames[i][3];
                int w = srcWidth == -1 ? frames[i][4] : srcWidth;
                int h = srcHeight == -1 ? frames[i][5] : srcHeight;
                g.drawRegion(sheet.images[frames[i][1]], x + frames[i][6], y + frames[i][7],
                        drawWidth, drawHeight, srcX, srcY, w, h);
            }
        }
    }
    
    /**
     * 绘制单个精灵
     * 绘制精灵的特定帧
     * 
     * @param g 图形上下文
     * @param x 目标 x 坐标
     * @param y 目标 y 坐标
     * @param sprite 精灵集
     * @param partIndex 精灵索引
     * @param frameOffset 帧号偏移
     * @param column 计算帧号用的第一个索引（从 1 开始）
     * @param row 计算帧号用的第二个索引（从 1 开始）
     */
    public static void drawSprite(Graphics g, int x, int y,
                                   SpriteSet sprite, int partIndex, int frameOffset,
                                   int column, int row) {
        // Each (column, row) pair owns two consecutive frames, chosen by
        // frameOffset. For example, 2, 2 with frameOffset 1 gives frame (1+2)*2+1 = 7.
        sprite.parts[partIndex].draw(g, x, y, sprite.images, (column - 1 +
                (row - 1) * 2) * 2 + frameOffset);
    }
    
    /**
     * 绘制瓦片行
     * 用第 2 帧平铺填满指定区域
     * 
     * @param g 图形上下文
     * @param x 目标 x 坐标
     * @param y 目标 y 坐标
     * @param sprite 精灵数据
     * @param width 绘制宽度，-1 表示使用瓦片宽度
     */
    public static void drawRow(Graphics g, int x, int y,
                                ralrarex.android.ui.SpriteData sprite, int width) {
        // 获取当前瓦片的尺寸信息
        short[] tileInfo = sprite.getFrameInfo(0x02);
        
        // 计算实际绘制宽度
        int actualWidth = width == -1 ? tileInfo[2] : width;
        int tileHeight = tileInfo[3];
        
        // 设置裁剪区域，确保只绘制在指定区域内
        g.setClip(x, y, actualWidth, tileHeight);
        
        // 获取精灵集
        SpriteSet spriteSheet = sprite.getSheet();
        
        // 平铺绘制
        for (int currentX = x; currentX < x + actualWidth; currentX += tileInfo[2]) {
            for (int currentY = y; currentY < y + tileHeight; currentY += tileInfo[3]) {
                sprite.draw(g, currentX, currentY, spriteSheet.images, 2);
            }
        }
        
        // 清除裁剪区域
        g.resetClip();
    }
    
    /**
     * 绘制瓦片块
     * 绘制某一帧的所有部件
     * 
     * @param g 图形上下文
     * @param x 目标 x 坐标
     * @param y 目标 y 坐标
     * @param tile 精灵数据
     * @param frameIndex 帧索引
     * @param width 绘制宽度，-1 表示使用原宽度
     * @param height 绘制高度，-1 表示使用原高度
     */
    public static void drawTileGrid(Graphics g, int x, int y,
                                     ralrarex.android.ui.SpriteData tile, int frameIndex, int width,
                                     int height) {
        SpriteSet spriteSet = tile.getSheet();
        int[][] frameData = tile.getFrameParts(frameIndex);
        for (int index = 0; index < frameData.length; index++) {
            int[] frame = frameData[index];
            if (frame[1] >= 0) {
                // Only the first size pair can be overridden. The second pair is always the part's
                // own columns 4 and 5.
                int drawWidth = width == -1 ? frame[4] : width;
                int drawHeight = height == -1 ? frame[5] : height;
                g.drawRegion(spriteSet.images[frame[1]], x + frame[6], y + frame[7],
                        drawWidth, drawHeight, frame[2], frame[3], frame[4], frame[5]);
            }
        }
    }
    
    /**
     * 绘制区域
     * 
     * @param g 图形上下文
     * @param sprite 精灵数据
     * @param image 图像
     * @param index 帧索引
     */
    public static void drawRegion(Graphics g,
                                   int x, int y,
                                   ralrarex.android.ui.SpriteData sprite,
                                   ralrarex.android.ui.Image image,
                                   int index) {
        int[][] frameData = sprite.getFrameParts(index);
        for (int i = 0; i < frameData.length; i++) {
            int[] frame = frameData[i];
            if (frame[1] >= 0) {
                // Parts are cut from the supplied image, not from the sheet. Column 1 only decides
                // whether a part is drawn.
                g.drawRegion(image, x + frame[6], y + frame[7], frame[2],
                        frame[3], frame[4], frame[5]);
            }
        }
    }
    
    /**
     * 按第 3 列（下标 2）的值排序
     * 
     * @param list 列表
     * @param startIndex 开始索引
     * @param endIndex 结束索引
     */
    private void sortByKey(int[][] list, int startIndex, int endIndex) {
        // In-place ascending sort of rows by column 2 over the inclusive range
        // startIndex..endIndex. Rows are swapped as references, and equal keys may change order.
        int l = startIndex, r = endIndex;
        // Pivot choice: take the first row whose key differs from the row at l. If none differs,
        // every key in the range is equal and the range is already sorted.
        while (l != r) {
            int i;
            for (i = l + 1; i <= r && list[l][2] == list
                    [i][2]; i++) {
            }
            if (i > r) {
                i = -1;
            } else {
                // The pivot is the larger of the two distinct keys. The smaller key always lands
                // left and the pivot row always stays right, so both parts shrink and the loop
                // ends.
                if (list[l][2] >= list[i][2]) {
                    i = l;
                }
            }
            if (i == -1) {
                break;
            }
            int k = list[i][2];
            int j = r;
            i = l;
            // Partition: rows with key below k move left, rows with key k or above move right.
            while (i <= j) {
                while (i <= r && list[i][2] < k) {
                    i++;
                }
                while (j >= l && list[j][2] >= k) {
                    j--;
                }
                if (i > j) {
                    break;
                }
                int[] t = list[i];
                list[i] = list[j];
                list[j] = t;
                i++;
                j--;
            }
            // Recurse on the left part and keep looping on the right part, so only one side uses
            // recursion depth.
            sortByKey(list, l, i - 1);
            l = i;
        }
    }
    
    /**
     * 检查权限
     * 
     * @param id 权限 ID
     * @return boolean
     */
    public static boolean hasPermission(int id) {
        return checkPermission(id, 0);
    }
    
    /**
     * 检查权限
     * 
     * @param id 权限 ID
     * @param mask 标志
     * @return boolean
     */
    public static boolean checkPermission(int id, int mask) {
        // renderer is read here without a null check, so it must be assigned before any permission
        // check.
        String primaryCaption = renderer.getPrimaryCaption();
        String secondaryCaption = renderer.getSecondaryCaption();
        // 2097152 is 1<<21 and applies to the primary id. 4194304 is 1<<22 and applies to the
        // secondary id.
        if (primaryCaption.equals(menuLabels[id]) && renderer.hasFlag(
                2097152) || renderer.hasFlag(
                mask)) {
            return true;
        }
        if (secondaryCaption.equals(menuLabels[id]) && renderer.hasFlag(
                4194304) || renderer.hasFlag(
                mask)) {
            return true;
        }
        return false;
    }
    
    /**
     * 检查是否为当前游戏状态
     * 
     * @param state 状态
     * @return boolean
     */
    public static boolean isCurrentState(ralrarex.android.screen.Screen state) {
        // Reference comparison with the loop's current scene.
        return state == FrameLoop.getInstance().currentState();
    }
    
    /**
     * 下载数据
     * 
     * @param action 动作
     * @param data 数据
     * @return byte[]
     */
    public static byte[] downloadData(String action, String data)
            throws IOException {
        // A null argument leaves its parameter out entirely. Action "x" with null data appends
        // only "&ver=110&cm=x".
        String command = prefixIfNotNull("&cm=", action);
        String result = prefixIfNotNull("&r=", data);
        return Downloader.fetch(PathUtil.apiUrl
                + "&ver=110" + command + result, null, true);
    }
    
    /**
     * 解析整数列表
     * 
     * @param data 数据
     * @return int[]
     */
    public static int[] parseIntList(String data) {
        String[] parts = ralrarex.android.util.StringUtil.split(data, ",", true);
        int[] values = new int[parts.length];
        for (int j = 0; j < values.length; j++) {
            // Any token that is not an integer throws NumberFormatException.
            values[j] = Integer.parseInt(parts[j]);
        }
        return values;
    }
    
    /**
     * 转换向量
     * 
     * @param vector 向量
     * @return int[]
     */
    public static int[] toIntArray(java.util.Vector vector) {
        int[] values = new int[vector.size()];
        for (int 
                j = 0; j < values.length; j++) {
            // Every element must be a non-null Integer, or this throws ClassCastException or
            // NullPointerException.
            values[j] = ((
                    Integer)vector.elementAt(j)).intValue();
        }
        return values;
    }
    
    /**
     * 读取整数数组
     * 
     * @param data 数据
     * @param length 长度，-1 表示使用数据中的长度
     * @return int[]
     */
    private static int[] readIntArray(byte[] data, int length)
            throws IOException {
        java.io.
                ByteArrayInputStream in = new java.io.
        ByteArrayInputStream(data);
        // The leading int is the stored count. With a fixed length, extra values are ignored and
        // missing ones stay 0. Count 5 with length 3 reads three values.
        int count = ralrarex.android.util.StreamUtil.readInt(in);
        int[] values = new int[length == -1 ? count : length];
        for (int j = 0; j < count && j < values.length; j++) {
            values[j] = ralrarex.android.util.StreamUtil.readInt(in);
        }
        in.close();
        return values;
    }
    
    /**
     * 查找邻居
     * 
     * @param map 地图数据
     * @param x 横坐标
     * @param y 纵坐标
     * @return 链接的格子，或四邻中第 0 项最小的格子
     */
    public static int[] findNeighborTile(int[][][] map, int x, int y) {
        int[] found = null;
        // Column 5 holds the row and column 4 the column of a linked cell. The lookup is
        // map[row][column].
        if (map[y][x][5] != -1) {
            found = map[map[y][x][5]][map[
                y][x][4]];
        } else {
            // Without a link, pick the in-bounds neighbour with the smallest column 0. The strict
            // < keeps the first one in dirOffsetsC order on ties.
            int lowestCost = Integer.MAX_VALUE;
            for (int j = 0; j < dirOffsetsC.length; j++) {
                int x2 = x + dirOffsetsC[j][0];
                int y2 = y + dirOffsetsC[j][1];
                // Bounds use map[0].length for every row, so all rows must have equal length.
                if (y2 >= 0 && map.length > y2 && x2 >= 0 &&
                        map[0].length > x2 && map[y2][x2][0] < lowestCost) {
                    found = map[y2][x2];
                    lowestCost = found[0];
                }
            }
        }
        // This is null when no neighbour is in bounds or every neighbour's column 0 is
        // Integer.MAX_VALUE.
        return found;
    }
    
    /**
     * 按类型创建以 id 为下标的数组
     * 
     * @param entries 条目数组
     * @param type 类型
     * @return 新数组
     */
    public static BaseEntry[] createTypedArray(BaseEntry[] entries, int type) {
        // The array is sized max id + 1, so ids must be non-negative. Empty input gives a length-1
        // array.
        int maxIndex = 0;
        for (int i = 0; i < entries.length; i++) {
            if (maxIndex < entries[i].index) {
                maxIndex = entries[i].index;
            }
        }
        maxIndex += 1;
        // The runtime array type follows type, so callers can cast the result to the concrete
        // array type. Storing an entry of another class throws ArrayStoreException.
        BaseEntry[] array = null;
        if (type == 1) {
            array = new Villager[maxIndex];
        }
        if (type == 2) {
            array = new Plot[maxIndex];
        }
        if (type == 3) {
            array = new Table[maxIndex];
        }
        if (type == 4) {
            array = new Equipment[maxIndex];
        }
        if (type == 5) {
            array = new Player[maxIndex];
        }
        if (type == 6) {
            array = new Reward[maxIndex];
        }
        if (type == 7) {
            array = new Event[maxIndex];
        }
        if (type == 9) {
            array = new Stage[maxIndex];
        }
        if (type == 10) {
            array = new Unit[maxIndex];
        }
        if (type == 11) {
            array = new Trigger[maxIndex];
        }
        if (type == 12) {
            array = new Mission[maxIndex];
        }
        if (type == 13) {
            array = new Crop[maxIndex];
        }
        if (type == 14) {
            array = new Policy[maxIndex];
        }
        if (type == 15) {
            array = new Trait[maxIndex];
        }
        if (type == 16) {
            array = new Terrain[maxIndex];
        }
        if (type == 17) {
            array = new Item[maxIndex];
        }
        if (type == 18) {
            array = new Project[maxIndex];
        }
        if (type == 19) {
            array = new Building[maxIndex];
        }
        if (type == 20) {
            array = new Achievement[maxIndex];
        }
        if (type == 21) {
            array = new Facility[maxIndex];
        }
        for (int i = 0; i < entries.length; i++) {
            // Ids not present stay null. With duplicate ids, the later entry wins.
            array[entries[i].index] = entries[i];
        }
        return array;
    }
    
    /**
     * 重置组件
     */
    private void resetAll() {
        // Entries may be null, so every loop below skips empty slots.
        for (int i = 0; i < plots.length; i++) {
            if (plots[i] != null) {
                plots[i].resetTurn();
            }
        }
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] != null) {
                equipment[i].maxStockLimit = 0;
                equipment[i].minStockLimit = 0;
                equipment[i].usageCount = 0;
                equipment[i].isUsed = false;
                // Flag bit 1 makes usageCount start at 1, and markUsed below is skipped for those
                // entries.
                if (equipment[i].hasFlag(
                        1)) {
                    equipment[i].usageCount = 1;
                }
                if (equipment[i].hasFlag(
                        16777216)) {
                    equipment[i].isUnlocked = true;
                }
                equipment[i].discountPercent = 0;
                // Unlock only when upkeep is at most slotData.values[19]; slotData must already be
                // loaded.
                if (equipment[i].upkeep <= slotData.values[
                        19] && equipment[i].usageCount != 1) {
                    equipment[i].markUsed();
                }
            }
        }
        for (int i = 0; i < villagers.length; i++) {
            if (villagers[i] != null) {
                villagers[i].resetTurn();
            }
        }
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].resetDay();
            }
        }
        for (int i = 0; i < rewards.length; i++) {
            if (rewards[i] != null) {
                rewards[i].count = 0;
                // Across these loops, flag bit 1 sets the initial value to 1 instead of 0.
                if (rewards[i].hasFlag(
                        1)) {
                    rewards[i].count = 1;
                }
            }
        }
        for (int i = 0; i < events.length; i++) {
            if (events[i] != null) {
                events[i].setState(0);
                if (events[i].hasFlag(
                        1)) {
                    events[i].setState(1);
                }
                // New Vectors replace the old ones, so anything still holding the old lists keeps
                // its contents.
                events[i].effects = new Vector();
                events[i].groups = new Vector();
            }
        }
        for (int i = 0; i < stages.length; i++) {
            if (stages[i] != null) {
                stages[i].discovered = 0;
                if (stages[i].hasFlag(
                        1)) {
                    stages[i].discovered = 1;
                }
                stages[i].timesHeld = 0;
            }
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null) {
                units[i].level = 0;
                if (units[i].hasFlag(
                        1)) {
                    units[i].level = 1;
                }
            }
        }
        for (int i = 0; i < triggers.length; i++) {
            if (triggers[i] != null) {
                triggers[i].triggered = false;
                triggers[i].setPhase(0);
                if (triggers[i].hasFlag(
                        1)) {
                    triggers[i].setPhase(1);
                    triggers[i].triggered = false;
                }
            }
        }
        for (int i = 0; i < missions.length; i++) {
            if (missions[i] != null) {
                missions[i].level = 0;
                if (missions[i].hasFlag(
                        1)) {
                    missions[i].level = 1;
                }
                missions[i].progress = 999;
            }
        }
        for (int i = 0; i < crops.length; i++) {
            if (crops[i] != null) {
                crops[i].progress = 0;
                if (crops[i].hasFlag(
                        1)) {
                    crops[i].progress = 1;
                }
                crops[i].stage = -1;
                crops[i].ready = true;
                crops[i].growth = -1;
                crops[i].maxGrowth = 0;
                crops[i].plantedOn = -1;
                crops[i].wateredOn = -1;
                crops[i].fertilizedOn = -1;
                crops[i].harvestedOn = -1;
                crops[i].diedOn = -1;
                crops[i].lastTended = -1;
                crops[i].firstSprout = -1;
                crops[i].peakDay = -1;
                crops[i].endDay = -1;
            }
        }
        for (int i = 0; i < traits.length; i++) {
            if (traits[i] != null) {
                traits[i].level = 0;
                if (traits[i].hasFlag(
                        1)) {
                    traits[i].level = 1;
                }
            }
        }
        for (int i = 0; i < terrains.length; i++) {
            if (terrains[i] != null) {
                terrains[i].spare = 0;
                if (terrains[i].hasFlag(
                        1)) {
                    terrains[i].spare = 1;
                }
            }
        }
        for (int i = 0; i < projects.length; i++) {
            if (projects[i] != null) {
                projects[i].recordId = 0;
                if (projects[i].hasFlag(
                        1)) {
                    projects[i].recordId = 1;
                }
                projects[i].done = new int[0];
                projects[i].required = new int[0];
                projects[i].active = true;
                projects[i].finished = false;
                projects[i].startYear = 0;
                projects[i].startMonth = 0;
                projects[i].started = false;
            }
        }
        for (int i = 0; i < achievements.length; i++) {
            if (achievements[i] != null) {
                achievements[i].lastRank = 0;
                if (achievements[i].hasFlag(
                        1)) {
                    achievements[i].lastRank = 1;
                }
                achievements[i].rank = 100;
                achievements[i].noticeFlags = 0;
            }
        }
        for (int i = 0; i < policies.length; i++) {
            if (policies[i] != null) {
                policies[i].setPhase(0);
                policies[i].activated = true;
            }
        }
        for (int i = 0; i < facilities.length; i++) {
            if (facilities[i] != null) {
                facilities[i].reset();
            }
        }
        for (int i = 0; i < this.itemEntries.length; i++) {
            if (this.itemEntries[i] != null) {
            }
        }
        for (int i = 0; i < this.buildings.length; i++) {
            if (this.buildings[i] != null) {
            }
        }
        // This final pass runs after resetTurn has been called on the same plots.
        for (int i = 0; i < plots.length; i++) {
            if (plots[i] != null) {
                plots[i].changed = false;
            }
        }
    }
    
    /**
     * 初始化运行时字段
     */
    private void initFields() {
        // The per-slot arrays all have 12 entries, matching the rotation table rows.
        this.monthlyStats = new int[12][4];
        this.monthlyIncome = new long[12];
        this.monthlyExpense = new long[12];
        this.monthlyBalance = new long[12];
        // -1 marks these as not yet set.
        this.selectedMonth = -1;
        this.selectedRow = -1;
        this.squad = null;
        this.character = null;
        this.titles = null;
        this.progressStep = 0;
        this.bufferState = 0;
        this.currentText = null;
        this.drawList = new Vector();
        this.updateList = new Vector();
    }
    
    /**
     * 推进轮换表中的 5 项，并设置第 3、4 项的初始值
     */
    private void initRotation() {
        // Advance five consecutive rows starting at slotData.values[1], wrapping at 12. Starting at
        // 10 gives 10, 11, 0, 1, 2.
        for (int i = 0; i < 5; i++) {
            // Adding the length keeps the index non-negative for slotData.values[1] down to -12.
            rollWeather((slotData.values[1] + i + this.monthlyStats.length) %
                    this.monthlyStats.length);
        }
        // Rows 3 and 4 are set after rollWeather, so these values replace whatever rollWeather wrote
        // there. Only columns 0 and 1 of row 4 are set.
        this.
                monthlyStats[3][0] = 0;
        this.monthlyStats[3][1] = 0;
        this.monthlyStats[3][2] = 0;
        this.monthlyStats[3][3] = 0;
        this.monthlyStats[4][0] = 1;
        this.monthlyStats[4][1] = 2;
    }
    
    /**
     * range must be non-zero, or % throws ArithmeticException. The result lies in 0..|range|-1.
     */
    public static int randomBelow(int range) {
        return Math.abs(random.nextInt() % range);
    }
    
    public static int max(int a, int b) {
        return a >= b ? a : b;
    }
    
    public static int findIndex(Player player, int level) {
        // Scan from the top and return the highest index whose limit is at most level. For limits
        // {0,10,50}, level 30 gives 1. A level below every limit also gives 0.
        for (int i = player.qualityLimits.length - 1; i >= 0; i--) {
            if (level >= player.qualityLimits[i]) {
                return i;
            }
        }
        return 0;
    }
    
    public static int getCategoryCode(Reward reward) {
        // null gives -1, gold 2 gives 106, gold 0 gives 112, and any other value gives 100.
        return reward == null ? -1 :
                (reward.gold == 2 ? 106 :
                (reward.gold == 0 ? 112 : 100));
    }
    
    /**
     * 返回持有该二维表的对象编码（类别基数加下标），找不到时返回 -1
     */
    private int findOwner(int[][] eventList) {
        // Matching uses reference identity (==), not table contents. The first match in scan order
        // wins.
        for (int i = 0; i < tables.length; i++) {
            if (tables[i] != null) {
                if (eventList == tables[i].primary) {
                    // Codes are a category base plus an index. An index of 1000 or more would
                    // overlap the next base.
                    return 0 + i;
                }
            }
        }
        for (int i = 0; i < projects.length; i++) {
            if (projects[i] != null) {
                if (eventList == projects[i].stages) {
                    return 1000 + i;
                }
                if (eventList == projects[i].rewards) {
                    return 2000 + i;
                }
                if (eventList == projects[i].bonuses) {
                    return 3000 + i;
                }
            }
        }
        for (int i = 0; i < policies.length; i++) {
            if (policies[i] != null) {
                if (eventList == policies[i].effects) {
                    return 4000 + i;
                }
            }
        }
        for (int i = 0; i < this.buildings.length; i++) {
            if (this.buildings[i] != null) {
                if (eventList == this.buildings[i].altLayout) {
                    return 5000 + i;
                }
            }
        }
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] != null) {
                if (eventList == equipment[i].costTable) {
                    return 6000 + i;
                }
            }
        }
        for (int i = 0; i < facilities.length; i++) {
            if (facilities[i] != null) {
                if (eventList == facilities[i].parameterLadder) {
                    return 7000 + i;
                }
                if (eventList == facilities[i].hitChances) {
                    return 8000 + i;
                }
            }
        }
        for (int i = 0; i < achievements.length; i++) {
            if (achievements[i] != null) {
                if (eventList == achievements[i].top30Events) {
                    return 9000 + i;
                }
                if (eventList == achievements[i].top10Events) {
                    return 10000 + i;
                }
                if (eventList == achievements[i].firstPlaceEvents) {
                    return 11000 + i;
                }
            }
        }
        return -1;
    }
    
    private static String prefixIfNotNull(String prefix, String value) {
        // An empty string still gets the prefix. Only null is dropped.
        return value == null ? "" : prefix + value;
    }
    
    /**
     * 从流中读取单位控制器列表；数量为 -1 时返回 null
     */
    private Vector readControllers(InputStream in) throws IOException {
        // A count of -1 gives null, and 0 gives an empty vector.
        int size = ralrarex.android.util.StreamUtil.readInt(in);
        if (size == -1) {
            return null;
        }
        // All controllers are built first, then loaded in stream order in a second pass.
        Vector controllers = new Vector();
        for (int i = 0; i < size; i++) {
            controllers.addElement(new UnitController());
        }
        for (int i = 0; i < controllers.size(); i++) {
            ((UnitController)controllers.elementAt(i)).load(in);
        }
        // With resetOnLoad, controllers in state 0 are taken out of their group and released by
        // their owner before those references are dropped.
        if (this.resetOnLoad) {
            for (int i = 0; i < controllers.size(); i++) {
                UnitController unitController = (UnitController)controllers.elementAt(i);
                if (unitController.state == 0) {
                    unitController.resetTargetState();
                    unitController.clearState();
                    if (unitController.target != null) {
                        unitController.target.linkedObjects.removeUnit(unitController);
                    }
                    // Nulling comes after removeUnit/release, which still need the reference.
                    unitController.target = null;
                    if (unitController.owner != null) {
                        unitController.owner.release(unitController);
                    }
                    unitController.owner = null;
                    unitController.setMode(0);
                }
            }
        }
        return controllers;
    }







    public static void drawLine( Graphics g, int x, int y, int x2, int y2, int color ) {
        g.setColor( color );
        g.drawLine( x, y, x2, y2 );
    }

    public static void drawWindow( Graphics g, int x, int y, int w, int h, int colorA, int colorB, int colorC ) {
        // Layers are drawn outermost first, each starting one pixel further in, so every inner
        // layer paints over the previous one.
        drawWithColor( g, x, y, w - 1, h - 1, colorA );
        drawWithColor( g, x + 1, y + 1, w - 3, h - 3, colorB );
        drawBevel( g, x + 2, y + 2, w - 4, h - 4, colorC );
    }

    private static boolean checkScreen( Screen screen ) {
        FrameLoop loop = FrameLoop.getInstance();
        // True when the frame loop's last sub-state matches the given screen.
        return loop.matches(loop.getLastSubState(), screen);
    }

    // a[0] == 1 negates the result, a[1] selects the checked value and the following entries give an inclusive range.
    private boolean evaluateCondition( int[] a ) {
        boolean ret = true;
        try {
            long value = 0;
            // rangeStart is where the range starts. Cases that take a parameter from a[2] move it to 3, and
            // cases that take two parameters move it to 4.
            int rangeStart = 2;
            switch ( a[ 1 ] ) {
                // Case 0 is always false before negation, so {1, 0} is always true.
                case 0: ret = false; break;
                case 1:
                    value = slotData.longValues[ 0 ];
                    break;
                case 2:
                    ret = isSlotFilled( a[ 2 ] );
                    rangeStart = 3;
                    break;
                case 3:
                    // One is added to the stored value before the range check, so a stored 4 is
                    // compared as 5.
                    value = 1 + slotData.values[ 0 ];
                    break;
                case 4:
                    value = slotData.values[ 1 ];
                    break;
                case 5:
                    ret = slotData.values[ 2 ] == a[ 2 ];
                    rangeStart = 3;
                    break;
                case 6:
                    // Stored seconds are compared as whole hours. Example: 7199 gives 1 and 7200
                    // gives 2.
                    value = slotData.values[ 3 ] / 3600;
                    break;
                case 9: {
                    value = 0;
                    for( int i = 0; i < tileMap.objects.size(); i++ ) {
                        GridCell cell = (GridCell)tileMap.objects.elementAt( i );
                        if( cell.getTile().lockedArea == -1 ) {
                            Plot p = cell.getType();
                            if( p != null && cell.getTile().lockedArea == -1 && ( p.flags & 0x80000 ) != 0 && ( p.flags & 0x200000 ) == 0 && ( p.flags & 0x8000 ) != 0 ) {
                                value = value + 1;
                            }
                        }
                    }
                    break;
                }
                case 10: {
                    Equipment item = equipment[ a[ 2 ] ];
                    value = equipmentCounts[item.index];
                    // With no range entries, the condition is simply "count above zero". Otherwise
                    // the range at a[3] decides.
                    if( 3 >= a.length ) {
                        ret = value > 0;
                    }
                    rangeStart = 3;
                    break;
                }
                case 12: value = tileMap.typeCounts[ a[ 2 ] ]; rangeStart = 3; break;
                case 13: value = slotData.values[ 17 ]; break;
                case 14: value = slotData.values[ 18 ]; break;
                case 15: value = countStaff(); break;
                case 16: {
                    value = 0;
                    for( int i = 0; i < plots.length; i++ ) {
                        if( plots[ i ] != null && plots[ i ].built == 1 )
                            value++;
                    }
                    break;
                }


                case 17: {
                    value = 0;
                    for( int i = 0; i < equipment.length; i++ ) {
                        if( equipment[ i ].usageCount == 1 )
                            value++;
                    }
                    break;
                }

                case 19: ret = slotData.longValues[ 0 ] <= a[ 2 ]; rangeStart = 3; break;
                case 20: ret = slotData.values[ 17 ] <= a[ 2 ]; rangeStart = 3; break;
                case 21: ret = slotData.values[ 18 ] <= a[ 2 ]; rangeStart = 3; break;
                case 22: ret = plots[ a[ 2 ] ].built == 1; rangeStart = 3; break;
                case 23: ret = equipment[ a[ 2 ] ].usageCount == 1; rangeStart = 3; break;
                case 24: ret = villagers[ a[ 2 ] ].working == 1; rangeStart = 3; break;
                case 26: {
                    value = 0;
                    for( int i = 0; i < tileMap.markers.size(); i++ ) {
                        FarmPlot plot =(FarmPlot) tileMap.markers.elementAt( i );
                        if( plot.player != null && plot.cell.lockedArea == -1 )
                            value = value + 1;
                    }
                    break;
                }
                case 27: {
                    int cropType = a[ 2 ];
                    value = tileMap.typeCounts[ cropType ];

                    // typeCounts is only a quick check. When it is nonzero, the value is recounted
                    // from cells of that type on open land (lockedArea -1).
                    if( value > 0 ) {
                        value = 0;

                        for( int i = 0; i < tileMap.objects.size(); i++ ) {
                            GridCell cell = (GridCell)tileMap.objects.elementAt( i );
                            if( cell.getTypeId() == cropType && cell.getTile().lockedArea == -1 )
                                value = value + 1;
                        }
                    }
                    rangeStart = 3;
                    break;
                }
                case 28: {
                    value = slotData.longValues[ 4 ];
                    break;
                }

                case 29: {
                    value = 0;
                    for( int i = 0; i < tileMap.markers.size(); i++ ) {
                        FarmPlot plot =(FarmPlot) tileMap.markers.elementAt( i );
                        if( plot.player != null && plot.cell.lockedArea == -1 ) {
                            int blight = plot.spoiled;
                            if( blight > value )
                                value = blight;
                        }
                    }
                    break;
                }

                case 30: value = slotData.values[ 21 ]; break;
                case 32: value = selectedRow; break;
                case 33: value = selectedMonth; break;


                case 34: value = villagers[ a[ 2 ] ].yearCount; rangeStart = 3; break;
                case 36: {
                    value = slotData.values[ 23 ];
                    break;
                }

                case 37: {
                    for( int i = 0; i < visitors.size(); i++ ) {
                        if( ((UnitController) visitors.elementAt( i )).state == 3 )
                            value++;
                    }
                    break;
                }

                case 38: {
                    for( int i = 0; i < events.length; i++ ) {
                        if( events[ i ] != null && events[ i ].state == 2 )
                            value++;
                    }
                    break;
                }

                case 39: {
                    Player player = players[ a[ 2 ] ];
                    int stage = findIndex( player, player.totalResources() );
                    // Stage is compared against a[3] directly. value stays 0 here, so any range from
                    // a[4] is checked against 0.
                    rangeStart = 4;
                    ret = stage >= a[ 3 ];
                    break;
                }

                case 40: {
                    value = 0;
                    for( int i = 0; i < players.length; i++ ) {
                        if( players[ i ] != null && players[ i ].active == 1 )
                            value++;
                    }
                    break;
                }

                case 41: {
                    value = 0;
                    for( int i = 0; i < villagers.length; i++ ) {
                        if( villagers[ i ] != null && villagers[ i ].working == 1 && villagers[ i ].hasFlag( 8 ) )
                            value++;
                    }
                    break;
                }

                case 42: {
                    ret = crops[ a[ 2 ] ].stage != -1;
                    rangeStart = 3;
                    break;
                }

                case 43: {
                    Player player = players[ a[ 2 ] ];
                    int stage = findIndex( player, player.totalResources() );
                    rangeStart = 4;
                    ret = stage >= a[ 3 ];
                    break;
                }

                case 44: value = slotData.values[ 26 ]; break;
                case 45: {
                    for( int i = 0; i < visitors.size(); i++ ) {
                        UnitController controller = (UnitController) visitors.elementAt( i );
                        // Only controllers in state 0 count. value starts at 0, so the result is 0
                        // when none match.
                        if( controller.state == 0 && controller.getSpeed() > value )
                            value = controller.getSpeed();
                    }
                    break;
                }

                case 46: {
                    for( int i = 0; i < visitors.size(); i++ ) {
                        UnitController controller = (UnitController) visitors.elementAt( i );
                        if( controller.state == 0 && controller.getStrength() > value )
                            value = controller.getStrength();
                    }
                    break;
                }

                case 47: {
                    for( int i = 0; i < visitors.size(); i++ ) {
                        UnitController controller = (UnitController) visitors.elementAt( i );
                        if( controller.state == 0 && controller.getStamina() > value )
                            value = controller.getStamina();
                    }
                    break;
                }

                case 48: {
                    ret = events[ a[ 2 ] ].state == 2;
                    rangeStart = 3;
                    break;
                }

                case 49: {
                    value = stages[ a[ 2 ] ].timesHeld;
                    rangeStart = 3;
                    break;
                }

                case 50: {
                    int rank = missions[ a[ 2 ] ].progress;
                    rangeStart = 4;
                    ret = rank <= a[ 3 ];
                    break;
                }

                case 51: {
                    for( int i = 0; i < tileMap.markers.size(); i++ ) {
                        FarmPlot plot =(FarmPlot) tileMap.markers.elementAt( i );
                        if( plot.cell.lockedArea == -1 ) {
                            int quality = plot.player != null ? plot.player.rateQuality() : 0;
                            if( quality > value )
                                value = quality;
                        }
                    }

                    // The unit levels are used only when no owned plot reported a level above 0.
                    if( value == 0 ) {
                        for( int i = 0; i < players.length; i++ ) {
                            if( players[ i ] != null ) {
                                int quality = players[ i ].rateQuality();
                                if( quality > value )
                                    value = quality;
                            }
                        }
                    }
                    break;
                }

                case 52: {
                    value = history[ 1 ][ 0 ][ 0 ];
                    break;
                }

                case 53: {
                    value = history[ 1 ][ 0 ][ 6 ];
                    break;
                }

                case 54: {
                    value = slotData.longValues[ 0 ];
                    break;
                }

                case 55: {
                    ret = slotData.values[ 28 ] > a[ 2 ];
                    rangeStart = 3;
                    break;
                }

                case 56: {
                    value = achievements[ a[ 2 ] ].rank;
                    rangeStart = 3;
                    break;
                }

                case 57: {
                    value = slotData.values[ 31 ];
                    break;
                }

                case 58: {
                    ret = facilities[ a[ 2 ] ].operatingState == 3;
                    rangeStart = 3;
                    break;
                }

                case 59: {
                    ret = BitUtil.isSet( slotData.values[ 6 ], 8 );
                    break;
                }

                case 60: {
                    ret = players[ a[ 2 ] ].active == 1;
                    rangeStart = 3;
                    break;
                }

                case 61: {
                    value = countEmptyCells();
                    break;
                }

                case 62: {
                    value = players[ a[ 2 ] ].totalStatScore();
                    rangeStart = 3;
                    break;
                }

                case 63: {
                    value = 0;
                    for( int i = 0; i < triggers.length; i++ ) {
                        if( triggers[ i ] != null ) {
                            Trigger trigger = triggers[ i ];
                            if( trigger.hasFlag( 16 ) && ( trigger ).phase == 1 )
                                value++;
                        }
                    }
                    break;
                }
            }

            // A case that left ret true with no range entries passes without looking at value. Case
            // numbers without a branch leave ret true and value at 0.
            if( ret ) {
				if( rangeStart < a.length ) {
					ret = ( value >= a[ rangeStart ] ) && ( a.length <= ( rangeStart + 1 ) || value <= a[ rangeStart + 1 ] );
				}
			}
            // Negation runs after the range check, so it inverts the whole result.
            if( a[0] == 1 )
				ret = !ret;
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return ret;
    }

    // Splits the text at "&" and parses each part into its own row.
    public static int[][] parseIntTable( String text ) {
        String[] parts = StringUtil.split( text, "&", true );
        int[][] table = new int[ parts.length ][];
        for ( int i = 0; i < table.length; i++ ) {
            table[ i ] = parseIntList( parts[ i ] );
        }
        return table;
    }

    public static int random( int max ) {
        // nextInt can be negative and % keeps the sign, so the result ranges from -(max-1) to
        // max-1. A max of 0 throws ArithmeticException.
        return random.nextInt() % max;
    }

    public static int min( int a, int b ) {
        return a <= b ? a : b;
    }

    public static int computeChance( Player player ) {
        // The divisor is 6 minus the index of the four summed stats. Index 0 gives 99/6+1 = 17,
        // index 3 gives 33+1 = 34, and index 5 gives 100. An index of 6 divides by zero.
        return 99 / ( 6 - findIndex( player, player.getResourceLevel( 0 ) + player.getResourceLevel( 1 ) + player.getResourceLevel( 2 ) + player.getResourceLevel( 3 ) ) ) + 1;
    }

    public static int unitTypeCode( Unit unit ) {
        return unit == null ? -1 : unit.baseHp == 2 ? 107 : unit.baseHp == 0 ? 113 : 101;
    }

    public static void drawHatch( Graphics g, int x, int y, int x2, int y2, int color ) {
        g.setColor( color );
        // Draws a slanted line every 3 pixels, starting at x and stopping before x2. Only the
        // local copy of x advances.
        for ( ; x < x2; x += 3 ) {
            g.drawLine( x, y, x + 1, y2 );
        }
    }

    private void drawBox( Graphics g, int x, int y, int w, int h, int colorA, int colorB, int colorC, int colorD, int colorE ) {
        drawPanel( g, x, y, w, h, colorA, colorB, colorC, colorD, colorE );
    }

    private static byte[] toBytes( int[] a ) throws IOException {
        // Dense format: a length prefix followed by every entry as a 4-byte int, including zero
        // and negative values. Example: {7, 9} gives 12 bytes. This is not the format readIntArray
        // expects.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeInt( out, a.length );
        for ( int i = 0; i < a.length; i++ ) {
            StreamUtil.writeInt( out, a[ i ] );
        }
        byte[] bytes = out.toByteArray();
        out.close();
        return bytes;
    }

    // Reads what writeSparseArray wrote; the result has one entry per equipment.
    private int[] readIntArray( InputStream in ) throws IOException {
        int count = StreamUtil.readInt( in );
        int[] a;
        if ( count == -1 ) {
            a = null;
        } else {
            // Sized by equipment.length, not by anything in the stream. Entries that were not written
            // stay 0, which matches the writer skipping non-positive values.
            a = new int[ equipment.length ];
            for ( int i = 0; i < count; i++ ) {
                // The index byte is used as a signed Java byte, so only indices 0 to 127 land in
                // their own slot.
                a[ StreamUtil.readBytes( in, 1 )[ 0 ] ] = StreamUtil.readShort( in );
            }
        }
        return a;
    }

    // Five layers, outermost first: four filled rectangles, each one pixel further in, then an outline.
    private static void drawPanel( Graphics g, int x, int y, int w, int h, int colorA, int colorB, int colorC, int colorD, int colorE ) {
        drawWithColor( g, x, y, w - 1, h - 1, colorA );
        drawWithColor( g, x + 1, y + 1, w - 3, h - 3, colorB );
        drawWithColor( g, x + 2, y + 2, w - 5, h - 5, colorC );
        drawWithColor( g, x + 3, y + 3, w - 7, h - 7, colorD );
        drawBevel( g, x + 4, y + 4, w - 8, h - 8, colorE );
    }





    /**
     * Walks the frame loop from the end so that removing a screen does not shift entries still to
     * be visited. Every screen of type 4 must be an EventForm. The method always returns
     * true.
     */
    public static boolean clearCancelledTasks() {
        FrameLoop loop = FrameLoop.getInstance();
        for (int i = loop.getCount() - 1; i >= 0; i--) {
            Screen entry = loop.getScreen(i);
            if (entry.getType() == 4) {
                EventForm form = (EventForm) entry;
                if (form.isCancelled())
                    loop.remove(form);
            }
        }
        return true;
    }

    public static boolean isDisabled() {
        return false;
    }

    public static float arcHeight(int n) {
        // This is 8.89 per step minus 0.89 times the n-th triangular number. n=1 gives 8, n=9 and
        // n=10 both give the peak of 40, and n=19 gives about 0. From n=20 on the value is
        // negative and is clamped to 0, as it is for any negative n.
        float value = 8.888889F * n + -0.8888889F * n * (n + 1) / 2.0F;
        return !(value < 0.0F) ? value : 0.0F;
    }

    public final Vector visibleItems() {
        int index = 0;
        Vector result = new Vector();
        for (int i = 0; i < equipment.length; i++)
            if (equipment[i] != null && (equipment[i]).usageCount == 1)
                result.addElement(new Integer(i));
        // Bubble sort by id that swaps only when strictly greater, so equal keys keep their
        // slot order. The sort runs before the flag-128 filter, which removes entries without
        // reordering the rest.
        for (int i = 0; i < result.size() - 1; i++)
            for (int j = result.size() - 1; j > i; j--)
                if (equipment[((Integer) result
                        .elementAt(j - 1)).intValue()].id > equipment[((Integer) result
                                .elementAt(j)).intValue()].id) {
                    Object obj = result.elementAt(j);
                    result.setElementAt(result.elementAt(j - 1), j);
                    result.setElementAt(obj, j - 1);
                }
        for (int i = result.size() - 1; i >= 0; i--) {
            Integer idx = (Integer) result.elementAt(i);
            if (!equipment[idx.intValue()].hasFlag(128))
                result.removeElementAt(i);
        }
        // The owned items from collectItems are appended as a separate block, not merged into the
        // order above. Both parts hold Integer indices into equipment.
        Vector group = collectItems(67109136);
        while (index < group.size()) {
            result.addElement(group.elementAt(index));
            index++;
        }
        return result;
    }

    // Reads (index, value) pairs into an array sized like the unit table; a count of -1 means none.
    private int[] readSparse(InputStream in) throws IOException {
        int size = StreamUtil.readInt(in);
        int[] result = (size != (-1))
                ? (new int[(this.units).length])
                : null;
        for (int i = 0; i < size; i++) {
            // The index is one signed byte, so only slots 0 to 127 can be addressed. Slots that
            // are never named stay 0.
            int idx = StreamUtil.readBytes(in, 1)[0];
            result[idx] = StreamUtil.readShort(in);
        }
        return result;
    }

    public static int identity(int x) {
        return x;
    }

    private void setFundsRecord(long funds) {
        saveRecord.longValues[2] = funds;
    }

    public static int clampMin(int a, int b) {
        return a < b ? a : b;
    }

    public static void drawWithColor(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static int countLimit(Player player) {
        // 9 for a player with a record key, 99 for one whose key is -1.
        return player.recordKey != -1 ? 9 : 99;
    }

    public static void drawBevel(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }


    private static int[][] readMatrix(InputStream in) throws IOException {
        int rows = StreamUtil.readInt(in);
        int[][] result = (rows != (-1))
                ? (new int[rows][])
                : null;
        // Each row carries its own count, so rows may differ in length.
        for (int i = 0; i < rows; i++) {
            int cols = StreamUtil.readInt(in);
            result[i] = (new int[cols]);
            for (int j = 0; j < cols; j++)
                result[i][j] = StreamUtil.readShort(in);
        }
        return result;
    }

    /**
     * One step in mapX moves 30 right and 15 down, and one step in mapY moves 30 left and 15 down,
     * so (1,1) lands at (0,30).
     */
    public static int offsetX(int mapX, int mapY) {
        return mapX * 30 - mapY * 30;
    }

    public static int offsetY(int mapX, int mapY) {
        return mapY * 15 + mapX * 15;
    }

    public static String defaultMessage() {
        String msg = TextUtil.convert("通信を許可し電波状況\nを確認して下さい");
        // A non-null override from Assets replaces the resolved text.
        msg = Downloader.getOverride() != null ? Downloader.getOverride() : msg;
        return msg;
    }

    /**
     * The cap depends on classGroup: 85 for 1, 100 for 2 and 75 for anything else. The threshold
     * is 2497 divided by (33 - characterLevel), with the divisor floored at 1, so levels 32 and up
     * share threshold 2497.
     */
    public static int computeLevel(int characterLevel, int progress, int classGroup) {
        int cap = 75;
        if (classGroup == 1) {
            cap = 85;
        } else if (classGroup == 2) {
            cap = 100;
        }
        int divisor = 33 - characterLevel;
        int threshold = 2497 / (divisor > 0 ? divisor : 1);
        if (threshold == 0)
            return cap;
        if (progress >= threshold)
            return cap;
        // Example: characterLevel 8 gives threshold 2497/25 = 99, progress 50 gives fraction 50,
        // and classGroup 1 makes base 60. Progress at or beyond the threshold has already returned
        // the cap.
        int fraction = 100 * progress / threshold;
        int base = classGroup * 10 + fraction;
        if (base >= cap) {
            base = cap;
        } else if (characterLevel < 4) {
            base += 35;
            if (base >= cap)
                base = cap;
        } else if (characterLevel < 6) {
            base += 15;
            if (base >= cap)
                base = cap;
        }
        // The result is never below 20. Every cap is at least 75, so the floor never exceeds the
        // cap.
        return (base >= 20) ? base : 20;
    }

    public static void noOp() {
    }

    /**
     * Same shape as computeLevel, but with 2997 as numerator and a single +30 bonus only below
     * characterLevel 2. For example, characterLevel 3 gives threshold 2997/30 = 99.
     */
    public static int computeLevelAlt(int characterLevel, int progress, int classGroup) {
        int cap = 75;
        if (classGroup == 1) {
            cap = 85;
        } else if (classGroup == 2) {
            cap = 100;
        }
        int divisor = 33 - characterLevel;
        int threshold = 2997 / (divisor > 0 ? divisor : 1);
        if (threshold == 0)
            return cap;
        if (progress >= threshold)
            return cap;
        int fraction = 100 * progress / threshold;
        int base = classGroup * 10 + fraction;
        if (base >= cap) {
            base = cap;
        } else if (characterLevel < 2) {
            base += 30;
            if (base >= cap)
                base = cap;
        }
        return (base >= 20) ? base : 20;
    }

    /**
     * rank maps -1 to -1 and everything else to 0, so the result is false only when a is -1 and b
     * is not.
     */
    public static boolean compareRank(int a, int b) {
        return rank(a) >= rank(b);
    }



    private static int rank(int value) {
        return value != (-1) ? 0 : (-1);
    }

    // Owned item indices sorted by their order key, keeping only those with the given flags (-1 keeps all).
    private Vector collectItems(int typeMask) {
        int outer = 0;
        Vector result = new Vector();
        // equipmentCounts and equipment are indexed alike. Every index with a positive cost needs a
        // non-null actor, since the sort and the filter read equipment[i] without checks. Ties in
        // id keep index order.
        for (int i = 0; i < equipmentCounts.length; i++)
            if (equipmentCounts[i] > 0)
                result.addElement(new Integer(i));
        while (outer < result.size() - 1) {
            for (int j = result.size() - 1; j > outer; j--)
                if (equipment[((Integer) result
                        .elementAt(j - 1)).intValue()].id > equipment[((Integer) result
                                .elementAt(j)).intValue()].id) {
                    Object obj = result.elementAt(j);
                    result.setElementAt(result.elementAt(j - 1), j);
                    result.setElementAt(obj, j - 1);
                }
            outer++;
        }
        for (int j = result.size() - 1; j >= 0; j--) {
            Integer idx = (Integer) result.elementAt(j);
            if (typeMask != (-1) && !equipment[idx.intValue()].hasFlag(typeMask))
                result.removeElementAt(j);
        }
        return result;
    }

    public final Vector itemsLow() {
        return collectItems(64);
    }

    public final Vector itemsLowAlt() {
        return collectItems(64);
    }

    public final Vector itemsMid() {
        return collectItems(272);
    }

    public final Vector itemsHigh() {
        return collectItems((1024 * 4096));
    }

    public final Vector itemsTop() {
        // 67109136 is 0x4000110: the 0x110 bits used by itemsMid plus bit 0x4000000.
        return collectItems(67109136);
    }

    private void fillRow(int row, int value) {
        for (int i = 0; i < monthlyStats[row].length; i++)
            monthlyStats[row][i] = value;
    }

    public static int phaseOf(int month) {
        // Month 2 starts phase 0: months 2-4 give 0, 5-7 give 1, 8-10 give 2, and 11, 12 and 1
        // give 3. Adding 12 keeps the remainder non-negative for months down to -10.
        return (month - 2 + 12) % 12 / 3;
    }

    public final int phase() {
        // Same mapping as phaseOf, applied to slotData.values[1].
        return ((12 + slotData.values[1] - 2) % 12) / 3;
    }

    public final Vector visibleExtras() {
        Vector result = new Vector();
        for (int i = 0; i < itemEntries.length; i++)
            if (itemEntries[i] != null && taskLastRun[itemEntries[i].value] != 0)
                result.addElement(itemEntries[i]);
        return result;
    }

    public final Vector visibleMarkers() {
        Vector result = new Vector();
        for (int i = 0; i < equipment.length; i++)
            if (equipment[i] != null && (equipment[i]).usageCount == 1
                    && equipment[i].hasFlag(0x2000000))
                result.addElement(equipment[i]);
        return result;
    }

    public final int currentLevel() {
        return getWeather(slotData.values[1], slotData.values[2]);
    }

    /**
     * The base is slotData.values[24]. Grid objects count only when their tile's lockedArea is -1, and
     * null unit slots are skipped.
     */
    public final int totalPoints() {
        int index = 0;
        int sum = 0;
        for (int i = 0; i < tileMap.objects.size(); i++) {
            GridCell cell = (GridCell) tileMap.objects.elementAt(i);
            if ((cell.getTile()).lockedArea == -1)
                sum += cell.computePower();
        }
        for (; index < players.length; index++)
            if (players[index] != null)
                sum += players[index].rateQuality();
        return slotData.values[24] + sum;
    }

    /** The farm's wealth in money, which the wealth ranking (mission type 2) measures against sums of money: its funds. */
    public final long getWealth() {
        return slotData.longValues[0];
    }

    public final int pendingPoints() {
        int total = 0;
        for (int i = 0; i < tileMap.objects.size(); i++) {
            GridCell cell = (GridCell) tileMap.objects.elementAt(i);
            if (!cell.isBuilding()) {
                Cell tile = cell.getTile();
                // The terrain must be the very same object as the cell's type (reference
                // comparison). Buildings never count.
                if (tile.lockedArea == -1 && tile.getTerrain() == cell.getType())
                    total += cell.computeYield();
            }
        }
        return total;
    }

    /**
     * Only controllers with mode 0 and bit 512 clear are counted. Integer division truncates, so
     * strengths 3 and 4 average to 3. With no qualifying controller the result is 0.
     */
    public final int averageStrength() {
        int count = 0;
        int sum = 0;
        for (int i = 0; i < visitors.size(); i++) {
            UnitController unit = (UnitController) visitors.elementAt(i);
            if (((unit).mode == 0) && !BitUtil.isSet(unit.statusFlags, 512)) {
                count++;
                sum += unit.getStrength();
            }
        }
        return count != 0 ? (sum / count) : 0;
    }

    /**
     * Same filter and truncation as averageStrength, applied to agility.
     */
    public final int averageAgility() {
        int count = 0;
        int sum = 0;
        for (int i = 0; i < visitors.size(); i++) {
            UnitController unit = (UnitController) visitors.elementAt(i);
            if (((unit).mode == 0) && !BitUtil.isSet(unit.statusFlags, 512)) {
                count++;
                sum += unit.getAgility();
            }
        }
        return count != 0 ? (sum / count) : 0;
    }

    /**
     * Same filter and truncation as averageStrength, applied to intellect.
     */
    public final int averageIntellect() {
        int count = 0;
        int sum = 0;
        for (int i = 0; i < visitors.size(); i++) {
            UnitController unit = (UnitController) visitors.elementAt(i);
            if (((unit).mode == 0) && !BitUtil.isSet(unit.statusFlags, 512)) {
                count++;
                sum += unit.getIntellect();
            }
        }
        return count != 0 ? (sum / count) : 0;
    }

    /**
     * Returns null when no controller has mode 0.
     */
    public final UnitController firstActiveController() {
        for (int i = 0; i < visitors.size(); i++) {
            UnitController unit = (UnitController) visitors.elementAt(i);
            if ((unit).mode == 0)
                return unit;
        }
        return null;
    }

    public final Vector readyVillagers() {
        Vector result = new Vector();
        for (int i = 0; i < villagers.length; i++)
            if (villagers[i] != null && (villagers[i]).working == 1
                    && (villagers[i]).hasFlag(8))
                result.addElement(villagers[i]);
        return result;
    }

    public final Vector finishedVillagers() {
        Vector result = new Vector();
        for (int i = 0; i < villagers.length; i++)
            if (villagers[i] != null && (villagers[i]).working == 1
                    && (villagers[i]).stage == 3)
                result.addElement(villagers[i]);
        return result;
    }

    public final Vector activeVillagers() {
        Vector result = new Vector();
        for (int i = 0; i < villagers.length; i++) {
            Villager ch = villagers[i];
            if (ch != null && ch.working == 1 && ch.hasFlag(8))
                result.addElement(ch);
        }
        return result;
    }

    /**
     * A villager is kept only if no controller with mode 0 holds it as its stats. k is 1 when the
     * scan finds no such controller.
     */
    public final Vector idleVillagers() {
        int k;
        Vector result = new Vector();
        for (int i = 0; i < villagers.length; i++)
            if (villagers[i] != null && (villagers[i]).working == 1
                    && (villagers[i]).hasFlag(4)
                    && (villagers[i]).stage != 5) {
                Villager ch = villagers[i];
                for (int j = 0;; j++) {
                    if (j >= visitors.size()) {
                        k = 1;
                        break;
                    }
                    UnitController owner = (UnitController) visitors.elementAt(j);
                    if ((owner).mode == 0 && ch == owner.getStats()) {
                        k = 0;
                        break;
                    }
                }
                if (k != 0)
                    result.addElement(ch);
            }
        return result;
    }

    /**
     * Like idleVillagers but for stage 5. Only the first villager in array order for each groupKey is
     * kept.
     */
    public final Vector uniqueVillagers() {
        int k;
        Vector result = new Vector();
        for (int i = 0; i < villagers.length; i++)
            if (villagers[i] != null && (villagers[i]).working == 1
                    && (villagers[i]).hasFlag(4)
                    && (villagers[i]).stage == 5) {
                Villager ch = villagers[i];
                for (int j = 0;; j++) {
                    if (j >= visitors.size()) {
                        k = 1;
                        break;
                    }
                    UnitController owner = (UnitController) visitors.elementAt(j);
                    if ((owner).mode == 0 && ch == owner.getStats()) {
                        k = 0;
                        break;
                    }
                }
                if (k != 0) {
                    for (int j = 0; j < result.size(); j++)
                        if (((Villager) result
                                .elementAt(j)).cost == ch.cost) {
                            k = 0;
                            break;
                        }
                }
                if (k != 0)
                    result.addElement(ch);
            }
        return result;
    }

    /**
     * Returns the shared static cachedList, which is cleared on every call, so a list held from an
     * earlier call changes too. cachedList must be assigned before the first call.
     */
    public final Vector connectedLinks() {
        cachedList.removeAllElements();
        for (int i = 0; i < tileMap.objects.size(); i++) {
            GridCell cell = (GridCell) tileMap.objects.elementAt(i);
            Plot data = cell.getType();
            if (data != null && data.rate == 19 && !BitUtil.isSet(cell.flags, 4))
                cachedList.addElement(cell);
        }
        return cachedList;
    }

    public final Vector reachableLinks() {
        Vector result = new Vector();
        for (int i = 0; i < tileMap.objects.size(); i++) {
            GridCell cell = (GridCell) tileMap.objects.elementAt(i);
            Plot data = cell.getType();
            // A cell counts only if its plot type has a nonzero entry in typeCounts and its tile's
            // lockedArea is -1.
            if (data != null && tileMap.typeCounts[data
                    .index] != 0 && (cell.getTile()).lockedArea == -1)
                result.addElement(cell);
        }
        return result;
    }

    public final void waterPlots() {
        for (int i = 0; i < tileMap.markers.size(); i++) {
            FarmPlot plot = (FarmPlot) tileMap.markers.elementAt(i);
            // Plots past stages 0 and 1 get water set to the midpoint of waterLow and waterHigh. The
            // halved difference truncates toward zero, so 10 and 15 give 12.
            if (plot.stage != 0 && plot.stage != 1) {
                plot.water =
                        plot.player.waterLow
                                + (plot.player.waterHigh - plot.player.waterLow) / 2;
                queueWaterEffect(plot.cell.screenX, plot.cell.screenY);
            }
        }
    }

    public final int countEmptyCells() {
        int count = 0;
        for (int i = 0; i < tileMap.tiles.length; i++)
            for (int j = 0; j < (tileMap.tiles[i]).length; j++) {
                Cell tile = (tileMap.tiles[i][j]);
                // The null test comes first because the rate tests read from the terrain.
                if (tile.getTerrain() != null
                        && tile.getTerrain().rate != 20
                        && tile.getTerrain().rate != 0
                        && tile.lockedArea == -1)
                    count++;
            }
        return count;
    }

    public final int countPendingLinks() {
        int count = 0;
        for (int i = 0; i < tileMap.markers.size(); i++)
            if (((FarmPlot) tileMap.markers.elementAt(i)).cell
                    .lockedArea == -1)
                count++;
        return count;
    }

    /**
     * Returns the largest queuePosition among controllers standing on (tileX, tileY), or -1 when
     * none qualifies. The excluded controller, controllers off the map (tileX -1) and the
     * occupant's second crop are skipped.
     */
    public final int findTopQueuePosition(int tileX, int tileY, UnitController exclude) {
        GridCell unitCell;
        UnitController secondUnit;
        GridCell cell = tileMap.tiles[tileY][tileX].getUnit();
        if (cell != null) {
            FarmPlot occupant = cell.getOccupant();
            // The second crop is excluded only when the occupant's crop type has a record key.
            secondUnit = (occupant != null && occupant.player.recordKey != (-1))
                    ? occupant.homeWorker
                    : null;
        } else
            secondUnit = null;
        int max = -1;
        for (int i = 0; i < visitors.size(); i++) {
            UnitController unit = (UnitController) visitors.elementAt(i);
            if ((unit).tileX == (-1) || unit == exclude
                    || (unit).tileX != tileX
                    || (unit).tileY != tileY
                    || (secondUnit != null && secondUnit == unit))
                continue;
            unitCell = tileMap.tiles[(unit).tileY][(unit)
                    .tileX].getUnit();
            // Only a strictly larger value replaces max, so on a tie the first controller found
            // wins.
            if (((cell == null || cell != unitCell) && (tileX != (unit)
                    .tileX || tileY != (unit).tileY)) || max >= (unit).queuePosition)
                continue;
            max = unit.queuePosition;
        }
        return max;
    }

    /**
     * Keeps the largest currentValue among matching plots rather than a total. With no match, or
     * only non-positive values, the result is 0.
     */
    public final int maxPlotValue(Player cropType, int kind) {
        int best = 0;
        for (int i = 0; i < tileMap.markers.size(); i++) {
            FarmPlot plot = (FarmPlot) tileMap.markers.elementAt(i);
            if ((plot.cell).lockedArea != -1 || plot.player != cropType)
                continue;
            int value = plot.currentValue(kind);
            if (value <= best)
                continue;
            best = value;
        }
        return best;
    }



    /**
     * Draws at most two message rows and returns the smallest top y used. The result starts at
     * 240, so it is never above 240 and never below baseY minus the tallest row height.
     */
    public final int drawRows(Graphics g, int baseY, int x, int width) {
        int count = this.logs.size() < 2 ? this.logs.size() : 2;
        int[] heights = new int[count];
        Object[] previous = null;

        // 各行の高さ（state[5] == 1 の行は出入りで伸縮する）
        for (int row = 0; row < count; row++) {
            Object[] entry = (Object[]) this.logs.elementAt(row);
            // A later row is measured only when the row before it has put itself in previous.
            // Otherwise its height stays 0 and the drawing loop skips it.
            if (row > 0 && previous == null) {
                continue;
            }
            int[] state = (int[]) entry[1];
            if (state[4] <= 0) {
                int height = 21;
                int tick = state[0];
                int end = state[2] + 16;
                // Rows with state[5] == 1 grow over the first 8 ticks and shrink over the last 8
                // before state[2] + 16. For example, tick 4 gives 4*21/8 = 10, and tick state[2] +
                // 16 gives 1*21/8 = 2. All other rows stay at 21.
                if (state[5] == 1) {
                    if (tick <= 8) {
                        height = tick * 21 / 8;
                    } else if (tick >= end - 8 + 1) {
                        height = (end - tick + 1) * 21 / 8;
                    }

                    // Until tick passes state[2] + 8, previous is left unchanged, so the next row
                    // is not drawn yet. A row with state[5] != 1 never lets the next row through.
                    if (tick <= state[2] + 8) {
                        entry = previous;
                    }
                } else {
                    entry = previous;
                }

                heights[row] = height;
                previous = entry;
            }
        }

        int top = 240;

        for (int row = 0; row < this.logs.size() && row < 2; row++) {
            // Each row is placed from baseY, not stacked on the row before it.
            int y = baseY - heights[row];
            if (y < top) {
                top = y;
            }

            Object[] entry = (Object[]) this.logs.elementAt(row);
            int[] state = (int[]) entry[1];
            if (state[4] <= 0) {
                int type = state[1];
                TextBox text = (TextBox) entry[0];
                if (heights[row] > 0) {
                    this.sprites.draw(g, x + 0, y, 20, 1);
                    drawRow(g, x + 30, y, this.sprites.parts[20], width - 30 - 4);
                    this.sprites.draw(g, x + width - 5, y, 20, 3);
                    if (type == 4) {
                        UnitController controller = findController(state[6]);
                        g.clipRect(x + 0, y + 2, width, 18.0F);
                        controller.render(g, x + 11, y + 20, 40, 0);
                        g.resetClip();
                    } else if (type == 5) {
                        this.villagers[state[6]].drawCard(g, x + 11, y + 20);
                        g.setColor(colorDarkGray);
                        g.drawString(TextStyle.parse("10,,+1"), TextUtil.convert("満足Lv"), x + 28, y + 6);
                        this.sprites.parts[123].draw(g, x + 68 - (Lang.isJapanese() ? 0 : 10), y + 4 - this.animTick / 8 % 2, this.sprites.images, 0);
                        g.drawString(TextStyle.parse("10,,+1"), TextUtil.convert("施設利用料"), x + 108, y + 6);
                        // The prefix and suffix map to digit frames by code minus 48: '<' gives
                        // frame 12 and '@' gives frame 16.
                        this.drawLabeledNumber(g, 21, LESS_THAN, 2L, AT_SIGN, x + width - 66 - (Lang.isJapanese() ? 0 : 15), y + 7, 1);
                        this.sprites.parts[123].draw(g, x + width - 36 - (Lang.isJapanese() ? 0 : 15), y + 4 - this.animTick / 8 % 2, this.sprites.images, 0);
                        // Types 5 and 6 draw their own text, so they skip text.draw below.
                        continue;
                    } else if (type == 0) {
                        g.clipRect(x + 0, y + 2, width, 18.0F);
                        this.sprites.parts[95].draw(g, x + 11, y + 30, this.sprites.images, 0);
                        g.resetClip();
                    } else if (type == 6) {
                        g.clipRect(x + 0, y + 2, width, 18.0F);
                        this.sprites.parts[95].draw(g, x + 11, y + 30, this.sprites.images, 0);
                        g.resetClip();
                        // Type 6 text must hold at least two tab-separated columns. The first
                        // fills the count in the sentence and the second is drawn right-aligned.
                        String[] columns = ralrarex.android.util.StringUtil.split(text.getText(), "\t", true);
                        TextBox.drawText(TextStyle.parse("10,,+1"), g, ralrarex.android.util.StringUtil.format(TextUtil.convert("先月の出荷は<co=0,0,255><0>個</co>"), columns[0]), x + 28, y + 6, Graphics.rgb(103, 100, 100), 1);
                        TextBox.drawText(TextStyle.parse("10,,+1"), g, columns[1], x + width - 6, y + 6, Graphics.rgb(103, 100, 100), 4);
                        continue;
                    }

                    text.draw(g, x + 28, y + 6);
                }
            }
        }

        return top;
    }

    public final int drawNumber(Graphics g, int font, long value, int x, int y) {
        return this.drawLabeledNumber(g, font, "", value, "", x, y, 1);
    }

    public final int drawNumber(Graphics g, int font, long value, int x, int y, int anchor) {
        return this.drawLabeledNumber(g, font, "", value, "", x, y, anchor);
    }

    /**
     * Draws a sign cell, the digits, then the suffix, in fixed-width cells taken from the font's
     * frame metrics. The width always reserves one sign cell. Frame 13 is the sign for negative
     * values and frame 12 for the rest. Each is drawn, and x advanced, only if the font has that
     * frame. Returns x just past the last cell.
     */
    public final int drawNumberWithSuffix(Graphics g, int font, long value, String suffix, int x, int y, int anchor) {
        int[] metrics = this.digitSprites.parts[font].getPart(0, 0);
        int charWidth = metrics[4];
        int charHeight = metrics[5];
        boolean negative = value < 0L;
        if (value < 0L) {
            value *= -1L;
        }

        long divisor = 1L;
        long digits = 1L;
        long rest = value;
        // Counts digits and the place value of the leading digit. For example, 305 gives digits 3
        // and divisor 100, which draws 3, 0, 5. A value of 0 still draws one digit.
        while (rest / 10L > 0L) {
            rest /= 10L;
            divisor = 10L * divisor;
            digits = 1L + digits;
        }

        long totalWidth = (suffix.length() + digits + 1L) * (charWidth + 0) - 0L;
        // Anchor bits: 2 centres and 4 right-aligns horizontally. 32 centres and 64 bottom-aligns
        // vertically. With neither bit, x and y are the left and top edges.
        if ((anchor & 2) != 0) {
            x = (int) (x - totalWidth / 2L);
        } else if ((anchor & 4) != 0) {
            x = (int) (x - totalWidth);
        }

        if ((anchor & 32) != 0) {
            y -= charHeight / 2;
        } else if ((anchor & 64) != 0) {
            y -= charHeight;
        }

        // 符号のコマ（負なら13、それ以外は12）
        if (negative) {
            if (13 < this.digitSprites.parts[font].getFrameCount()) {
                this.digitSprites.parts[font].draw(g, x, y, this.digitSprites.images, 13);
                x = charWidth + 0 + x;
            }
        } else if (12 < this.digitSprites.parts[font].getFrameCount()) {
            this.digitSprites.parts[font].draw(g, x, y, this.digitSprites.images, 12);
            x = charWidth + 0 + x;
        }

        for (int i = 0; i < digits; i++) {
            this.digitSprites.parts[font].draw(g, x, y, this.digitSprites.images, (int) (value / divisor));
            value %= divisor;
            divisor /= 10L;
            x += charWidth + 0;
        }

        // Suffix characters map to frames by code minus 48, so '0' to '9' draw digits 0 to 9. A
        // space leaves an empty cell but still advances x.
        for (int i = 0; i < suffix.length(); i++) {
            char c = suffix.charAt(i);
            if (c != ' ') {
                this.digitSprites.parts[font].draw(g, x, y, this.digitSprites.images, c - 48);
            }

            x = charWidth + 0 + x;
        }

        return x;
    }

    /**
     * Draws every character as a digit frame (code minus 48). Unlike the number methods, this
     * returns the total width, not the end x.
     */
    public final int drawText(Graphics g, int font, String text, int x, int y, int anchor) {
        int[] metrics = this.digitSprites.parts[font].getPart(0, 0);
        int charWidth = metrics[4];
        int charHeight = metrics[5];
        int totalWidth = text.length() * (charWidth + 0) + 0;
        int drawX = (anchor & 2) != 0 ? x - totalWidth / 2 : (anchor & 4) != 0 ? x - totalWidth : x;

        if ((anchor & 32) != 0) {
            y -= charHeight / 2;
        } else if ((anchor & 64) != 0) {
            y -= charHeight;
        }

        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c != ' ') {
                this.digitSprites.parts[font].draw(g, drawX, y, this.digitSprites.images, c - 48);
            }

            i++;
            drawX += charWidth + 0;
        }

        return totalWidth;
    }

    /**
     * Order is prefix, sign, digits, suffix. A sign cell is counted only for negative values, and
     * it is drawn with frame 13 only when the font has more than 13 frames. Non-negative values
     * get no sign cell here, unlike drawNumberWithSuffix. Returns x just past the last cell.
     */
    public final int drawLabeledNumber(Graphics g, int font, String prefix, long value, String suffix, int x, int y, int anchor) {
        int[] metrics = this.digitSprites.parts[font].getPart(0, 0);
        int charWidth = metrics[4];
        int charHeight = metrics[5];
        boolean negative;
        if (value < 0L) {
            negative = true;
        } else {
            negative = false;
        }
        if (value < 0L) {
            value *= -1L;
        }

        long divisor = 1L;
        long digits = 1L;
        long rest = value;
        while (rest / 10L > 0L) {
            rest /= 10L;
            divisor = 10L * divisor;
            digits = 1L + digits;
        }

        long length = prefix.length() + digits + suffix.length();
        long totalWidth = (negative ? length + 1L : length) * (charWidth + 0) - 0L;
        int drawX = (anchor & 2) != 0 ? (int) (x - totalWidth / 2L) : (anchor & 4) != 0 ? (int) (x - totalWidth) : x;

        if ((anchor & 32) != 0) {
            y -= charHeight / 2;
        } else if ((anchor & 64) != 0) {
            y -= charHeight;
        }

        int i = 0;
        while (i < prefix.length()) {
            char c = prefix.charAt(i);
            if (c != ' ') {
                this.digitSprites.parts[font].draw(g, drawX, y, this.digitSprites.images, c - 48);
            }

            i++;
            drawX += charWidth + 0;
        }

        if (negative && this.digitSprites.parts[font].getFrameCount() > 13) {
            this.digitSprites.parts[font].draw(g, drawX, y, this.digitSprites.images, 13);
            drawX += charWidth + 0;
        }

        for (int digit = 0; digit < digits; digit++) {
            this.digitSprites.parts[font].draw(g, drawX, y, this.digitSprites.images, (int) (value / divisor));
            value %= divisor;
            divisor /= 10L;
            drawX += charWidth + 0;
        }

        int j = 0;
        while (j < suffix.length()) {
            char c = suffix.charAt(j);
            if (c != ' ') {
                this.digitSprites.parts[font].draw(g, drawX, y, this.digitSprites.images, c - 48);
            }

            j++;
            drawX += charWidth + 0;
        }

        return drawX;
    }

    public final int drawLabeledNumberDefault(Graphics g, String prefix, long value, String suffix, int x, int y) {
        return this.drawLabeledNumber(g, 21, prefix, value, suffix, x, y, 1);
    }

    /**
     * A source of -1 skips the history entry. Returns the new total.
     */
    public final long addGold(long amount, int source) {
        if (source != -1) {
            addToMatrix(0, source, amount);
        }

        this.slotData.longValues[0] = clampLong(this.slotData.longValues[0] + amount, Long.MIN_VALUE, Long.MAX_VALUE);
        // While slotData.values[13] is 0, a total above getFundsRecord() hands the funds record
        // slotData.names[0] and the new total.
        if (this.slotData.values[13] == 0 && this.slotData.longValues[0] > getFundsRecord()) {
            this.saveRecord.names[1] = this.slotData.names[0];
            setFundsRecord(this.slotData.longValues[0]);
        }

        return this.slotData.longValues[0];
    }

    public final Plot findPlotFor(Player player) {
        int id = player.index;
        for (int i = 0; i < this.plots.length; ++i) {
            if (this.plots[i] != null && this.plots[i].buildingId == id) {
                return this.plots[i];
            }
        }

        return null;
    }

    public final EventForm startTask(int taskIndex, String name, int[] args) {
        EventForm form = null;
        // An index out of range returns null and changes no counters.
        if (taskIndex >= 0 && this.tables.length > taskIndex) {
            if (name == null) {
                name = this.slotData.names[0];
            }

            Table table = this.tables[taskIndex];
            this.taskRunCounts[taskIndex] = min(this.taskRunCounts[taskIndex] + 1, Integer.MAX_VALUE);
            // Packs values[0] into the high 16 bits and values[1] into the low 16 bits. For
            // example, 3 and 5 give 0x30005 = 196613. values[1] must stay below 65536 or it mixes
            // into the high half.
            this.taskLastRun[taskIndex] = this.slotData.values[0] << 16 | this.slotData.values[1];
            this.taskNames[taskIndex] = name;
            form = this.runChain(table.primary, name, args, 0);
        }

        return form;
    }

    public final EventForm runEvent(int[] event) {
        return executeEvent(event, false, null, null);
    }

    /**
     * Runs events from index in order. The chain stops either at the first event that opens a
     * screen, leaving a continuation on that screen, or at opcode 5. A null list returns null.
     */
    public final EventForm runChain(int[][] events, String name, int[] args, int index) {
        if (events == null) {
            return null;
        }

        EventForm form = null;

        while (index < events.length) {
            int[] event = events[index];
            switch (event[0]) {
                // Opcode 5 suspends the chain. A record that resumes at index + 1 is appended to
                // pending, with event[2] as linkedIndex when present. Reaching this case means no
                // earlier event opened a form, so the result is null.
                case 5: {
                    // 続きは記録に積んで後から実行する
                    PlotRecord record = new PlotRecord(findOwner(events), index + 1, event[1], this.slotData.values[8], name, args);
                    if (2 < event.length) {
                        record.linkedIndex = event[2];
                    }

                    this.pending.addElement(record);
                    return form;
                }
                default:
                    form = executeEvent(event, true, name, args);
                    // If more events follow, they resume from index + 1 through the record on the
                    // form. A form from the last event is returned as is.
                    if (form != null && index + 1 < events.length) {
                        form.continuation = new PlotRecord(findOwner(events), index + 1, 0, this.slotData.values[8], name, args);
                        return form;
                    }

                    index++;
                    continue;
            }
        }

        return form;
    }

    /**
     * Collects placed objects with flag 32768, without flag 1048576, with their type enabled and
     * tile state -1, and with any footprint cell inside one of the areas.
     */
    public final Vector collectTargets(int skip, int[][][] areas) {
        Vector found = new Vector();
        for (int i = 0; i < this.tileMap.objects.size(); ++i) {
            GridCell cell = (GridCell) this.tileMap.objects.elementAt(i);
            Plot type = cell.getType();
            if (type != null && type.hasFlag(32768) && !type.hasFlag(1048576) && this.tileMap.typeCounts[type.index] != 0 && cell.getTile().lockedArea == -1) {
                boolean hit = false;

                for (int row = 0; row < type.grid.length; ++row) {
                    for (int col = 0; col < type.grid[row].length; ++col) {
                        // The footprint extends left and up from posX, posY.
                        if (findArea(areas, cell.posX - col, cell.posY - row) != null) {
                            hit = true;
                            break;
                        }
                    }
                }

                if (hit) {
                    found.addElement(cell);
                }
            }
        }

        // 収容量の大きい順に並べる
        Vector sorted = new Vector();
        for (int i = 0; i < found.size(); ++i) {
            GridCell cell = (GridCell) found.elementAt(i);
            int capacity = cell.getPower() + cell.getYield();
            boolean inserted = false;

            for (int j = 0; j < sorted.size(); ++j) {
                GridCell other = (GridCell) sorted.elementAt(j);
                int otherCapacity = other.getPower();
                if (capacity > other.getYield() + otherCapacity) {
                    sorted.insertElementAt(cell, j);
                    inserted = true;
                    break;
                }
            }

            if (!inserted) {
                sorted.addElement(cell);
            }
        }

        int removed = 0;

        // Drops the skip largest entries. A skip at or beyond the size leaves the list empty.
        while (removed < skip && removed < sorted.size()) {
            sorted.removeElementAt(0);
            ++removed;
        }

        return sorted;
    }

    public final Vector findEntrants(Crop crop) {
        Vector found = new Vector();
        int k;
        boolean listed;
        // Category 5 is all or nothing. Every unit listed in stageDays must be active and not yet
        // flagged for this crop, or the result is emptied. A unit listed twice is added twice.
        if (crop.category == 5) {
            for (int i = 0; i < crop.stageDays.length; ++i) {
                Player player = this.players[crop.stageDays[i]];
                if (player.active == 1 && player.contestsWon[crop.index] == 0) {
                    k = 0;

                    while (true) {
                        if (k < crop.stageDays.length) {
                            if (crop.stageDays[k] != player.index) {
                                ++k;
                                continue;
                            }

                            listed = true;
                        } else {
                            listed = false;
                        }

                        if (listed) {
                            found.addElement(player);
                        }
                        break;
                    }
                }
            }

            if (found.size() != crop.stageDays.length) {
                found.removeAllElements();
            }
        } else {
            for (int i = 0; i < this.players.length; ++i) {
                if (this.players[i] != null && this.players[i].active == 1) {
                    boolean matches = false;
                    // Flag pairs checked: crop 2 with unit 64, crop 4 with unit 128, crop 8 with
                    // unit 32.
                    if (crop.hasFlag(2) && this.players[i].hasFlag(64)) {
                        matches = true;
                    } else if (crop.hasFlag(4) && this.players[i].hasFlag(128)) {
                        matches = true;
                    } else if (crop.hasFlag(8) && this.players[i].hasFlag(32)) {
                        matches = true;
                    }

                    if (matches) {
                        // Whenever the crop has flag 8, recordKey must be 0, 1 or 2, even if the
                        // match came from another pair.
                        if (crop.hasFlag(8)) {
                            if (this.players[i].recordKey == 2 || this.players[i].recordKey == 1 || this.players[i].recordKey == 0) {
                                matches = true;
                            } else {
                                matches = false;
                            }
                        }

                        if (matches && this.players[i].contestsWon[crop.index] == 0) {
                            found.addElement(this.players[i]);
                        }
                    }
                }
            }
        }

        return found;
    }

    /**
     * Returns cells only for equipment with flag 128. Any other unlockLevel than 0, 1 or 2 gives
     * an empty list.
     */
    public final Vector collectArea(Equipment item, int x, int y) {
        Vector area = new Vector();
        if (item.hasFlag(128)) {
            if (item.unlockLevel == 0) {
                // Level 0 is a square of radius unlockCount clipped to the map. For example, 1
                // gives 3x3 cells.
                int[] square = getClampedRect(x, y, item.unlockCount);

                for (int row = square[1]; row <= square[3]; ++row) {
                    for (int col = square[0]; col <= square[2]; ++col) {
                        area.addElement(this.tileMap.tiles[row][col]);
                    }
                }
            } else if (item.unlockLevel == 1) {
                // Level 1 is a cross: the centre first, then at each distance the cells below,
                // above, right and left, skipping those off the map.
                area.addElement(this.tileMap.tiles[y][x]);

                for (int i = 0; i < item.unlockCount; ++i) {
                    int distance = i + 1;
                    if (this.tileMap.isValidCoord(x, y + distance)) {
                        area.addElement(this.tileMap.tiles[y + distance][x]);
                    }

                    if (this.tileMap.isValidCoord(x, y - distance)) {
                        area.addElement(this.tileMap.tiles[y - distance][x]);
                    }

                    if (this.tileMap.isValidCoord(x + distance, y)) {
                        area.addElement(this.tileMap.tiles[y][x + distance]);
                    }

                    if (this.tileMap.isValidCoord(x - distance, y)) {
                        area.addElement(this.tileMap.tiles[y][x - distance]);
                    }
                }
            } else if (item.unlockLevel == 2) {
                // Level 2 is a square of radius unlockCount - 1 plus the four tips at distance
                // unlockCount. For example, 2 gives 9 + 4 = 13 cells, with none repeated.
                int[] square = getClampedRect(x, y, item.unlockCount - 1);

                for (int row = square[1]; row <= square[3]; ++row) {
                    for (int col = square[0]; col <= square[2]; ++col) {
                        area.addElement(this.tileMap.tiles[row][col]);
                    }
                }

                int distance = item.unlockCount;
                if (this.tileMap.isValidCoord(x, y + distance)) {
                    area.addElement(this.tileMap.tiles[y + distance][x]);
                }

                if (this.tileMap.isValidCoord(x, y - distance)) {
                    area.addElement(this.tileMap.tiles[y - distance][x]);
                }

                if (this.tileMap.isValidCoord(x + distance, y)) {
                    area.addElement(this.tileMap.tiles[y][x + distance]);
                }

                if (this.tileMap.isValidCoord(x - distance, y)) {
                    area.addElement(this.tileMap.tiles[y][x - distance]);
                }
            }
        }

        return area;
    }

    /**
     * A dialog narrower than 240 plus twice its padding is drawn into an offscreen bitmap that
     * wide. Otherwise target is returned unchanged. Must be paired with endOffscreen, which copies
     * the result back.
     */
    public final Graphics beginOffscreen(Graphics target) {
        this.overlayGraphics = null;
        Dialog dialog = Dialog.getInstance();
        int padding = dialog.getPadding();
        if (dialog.getWidth() < padding * 2 + 240) {
            this.overlayGraphics = target;
            int width = padding * 2 + 240;
            int height = dialog.getHeight();
            if (this.workImage == null || this.workImage.getWidth() < width || this.workImage.getHeight() < height) {
                int oldWidth;
                int oldHeight;
                if (this.workImage != null) {
                    oldWidth = this.workImage.getWidth();
                    oldHeight = this.workImage.getHeight();
                    this.workImage.dispose();
                    this.workGraphics.dispose();
                } else {
                    oldHeight = 0;
                    oldWidth = 0;
                }

                // The buffer only grows, never shrinks. Each side is the larger of old and needed.
                // For example, padding 10 needs a 260-wide buffer.
                this.workImage = ralrarex.android.ui.Image.create(width <= oldWidth ? oldWidth : width, height <= oldHeight ? oldHeight : height, Bitmap.Config.ARGB_8888);
                this.workGraphics = this.workImage.getGraphics();
            }

            this.workImage.getNativeImage().eraseColor(Color.argb(0, 0, 0, 0));
            renderer.prepare(this.workGraphics);
            // Colour and translation are copied so callers draw with the same coordinates as on
            // target.
            this.workGraphics.setColor(target.getColor());
            this.workGraphics.setTranslate(target.getTranslateX(), target.getTranslateY());
            target = this.workGraphics;
        }

        return target;
    }

    public final Graphics endOffscreen(Graphics g, int height) {
        if (this.overlayGraphics != null) {
            Dialog dialog = Dialog.getInstance();
            int padding = dialog.getPadding();
            int sourceX = padding - this.overlayGraphics.getTranslateX();
            // Copies back only the bottom height rows of the dialog.
            this.overlayGraphics.drawRegion(this.workImage, sourceX, dialog.getHeight() - height, dialog.getWidth() - padding * 2, height, sourceX + g.getTranslateX(), dialog.getHeight() - height + g.getTranslateY(), padding * 2 + 240 - padding * 2, height);
            g = this.overlayGraphics;
            // Cleared so a second call without beginOffscreen returns g unchanged.
            this.overlayGraphics = null;
        }

        return g;
    }

    public final ralrarex.android.util.IndexedList collectRegion(int x, int y, int range, Plot type) {
        ralrarex.android.util.IndexedList found = new ralrarex.android.util.IndexedList();
        if (type == null) {
            clipBounds[0] = x - range;
            clipBounds[1] = y - range;
            clipBounds[2] = x + range;
            clipBounds[3] = y + range;
            if (clipBounds[0] < this.tileMap.minX) {
                clipBounds[0] = this.tileMap.minX;
            }

            if (clipBounds[1] < this.tileMap.minY) {
                clipBounds[1] = this.tileMap.minY;
            }

            if (clipBounds[2] > this.tileMap.maxX) {
                clipBounds[2] = this.tileMap.maxX;
            }

            if (clipBounds[3] > this.tileMap.maxY) {
                clipBounds[3] = this.tileMap.maxY;
            }
        } else {
            // With a type, the region widens left and up by its footprint minus one. This catches
            // objects whose footprint extends back over x, y.
            clipBounds[0] = x - (type.getCols() - 1) - range;
            clipBounds[1] = y - (type.getRows() - 1) - range;
            clipBounds[2] = x + range;
            clipBounds[3] = y + range;
            if (clipBounds[0] < this.tileMap.minX) {
                clipBounds[0] = this.tileMap.minX;
            }

            if (clipBounds[1] < this.tileMap.minY) {
                clipBounds[1] = this.tileMap.minY;
            }

            if (clipBounds[2] > this.tileMap.maxX) {
                clipBounds[2] = this.tileMap.maxX;
            }

            if (clipBounds[3] > this.tileMap.maxY) {
                clipBounds[3] = this.tileMap.maxY;
            }
        }

        for (int row = clipBounds[1]; row <= clipBounds[3]; ++row) {
            for (int col = clipBounds[0]; col <= clipBounds[2]; ++col) {
                GridCell cell = this.tileMap.tiles[row][col].getUnit();
                // An object covering several cells is listed once.
                if (cell != null && !found.contains(cell)) {
                    found.add(cell);
                }
            }
        }

        return found;
    }

    /**
     * Format: a set count, then for each set its length followed by that many ints.
     */
    public final ralrarex.android.util.IndexedList readIntSets(InputStream stream) throws IOException {
        ralrarex.android.util.IndexedList sets = new ralrarex.android.util.IndexedList();
        int count = ralrarex.android.util.StreamUtil.readInt(stream);

        for (int i = 0; i < count; ++i) {
            int[] values = new int[ralrarex.android.util.StreamUtil.readInt(stream)];

            for (int j = 0; j < values.length; ++j) {
                values[j] = ralrarex.android.util.StreamUtil.readInt(stream);
            }

            // Over 1000 sets, every set is still read so the stream stays in step. None are kept,
            // the result is empty, and resetOnLoad is set.
            if (count > 1000) {
                this.resetOnLoad = true;
            } else {
                sets.add(values);
            }
        }

        return sets;
    }

    public final void addCommand(int source, int sortKey, int subFrame, int x, int y) {
        // Fills the fourth argument with 79 and the last with -1.
        this.addCommand(0, source, sortKey, 79, subFrame, x, y, -1);
    }

    public final void addCommand(int type, int source, int sortKey, int frame, int subFrame, int x, int y) {
        addRecord(0, type, source, sortKey, frame, subFrame, x, y, 0, -1, 255);
    }

    public final void addCommand(int type, int source, int sortKey, int frame, int subFrame, int x, int y, int effect) {
        addRecord(0, type, source, sortKey, frame, subFrame, x, y, 0, effect, 255);
    }

    public final void addCommand(int fromTileX, int fromTileY, int toTileX, int toTileY, int kind, int frame, int hasTarget, int delaySeconds, int delay) {
        // Each command is stored as an int array that starts with 20, 0, followed by the nine
        // arguments.
        this.drawList.addElement(new int[]{20, 0, fromTileX, fromTileY, toTileX, toTileY, kind, frame, hasTarget, delaySeconds, delay});
    }

    /**
     * Looks cell x, y up in a search result of TileMap.computeReachable, indexed [y][x] with the
     * step cost in [0]. Returns the cell's record when the search reached it, or null while its
     * cost is still Integer.MAX_VALUE.
     */
    private static int[] findArea(int[][][] reach, int x, int y) {
        int[] cell = reach[y][x];
        return cell[0] != Integer.MAX_VALUE ? cell : null;
    }

    /**
     * The route in a TileMap search result to goalX, goalY: the tiles {x, y} after the start up to
     * the goal, found by following each cell's previous tile ([4], [5]) back from the goal. Null
     * when the search did not reach the goal; empty when the goal is the start.
     */
    public static int[][] buildPath(int[][][] reach, int goalX, int goalY) {
        if (findArea(reach, goalX, goalY) == null) {
            return null;
        }
        int length = 0;
        for (int[] cell = reach[goalY][goalX]; cell[4] != -1; cell = reach[cell[5]][cell[4]]) {
            length++;
        }
        int[][] path = new int[length][];
        int[] cell = reach[goalY][goalX];
        for (int i = length - 1; i >= 0; i--) {
            path[i] = new int[] {cell[2], cell[3]};
            cell = reach[cell[5]][cell[4]];
        }
        return path;
    }



    public final void addRecord(int layer, int type, int source, int sortKey, int frame, int subFrame, int x, int y, int flags, int effect, int alpha) {
        int[][] table = records[layer];
        int row = recordCounts[layer];
        int[][] arr;
        // Rows are preallocated, and recordCounts[layer] is the next free row, so the table grows
        // only when that index reaches its length.
        if (table.length <= row) {
            // the table is full: grow it by 100 rows
            arr = new int[table.length + 100][];
            for (int index = 0; index < table.length; ++index) {
                arr[index] = table[index];
            }
            for (int index = table.length; index < arr.length; ++index) {
                arr[index] = new int[10];
            }
            records[layer] = arr;
        } else {
            arr = table;
        }

        // The row is overwritten in place, so every one of its ten slots is set on each call.
        int[] cmd = arr[row];
        cmd[0] = type;
        cmd[1] = source;
        cmd[2] = sortKey;
        cmd[3] = frame;
        cmd[4] = subFrame;
        cmd[5] = x;
        cmd[6] = y;
        cmd[7] = flags;
        cmd[8] = effect;
        cmd[9] = alpha;
        ++recordCounts[layer];
    }

    public final void loadGame(int slot, String name) throws IOException {
        try {
            currentSlot = slot;
            saveRecord.values[10] = slot;
            // The current record is saved before slotData is replaced with a fresh one built
            // from the base defaults.
            save();
            this.slotData = new SaveData(EMPTY_SQUADS, BASE_LAYOUT, BASE_TIMERS, BASE_LABELS, BASE_BLOCKS);
            this.slotData.names[0] = name;
            this.slotData.values[3] = 41400;
            resetAll();
            initFields();
            // These arrays are sized only after resetAll and initFields, from the tables present
            // at that point.
            taskRunCounts = new int[tables.length];
            taskLastRun = new int[tables.length];
            taskNames = new String[tables.length];
            logs.removeAllElements();
            pending = new Vector();
            takenRequests = new Vector();
            plotMaxCounts = new int[plots.length];

            for (int index = 0; index < plots.length; ++index) {
                if (plots[index] != null && plots[index].baseValue > 0) {
                    plotMaxCounts[index] = plots[index].baseValue;
                }
            }

            equipmentCounts = new int[equipment.length];

            for (int index = 0; index < equipment.length; ++index) {
                Equipment item = this.equipment[index];
                if (item != null && item.amount > 0) {
                    equipmentCounts[index] = item.amount;
                }
            }

            baseCounts = new int[units.length];

            for (int index = 0; index < units.length; ++index) {
                Unit unit = units[index];
                if (unit != null && unit.amount > 0) {
                    baseCounts[index] = unit.amount;
                }
            }

            history = new long[2][2][7];
            tileMap = new TileMap(false);
            ResourcePack pack = null;
            Archive archive = null;
            try {
                pack = ResourcePack.open(1);
                archive = new Archive(pack.get(10));
                tileMap.parseLayout(new String(archive.read("map00.map")));
            } finally {
                if (archive != null) {
                    archive.close();
                }
                if (pack != null) {
                    ResourcePack.release();
                }
            }
            tileMap.refreshAll();
            tileMap.refreshLayout();
            tileMap.checkExpansionAvailable();
            // Updates stay suppressed while every plot is refreshed and are switched back on once
            // the whole pass is done.
            tileMap.batchUpdate = true;
            for (int index = 0; index < tileMap.objects.size(); ++index) {
                ((GridCell) tileMap.objects.elementAt(index)).propagate(false, false, true, true);
            }
            tileMap.batchUpdate = false;
            // Both queues are cleared again after map setup, so the game starts empty whatever
            // that setup added.
            logs.removeAllElements();
            drawList.removeAllElements();
            // The funds record only moves forward: stored funds no more than getFundsRecord() are
            // ignored.
            if (slotData.longValues[0] > getFundsRecord()) {
                saveRecord.names[1] = slotData.names[0];
                setFundsRecord(slotData.longValues[0]);
            }

            for (int index = 0; index < plots.length; ++index) {
                if (plots[index] != null) {
                    plots[index].changed = false;
                }
            }

            Vector freeCells = new Vector();
            for (int index = 0; index < tileMap.objects.size(); ++index) {
                GridCell cell = (GridCell) tileMap.objects.elementAt(index);
                if (cell.getType().rate == 16) {
                    freeCells.addElement(cell);
                }
            }

            visitors = new Vector();
            for (int index = 0; index < villagers.length; ++index) {
                if (villagers[index] != null && villagers[index].hasFlag(2)) {
                    UnitController vehicle = new UnitController(0, index);
                    visitors.addElement(vehicle);
                    // Each vehicle type flagged 2 takes the first remaining type-16 cell, so there
                    // must be at least as many such cells as flagged types.
                    GridCell cell = (GridCell) freeCells.elementAt(0);
                    freeCells.removeElementAt(0);
                    vehicle.homeCell = cell;
                    cell.setAttachment(vehicle);
                    int[] pos = toScreenPosOffset(cell.posX, cell.posY);
                    vehicle.screenX = pos[0];
                    vehicle.screenY = pos[1];
                    vehicle.setMode(0);
                    vehicle.refreshState();
                    // These are overwritten for every placed vehicle, so they end up holding the
                    // position of the last one.
                    slotData.values[4] = pos[0];
                    slotData.values[5] = pos[1];
                }
            }

            // The staff on hand from the first day come to work.
            Vector staff = idleVillagers();
            for (int index = 0; index < staff.size(); ++index) {
                hire((Villager) staff.elementAt(index));
            }

            // The flag is raised only for the plot setup loop and lowered right after it.
            FarmPlot.frozen = true;
            int count = 0;
            for (int index = 0; index < tileMap.markers.size(); ++index) {
                FarmPlot farmPlot = (FarmPlot) tileMap.markers.elementAt(index);
                if (farmPlot.cell.lockedArea == -1) {
                    farmPlot.setStage(4);
                    farmPlot.advanceState(1);
                    farmPlot.advanceState(1);
                    farmPlot.cell.stageMark = 2;
                    farmPlot.ticks = 500;
                    // Plots on open land are staggered: even-numbered ones advance twice and mark 2,
                    // odd-numbered ones advance a third time and mark 3.
                    if (count % 2 == 1) {
                        farmPlot.advanceState(1);
                        farmPlot.cell.stageMark = 3;
                    }
                    ++count;
                }
            }
            FarmPlot.frozen = false;
            scoreTable = new ScoreTable();
            scoreTable.addScore(1, 250);
            savedTaskNames = new Vector();

            if (saveRecord.blocks[0].length > 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(saveRecord.blocks[0]);

                // Block 0 holds (index, value) short pairs, 4 bytes each, with at most one pair
                // per actor.
                for (int entry = 0; entry < equipment.length && in.available() > 0; ++entry) {
                    short index = StreamUtil.readShort(in);
                    short value = StreamUtil.readShort(in);
                    if (equipment[index] != null) {
                        equipmentCounts[index] = value;
                    }
                }

                in.close();
            }

            if (saveRecord.blocks[1].length > 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(saveRecord.blocks[1]);

                for (int entry = 0; entry < plots.length && in.available() > 0; ++entry) {
                    short index = StreamUtil.readShort(in);
                    short value = StreamUtil.readShort(in);
                    if (plots[index] != null) {
                        // Block 1 holds (index, value) short pairs that are added to the base
                        // value set from baseValue above, so the base must be filled in before
                        // this block is read.
                        plotMaxCounts[index] = value + plotMaxCounts[index];
                    }
                }

                in.close();
            }

            if (saveRecord.blocks[2].length > 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(saveRecord.blocks[2]);

                for (int entry = 0; entry < plots.length && in.available() > 0; ++entry) {
                    short index = StreamUtil.readShort(in);
                    short value = StreamUtil.readShort(in);
                    if (plots[index] != null) {
                        plots[index].workers = value;
                    }
                }

                in.close();
            }

            if (saveRecord.blocks[9].length > 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(saveRecord.blocks[9]);

                // Block 9 holds one int per score slot and is read in slot order, stopping at the
                // end of the table or of the data.
                for (int entry = 0; entry < scoreTable.scores.length && in.available() > 0; ++entry) {
                    int value = StreamUtil.readInt(in);
                    scoreTable.addScore(entry, value);

                    if (scoreTable.scores[entry] < 0) {
                        scoreTable.scores[entry] *= -1;
                    }
                }

                in.close();
            } else if (saveRecord.blocks[3].length > 0 && saveRecord.blocks[9].length == 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(saveRecord.blocks[3]);

                for (int entry = 0; entry < scoreTable.scores.length && in.available() > 0; ++entry) {
                    short value = StreamUtil.readShort(in);
                    scoreTable.addScore(entry, value);

                    // A score that comes out negative is flipped positive, and one still under
                    // 30000 is then replaced with 30000 plus randomBelow(2000).
                    if (scoreTable.scores[entry] < 0) {
                        scoreTable.scores[entry] *= -1;

                        if (scoreTable.scores[entry] < 30000) {
                            scoreTable.scores[entry] = randomBelow(2000) + 30000;
                        }
                    }
                }

                in.close();
            }

            if (saveRecord.blocks[4].length > 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(saveRecord.blocks[4]);

                // Block 4 is a plain list of actor indexes to mark as owned.
                for (int entry = 0; entry < equipment.length && in.available() > 0; ++entry) {
                    short index = StreamUtil.readShort(in);
                    if (equipment[index] != null) {
                        equipment[index].isUnlocked = true;
                        equipment[index].markUsed();
                    }
                }

                in.close();
            }

            if (saveRecord.blocks[6].length > 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(saveRecord.blocks[6]);

                // Block 6 lists enemy indexes that start in phase 1.
                for (int entry = 0; entry < triggers.length && in.available() > 0; ++entry) {
                    short index = StreamUtil.readShort(in);
                    if (triggers[index] != null) {
                        triggers[index].setPhase(1);
                    }
                }

                in.close();
            }

            if (saveRecord.blocks[7].length > 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(saveRecord.blocks[7]);
                // The count is a signed byte, so at most 127 entries are read, and each entry is a
                // type id followed by target x and y shorts.
                byte numUnits = StreamUtil.readByte(in);

                for (int entry = 0; entry < numUnits && in.available() > 0; ++entry) {
                    short typeId = StreamUtil.readShort(in);
                    short targetX = StreamUtil.readShort(in);
                    short targetY = StreamUtil.readShort(in);

                    // Every vehicle whose type id matches gets the target, not just the first one.
                    for (int index = 0; index < visitors.size(); ++index) {
                        UnitController vehicle = (UnitController) visitors.elementAt(index);
                        if (vehicle.getVillager().index == typeId) {
                            vehicle.tileX = targetX;
                            vehicle.tileY = targetY;
                        }
                    }
                }

                in.close();
            }

            if (saveRecord.blocks[8].length > 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(saveRecord.blocks[8]);
                // Each entry is seven shorts (14 bytes): index, waterLevel, fertilizerLevel,
                // seedLevel, toolLevel, money and energy.
                byte numUnits = StreamUtil.readByte(in);

                for (int entry = 0; entry < numUnits && in.available() > 0; ++entry) {
                    short index = StreamUtil.readShort(in);
                    short waterLevel = StreamUtil.readShort(in);
                    short fertilizerLevel = StreamUtil.readShort(in);
                    short seedLevel = StreamUtil.readShort(in);
                    short toolLevel = StreamUtil.readShort(in);
                    short money = StreamUtil.readShort(in);
                    short energy = StreamUtil.readShort(in);
                    Player player = players[index];
                    player.waterLevel = waterLevel;
                    player.fertilizerLevel = fertilizerLevel;
                    player.seedLevel = seedLevel;
                    player.toolLevel = toolLevel;
                    player.money = money;
                    player.energy = energy;
                    // Bonuses are cleared so that only the loaded base stats apply.
                    player.waterSpent = 0;
                    player.fertilizerSpent = 0;
                    player.seedSpent = 0;
                    player.toolSpent = 0;
                    player.cashSpent = 0;
                    player.energySpent = 0;
                }

                in.close();
            }

            // The carry-over from ints[12] is applied only when the save has a block 0.
            if (saveRecord.blocks[0].length > 0) {
                this.slotData.values[17] += saveRecord.values[12];
            }

            initRotation();
            this.slotData.values[10] = 0;
            IApplication application = IApplication.getInstance();
            // Either side at 480 pixels or less counts as small; for example, 800x480 is small and
            // 800x600 is not.
            if (application.getWidth() <= 480 || application.getHeight() <= 480) {
                this.slotData.values[10] = 1;
            }

            renderer.setSmallScreen(this.slotData.values[10] == 1);
        } catch (Throwable thrown) {
            // passes on checked exceptions that this method does not declare
            throw rethrow$(thrown);
        }
    }

    public final void addMessage(int id, String message, int x, int y) {
        TextBox box;
        (box = new TextBox()).setColor(Graphics.rgb(103, 100, 100));
        // The smaller font size is used only when TextUtil reports that it is not enabled.
        if (!Lang.isJapanese()) {
            box.setFontSize(10);
        }

        box.setText(message);
        box.layout();
        // Each queue entry is {text box, seven-int parameter array, null}, with the id second and
        // the x and y at positions 4 and 6.
        this.logs.addElement(new Object[]{box, new int[] {-1, id, 44, -1, x, 1, y}, null});
    }



    // Restores the given save slot from its stored chunks and repairs the map state that depends on them.
    public final void loadSlot(int slot, boolean full) throws IOException {
        // Only the most recent chunk stream is kept in is, so the outer handler can close at most
        // that one. Earlier streams are closed as each step finishes.
        ByteArrayInputStream is = null;
        progressStep = 0;
        try {
            // progressStep marks how far the load got before a throw. The values are not unique: 300
            // is set both after plotMaxCounts and after takenRequests, and 270 and 350 are overwritten at
            // once.
            progressStep = 10;
            currentSlot = slot;
            // The new slot index is written into saveRecord before save runs, so it already holds
            // the slot being opened.
            saveRecord.values[10] = slot;
            save();
            progressStep = 20;
            logs.removeAllElements();
            // The record id is recordOffset plus the slot. For example, a full load of slot 2 reads
            // record 5, and any other load of slot 2 reads record 3.
            int recordOffset = full ? 3 : 1;
            progressStep = 25;
            RecordStore rs = RecordStore.open(0);
            try {
                byte[] data = RecordStore.read(0, recordOffset + currentSlot);
                slotData = new SaveData(EMPTY_SQUADS, BASE_LAYOUT, BASE_TIMERS, BASE_LABELS, BASE_BLOCKS);
                slotData.load(data);
                progressStep = 30;
            } catch (Throwable t) {
                // the store is only closed when reading the slot itself fails
                if (rs != null) {
                    RecordStore.close();
                }
                throw t;
            }
            tileMap = new TileMap(false);
            progressStep = 40;
            // resetAll and initFields run before any chunk is applied. Entries a chunk does not
            // reach keep the values they set.
            resetAll();
            initFields();
            progressStep = 50;
            savedTaskNames = new Vector();
            // Chunk 26 may be empty. Then savedTaskNames stays a new empty Vector.
            if (slotData.blocks[26].length > 0) {
                is = new ByteArrayInputStream(slotData.blocks[26]);
                int nameCount = StreamUtil.readInt(is);
                for (int i = 0; i < nameCount; ++i) {
                    String taskName = StreamUtil.readString(is);
                    savedTaskNames.addElement(taskName);
                }
                is.close();
                // Each chunk is set to null once it has been read. After this load, code reading
                // slotData.blocks sees null for it.
                slotData.blocks[26] = null;
            }
            progressStep = 60;
            is = new ByteArrayInputStream(slotData.blocks[0]);
            // The available() guard stops early when the chunk holds fewer records than the array.
            // Later villagers keep their reset state.
            for (int i = 0; i < villagers.length && is.available() > 0; ++i) {
                if (villagers[i] != null) {
                    villagers[i].readState(is);
                }
            }
            is.close();
            slotData.blocks[0] = null;
            progressStep = 70;
            is = new ByteArrayInputStream(slotData.blocks[1]);
            // There is no available() guard here. The chunk must hold one short for every non-null
            // effect. A null slot consumes nothing, so the stored data must skip the same indices.
            for (int i = 0; i < terrains.length; ++i) {
                if (terrains[i] != null) {
                    terrains[i].spare = StreamUtil.readShort(is);
                }
            }
            is.close();
            slotData.blocks[1] = null;
            progressStep = 80;
            is = new ByteArrayInputStream(slotData.blocks[2]);
            for (int i = 0; i < plots.length && is.available() > 0; ++i) {
                if (plots[i] != null) {
                    plots[i].readState(is);
                }
            }
            is.close();
            slotData.blocks[2] = null;
            progressStep = 90;
            is = new ByteArrayInputStream(slotData.blocks[3]);
            for (int i = 0; i < triggers.length && is.available() > 0; ++i) {
                if (triggers[i] != null) {
                    triggers[i].phase = StreamUtil.readByte(is);
                    triggers[i].triggered = StreamUtil.readBoolean(is);
                }
            }
            is.close();
            slotData.blocks[3] = null;
            progressStep = 100;
            is = new ByteArrayInputStream(slotData.blocks[4]);
            for (int i = 0; i < events.length; ++i) {
                if (events[i] != null) {
                    events[i].readState(is);
                }
            }
            is.close();
            slotData.blocks[4] = null;
            progressStep = 110;
            is = new ByteArrayInputStream(slotData.blocks[5]);
            for (int i = 0; i < crops.length && is.available() > 0; ++i) {
                if (crops[i] != null) {
                    crops[i].progress = StreamUtil.readShort(is);
                    crops[i].stage = StreamUtil.readShort(is);
                    crops[i].ready = StreamUtil.readBoolean(is);
                    crops[i].growth = StreamUtil.readShort(is);
                    crops[i].maxGrowth = StreamUtil.readShort(is);
                    // The version gate is read through Crop.world, not this object's slotData.
                    // When it is above zero, each crop record carries nine more shorts after the
                    // five base fields. The reader must agree with how the chunk was written, or
                    // every later crop record is misaligned.
                    if (Crop.world.slotData.values[20] > 0) {
                        crops[i].plantedOn = StreamUtil.readShort(is);
                        crops[i].wateredOn = StreamUtil.readShort(is);
                        crops[i].fertilizedOn = StreamUtil.readShort(is);
                        crops[i].harvestedOn = StreamUtil.readShort(is);
                        crops[i].diedOn = StreamUtil.readShort(is);
                        crops[i].lastTended = StreamUtil.readShort(is);
                        crops[i].firstSprout = StreamUtil.readShort(is);
                        crops[i].peakDay = StreamUtil.readShort(is);
                        crops[i].endDay = StreamUtil.readShort(is);
                    }
                }
            }
            is.close();
            slotData.blocks[5] = null;
            progressStep = 120;
            is = new ByteArrayInputStream(slotData.blocks[6]);
            for (int i = 0; i < players.length && is.available() > 0; ++i) {
                if (players[i] != null) {
                    players[i].readState(is);
                }
            }
            is.close();
            slotData.blocks[6] = null;
            progressStep = 140;
            is = new ByteArrayInputStream(slotData.blocks[7]);
            // Counted chunks start with a count. Reading stops at the smaller of that count and
            // the array length. A null entry reads no bytes, so its record must not be in the
            // stream either.
            int eqCount = StreamUtil.readInt(is);
            for (int i = 0; i < eqCount && i < equipment.length; ++i) {
                if (equipment[i] != null) {
                    equipment[i].maxStockLimit = StreamUtil.readInt(is);
                    equipment[i].minStockLimit = StreamUtil.readInt(is);
                    equipment[i].usageCount = StreamUtil.readByte(is);
                    equipment[i].isUsed = StreamUtil.readBoolean(is);
                    equipment[i].isUnlocked = StreamUtil.readBoolean(is);
                    equipment[i].discountPercent = StreamUtil.readInt(is);
                }
            }
            is.close();
            progressStep = 150;
            is = new ByteArrayInputStream(slotData.blocks[8]);
            int unitCount = StreamUtil.readInt(is);
            for (int i = 0; i < unitCount && i < units.length; ++i) {
                if (units[i] != null) {
                    units[i].level = StreamUtil.readShort(is);
                }
            }
            is.close();
            slotData.blocks[8] = null;
            progressStep = 160;
            is = new ByteArrayInputStream(slotData.blocks[9]);
            int traitCount = StreamUtil.readInt(is);
            for (int i = 0; i < traitCount && i < traits.length; ++i) {
                if (traits[i] != null) {
                    traits[i].level = StreamUtil.readShort(is);
                }
            }
            is.close();
            slotData.blocks[9] = null;
            progressStep = 170;
            is = new ByteArrayInputStream(slotData.blocks[10]);
            int policyCount = StreamUtil.readInt(is);
            for (int i = 0; i < policyCount && i < policies.length; ++i) {
                if (policies[i] != null) {
                    policies[i].phase = StreamUtil.readShort(is);
                }
            }
            is.close();
            slotData.blocks[10] = null;
            progressStep = 180;
            is = new ByteArrayInputStream(slotData.blocks[11]);
            int missionCount = StreamUtil.readInt(is);
            for (int i = 0; i < missionCount && i < missions.length; ++i) {
                if (missions[i] != null) {
                    missions[i].level = StreamUtil.readShort(is);
                    missions[i].progress = StreamUtil.readShort(is);
                }
            }
            is.close();
            slotData.blocks[11] = null;
            progressStep = 190;
            is = new ByteArrayInputStream(slotData.blocks[30]);
            // An empty chunk 30 leaves the achievements at their reset values instead of failing
            // on the count read.
            if (is.available() > 0) {
                int achievementCount = StreamUtil.readInt(is);
                for (int i = 0; i < achievementCount && i < achievements.length; ++i) {
                    if (achievements[i] != null) {
                        achievements[i].lastRank = StreamUtil.readShort(is);
                        achievements[i].rank = StreamUtil.readShort(is);
                        achievements[i].noticeFlags = StreamUtil.readShort(is);
                    }
                }
            }
            is.close();
            slotData.blocks[30] = null;
            progressStep = 195;
            is = new ByteArrayInputStream(slotData.blocks[12]);
            int projectCount = StreamUtil.readInt(is);
            for (int i = 0; i < projectCount && i < projects.length; ++i) {
                if (projects[i] != null) {
                    projects[i].readState(is);
                }
            }
            is.close();
            slotData.blocks[12] = null;
            progressStep = 196;
            is = new ByteArrayInputStream(slotData.blocks[13]);
            int stageCount = StreamUtil.readInt(is);
            for (int i = 0; i < stageCount && i < stages.length; ++i) {
                if (stages[i] != null) {
                    stages[i].discovered = StreamUtil.readShort(is);
                    stages[i].timesHeld = StreamUtil.readInt(is);
                }
            }
            is.close();
            slotData.blocks[13] = null;
            progressStep = 200;
            is = new ByteArrayInputStream(slotData.blocks[14]);
            int facilityCount = StreamUtil.readInt(is);
            for (int i = 0; i < facilityCount && i < facilities.length; ++i) {
                if (facilities[i] != null) {
                    facilities[i].readState(is);
                }
            }
            is.close();
            slotData.blocks[14] = null;
            progressStep = 205;
            is = new ByteArrayInputStream(slotData.blocks[15]);
            int rewardCount = StreamUtil.readInt(is);
            for (int i = 0; i < rewardCount && i < rewards.length; ++i) {
                if (rewards[i] != null) {
                    rewards[i].count = StreamUtil.readShort(is);
                }
            }
            is.close();
            slotData.blocks[15] = null;
            progressStep = 210;
            is = new ByteArrayInputStream(slotData.blocks[22]);
            // The map must be loaded here, before rebuild, the tile reconciliation and the layer
            // renumbering further down.
            tileMap.load(is);
            is.close();
            slotData.blocks[22] = null;
            progressStep = 220;
            is = new ByteArrayInputStream(slotData.blocks[16]);
            // visitors must be filled before restoreLinks and before the controller loops below run
            // over it.
            visitors = readControllers(is);
            is.close();
            slotData.blocks[16] = null;
            progressStep = 230;
            is = new ByteArrayInputStream(slotData.blocks[18]);
            if (is.available() > 0) {
                squad = new Squad();
                squad.load(is);
            }
            is.close();
            slotData.blocks[18] = null;
            progressStep = 240;
            is = new ByteArrayInputStream(slotData.blocks[17]);
            if (is.available() > 0) {
                character = new Character();
                character.load(is);
            }
            is.close();
            slotData.blocks[17] = null;
            progressStep = 250;
            is = new ByteArrayInputStream(slotData.blocks[19]);
            scoreTable = new ScoreTable();
            scoreTable.readFrom(is);
            is.close();
            slotData.blocks[19] = null;
            progressStep = 255;
            is = new ByteArrayInputStream(slotData.blocks[27]);
            if (is.available() > 0) {
                plotLink = new PlotLink();
                plotLink.load(is);
                // A scene with neither a primary nor a secondary part is dropped, so later code
                // sees plotLink as null.
                if (plotLink.plot == null && plotLink.land == null) {
                    plotLink = null;
                }
            }
            is.close();
            slotData.blocks[27] = null;
            progressStep = 260;
            taskRunCounts = new int[tables.length];
            // The array is sized by cells. The stored table is copied over its start, and any tail
            // stays 0. A stored table longer than cells makes arraycopy throw
            // IndexOutOfBoundsException.
            System.arraycopy(slotData.tables[0].values, 0, taskRunCounts, 0, slotData.tables[0].values.length);
            progressStep = 265;
            taskLastRun = new int[tables.length];
            System.arraycopy(slotData.tables[1].values, 0, taskLastRun, 0, slotData.tables[1].values.length);
            taskNames = new String[tables.length];
            for (int i = 0; i < savedTaskNames.size(); i++) {
                if (!"".equals(savedTaskNames.elementAt(i))) {
                    taskNames[i] = (String) savedTaskNames.elementAt(i);
                }
            }
            progressStep = 266;
            is = new ByteArrayInputStream(slotData.blocks[23]);
            equipmentCounts = readIntArray(is);
            is.close();
            slotData.blocks[23] = null;
            progressStep = 270;
            progressStep = 280;
            is = new ByteArrayInputStream(slotData.blocks[24]);
            monthlyStats = readMatrix(is);
            slotData.blocks[24] = null;
            progressStep = 290;
            pending = new Vector();
            is = new ByteArrayInputStream(slotData.blocks[20]);
            // Each PlotRecord reads its own bytes, so the count must match the number of records
            // written.
            int pendingCount = StreamUtil.readInt(is);
            for (int i = 0; i < pendingCount; ++i) {
                PlotRecord pr = new PlotRecord();
                pr.load(is);
                pending.addElement(pr);
            }
            is.close();
            slotData.blocks[20] = null;
            progressStep = 300;
            plotMaxCounts = readIntArray(slotData.blocks[21], plots.length);
            slotData.blocks[21] = null;
            progressStep = 310;
            takenRequests = new Vector();
            is = new ByteArrayInputStream(slotData.blocks[29]);
            int requestCount = StreamUtil.readInt(is);
            for (int i = 0; i < requestCount; ++i) {
                short pid = StreamUtil.readShort(is);
                // pid indexes projects directly. A value outside the array throws, and ids whose
                // building is null are skipped.
                if (projects[pid] != null) {
                    takenRequests.addElement(projects[pid]);
                }
            }
            is.close();
            slotData.blocks[29] = null;
            progressStep = 300;
            is = new ByteArrayInputStream(slotData.blocks[25]);
            try {
                // This is 2 by 2 by 7, so 28 longs. Any read failure is swallowed. Values not yet
                // read stay 0, and the load goes on.
                history = new long[2][2][7];
                for (int i = 0; i < history.length; ++i) {
                    for (int j = 0; j < history[i].length; ++j) {
                        for (int k = 0; k < history[i][j].length; ++k) {
                            history[i][j][k] = StreamUtil.readLong(is);
                        }
                    }
                }
            } catch (Exception ex) {}
            is.close();
            slotData.blocks[25] = null;
            progressStep = 320;
            is = new ByteArrayInputStream(slotData.blocks[28]);
            baseCounts = readSparse(is);
            is.close();
            slotData.blocks[28] = null;
            progressStep = 325;
            // rebuild runs only after every map-related chunk has been applied. restoreLinks and
            // resetCounters come after it.
            tileMap.rebuild();
            progressStep = 330;
            for (int i = 0; i < visitors.size(); ++i) {
                UnitController controller = (UnitController) visitors.elementAt(i);
                controller.restoreLinks();
            }
            progressStep = 340;
            // computing is true only for the resetCounters call.
            tileMap.computing = true;
            tileMap.resetCounters();
            tileMap.computing = false;
            progressStep = 350;
            progressStep = 351;
            if (slotData.values[20] > 0) {
                is = new ByteArrayInputStream(slotData.blocks[31]);
                int balanceCount = StreamUtil.readInt(is);
                // Reads the smaller of the stored length and the array length. Extra stored values
                // are ignored. A shorter chunk leaves the tail as it was.
                for (int i = 0; i < monthlyBalance.length && i < balanceCount; ++i) {
                    monthlyBalance[i] = StreamUtil.readLong(is);
                }
                is.close();
                slotData.blocks[31] = null;
                progressStep = 352;
                is = new ByteArrayInputStream(slotData.blocks[32]);
                int incomeCount = StreamUtil.readInt(is);
                for (int i = 0; i < monthlyIncome.length && i < incomeCount; ++i) {
                    monthlyIncome[i] = StreamUtil.readLong(is);
                }
                is.close();
                slotData.blocks[32] = null;
                progressStep = 353;
                is = new ByteArrayInputStream(slotData.blocks[33]);
                int expenseCount = StreamUtil.readInt(is);
                for (int i = 0; i < monthlyExpense.length && i < expenseCount; ++i) {
                    monthlyExpense[i] = StreamUtil.readLong(is);
                }
                is.close();
                slotData.blocks[33] = null;
                progressStep = 354;
            }
            // Finds grid objects whose type names a building that differs from the crop type of
            // the first marker on the same cell. Those markers are retyped to players[buildingId],
            // and the cell is queued for rebuilding.
            Vector changedGrids = new Vector();
            Vector newTypes = new Vector();
            for (int i = 0; i < tileMap.objects.size(); ++i) {
                GridCell gr = (GridCell) tileMap.objects.elementAt(i);
                if (gr == null) {
                    continue;
                }
                Plot type = gr.getType();
                if (type != null && type.buildingId != -1) {
                    for (int j = 0; j < tileMap.markers.size(); ++j) {
                        FarmPlot fp = (FarmPlot) tileMap.markers.elementAt(j);
                        if (gr.posX == fp.cell.x && gr.posY == fp.cell.y) {
                            if (type.buildingId != fp.player.index) {
                                fp.setType(players[type.buildingId]);
                                changedGrids.addElement(gr);
                                newTypes.addElement(type);
                            }
                            break;
                        }
                    }
                }
            }
            // For each queued cell, controllers targeting it are detached first. Then objects are
            // refreshed, markers are updated and removed, and tiles are cleared. Only after that
            // is a fresh tile placed with a marker in state 2.
            for (int i = 0; i < changedGrids.size(); ++i) {
                GridCell gr = (GridCell) changedGrids.elementAt(i);
                for (int j = 0; j < visitors.size(); ++j) {
                    UnitController controller = (UnitController) visitors.elementAt(j);
                    if (controller.target != null && gr.posX == controller.target.posX && gr.posY == controller.target.posY) {
                        controller.resetTargetState();
                        controller.clearState();
                        controller.target = null;
                        controller.setMode(0);
                        if (controller.workPlot != null) {
                            controller.workPlot.detachWorker(controller);
                        }
                        // 20480 is 4096 plus 16384, so two status bits are cleared.
                        controller.statusFlags = BitUtil.clearBit(controller.statusFlags, 20480);
                        if (controller.route != null) {
                            controller.route.clear();
                        }
                        controller.refreshState();
                    }
                }
                for (int j = tileMap.objects.size() - 1; j >= 0; --j) {
                    GridCell other = (GridCell) tileMap.objects.elementAt(j);
                    if (gr.posX == other.posX && gr.posY == other.posY) {
                        other.refresh();
                    }
                }
                // clearTileAndMarker runs for every marker on the cell before the next loop removes
                // them.
                for (int j = tileMap.markers.size() - 1; j >= 0; --j) {
                    FarmPlot fp = (FarmPlot) tileMap.markers.elementAt(j);
                    if (gr.posX == fp.cell.x && gr.posY == fp.cell.y) {
                        tileMap.clearTileAndMarker(fp.cell);
                    }
                }
                // Iterating backwards keeps indices valid while removeElementAt shifts the later
                // markers down.
                for (int j = tileMap.markers.size() - 1; j >= 0; --j) {
                    FarmPlot fp = (FarmPlot) tileMap.markers.elementAt(j);
                    if (gr.posX == fp.cell.x && gr.posY == fp.cell.y) {
                        tileMap.markers.removeElementAt(j);
                    }
                }
                for (int j = tileMap.objects.size() - 1; j >= 0; --j) {
                    GridCell other = (GridCell) tileMap.objects.elementAt(j);
                    if (gr.posX == other.posX && gr.posY == other.posY) {
                        tileMap.clearTile(other.getTile());
                    }
                }
                Plot type = (Plot) newTypes.elementAt(i);
                Cell newTile = tileMap.setTile(type.index, gr.posX, gr.posY);
                tileMap.addMarker(type.index, newTile).setStage(2);
                if (newTile.getUnit() != null) {
                    newTile.getUnit().refreshAll(false);
                    newTile.getUnit().checkSquareBonus(true, false);
                    newTile.getUnit().updateAdjacent(true);
                }
            }
            // Type counts are recomputed only when at least one cell was replaced.
            if (changedGrids.size() > 0) {
                tileMap.updateTypeCounts();
            }
            // Negative scores are made positive. Zero and positive scores are unchanged.
            for (int i = 0; i < scoreTable.scores.length; ++i) {
                if (scoreTable.scores[i] < 0) {
                    scoreTable.scores[i] *= -1;
                }
            }
            for (int i = 0; i < players.length; ++i) {
                if (players[i] != null) {
                    for (int j = 0; j < players[i].stock.length; ++j) {
                        // Stock is capped at 25.
                        if (players[i].stock[j] >= 25) {
                            players[i].stock[j] = 25;
                        }
                    }
                    if (players[i].energy > players[i].maxEnergy) {
                        players[i].energy = players[i].maxEnergy;
                    }
                    if (players[i].money > players[i].maxMoney) {
                        players[i].money = players[i].maxMoney;
                    }
                    // These are derived after clamping. For example, money 300 and baseEnergy 120
                    // give cashSpent 180, and energy 50 and startMoney 20 give energySpent 30.
                    players[i].cashSpent = players[i].money - players[i].baseEnergy;
                    players[i].energySpent = players[i].energy - players[i].startMoney;
                }
            }
            // Collects every upgrade entry with at least 7 values, sorted ascending by entry[6].
            // An entry goes before the first strictly larger one, so equal keys keep their grid
            // order. The same int arrays held by the grid cells are collected, so the renumbering
            // below changes them in place.
            Vector layerEntries = new Vector();
            for (int i = 0; i < tileMap.objects.size(); ++i) {
                GridCell gc = (GridCell) tileMap.objects.elementAt(i);
                for (int j = 0; j < gc.upgrades.size; ++j) {
                    int[] entry = (int[]) gc.upgrades.items[j];
                    if (entry.length >= 7) {
                        boolean inserted = false;
                        for (int k = 0; k < layerEntries.size(); ++k) {
                            int[] other = (int[]) layerEntries.elementAt(k);
                            if (entry[6] < other[6]) {
                                layerEntries.insertElementAt(entry, k);
                                inserted = true;
                                break;
                            }
                        }
                        if (!inserted) {
                            layerEntries.addElement(entry);
                        }
                    }
                }
            }
            // Pulls layer numbers down toward the entry's position. Every entry with the old
            // number in [6] or [7] gets the new one. For example, layers 2, 5, 5 become 1, 2, 2.
            // nextLayer rises once per entry, not per distinct layer, so values[49] ends as the
            // entry count plus one: 4 here.
            int nextLayer = 1;
            for (int i = 0; i < layerEntries.size(); ++i) {
                int[] entry = (int[]) layerEntries.elementAt(i);
                if (entry[6] - nextLayer > 0) {
                    int oldLayer = entry[6];
                    for (int j = 0; j < layerEntries.size(); ++j) {
                        int[] other = (int[]) layerEntries.elementAt(j);
                        if (other[6] == oldLayer) {
                            other[6] = nextLayer;
                        }
                        if (other[7] == oldLayer) {
                            other[7] = nextLayer;
                        }
                    }
                }
                ++nextLayer;
            }
            slotData.values[49] = nextLayer;
            progressStep = 360;
            // Only when values[20] is 0: triggers with flag 1 still in phase 0 are moved to phase
            // 1.
            if (slotData.values[20] == 0) {
                for (int i = 0; i < triggers.length; ++i) {
                    if (triggers[i] != null) {
                        if (triggers[i].hasFlag(1) && triggers[i].phase == 0) {
                            triggers[i].setPhase(1);
                        }
                    }
                }
            }
            // Propagation is skipped for a 32768-typed object if any of its upgrades points at an
            // enemy with flag 16. It is also skipped for a 2097152-typed object that has any
            // upgrades.
            if (slotData.values[20] != 1) {
                for (int i = 0; i < tileMap.objects.size(); ++i) {
                    boolean skip = false;
                    GridCell gc = (GridCell) tileMap.objects.elementAt(i);
                    if (gc.hasTypeFlag(32768)) {
                        for (int j = 0; j < gc.upgrades.size; ++j) {
                            int[] upgrade = (int[]) gc.upgrades.items[j];
                            if (triggers[upgrade[0]].hasFlag(16)) {
                                skip = true;
                                break;
                            }
                        }
                        if (skip) {
                            continue;
                        }
                    } else if (gc.hasTypeFlag(2097152)) {
                        if (gc.upgrades.size > 0) {
                            continue;
                        }
                    } else {
                        Plot type = gc.getType();
                        if (type != null) {
                            int rate = type.rate;
                        }
                    }
                    gc.propagate(false, false, true, true);
                }
            }
            // If the saved position has no tile, it moves to the first controller with mode 0 and
            // without bit 512. The position stays as saved when no such controller exists or it
            // has no homeCell.
            if (tileMap.getTileAt(slotData.values[4], slotData.values[5]) == null) {
                UnitController firstPlayerUnit = null;
                for (int i = 0; i < visitors.size(); ++i) {
                    UnitController uc = (UnitController) visitors.elementAt(i);
                    if (uc != null
                            && uc.mode == 0
                            && !BitUtil.isSet(uc.statusFlags, 512)) {
                        firstPlayerUnit = uc;
                        break;
                    }
                }
                if (firstPlayerUnit != null && firstPlayerUnit.homeCell != null) {
                    slotData.values[4] = firstPlayerUnit.homeCell.getScreenPos()[0];
                    slotData.values[5] = firstPlayerUnit.homeCell.getScreenPos()[1];
                }
            }
            // Closing a ByteArrayInputStream has no effect, so closing the last stream again here
            // or in the handler changes nothing.
            is.close();
            drawList.removeAllElements();
            // the text size the game was started with (loadGame), kept in the save
            renderer.setSmallScreen(slotData.values[10] == 1);
        } catch (Throwable t) {
            if (is != null) {
                is.close();
            }
            throw t;
        }
    }





	/**
	 * Removes a unit from the unit list and clears it from the screen's selection and focus.
	 */
	public final void removeUnit(UnitController unit) {
		// Selection and focus are cleared before removal so the screen keeps no reference to a
		// unit that is no longer listed.
		if (farmScreen.selectedUnit == unit) {
			farmScreen.selectedUnit = null;
			farmScreen.selecting = false;
		}
		if (farmScreen.focusUnit == unit) {
			farmScreen.focusUnit = null;
			farmScreen.setFocusMode(0);
		}
		// Units after this one shift down by one position, so layer entries that hold positions
		// into visitors no longer point at the same unit.
		visitors.removeElement(unit);
	}

	public final void showText(String s, int i) {
		addMessage(5, s, 0, i);
	}


	public final void paintLayer(Graphics g, int lidx, int tileMask) {

		if (g.getBlendMode() != 0 || g.getAlpha() != 255) {
			int ff[] = slotData.values;
		}


		// Only layer 1 clips building frames to the area below their base line.
		boolean clipBelowBase = lidx == 1;
		int n = recordCounts[lidx];
		int layerEntries[][] = records[lidx];

		// In these map modes every building gets its tile icon, not only type 7 buildings that
		// still have health.
		boolean iconOnEveryBuilding =
				farmScreen.mode == 1 || farmScreen.mode == 4
				|| farmScreen.mode == 6
				|| farmScreen.mode == 5
				|| farmScreen.mode == 2;

		for (int i = 0; i < n; i++) {

			int entry[] = layerEntries[i];

			// entry layout: [0] type, [1] source index, [3] frame, [4] sub frame,
			// [5] x, [6] y, [7] flags, [8] effect, [9] alpha
			boolean blended = (entry[7] & 0x10) != 0;

			int type = entry[0];

			// A failing entry is printed and skipped, so the rest of the layer still draws.
			try {

				switch (type) {
				case 0:
					// Bit 1 << type of tileMask decides whether entries of that type are drawn in
					// this pass.
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type))
						drawPanelFrame(g, entry[5], entry[6], entry[4]);

					break;

				case 1:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						// entry[1] is a position in visitors, so it is only valid while the unit list
						// is unchanged.
						UnitController uc = (UnitController) visitors
								.elementAt(entry[1]);
						uc.getVillager();

					    // With flag 0x10 set, the entry draws with alpha entry[9] and is restored to
					    // 255 afterwards.
					    if (blended)
					        g.setBlend(0, entry[9], 0);

						uc.draw(g, entry[5], entry[6], entry[3],
								entry[4]);

					    if (blended)
					        g.setBlend(0, 255, 0);

					}
					break;

				case 2:

					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						// entry[1] packs three values as plotIndex * 10000 + y * 100 + x. For example,
						// 30512 gives plotIndex 3, y 5 and x 12. Since tiles is indexed [y][x],
						// both y and x must stay below 100.
						int x = entry[1] % 100;
						int y = entry[1] % 10000 / 100;
						int plotIndex = entry[1] / 10000;
						SpriteSet sheet = chipSprites;
						if (plots[plotIndex].rate == 1)
							sheet = seasonChipSprites;
						// For -1, integer division truncates toward zero, so plotIndex is 0 and plots[0]
						// still chooses the sheet. This path takes its frame from entry[3] % 100 and
						// returns before the blended alpha is applied.
						if (entry[1] == -1) {
							if (entry[8] == -1) {
								SpriteData sprite = sheet.parts[entry[3] % 100];

								sprite.draw(g, entry[5], entry[6], sheet.images, entry[4]);
							} else {
								SpriteData sprite = sheet.parts[entry[3] % 100];

								sprite.draw(g, entry[5], entry[6], sheet.images, entry[4], entry[8]);
							}
							break;
						}
					    if (blended)
					        g.setBlend(0, entry[9], 0);

							SpriteData sprite = sheet.parts[entry[3]];
							if (clipBelowBase) {
								int b = entry[6] + 15;
								float w = farmScreen.getWidth();
								float h = farmScreen.getHeight() + 25 - b;
								g.clipRect(0.0F, b, w, h);
								sprite.draw(g, entry[5], entry[6], sheet.images,
										entry[4]);
								g.resetClip();
							} else {
								int b = entry[6] + 15;
								Cell c = tileMap.tiles[y][x];
								if (plots[plotIndex].buildingId == -1 || c.farmPlot == null) {
									g.clipRect(0.0F, 0.0F, farmScreen.getWidth(), b);
									sprite.draw(g, entry[5], entry[6],
											sheet.images, entry[4]);
									g.resetClip();
								} else {
									// finished buildings use their replacement frame
									if (c.getUnit() != null && !c.getUnit().isBuilding()) {
										// Only frames below altFrameIndex.length have a
										// replacement; higher frames keep their own sprite.
										if (entry[3] < altFrameIndex.length) {
											sprite = sheet.parts[altFrameIndex[entry[3]]];
										}
									}


									sprite.draw(g, entry[5], entry[6],
											sheet.images, entry[4]);

									Player player = c.farmPlot.player;
									if (player.mode == Player.STATE_ACTIVE) {
										GridCell gridCell = c.getUnit();
										if (gridCell != null
												&& gridCell.attachment == null) {
											int stage = c.farmPlot.stage;
											// The three overlays are drawn only for stage 3 on a
											// facility whose unit has no attachment, and each is
											// skipped when its overlay index is -1.
											if (stage == 3) {
												if (player.cost != -1)
													chipSprites.parts[17].draw(g,
															entry[5],
															entry[6],
															sheet.images, player.cost);
											}
											if (stage == 3) {
												if (player.growthDays != -1)
													chipSprites.parts[9].draw(g,
															entry[5],
															entry[6],
															sheet.images, player.growthDays);
											}
											if (stage == 3) {
												if (player.sellDays != -1)
													chipSprites.parts[19].draw(g,
															entry[5],
															entry[6],
															sheet.images, player.sellDays);
											}

											if ((c.farmPlot.stage == 7
													&& c.farmPlot.getNetYield() > 0)
													|| iconOnEveryBuilding) {

												// animTick / 10 % 2 lifts the icon by one pixel on
												// alternate runs of 10 ticks: ticks 0 to 9 give 0,
												// ticks 10 to 19 give 1.
												drawPlayerIcon(
														g,
														entry[5],
														entry[6]
																- animTick / 10
																% 2, player);
											}
										} else if (iconOnEveryBuilding) {
											drawPlayerIcon(
													g,
													entry[5],
													entry[6]
															- animTick / 10 % 2,
													player);
										}
									} else if ((c.farmPlot.stage == 7
											&& c.farmPlot.getNetYield() > 0)
											|| iconOnEveryBuilding) {
										drawPlayerIcon(
												g,
												entry[5],
												entry[6]
														- animTick / 10 % 2, player);
									}
								}

							}

						    if (blended)
						        g.setBlend(0, 255, 0);
					}
					break;

				case 3:

					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

					    if (blended)
					        g.setBlend(0, entry[9], 0);

						if (entry[8] == -1) {
							gameSprites.parts[entry[3]].draw(g, entry[5],
									entry[6], gameSprites.images,
									entry[4]);
						} else {
							gameSprites.parts[entry[3]].draw(g, entry[5],
									entry[6], gameSprites.images,
									entry[4], entry[8]);
						}

					    if (blended)
					        g.setBlend(0, 255, 0);
					}
					break;

				case 4:

					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

					    if (blended)
					        g.setBlend(0, entry[9], 0);

						sprites.parts[entry[3]].draw(g, entry[5], entry[6],
								sprites.images, entry[4]);

					    if (blended)
					        g.setBlend(0, 255, 0);

					}

					break;

				case 5:

					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)
							&& entry[1] != -1) {

						int x = entry[5];
						int y = entry[6];
						int frIdx = entry[3];
						int subFrame = entry[4];

						if (dirty) {
							SpriteSet sheet = chipSprites;

							// The glow appears only once slotData.values[15] reaches 17. Alpha is
							// clamp(v - 17, 0, 3) * 255 / 3, so 17 gives 0, 18 gives 85, 19 gives
							// 170, and 20 or more gives 255.
							if (slotData.values[15] >= 17) {
								SpriteData sprite = sheet.parts[frIdx];

								int hbox[] = sprite
										.getPart(subFrame, 0);
								// Only a part with hbox[1] == -1 and a nonzero hbox[4] gets the
								// glow, centred at the part's offset hbox[6], hbox[7] from the
								// entry.
								if (hbox[1] == -1
										&& hbox[4] != 0) {
									int ox = hbox[6] + x;
									int oy = hbox[7] + y;
									// glow fades in as slotData.values[15] rises from 17 to 20
									g.setBlend(
											1,
											clamp(
													(clamp(slotData.values[15] - 17, 0, 3) * 255) / 3,
													0, 255),
											0xff);
									// Five ovals share the centre ox, oy, with radii 3, 4, 6, 10
									// and 12, painted smallest first and darker toward the
									// outside.
									g.setColor(Graphics.rgb(0x30, 0x30, 0x20));
									g.fillOval(ox - 3, oy - 3, 6.0F, 6.0F);
									g.setColor(Graphics.rgb(0x20, 0x20, 0x18));
									g.fillOval(ox - 4, oy - 4, 8.0F, 8.0F);
									g.setColor(Graphics.rgb(0x18, 0x18, 0x12));
									g.fillOval(ox - 6, oy - 6, 12.0F, 12.0F);
									g.setColor(Graphics.rgb(0x18, 0x18, 0x12));
									g.fillOval(ox - 10, oy - 10, 20.0F, 20.0F);
									g.setColor(Graphics.rgb(0x0c, 0x0c, 0x08));
									g.fillOval(ox - 12, oy - 12, 24.0F, 24.0F);
                                    // The blend must be reset here, or the glow mode would carry
                                    // over to every later entry.
                                    g.setBlend(0, 255, 0);
								}
							}
						}

					}

					break;

				case 6:

					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {


						UnitController uc = (UnitController) visitors
								.elementAt(entry[1]);
						uc.getVillager();

						sprites.parts[116].draw(g, entry[5], entry[6] + 4,
								sprites.images,
								sprites.parts[116].getFrameCount() - 1);

						drawFrame(g, entry[5] - 18 - 2,
								entry[6] - 44 - 1, uc.rank);

						drawLabel(
								g,
								numberFont,
								"",
								uc.getRankName(uc.rank),
								"",
								entry[5] + 8,
								entry[6] - 57 + 15 - 1,
								2);

						if (uc.value > 0)
							drawNumberWithSuffix(g, 21,
									uc.value,
									"",
									entry[5] + 24,
									entry[6] - 57 + 15 - 1, 1);
					}

					break;

				case 7:

					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						UnitController uc = (UnitController) visitors
								.elementAt(entry[1]);

						int step = entry[4];
						int lift = 0;

						// the number rises over five steps, then falls back
						if (step < 5) {
							lift = Easing.interpolate(0, 6, 5, step, 2);
						} else {
							lift = Easing.interpolate(6, 0,
									5, step -= 5, 2);
						}

						lift = 0 - lift;

						drawHeaderFrame(
								g,
								entry[5] - 18,
								entry[6] - 42);

						if (uc.value != 0)
							drawNumberWithSuffix(
									g,
									21,
									uc.value,
									"",
									entry[5],
									entry[6] - 37
											+ lift, 1);

					}

					break;

				case 8:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						UnitController uc = (UnitController) visitors
								.elementAt(entry[1]);

						drawSprite(g, entry[5] - 8,
								entry[6], uc.status, uc.getStatusFrame());

					}
					break;

				case 9:
				case 11:
				case 25:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						UnitController uc = (UnitController) visitors
								.elementAt(entry[1]);

						Villager v = uc.getVillager();
						// Type 9 shows the villager's timer (0..99); types 11 and 25 always show a full
						// meter. The number uses style 1 for type 11 and style 2 for the other
						// two.
						if (type == 9) {

							drawProgress(
									g,
									entry[5],
									entry[6] - 28, v.timer);

						} else {
							drawProgress(
									g,
									entry[5],
									entry[6] - 28, 100);
						}
						if (uc.value != 0)
							if (type == 11) {
								drawNumberWithSuffix(g, 21, uc.value, "",
										entry[5], entry[6] - 38, 1);
							} else {
								drawNumberWithSuffix(g, 21,
										uc.value,
										"",
										entry[5],
										entry[6] - 38, 2);
							}
					}
					break;

				case 10:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						int plotIndex = entry[1] / 10000;
						SpriteSet sheet = chipSprites;
						if (plots[plotIndex].rate == 1)
							sheet = seasonChipSprites;
						SpriteData sprite = sheet.parts[entry[3]];
						sprite.draw(g, entry[5], entry[6],
								sheet.images, entry[4]);
					}
					break;

				case 12:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						// Alpha 0xff needs no blend change, but the blend is always reset after
						// drawing.
						if (entry[9] != 0xff)
					        g.setBlend(1, 255, entry[9]);

						tileMap.markers.elementAt(entry[1]);

						g.setColor(colorRed);

						fillBar(g, entry[5] - 8, entry[6], entry[4] + 8);

						sprites.parts[123].draw(g,
								entry[5], entry[6] + 14, sprites.images,
								2);

						g.setBlend(0, 255, 0);

					}
					break;

				case 13:

					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						if (entry[9] != 0xff)

					        g.setBlend(1, 255, entry[9]);
						int amount = entry[3];
						sprites.parts[70].draw(g,
								entry[5], entry[6], sprites.images, 1);
						FarmPlot plot = (FarmPlot) tileMap.markers
								.elementAt(entry[1]);

						int numberStyle = 22;

						// A negative amount uses number style 22, otherwise 21. An amount of 0
						// draws only the total from the plot.
						if (amount < 0) {
							numberStyle = 22;
						} else {
							numberStyle = 21;
						}
						drawNumber(g, numberFont,
								plot.getNetYield(), entry[5]+4, entry[6]+4);
						if (amount != 0)
							drawNumberWithSuffix(g, numberStyle, amount, "",
									entry[5]+32, entry[6]+4, 1);

						g.setBlend(0, 255, 0);
					}
					break;

				case 14:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						if (entry[9] != 0xff)

					        g.setBlend(1, 255, entry[9]);
						fillBar(g, entry[5] - 8, entry[6], 5);
						sprites.parts[123].draw(g,
								entry[5], entry[6] + 14, sprites.images,
								2);

						g.setBlend(0, 255, 0);
					}
					break;

				case 15:
				case 16:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						int plotIndex = entry[1] / 10000;
						SpriteSet sheet = chipSprites;
						if (plots[plotIndex].rate == 1)
							sheet = seasonChipSprites;
						SpriteData sprite = sheet.parts[entry[3]];

					    if (blended)
					        g.setBlend(0, entry[9], 0);

						sprite.draw(g, entry[5], entry[6],
								sheet.images, entry[4]);

					    if (blended)
					        g.setBlend(0, 255, 0);
					}
					break;

				case 17:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						// entry[1] packs max * 10000 + cur, so cur must stay below 10000. For
						// example, 40003 gives max 4 and cur 3.
						int max = entry[1] / 10000;
						int cur = entry[1] % 10000;
						if (entry[3] == 115) {
							drawBar(g, entry[5], entry[6], cur, max, entry[4]);
							break;
						}
						if (entry[3] == 55) {
							drawGaugeAlt(g, entry[5], entry[6], cur, max, entry[4]);
							break;
						}
						int x = entry[5];
						int y = entry[6];
						sprites.draw(g, x, y, 68, 0);
						// fill each part of the meter from the bottom up by cur / max
						int parts[][] = sprites.parts[67].getFrameParts(0);
						for (int j = 0; j < parts.length; j++) {
							int part[] = parts[j];
							int pw = part[4];
							// max must be nonzero, because this division runs before the cur >=
							// max check. Example: part height 20, cur 3, max 4 gives ph 15 and
							// skip 5, so only the bottom 15 rows are drawn. Once cur reaches max,
							// the part is filled to its full height.
							int ph = part[5] * cur / max;
							if (cur >= max)
								ph = part[5];
							int skip = part[5] - ph;
							if (ph > 0)
								g.drawRegion(sprites.images[part[1]], part[6] + x,
										part[7] + y + skip, part[2], skip + part[3],
										pw, ph);
						}
						drawIcon(g, entry[5] - 3, entry[6] - 3, 62, 0, 0, -1,
								villagers[entry[4]].portrait);
					}
					break;

				case 18:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						Villager v = villagers[entry[1]];

					    if (blended)
					        g.setBlend(0, entry[9], 0);

						v.drawIcon(g, entry[5], entry[6], entry[3], entry[4]);

					    if (blended)
					        g.setBlend(0, 255, 0);
					}
					break;

				case 19:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						if (entry[9] != 0xff)
					        g.setBlend(1, 255, entry[9]);

						int amount = entry[3];
						fillBar(g, entry[5] - 18, entry[6], entry[4] + 8);
						int d = 0;
						if (amount < 0)
							d = 1;
						sprites.parts[123].draw(g, entry[5], entry[6],
								sprites.images, d);

						g.setBlend(0, 255, 0);

					}
					break;

				case 20:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						if (entry[9] != 0xff)
					        g.setBlend(1, 255, entry[9]);
						final int amount = entry[3];
						sprites.parts[70].draw(
								g,
								entry[5],
								entry[6],
								sprites.images,
								1);
						int numberStyle = 21;
						if (amount < 0) {
							numberStyle = 22;
						}
						if (amount != 0)
							drawNumberWithSuffix(g, numberStyle,
									amount,
									GREATER_THAN,
									entry[5]+4, entry[6]+4, 1);

						g.setBlend(0, 255, 0);
					}
					break;

				case 21:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						if (entry[9] != 0xff)
					        g.setBlend(1, 255, entry[9]);
						final int amount = entry[3];
						sprites.parts[70].draw(
								g,
								entry[5],
								entry[6] - 6,
								sprites.images,
								2);
						int d = 0;
						if (amount < 0)
							d = 1;
						// For a negative amount the marker uses frame 1 and moves 2 pixels left.
						sprites.parts[123].draw(g,
								entry[5] - 2 + 5 + 8 - d * 2, entry[6]
										+ 4 - 8, sprites.images, d);

						g.setBlend(0, 255, 0);
					}
					break;

				case 22:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						if (entry[9] != 0xff)
					        g.setBlend(1, 255, entry[9]);
						final int amount = entry[3];
						sprites.parts[70].draw(
								g,
								entry[5],
								entry[6] - 6,
								sprites.images,
								3);
						int d = 0;
						if (amount < 0)
							d = 1;
						sprites.parts[123].draw(g,
								entry[5] - 2 + 5 - d * 2, entry[6]
										+ 4 - 8, sprites.images, d);

						g.setBlend(0, 255, 0);
					}
					break;

				case 23:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						if (entry[9] != 0xff)
					        g.setBlend(1, 255, entry[9]);
						final int amount = entry[3];
						sprites.parts[70].draw(
								g,
								entry[5],
								entry[6] - 6,
								sprites.images,
								4);
						int d = 0;
						if (amount < 0)
							d = 1;
						sprites.parts[123].draw(g,
								entry[5] - 2 + 5 - d * 2, entry[6]
										+ 4 - 8, sprites.images, d);

						g.setBlend(0, 255, 0);
					}
					break;

				case 24:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						if (entry[9] != 0xff)
					        g.setBlend(1, 255, entry[9]);
						final int amount = entry[3];
						// Steps below 10 play the effect animation; from step 10 on, the amount is
						// shown with the at-sign prefix.
						if (entry[4] < 10) {
							gameSprites.parts[27].draw(g,
									entry[5] - 30, entry[6] + 20,
									gameSprites.images, entry[4], 0);
						} else {
							sprites.parts[70].draw(
									g,
									entry[5],
									entry[6],
									sprites.images,
									2);
							int numberStyle = 21;
							if (amount < 0) {
								numberStyle = 22;
							}
							if (amount != 0)
								drawNumberWithSuffix(g, numberStyle,
										amount,
										AT_SIGN,
										entry[5]+4, entry[6]+4, 1);
						}

						g.setBlend(0, 255, 0);
					}
					break;

				case 26:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {

						int plotIndex = entry[1] / 10000;
						SpriteSet sheet = chipSprites;
						if (plots[plotIndex].rate == 1)
							sheet = seasonChipSprites;
						SpriteData sprite = sheet.parts[entry[3]];

						// Unlike the other types, this one always switches to blend mode 1, even
						// when entry[9] is 0xff.
						g.setBlend(1, 255, entry[9]);
						sprite.draw(g, entry[5], entry[6],
								sheet.images, entry[4]);
						g.setBlend(0, 255, 0);
					}
					break;

				case 27:
					if (ralrarex.android.util.BitUtil.isSet(tileMask, 1 << type)) {
						if (entry[9] != 0xff)
					        g.setBlend(1, 255, entry[9]);
						sprites.parts[58].draw(g,
								entry[5] - 16, entry[6], sprites.images, entry[4]);
						sprites.parts[123].draw(g,
								entry[5], entry[6], sprites.images, 0);

						g.setBlend(0, 255, 0);
					}
					break;
				}
			} catch (Exception ex) {

				  ex.printStackTrace();
			}
		}
	}

	/**
	 * Draws prefix, text and suffix as digit-font cells, as drawLabeledNumber does with a number.
	 */
	public final void drawLabel(Graphics g, int font, String prefix, String text, String suffix, int x, int y, int anchor) {
		drawText(g, font, prefix + text + suffix, x, y, anchor);
	}

	/**
	 * Fills a bar w wide in the current colour; its height of 14 ends where the callers draw the
	 * marker sprite below it.
	 */
	public final void fillBar(Graphics g, int x, int y, int w) {
		g.fillRect(x, y, w, 14);
	}

	/**
	 * Draws a portrait part set as drawSpriteParts does, without the info and panel layers.
	 */
	public final void drawIcon(Graphics g, int x, int y, int spriteId, int frame, int offsetY, int mainFrame, int effectFrame) {
		drawSpriteParts(g, x, y, spriteId, frame, offsetY, mainFrame, effectFrame, -1, -1);
	}



	public final void drawBorderFrame(Graphics g, int x, int y, int w, int h, int colorA, int colorB, int colorC) {
		drawPanel(g, x, y, w, h, colorA, colorB, colorC, -1, -1);
	}

	public final void drawSlot(Graphics g, int x, int y, int w, int h, int colorA, int colorB, int colorC, int colorD, int colorE) {
		drawPanel(g, x, y, w, h, colorA, colorB, colorC, colorD, colorE);
	}

	// --- Equipment sprite ---
	// Each layer row: [1] present unless -1, [2..5] region, [6..7] offset, [8] draw mode.
	public final void drawEquipment(Graphics g, int px, int py, int partSet, int frame, int lift, int cursorImage, int decorImage, Reward reward, boolean useGreedIcon) {
		// Rows 1 to 5, 8 and 9 are drawn in that order, and row 0 is drawn last so it sits on top.
		// A layer is skipped when its row is absent or its image index is -1.
		int[][] layers = bodySprites.parts[partSet].getFrameParts(frame);
		int y = -lift;

		// The same index feeds rows 1, 9 and 0, so a -1 here also hides the base frame.
		int targetIdx = useGreedIcon ? reward.repeat : reward.condition;

		if (layers[1][1] != -1 && targetIdx != -1) {
			// A nonzero draw mode switches to mode 1 for this layer only and is set back to 0
			// afterwards.
			if (layers[1][8] != 0) g.setMode(1);
			g.drawRegion(faceSprites.images[targetIdx], layers[1][6] + px, layers[1][7] + py, layers[1][2], layers[1][3], layers[1][4], layers[1][5]);
			if (layers[1][8] != 0) g.setMode(0);
		}

		if (layers[2][1] != -1 && reward.exp != -1) {
			if (layers[2][8] != 0) g.setMode(1);
			g.drawRegion(faceSprites.images[reward.exp], layers[2][6] + px, layers[2][7] + py, layers[2][2], layers[2][3], layers[2][4], layers[2][5]);
			if (layers[2][8] != 0) g.setMode(0);
		}

		if (layers[3][1] != -1 && reward.rank != -1) {
			if (layers[3][8] != 0) g.setMode(1);
			g.drawRegion(faceSprites.images[reward.rank], layers[3][6] + px, layers[3][7] + py, layers[3][2], layers[3][3], layers[3][4], layers[3][5]);
			if (layers[3][8] != 0) g.setMode(0);
		}

		if (layers[4][1] != -1 && cursorImage != -1) {
			if (layers[4][8] != 0) g.setMode(1);
			g.drawRegion(bodySprites.images[cursorImage], layers[4][6] + px, layers[4][7] + py, layers[4][2], layers[4][3], layers[4][4], layers[4][5]);
			if (layers[4][8] != 0) g.setMode(0);
		}

		// The lift applies only to row 5. Every other layer is drawn at py.
		if (layers[5][1] != -1 && decorImage != -1) {
			// these part sets are not lifted
			if (partSet == 28 || partSet == 40 || partSet == 62) y = 0;
			if (layers[5][8] != 0) g.setMode(1);
			g.drawRegion(mouthSprites.images[decorImage], layers[5][6] + px, y + (layers[5][7] + py), layers[5][2], layers[5][3], layers[5][4], layers[5][5]);
			if (layers[5][8] != 0) g.setMode(0);
		}

		if (layers[8][1] != -1 && reward.item != -1) {
			if (layers[8][8] != 0) g.setMode(1);
			g.drawRegion(faceSprites.images[reward.item], layers[8][6] + px, layers[8][7] + py, layers[8][2], layers[8][3], layers[8][4], layers[8][5]);
			if (layers[8][8] != 0) g.setMode(0);
		}

		if (layers[9][1] != -1 && targetIdx != -1) {
			if (layers[9][8] != 0) g.setMode(1);
			g.drawRegion(faceSprites.images[targetIdx], layers[9][6] + px, layers[9][7] + py, layers[9][2], layers[9][3], layers[9][4], layers[9][5]);
			if (layers[9][8] != 0) g.setMode(0);
		}

		// base frame drawn on top of the layers
		if (layers[0][1] != -1 && targetIdx != -1) {
			bodySprites.parts[partSet].draw(g, px, py, bodySprites.images, frame, 0);
		}
	}

	public final void drawWaterGauge(Graphics g, int x, int y, int waterLevel, FarmPlot plot) {
		sprites.draw(g, x, y, 97, 0);

		// fill ratio out of 1000
		drawFrameScaledWidth(g, x, y, sprites.parts[98], sprites.images, 0, min(waterLevel * 1000 / 100, 1000));

		// two markers on the 48 px bar
		int lowMark = plot.player.waterLow * 48 / 100;
		int highMark = (plot.player.waterHigh > 100 ? 100 : plot.player.waterHigh) * 48 / 100;
		g.setColor(Graphics.rgb(255, 0, 0xEA));
		g.drawLine(x - 24 + lowMark, y + 2, lowMark + (x - 24), y + 8);
		g.drawLine(x - 24 + highMark, y + 2, highMark + (x - 24), y + 8);
	}

	public final void drawItemIcon(Graphics g, int x, int y, Player item) {
		if (item != null) {
			sprites.parts[51].draw(g, x, y, sprites.images, item.tier);
		}
	}

	public final void drawCardIcon(Graphics g, int x, int y, Equipment card) {
		if (card != null) {
			sprites.parts[43].draw(g, x, y, sprites.images, card.baseCost);
		}
	}

	// --- message box centred at (120, 120) ---
	public final void drawTooltip(Graphics g, final int width, final int height, final String msg) {
		Font font = g.getFont();
		// dark outline
		g.setColor(Graphics.rgb(34, 34, 34));
		// The outline is one pixel larger than the body on every side.
		g.drawRect(120 - width / 2 - 1, 120 - height / 2 - 1 + 0 - 1, width + 1, height + 2);
		// light body
		g.setColor(Graphics.rgb(179, 179, 179));
		g.fillRect(120 - width / 2, 120 - height / 2 - 1 + 0, width, height + 1);
		// body texture, clipped to the box
		g.setClip(120 - width / 2 + 1, 120 - height / 2 + 0, width - 2, height - 1);
		sprites.parts[89].drawAt(g, 0.0F, 0.0F, sprites.images);
		g.resetClip();
		// title strip, as high as frame 10
		int fH = sprites.parts[10].getFrameInfo(0)[3];
		g.setClip(120 - width / 2 + 2, 120 - height / 2 + 0, width - 4, fH);
		sprites.parts[10].drawAt(g, 121.0F, 120 - height / 2 + 0, sprites.images);
		g.resetClip();
		g.setColor(Graphics.rgb(84, 39, 40));
		g.drawString(msg, 120 - font.stringWidth(msg) / 2, 120 - height / 2 - 1 + 0 + 4);
	}

	// --- value between min and max, the given tenths of the way along, drawn with digit sprites ---
	public final void drawNumber(Graphics g, int font, String prefix, long min, long max, String suffix, int x, int y, int tenths) {
		// tenths is capped at 10 from above only. For example, min 0, max 1234 and tenths 5 give 617.
		if (tenths > 10) tenths = 10;
		// The separator width comes from cell 10, the glyph drawn as the separator. Ordinary digit
		// width comes from cell 0.
		int sepWidth = digitSprites.parts[font].getPart(10, 0)[4];
		int digitWidth = digitSprites.parts[font].getPart(0, 0)[4];
		long range = max - min;
		long rest = range % 1;
		long value = min + ((long) (range * (tenths / 10.0f)) / 1 * 1 + rest);
		int divisor = 1;
		int digits = 1;
		// divisor ends as the highest power of ten in value. For example, 12345 gives divisor = 10000
		// and digits = 5.
		long remaining = value;
		while (remaining / 10 > 0) {
			remaining = remaining / 10;
			divisor *= 10;
			digits++;
		}
		int affixes = 0;
		if (prefix.length() > 0) {
			affixes = 1;
		}
		// Each non-empty affix is counted as one cell of width. The (digits - 1) / 3 term adds one
		// separator per group of three. For example, digits = 5 gives 5 cells plus 1 separator.
		int total = ((suffix.length() > 0 ? affixes + 1 : affixes) + digits) * (0 + digitWidth) + 0 + (digits - 1) / 3 * sepWidth;

		// Mode 2 centres the whole string on x. Mode 4 makes it end at x. Otherwise it
		// starts at x.
		if (BitUtil.isSet(4, 2)) {
			x -= total / 2;
		} else if (BitUtil.isSet(4, 4)) {
			x -= total;
		}

		for (int i = 0; i < prefix.length(); i++) {
			char c = prefix.charAt(i);
			// Affix characters are drawn as digit cells at c - '0'. A space draws nothing but
			// still takes up a cell.
			if (c != ' ') digitSprites.parts[font].draw(g, x, y, digitSprites.images, c - '0');
			x += 0 + digitWidth;
		}

		// a separator follows every third digit from the right
		int nextSepIndex = digits - (digits - 1) / 3 * 3 - 1;
		for (int i = 0; i < digits; i++) {
			digitSprites.parts[font].draw(g, x, y, digitSprites.images, (int) (value / divisor));
			value %= divisor;
			divisor = divisor / 10;
			x += 0 + digitWidth;
			if (i == nextSepIndex && i < digits - 1) {
				digitSprites.parts[font].draw(g, x, y, digitSprites.images, 10);
				nextSepIndex += 3;
				x += 0 + sepWidth;
			}
		}

		for (int i = 0; i < suffix.length(); i++) {
			char c = suffix.charAt(i);
			if (c != ' ') digitSprites.parts[font].draw(g, x, y, digitSprites.images, c - '0');
			x += 0 + digitWidth;
		}
	}

	public final void drawUnit(Graphics g, Plot plot, int x, int y) {
		// A negative tier falls back to frame 0.
		int frame = max(plot.tier, 0);
		drawPieceGrid(g, plot, x, y, frame);
	}

	public final void drawUnitWithFrame(Graphics g, Plot plot, int x, int y, int frame) {
		drawPieceGrid(g, plot, x, y, frame);
	}

	public final void drawProjectStats(Graphics g, Project project, int startX, int startY) {
		int cyan = Graphics.rgb(0, 175, 255);
		int green = Graphics.rgb(131, 255, 0);
		int[] ids = project.targetIds;
		int[] qtys = project.targetCounts;
		// Columns are 57 px apart, and targetIds and targetCounts are read index by index.
		for (int i = 0; i < ids.length; i++) {
			drawPortrait(g, i * 57 + startX, startY, ids[i]);
			int r = qtys[i] - project.done[i]; // remaining quantity
			// Overshoot is clamped, so no count is shown once the target is met.
			if (r < 0) r = 0;
			int basePosX = i * 57 + startX;
			int barY = startY + 14;
			int barX = basePosX + 20;
			g.setColor(cyan);
			g.fillRect(barX, barY, 35.0F, 2.0F);
			// Each targetCounts entry must be nonzero. The 35 px green fill is proportional to
			// done over count.
			int doneW = project.done[i] * 35 / qtys[i];
			g.setColor(green);
			g.fillRect(barX, barY, doneW, 2.0F);
			if (r > 0) {
				if (!Lang.isJapanese() && r >= 100) {
					drawLabeledNumber(g, 21, "", r, "", basePosX + 33 - (Lang.isJapanese() ? 0 : 13), startY + 3, 1);
				} else {
					drawLabeledNumber(g, 21, "", r, "", basePosX + 33 - (Lang.isJapanese() ? 0 : 13), startY + 3, 1);
					sprites.parts[54].draw(g, (Lang.isJapanese() ? 0 : 19) + (basePosX + 16 + 2), startY + 2, sprites.images, 0);
				}
			} else {
				// target reached
				sprites.parts[82].draw(g, basePosX + 16 + 2 + 9, startY - 2, sprites.images, 0);
			}
		}
	}



   /**
    * True when the plot on this grid cell has a worker group and some building with recordId 1 has
    * a cost equal to that group's index. A null cell, a cell with no plot, or workerCount -1 all
    * give false.
    */
   public final boolean hasProjectForGroup(GridCell gridCell) {
      if(gridCell != null) {
         Plot plot = gridCell.getType();
         if(plot != null && plot.workerCount != -1) {
            Event group = this.events[plot.workerCount];

            for(int i = 0; i < this.projects.length; ++i) {
               if(this.projects[i] != null && this.projects[i].recordId == 1 && this.projects[i].cost == group.index) {
                  return true;
               }
            }

            return false;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * An empty array gives true. Checking stops at the first row that fails, so rows after it are
    * never evaluated.
    */
   public final boolean allRowsValid(int[][] rows) {
      boolean valid = true;

      for(int row = 0; row < rows.length; ++row) {
         valid = this.evaluateCondition(rows[row]);
         if(!valid) {
            break;
         }
      }

      return valid;
   }

   /**
    * Returns the shared slotPosition, which the next call overwrites, so copy the result if it must
    * be kept. The cell one step along direction, found through cellOffsets, must lie inside
    * tileMap.
    */
   public final int[] computeAdjacentSlot(int cellX, int cellY, int direction, int queueIndex, UnitController controller, int plotIndex) {
      Cell cell = this.tileMap.tiles[cellY][cellX];
      UnitController partner = null;
      FarmPlot farmPlot;
      // The crop's second controller counts only when the plot has a building and the crop's
      // cooldown is not -1. It is then left out of the queue count below.
      if(plotIndex != -1 && this.plots[plotIndex].getBuilding() != null && (farmPlot = cell.farmPlot) != null && farmPlot.player.recordKey != -1) {
         partner = farmPlot.homeWorker;
      }

      // A positive queueIndex is replaced by the number of other controllers waiting on this tile.
      // Controllers facing the same way with a smaller queue position count, and any at position 0
      // always count. The result is never less than 1, so a queued controller never takes slot 0.
      if(queueIndex > 0) {
         int minWait = Integer.MAX_VALUE;
         int minWaitFacing = 0;
         int waiting = 0;

         for(int i = 0; i < this.visitors.size(); ++i) {
            UnitController other = (UnitController)this.visitors.elementAt(i);
            if(other != controller && (partner == null || partner != other) && other.tileX != -1 && other.tileX == cellX && other.tileY == cellY && other.queuePosition != -1) {
               if(other.queuePosition < minWait) {
                  minWait = other.queuePosition;
                  minWaitFacing = other.facing;
               }

               if(other.facing == direction && other.queuePosition < queueIndex || other.queuePosition == 0) {
                  ++waiting;
               }
            }
         }

         if(waiting == 0 && minWait <= 1 && minWaitFacing != direction) {
            waiting = 1;
         }

         if(waiting == 0 && queueIndex != 0) {
            waiting = 1;
         }

         queueIndex = waiting;
      }

      Plot plot = null;
      if(plotIndex >= 0) {
         plot = this.plots[plotIndex];
      }

      int tableIndex = 0;
      if(plot != null) {
         // Plots with several height entries absorb that many positions first. Example: queueIndex
         // 3 with height.length 3 gives 1. The result never drops below 0.
         queueIndex = max(queueIndex - (plot.height.length - 1), 0);
         tableIndex = plot.range;
      }

      int[][] table = rotationTables[tableIndex];
      int[] origin = this.tileMap.tiles[cellOffsets[direction][1] + cellY][cellOffsets[direction][0] + cellX].getScreenPos();
      // Positions past the end of the table reuse the last offset.
      int[] offset = table[min(queueIndex, table.length - 1)];
      // rotate the table offset to face the given direction
      int dx;
      int dy;
      // Each direction is a further quarter turn of the table offset. Example: offset (1,0) gives
      // (1,0), (0,1), (-1,0) and (0,-1) for directions 0 to 3. Any direction above 2 is treated as
      // 3.
      if(direction == 0) {
         dx = offset[0];
         dy = offset[1];
      } else if(direction == 1) {
         dx = -offset[1];
         dy = offset[0];
      } else if(direction == 2) {
         dx = -offset[0];
         dy = -offset[1];
      } else {
         dx = offset[1];
         dy = -offset[0];
      }

      // Projects the grid offset onto the screen as a 4-by-2 diamond. Example: dx 1, dy 0 moves
      // (+4,+2), and dx 0, dy 1 moves (-4,+2). The third slot is always 0.
      int x = origin[0] + dx * 4 - dy * 4;
      int y = origin[1] + dx * 2 + dy * 2;
      this.slotPosition[0] = x;
      this.slotPosition[1] = y;
      this.slotPosition[2] = 0;
      return this.slotPosition;
   }

   /**
    * All divisions truncate. Example: (col1,row1)=(2,1) and (col2,row2)=(4,3) give sum1 4, diff1
    * 0, sum2 10, diff2 1. That yields (1,1) when useSecond is false and (5,2) when true. The
    * result lives in the shared position.
    */
   public final int[] computeCellPosition(int col1, int row1, int col2, int row2, boolean useSecond) {
      int sum1 = row1 * 2 + col1;
      int diff1 = row1 - col1 / 2;
      int sum2 = row2 * 2 + col2;
      int diff2 = row2 - col2 / 2;
      if(useSecond) {
         this.position[0] = sum2 / 2 - diff1;
         this.position[1] = (diff1 + sum2 / 2) / 2;
      } else {
         this.position[0] = sum1 / 2 - diff2;
         this.position[1] = (sum1 / 2 + diff2) / 2;
      }

      return this.position;
   }

   /**
    * The bounds cover the label row one pixel above and one below the text. They come back whether
    * or not it is highlighted. drawLabelBox returns the same bounds, so a call to either
    * method overwrites what the other returned.
    */
   public final int[] drawCenteredLabel(Graphics g, String text, int x, int y, int width, boolean highlighted, boolean withMarker, Selector actor, int frame) {
      int lineHeight = g.getFont().getHeight();
      int centerX = width / 2 + x;
      int color = g.getColor();
      if(highlighted) {
         g.setColor(colorAccent);
         g.fillRect(x + 0, y - 1, width + 0, lineHeight + 2);
      }

      // The caller's colour is restored before the text, so only the highlight bar uses the accent
      // colour.
      g.setColor(color);
      g.drawString(text, centerX, y, 2);
      if(withMarker && this.isActive(actor)) {
         // The marker sits 7 pixels right of the label's right edge. Its animation frame wraps
         // with frame modulo the sheet's frame count.
         this.sprites.draw(g, x + width + 0 + 7, y + 6, 0, frame % this.sprites.parts[0].getFrameCount());
      }

      this.bounds[0] = x + 0;
      this.bounds[1] = y - 1;
      this.bounds[2] = width + 0;
      this.bounds[3] = lineHeight + 2;
      return this.bounds;
   }

   /**
    * The box is padded 10 pixels on each side of the text and 1 pixel above and below. Example:
    * 60-pixel text gives an 80-pixel-wide box starting at pos[0] - 10. The bounds are written into
    * the shared bounds.
    */
   public final int[] drawLabelBox(Graphics g, String text, int x, int y, boolean highlighted, boolean withMarker, Selector actor, int frame) {
      int savedColor = g.getColor();
      Font font = g.getFont();
      // The size change is applied to the font object taken from g.
      if(!Lang.isJapanese()) {
         font.setSize(10);
      }

      int textWidth = font.stringWidth(text);
      int lineHeight = font.getHeight();
      int[] pos = Graphics.alignBox(x, y, textWidth, lineHeight, 2);
      int currentColor = g.getColor();
      if(highlighted) {
         g.setColor(colorAccent);
         g.fillRect(pos[0] - 10, pos[1] - 1, textWidth + 20, lineHeight + 2);
      }

      if(highlighted) {
         g.setColor(savedColor);
      } else {
         g.setColor(currentColor);
      }

      g.drawString(TextStyle.parse("10,,"), text, pos[0], pos[1]);
      if(withMarker && this.isActive(actor)) {
         // The marker's x adds the 10-pixel right padding, then the same 7-pixel gap used by
         // drawCenteredLabel.
         this.sprites.draw(g, pos[0] + textWidth + 10 + 7, pos[1] + 6, 0, frame % this.sprites.parts[0].getFrameCount());
      }

      g.setColor(currentColor);
      this.bounds[0] = pos[0] - 10;
      this.bounds[1] = pos[1] - 1;
      this.bounds[2] = textWidth + 20;
      this.bounds[3] = lineHeight + 2;
      return this.bounds;
   }

   /**
    * Only the position moves; width and height are copied unchanged. The result is the shared
    * rect.
    */
   public final int[] offsetBox(Widget widget, int dx, int dy) {
      int[] widgetBounds = widget.getBounds();
      this.rect[0] = widgetBounds[0] + dx;
      this.rect[1] = widgetBounds[1] + dy;
      this.rect[2] = widgetBounds[2];
      this.rect[3] = widgetBounds[3];
      return this.rect;
   }

   /**
    * Each record type goes into a fixed index of slotData.blocks, and a reader must use the same
    * index. The indices are not in write order: achievements go to 30, the player to 17 after the
    * squad at 18, and card records to 20. Exceptions inside are caught and printed, not rethrown.
    * After a failure, progressStep holds the last step reached.
    */
   public final void writeSaveData(boolean alternate) throws IOException {
      RecordStore storage = null;
      ByteArrayOutputStream out = null;

      try {
         // progressStep records how far the save has progressed
         this.progressStep = 0;
         this.slotData.values[20] = 1;
         this.slotData.values[20] = 2;
         this.progressStep = 10;
         this.slotData.tables[0].values = this.taskRunCounts;
         this.progressStep = 15;
         this.slotData.tables[1].values = this.taskLastRun;
         this.progressStep = 20;
         this.savedTaskNames = new Vector();
         // the names the tasks ran with, by task, "" for none
         for(int t = 0; t < this.taskNames.length; ++t) {
            this.savedTaskNames.addElement(this.taskNames[t] == null ? "" : this.taskNames[t]);
         }
         this.progressStep = 30;
         out = new ByteArrayOutputStream();
         int i = 0;

         int count;
         // Null entries are skipped with no placeholder, so the block holds only the non-null
         // elements, packed one after another.
         for(count = this.villagers.length; i < count; ++i) {
            if(this.villagers[i] != null) {
               this.villagers[i].writeState(out);
            }
         }

         this.slotData.blocks[0] = out.toByteArray();
         out.close();
         this.progressStep = 40;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.terrains.length; i < count; ++i) {
            if(this.terrains[i] != null) {
               // Values are cast to short, so anything outside -32768..32767 wraps. The byte casts
               // below keep only the low 8 bits.
               StreamUtil.writeShort(out, (short)this.terrains[i].spare);
            }
         }

         this.slotData.blocks[1] = out.toByteArray();
         out.close();
         this.progressStep = 50;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.plots.length; i < count; ++i) {
            if(this.plots[i] != null) {
               this.plots[i].writeState(out);
            }
         }

         this.slotData.blocks[2] = out.toByteArray();
         out.close();
         this.progressStep = 60;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.triggers.length; i < count; ++i) {
            if(this.triggers[i] != null) {
               Trigger trigger = this.triggers[i];
               out.write((byte)trigger.phase);
               StreamUtil.writeBoolean(out, trigger.triggered);
            }
         }

         this.slotData.blocks[3] = out.toByteArray();
         out.close();
         this.progressStep = 70;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.events.length; i < count; ++i) {
            if(this.events[i] != null) {
               this.events[i].writeState(out);
            }
         }

         this.slotData.blocks[4] = out.toByteArray();
         out.close();
         this.progressStep = 80;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.crops.length; i < count; ++i) {
            if(this.crops[i] != null) {
               Crop crop = this.crops[i];
               StreamUtil.writeShort(out, (short)crop.progress);
               StreamUtil.writeShort(out, (short)crop.stage);
               StreamUtil.writeBoolean(out, crop.ready);
               StreamUtil.writeShort(out, (short)crop.growth);
               StreamUtil.writeShort(out, (short)crop.maxGrowth);
               StreamUtil.writeShort(out, (short)crop.plantedOn);
               StreamUtil.writeShort(out, (short)crop.wateredOn);
               StreamUtil.writeShort(out, (short)crop.fertilizedOn);
               StreamUtil.writeShort(out, (short)crop.harvestedOn);
               StreamUtil.writeShort(out, (short)crop.diedOn);
               StreamUtil.writeShort(out, (short)crop.lastTended);
               StreamUtil.writeShort(out, (short)crop.firstSprout);
               StreamUtil.writeShort(out, (short)crop.peakDay);
               StreamUtil.writeShort(out, (short)crop.endDay);
            }
         }

         this.slotData.blocks[5] = out.toByteArray();
         out.close();
         this.progressStep = 90;
         out = new ByteArrayOutputStream();
         i = 0;

         for(count = this.players.length; i < count; ++i) {
            if(this.players[i] != null) {
               this.players[i].writeState(out);
            }
         }

         this.slotData.blocks[6] = out.toByteArray();
         out.close();
         this.progressStep = 110;
         out = new ByteArrayOutputStream();
         // Blocks from here on start with the array length, which counts null slots as well.
         StreamUtil.writeInt(out, this.equipment.length);
         i = 0;

         for(count = this.equipment.length; i < count; ++i) {
            if(this.equipment[i] != null) {
               Equipment item = this.equipment[i];
               StreamUtil.writeInt(out, item.maxStockLimit);
               StreamUtil.writeInt(out, item.minStockLimit);
               out.write((byte)item.usageCount);
               StreamUtil.writeBoolean(out, item.isUsed);
               StreamUtil.writeBoolean(out, item.isUnlocked);
               StreamUtil.writeInt(out, item.discountPercent);
            }
         }

         this.slotData.blocks[7] = out.toByteArray();
         out.close();
         this.progressStep = 130;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.units.length);
         i = 0;

         for(count = this.units.length; i < count; ++i) {
            if(this.units[i] != null) {
               StreamUtil.writeShort(out, (short)this.units[i].level);
            }
         }

         this.slotData.blocks[8] = out.toByteArray();
         out.close();
         this.progressStep = 140;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.traits.length);
         i = 0;

         for(count = this.traits.length; i < count; ++i) {
            if(this.traits[i] != null) {
               StreamUtil.writeShort(out, (short)this.traits[i].level);
            }
         }

         this.slotData.blocks[9] = out.toByteArray();
         out.close();
         this.progressStep = 150;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.policies.length);
         i = 0;

         for(count = this.policies.length; i < count; ++i) {
            if(this.policies[i] != null) {
               StreamUtil.writeShort(out, (short)this.policies[i].phase);
            }
         }

         this.slotData.blocks[10] = out.toByteArray();
         out.close();
         this.progressStep = 160;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.missions.length);
         i = 0;

         for(count = this.missions.length; i < count; ++i) {
            if(this.missions[i] != null) {
               Mission mission = this.missions[i];
               StreamUtil.writeShort(out, (short)mission.level);
               StreamUtil.writeShort(out, (short)mission.progress);
            }
         }

         this.slotData.blocks[11] = out.toByteArray();
         out.close();
         this.progressStep = 170;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.achievements.length);
         i = 0;

         for(count = this.achievements.length; i < count; ++i) {
            if(this.achievements[i] != null) {
               Achievement achievement = this.achievements[i];
               StreamUtil.writeShort(out, (short)achievement.lastRank);
               StreamUtil.writeShort(out, (short)achievement.rank);
               StreamUtil.writeShort(out, (short)achievement.noticeFlags);
            }
         }

         // Achievements are stored in block 30, not 12. Block 12 receives the buildings next.
         this.slotData.blocks[30] = out.toByteArray();
         out.close();
         this.progressStep = 175;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.projects.length);
         i = 0;

         for(count = this.projects.length; i < count; ++i) {
            if(this.projects[i] != null) {
               this.projects[i].writeState(out);
            }
         }

         this.slotData.blocks[12] = out.toByteArray();
         out.close();
         this.progressStep = 175;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.stages.length);
         i = 0;

         for(count = this.stages.length; i < count; ++i) {
            if(this.stages[i] != null) {
               Stage stage = this.stages[i];
               StreamUtil.writeShort(out, (short)stage.discovered);
               StreamUtil.writeInt(out, stage.timesHeld);
            }
         }

         this.slotData.blocks[13] = out.toByteArray();
         out.close();
         this.progressStep = 180;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.facilities.length);
         i = 0;

         for(count = this.facilities.length; i < count; ++i) {
            if(this.facilities[i] != null) {
               this.facilities[i].writeState(out);
            }
         }

         this.slotData.blocks[14] = out.toByteArray();
         out.close();
         this.progressStep = 185;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.rewards.length);
         i = 0;

         for(count = this.rewards.length; i < count; ++i) {
            if(this.rewards[i] != null) {
               StreamUtil.writeShort(out, (short)this.rewards[i].count);
            }
         }

         this.slotData.blocks[15] = out.toByteArray();
         out.close();
         this.progressStep = 190;
         out = new ByteArrayOutputStream();
         this.writeObjectList(out, this.visitors);
         this.slotData.blocks[16] = out.toByteArray();
         out.close();
         this.progressStep = 200;
         out = new ByteArrayOutputStream();
         if(this.squad != null) {
            this.squad.save(out);
            this.slotData.blocks[18] = out.toByteArray();
         } else {
            this.slotData.blocks[18] = new byte[0];
         }

         out.close();
         this.progressStep = 210;
         out = new ByteArrayOutputStream();
         if(this.character != null) {
            this.character.save(out);
            this.slotData.blocks[17] = out.toByteArray();
         } else {
            this.slotData.blocks[17] = new byte[0];
         }

         out.close();
         this.progressStep = 220;
         out = new ByteArrayOutputStream();
         this.scoreTable.writeTo(out);
         this.slotData.blocks[19] = out.toByteArray();
         out.close();
         this.progressStep = 225;
         out = new ByteArrayOutputStream();
         this.tileMap.save(out);
         this.slotData.blocks[22] = out.toByteArray();
         out.close();
         this.progressStep = 230;
         out = new ByteArrayOutputStream();
         this.writeSparseArray(out, this.equipmentCounts);
         this.slotData.blocks[23] = out.toByteArray();
         out.close();
         this.progressStep = 240;
         this.slotData.blocks[21] = this.toBytes(this.plotMaxCounts);
         this.progressStep = 250;
         out = new ByteArrayOutputStream();
         this.writeIntMatrix(out, this.monthlyStats);
         this.slotData.blocks[24] = out.toByteArray();
         out.close();
         this.progressStep = 260;
         out = new ByteArrayOutputStream();
         StreamUtil.writeInt(out, this.pending.size());
         i = 0;

         // Every element of pending must be a PlotRecord, or the cast throws and the save stops
         // here.
         for(count = this.pending.size(); i < count; ++i) {
            ((PlotRecord)this.pending.elementAt(i)).save(out);
         }

         this.slotData.blocks[20] = out.toByteArray();
         out.close();
         this.progressStep = 270;
         out = new ByteArrayOutputStream();
         // The three nested levels are written with no lengths. A reader must already know every
         // dimension of history.
         i = 0;
         count = this.history.length;

         while(true) {
            if(i < count) {
               int j = 0;

               int k;
               for(int rowCount = this.history[i].length; j < rowCount; ++j) {
                  k = 0;

                  for(int valueCount = this.history[i][j].length; k < valueCount; ++k) {
                     StreamUtil.writeLong(out, this.history[i][j][k]);
                  }
               }

               ++i;
               continue;
            }

            this.slotData.blocks[25] = out.toByteArray();
            out.close();
            this.progressStep = 280;
            out = new ByteArrayOutputStream();
            StreamUtil.writeInt(out, this.savedTaskNames.size());
            i = 0;

            for(count = this.savedTaskNames.size(); i < count; ++i) {
               StreamUtil.writeString(out, (String)this.savedTaskNames.elementAt(i));
            }

            this.slotData.blocks[26] = out.toByteArray();
            out.close();
            this.progressStep = 285;
            out = new ByteArrayOutputStream();
            if(this.plotLink != null) {
               this.plotLink.save(out);
               this.slotData.blocks[27] = out.toByteArray();
            } else {
               this.slotData.blocks[27] = new byte[0];
            }

            out.close();
            this.progressStep = 290;
            out = new ByteArrayOutputStream();
            this.writeSparseArray(out, this.baseCounts);
            this.slotData.blocks[28] = out.toByteArray();
            out.close();
            this.progressStep = 295;
            out = new ByteArrayOutputStream();
            StreamUtil.writeInt(out, this.takenRequests.size());
            i = 0;

            for(count = this.takenRequests.size(); i < count; ++i) {
               // Every element of takenRequests must be a Project; only its index is stored, as a
               // short.
               StreamUtil.writeShort(out, (short)((Project)this.takenRequests.elementAt(i)).index);
            }

            this.slotData.blocks[29] = out.toByteArray();
            out.close();
            this.progressStep = 300;
            out = new ByteArrayOutputStream();
            StreamUtil.writeInt(out, this.monthlyBalance.length);
            i = 0;

            for(count = this.monthlyBalance.length; i < count; ++i) {
               StreamUtil.writeLong(out, this.monthlyBalance[i]);
            }

            this.slotData.blocks[31] = out.toByteArray();
            out.close();
            this.progressStep = 301;
            out = new ByteArrayOutputStream();
            StreamUtil.writeInt(out, this.monthlyIncome.length);
            i = 0;

            for(count = this.monthlyIncome.length; i < count; ++i) {
               StreamUtil.writeLong(out, this.monthlyIncome[i]);
            }

            this.slotData.blocks[32] = out.toByteArray();
            out.close();
            this.progressStep = 302;
            out = new ByteArrayOutputStream();
            StreamUtil.writeInt(out, this.monthlyExpense.length);

            for(i = 0; i < this.monthlyExpense.length; ++i) {
               StreamUtil.writeLong(out, this.monthlyExpense[i]);
            }

            this.slotData.blocks[33] = out.toByteArray();
            out.close();
            this.progressStep = 303;

            // Every entry of slotData.blocks must be non-null here, including indices this method
            // never fills, or reading length throws.
            for(i = 0; i < this.slotData.blocks.length; ++i) {
               System.out.println(i + "\t" + this.slotData.blocks[i].length);
            }

            this.progressStep = 305;
            storage = RecordStore.open(0);
            // The storage slot depends on the static currentSlot. An alternate save goes two slots
            // above a normal one.
            storage.write(currentSlot + (alternate?3:1), this.slotData.pack());
            this.progressStep = 310;
            // Packs the first three values as base-100 digits. Example: 3, 4, 5 become 30405. Each
            // field after the first must stay below 100 for the value to read back unambiguously.
            this.saveRecord.values[currentSlot + (alternate?8:6)] = this.slotData.values[0] * 100 * 100 + this.slotData.values[1] * 100 + this.slotData.values[2];
            this.saveRecord.names[currentSlot + (alternate?8:4)] = String.valueOf(this.slotData.longValues[0]);
            this.saveRecord.names[currentSlot + (alternate?6:2)] = this.slotData.names[0];
            this.progressStep = 315;
            this.save();
            this.progressStep = 320;
            this.progressStep = 330;

            // The blocks are emptied once the packed data has been written, so the serialized
            // bytes are not kept alive between saves.
            for(i = 0; i < this.slotData.blocks.length; ++i) {
               this.slotData.blocks[i] = new byte[0];
            }

            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // Runs on both the success and failure paths. A ByteArrayOutputStream ignores a second
         // close.
         if(out != null) {
            out.close();
         }

         // The store is flushed every time but closed only when it was opened, which happens
         // only after every block has been built.
         RecordStore.flush();
         if(storage != null) {
            RecordStore.close();
         }

      }

   }






    // Draws a centred label, highlighted with an arrow when the selector is active; returns its bounds.
    public final int[] drawLabel(TextStyle textStyle, Graphics g,
                                 String text, int anchor, Selector selector, int arrowFrame) {

        int oldColor = g.getColor();
        int oldFontId = -1;
        Font origFont = g.getFont();
        int textW;
        int textH;
        int align;
        int
                boxWidth;
        if
        (!Lang.isJapanese() &&
                textStyle != null) {

            // The Font returned by g.getFont() is changed in place, so its old id is kept and
            // restored at the end. oldFontId stays -1 when no switch happens, and then nothing is
            // restored.
            if ((textStyle.getFontId() != -1) && (textStyle.getFontId() != origFont.getFontId())) {
                oldFontId = origFont.getFontId();
                origFont.setFontId(textStyle.getFontId());
                g.setFont(origFont);
            }

            // The design width of 120 and the anchor are scaled only when the layout is not fixed.
            // Fixed layout uses them unscaled with alignment 2.
            boxWidth = (int) textStyle.scaleX(120.0F);

            anchor = (int) textStyle.scaleY(anchor);

            align = textStyle.mapAlign(2);


        } else {

            oldFontId = -1;
            align = 2;
            boxWidth = 120;
        }

        // Measured after any font switch so that the box fits the font actually used.
        textW = origFont.stringWidth(text);
        textH = origFont.getHeight();


        int[] pos = Graphics.alignBox(boxWidth,
                anchor, textW, textH, align);



        int textColor = g.getColor();


        if (isActive(selector)) {
            g.setColor(colorAccent);
            g.fillRect(pos[0] - 10, pos[1] - 1,
                    textW + 10 * 2, textH + 2);

        }

        // The caller's colour is restored before the text is drawn, so the accent colour fills
        // only the highlight.
        g.setColor(oldColor);



        g.drawString(text, pos[0], pos[1]);


        // The arrow sits 7 pixels past the right end of the highlight. The modulo lets the caller
        // pass a running counter.
        if (isActive(selector)) {
            sprites.draw(g,
                    pos[0] + textW + 10 + 7,
                    pos[1] + 6, 0,
                    arrowFrame % sprites.parts[0].getFrameCount());
        }

        if (oldFontId != -1) {
            origFont.setFontId(oldFontId);
            g.setFont(origFont);
        }

        g.setColor(textColor);


        // The returned bounds are the highlight rectangle grown by 4 on each side horizontally and
        // by 1 vertically. With pos (100, 40), textW 50 and textH 12 they are (86, 38, 78, 16).
        bounds[0] = pos[0] - 10 - 4;
        bounds[1] = pos[1] - 1 - 1;
        bounds[2] = textW + 10 * 2 + 4 * 2;
        bounds[3] = textH + 2 + 2;
        return bounds;

    }


    // Finds a project whose group has a free tile near the plot and whose requirement the plot meets.
    public final Object[] findNearbyRequest(FarmPlot plot,
                                      UnitController controller) {
        // A null plot gives null.
        if (plot == null) {
            return null;
        }

        if (takenRequests.size() > 0) {
            for (int m = 0; m < takenRequests.size(); m++) {

                Project project =
                        (Project) takenRequests.elementAt(m);
                for (int n = 0; n < events.length; n++) {
                    if (events[n] != null) {
                        Event group = events[n];
                        int[] tile = null;
                        // A group belongs to a project when the project's cost equals the group's
                        // id.
                        if (project.cost == group.id) {

                            for (int o = 0; o < group.groups.size();
                                 o++) {
                                int[] xy = (int[]) group.groups.elementAt(o);

                                // Tiles are indexed by row, then column, so y comes first.
                                if (tileMap.isValidCoord(xy[0], xy[1])) {
                                    GridCell occupant = tileMap.tiles[xy[1]][xy[0]].getUnit();
                                    // The first tile in the group's list that holds a non-building
                                    // occupant within 3 tiles of the plot on both axes is used. A
                                    // group with no such tile is passed over.
                                    if ((occupant != null) &&
                                            !occupant.isBuilding() &&
                                            (Math.abs(plot.cell.x - xy[0]) <= 3 &&
                                                    (Math.abs(plot.cell.y - xy[1]) <= 3))) {

                                        tile = new int[]{xy[0], xy[1]};
                                        break;
                                    }
                                }
                            }


                            if (tile != null) {
                                for (int p = 0; p < project.targetIds.length;
                                     p++) {
                                    if (plot.player.id == project.targetIds[p]) {

                                        // The tier picks which plot measure must reach span. When
                                        // the measure falls short, the next target id is tried.
                                        // Tiers 1 to 3 first start their task, once, when a
                                        // controller is given and the slot is free. A tier outside
                                        // 1 to 8 sets no requirement.
                                        if (project.tier == 1) {

                                            if (plot.getQualityLevel() < project.span) {


                                                if (controller != null) {
                                                    if (!isSlotFilled(147)) {
                                                        startTask(147, null,
                                                                new int[]{controller.unitId});
                                                        System.out.println(project.name);
                                                    }

                                                }
                                                continue;
                                            }
                                        } else if (project.tier == 2) {

                                            if (plot.getWaterLevel() < project.span) {
                                                if (controller != null) {
                                                    if (!isSlotFilled(146)) {
                                                        startTask(146, null,
                                                                new int[]{controller.unitId});
                                                    }

                                                }
                                                continue;
                                            }
                                        } else if (project.tier == 3) {

                                            if (plot.getPercent() < project.span) {
                                                if (controller != null) {
                                                    if (!isSlotFilled(145)) {
                                                        startTask(145, null,
                                                                new int[]{controller.unitId});
                                                    }

                                                }
                                                continue;
                                            }
                                        } else if (project.tier == 4) {

                                            if (plot.earlyValue() < project.span) {

                                                continue;
                                            }
                                        } else if (project.tier == 5) {

                                            if (plot.midValue() < project.span) {

                                                continue;
                                            }
                                        } else if (project.tier == 6) {

                                            if (plot.lateValue() < project.span) {

                                                continue;
                                            }

                                        } else if (project.tier == 7) {

                                            if (plot.ripeValue() < project.span) {

                                                continue;
                                            }
                                        } else if (project.tier == 8) {

                                            if (plot.growthLimit() < project.span) {

                                                continue;
                                            }
                                        }

                                        // The result holds the project, the group and the chosen
                                        // tile as {x, y}.
                                        return new Object[]{
                                                project, group, tile
                                        };
                                    }
                                }
                            }


                        }
                    }
                }
            }
        }

        // Returns null when no combination of project, group and crop qualifies.
        return null;
    }


    public final int[][] isoCoords(int col1, int row1,
                                   int col2, int row2) {
        int sum1 = row1 * 2 + col1;
        int diff1 = row1 - col1 / 2;
        int sum2 = row2 * 2 + col2;
        int diff2 = row2 - col2 / 2;
        // Example: col1 4, row1 10, col2 2 and row2 6 give sum1 24, diff1 8, sum2 14 and diff2 5, so the
        // result is {{-1, 7}, {7, 8}}. Division truncates toward zero.
        area[0][0] = sum2 / 2 - diff1;
        area[0][1] = (diff1 + sum2 / 2) / 2;
        area[1][0] = sum1 / 2 - diff2;
        area[1][1] = (sum1 / 2 + diff2) / 2;
        return area;
    }


    public final Vector getActiveCrops() {
        Vector active = new Vector();
        for (int j = 0; j < players.length; j++) {
            // Null entries and units whose active is not 1 are left out.
            if ((players[j] != null) && (players[j].active == 1)) {
                active.addElement(players[j]);
            }
        }
        return active;
    }


    // Picks the unit for the current mode, records it and queues the matching message.
    public final void startBoom() {
        // slotData.values[41] is 2 in mode 1 and 3 otherwise. slotData.values[42] is fixed at 6 only in
        // modes 1 and 2.
        if (slotData.values[40] == 1) {
            slotData.values[41] = 2;
        } else {
            slotData.values[41] = 3;
        }


        if ((slotData.values[40] != 1) &&
                (slotData.values[40] != 2)) {
            slotData.values[42] = randomBelow(3) + 12;
        } else {
            slotData.values[42] = 6;
        }


        // Modes 0 and 1 use the sorted finders. Any other mode draws at random from units that are
        // not active and have recordKey -1. slotData.values[39] keeps the chosen id so that the
        // finders skip it next time.
        if (slotData.values[40] == 0) {

            Player crop = findTopScoringCrop();
            if (crop != null) {
                slotData.values[39] = crop.id;
                startTask(141, crop.name, null);
            }
        } else if (slotData.values[40] == 1) {
            Player crop = findBottomScoringCrop();
            if (crop != null) {
                slotData.values[39] = crop.id;
                startTask(142, crop.name, null);
            }
        } else {
            Vector active = new Vector();
            for (int q = 0; q < players.length; q++) {
                if ((players[q] != null) && (players[q].active != 1) &&
                        (players[q].recordKey == -1)) {
                    active.addElement(players[q]);
                }
            }

            if (active.size() > 0) {
                Player crop =
                        (Player) active.elementAt(randomBelow(active.size()));
                slotData.values[39] = crop.id;
                startTask(143, crop.name, null);
            }
        }


        // Stats are cleared only after the pick, so the ordering above uses the scores from before
        // clearing.
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].clearStats();
            }
        }

    }


    // Active units sorted by score, highest first; returns the first one not picked last time.
    public final Player findTopScoringCrop() {
        Vector active = getActiveCrops();
        Vector ordered = new Vector();
        for (int i = 0; i < active.size(); i++) {
            Player u = (Player) active.elementAt(i);
            boolean added = false;
            for (int k = 0; k < ordered.size(); k++) {
                Player orderedUnit = (Player) ordered.elementAt(k);
                // The strict comparison keeps units with equal scores in their original order.
                if (u.totalStatScore() > orderedUnit.totalStatScore()) {
                    ordered.insertElementAt(u, k);
                    added = true;
                    break;
                }
            }

            if (!added) {
                ordered.addElement(u);
            }
        }


        for (int j = 0; j < ordered.size(); j++) {
            Player u = (Player) ordered.elementAt(j);
            if (u.id != slotData.values[39]) {
                return u;
            }
        }


        // Returns null when there are no active units or the only one was picked last time.
        return null;
    }


    // Active units sorted by score, lowest first; returns the first one not picked last time.
    public final Player findBottomScoringCrop() {
        Vector active = getActiveCrops();
        Vector ordered = new Vector();
        for (int i = 0; i < active.size(); i++) {
            Player u = (Player) active.elementAt(i);
            boolean added = false;
            for (int k = 0; k < ordered.size(); k++) {
                Player orderedUnit = (Player) ordered.elementAt(k);
                // The strict comparison keeps units with equal scores in their original order.
                if (u.totalStatScore() < orderedUnit.totalStatScore()) {
                    ordered.insertElementAt(u, k);
                    added = true;
                    break;
                }
            }

            if (!added) {
                ordered.addElement(u);
            }
        }


        for (int j = 0; j < ordered.size(); j++) {
            Player u = (Player) ordered.elementAt(j);
            if (u.id != slotData.values[39]) {
                return u;
            }
        }


        // Returns null when no active unit differs from the last pick.
        return null;
    }


    public final Vector getOfferedFacilities() {
        Vector offered = new Vector();
        for (int p = 0; p < facilities.length; p++) {
            // Only facilities in state 1 or 2 are returned.
            if ((facilities[p] != null) &&
                    ((facilities[p].operatingState == 1) ||
                            (facilities[p].operatingState == 2))) {
                offered.addElement(facilities[p]);
            }
        }
        return offered;
    }


    public final int getAttackRate(Player player) {
        Plot p = findPlotFor(player);
        if (p != null) {

            int max = countLimit(player);
            int total = tileMap.typeCounts[p.index] +
                    plotMaxCounts[p.index];
            if (total < max) {

                // The division comes before the multiplication and truncates: max 8 and total 3
                // give 104 / 8 * 3 + 1 = 40.
                return 104 / max * total + 1;
            }



        }

        // Also returns -1 once the count has reached max.
        return -1;
    }


    public final long spendGold(long amt, int reason) {
        // A reason of -1 spends without recording anything. A negative amount adds gold.
        if (reason != -1) {
            addToMatrix(1, reason, amt);
        }
        slotData.longValues[0] =
                clampLong(slotData.longValues[0] - amt, Long.MIN_VALUE, Long.MAX_VALUE);


        // Task 26 starts only while the balance is below zero and its slot is free.
        if (slotData.longValues[0] < 0) {
            if (!isSlotFilled(26)) {
                startTask(26, null, null);
            }
        }
        return slotData.longValues[0];
    }


    public final Vector getAvailableUnits(boolean includeMode5) {

        Vector available = new Vector();
        for (int i = 0; i < visitors.size(); i++) {
            UnitController controller = (UnitController) visitors.elementAt(i);
            // Without includeMode5, only controllers with mode 0 are kept. With includeMode5, those
            // with mode 5 are kept as well.
            if ((controller.mode != 0) && (!includeMode5 || (includeMode5 && (controller.mode != 5)))) {
                continue;
            }




            // Controllers with flag 512 set are never returned.
            if (BitUtil.isSet(controller.statusFlags, 512)) {
                continue;
            }

            available.addElement(controller);
        }

        return available;
    }

    public final SpriteSet pickSprite(Plot piece) {
        // Rate 1 pieces draw from seasonChipSprites and all others from chipSprites.
        return piece.rate == 1 ? seasonChipSprites : chipSprites;
    }



    public final void initState() {
        saveRecord = new SaveData(EMPTY_TABLES, DEFAULT_STATS,
                DEFAULT_LONGS, messages, DEFAULT_BLOCKS);
    }


    public final void addDrawCommand(int x, int y, int frame, int value,
                                     int delay) {
        // Each command is an int array led by its code, here 12 and 0, followed by the arguments
        // in order.
        drawList.addElement(new int[]{12, 0, x,
                y, frame, value, delay});
    }

    public final void addMessage(int code, String message) {
        addMessage(code, message, 0, -1);
    }

    /**
     * Writes saveRecord, while spendGold works on slotData.
     */
    public final void setGold(long gold) {
        saveRecord.longValues[0] = gold;
    }

    public final void drawHeaderFrame(Graphics g, int x, int y) {
        sprites.parts[33].draw(g, x, y, sprites.images, 0);
    }

    public final void drawPanelFrame(Graphics g, int x, int y, int frame) {
        sprites.draw(g, x, y, 79, frame);
    }

    public final void drawBox(Graphics g, int x1, int y1, int x2, int y2) {
        int centerFill = Graphics.rgb(247, 253, 247);
        g.setColor(centerFill);
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
        int outerBorder = Graphics.rgb(146, 181, 164);
        int innerBorder = Graphics.rgb(222, 234, 225);
        // The straight edges stop 4 pixels short of each corner, leaving room for the corner
        // sprites drawn last. x2 and y2 are exclusive, so the far edges lie at x2 - 1 and y2 - 1.
        int left=x1 + 4;
        int right=x2 - 5;
        g.setColor(outerBorder);
        g.drawLine(left, y1, right, y1);
        g.drawLine(left, y2 - 1,
                right, y2 - 1);
        g.setColor(innerBorder);
        g.drawLine(left, y1 + 1,
                right, y1 + 1);
        g.drawLine(left, y2 - 2,
                right, y2 - 2);
        g.setColor(outerBorder);
        g.drawLine(x1, y1 + 4,
                x1, y2 - 5);
        g.drawLine(x2 - 1, y1 + 4,
                x2 - 1, y2 - 5);
        g.setColor(innerBorder);
        g.drawLine(x1 + 1, y1 + 4,
                x1 + 1, y2 - 5);
        g.drawLine(x2 - 2, y1 + 4,
                x2 - 2, y2 - 5);
        sprites.parts[4].draw(g, x1, y1, sprites.images, 0);
        sprites.parts[4].draw(g, x2, y1, sprites.images, 1);
        sprites.parts[4].draw(g, x2, y2, sprites.images, 2);
        sprites.parts[3].draw(g, x1, y2, sprites.images, 3);
    }

    // Draws the parts of one frame; slots 2 to 7 take images from the other sprite sets.
    public final void drawSpriteParts(Graphics g, int x, int y,
                                      int spriteId, int frame, int offsetY, int mainFrame, int effectFrame,
                                      int infoFrame, int panelFrame) {
        int[][] parts = bodySprites.parts[spriteId].getFrameParts(frame);

        // Parts 3 to 6 and parts from 8 on are shifted up by offsetY. Sprites 28, 40 and 62 are
        // never shifted.
        int yOffset = -offsetY;
        if ((spriteId == 28) || (spriteId == 40) ||
                (spriteId == 62)) {
            yOffset = 0;
        }

        // A part whose entry 1 is -1 is absent. Entries 2 to 5 feed drawRegion, entries 6 and 7
        // are offsets from x and y, and a nonzero entry 8 turns draw mode 1 on for that part only.
        if (parts[0][1] != -1) {
            bodySprites.parts[spriteId].draw(g, x, y, bodySprites.images, frame, 0);
        }

        if (parts[1][1] != -1) {
            bodySprites.parts[spriteId].draw(g, x, y, bodySprites.images, frame, 1);
        }

        // A frame argument of -1 skips every slot that uses it. parts needs at least 8 rows.
        if ((parts[2][1] != -1) && (mainFrame != -1)) {
            if (parts[2][8] != 0) {
                g.setMode(1);
            }
            g.drawRegion(bodySprites.images[mainFrame],
                    parts[2][6] + x, parts[2][7] + y, parts[2][2],
                    parts[2][3], parts[2][4], parts[2][5]);
            if (parts[2][8] != 0) {
                g.setMode(0);
            }
        }

        if ((parts[3][1] != -1) && (effectFrame != -1)) {
            if (parts[3][8] != 0) {
                g.setMode(1);
            }
            g.drawRegion(gameSprites.images[effectFrame],
                    parts[3][6] + x, parts[3][7] + y + yOffset,
                    parts[3][2], parts[3][3], parts[3][4], parts[3][5]);
            if (parts[3][8] != 0) {
                g.setMode(0);
            }
        }

        if ((parts[4][1] != -1) && (effectFrame != -1)) {
            if (parts[4][8] != 0) {
                g.setMode(1);
            }
            g.drawRegion(gameSprites.images[effectFrame],
                    parts[4][6] + x, parts[4][7] + y + yOffset,
                    parts[4][2], parts[4][3], parts[4][4], parts[4][5]);
            if (parts[4][8] != 0) {
                g.setMode(0);
            }
        }

        if ((parts[5][1] != -1) && (infoFrame != -1)) {
            if (parts[5][8] != 0) {
                g.setMode(1);
            }
            g.drawRegion(eyeSprites.images[infoFrame],
                    parts[5][6] + x, parts[5][7] + y + yOffset,
                    parts[5][2], parts[5][3], parts[5][4], parts[5][5]);
            if (parts[5][8] != 0) {
                g.setMode(0);
            }
        }

        if ((parts[6][1] != -1) && (panelFrame != -1)) {
            if (parts[6][8] != 0) {
                g.setMode(1);
            }
            g.drawRegion(mouthSprites.images[panelFrame],
                    parts[6][6] + x, parts[6][7] + y + yOffset,
                    parts[6][2], parts[6][3], parts[6][4], parts[6][5]);
            if (parts[6][8] != 0) {
                g.setMode(0);
            }
        }

        if ((parts[7][1] != -1) && (mainFrame != -1)) {
            if (parts[7][8] != 0) {
                g.setMode(1);
            }
            g.drawRegion(bodySprites.images[mainFrame],
                    parts[7][6] + x, parts[7][7] + y, parts[7][2],
                    parts[7][3], parts[7][4], parts[7][5]);
            if (parts[7][8] != 0) {
                g.setMode(0);
            }
        }

        if (parts.length >= 9) {
            for (int p = 8; p < parts.length; p++) {
                bodySprites.parts[spriteId].draw(g, x, y + yOffset,
                        bodySprites.images, frame, p);
            }
        }

    }

    public final void drawUnitIcon(Graphics g, int x, int y, Player player) {
        if (player != null) {

            // The level frame is drawn first, then the tier frame on top, 1 pixel lower and to the
            // right.
            sprites.parts[52].draw(g, x, y, sprites.images, player.level);
            sprites.parts[51].draw(g, x + 1, y + 1, sprites.images, player.tier);
        }

    }


    // Draws prefix, value with a separator every three digits, and postfix using digit sprites.
    public final void drawNumber(Graphics g, int font, String prefix, long value,
                                 String postfix, int x, int y, int anchor) {

        int sepWidth = digitSprites.parts[font].getPart(10, 0)[4];
        int digitWidth = digitSprites.parts[font].getPart(0, 0)[4];
        int spacing = 0;


        long divisor = 1;
        int digits = 1;
        long tempValue = value;
        // Counts the digits and leaves divisor at the place value of the leading digit; 0 counts
        // as one digit with divisor 1.
        while (tempValue / 10 > 0) {
            tempValue /= 10;
            divisor *= 10;
            digits += 1;
        }


        int spriteNum = 0;
        if (prefix.length() > 0) {
            spriteNum += 1;
        }

        if (postfix.length() > 0) {
            spriteNum += 1;
        }

        int totalWidth = 0;


        spriteNum += digits;

        // spacing is 0, so the spacing terms add nothing as written.
        totalWidth += (spriteNum * digitWidth) +
                ((spriteNum * spacing) - spacing);


        // There is one separator per full group of three after the leading digit. With 7 digits
        // that is (7 - 1) / 3 = 2, so with no prefix or postfix the width is 7 digit widths plus 2
        // separator widths.
        totalWidth += ((digits - 1) / 3) * (sepWidth + spacing);

        int xPos = x;

        // Flag 2 centres the number on x and flag 4 makes x its right edge; otherwise x is its
        // left edge.
        if (BitUtil.isSet(anchor, 2)) {
            xPos -= totalWidth / 2;
        } else if (BitUtil.isSet(anchor, 4)) {
            xPos -= totalWidth;
        }


        for (int i = 0; i < prefix.length(); i++) {
            char ch = prefix.charAt(i);
            // Prefix and postfix characters are drawn as frame ch - '0'; a space leaves a gap one
            // digit wide.
            if (ch != ' ') {
                digitSprites.parts[font].draw(g, xPos, y,
                        digitSprites.images, ch - '0');
            }
            xPos = xPos + digitWidth + spacing;
        }


        int divCycle = 3;
        // This is the index of the first digit a separator follows. For 1234567, digits is 7, so
        // this is 7 - 6 - 1 = 0; separators then follow indexes 0 and 3, drawing 1,234,567.
        int divPosition = digits - (digits - 1) / divCycle * divCycle - 1;


        for (int i = 0; i < digits; i += 1) {
            digitSprites.parts[font].draw(g, xPos, y,
                    digitSprites.images, (int) (value / divisor));
            value = value % divisor;
            divisor = divisor / 10;
            xPos = xPos + digitWidth + spacing;


            if (i == divPosition && i < digits - 1) {
                digitSprites.parts[font].draw(g, xPos, y,
                        digitSprites.images, 10);
                divPosition += divCycle;
                xPos = xPos + sepWidth + spacing;
            }
        }


        for (int i = 0; i < postfix.length(); i++) {
            char ch = postfix.charAt(i);
            if (ch != ' ') {
                digitSprites.parts[font].draw(g, xPos, y,
                        digitSprites.images, ch - '0');
            }
            xPos = xPos + digitWidth + spacing;
        }


    }


    // Draws every tile of a piece's layout on the isometric grid, with its overlays and icons.
    public final void drawPieceGrid(Graphics g, Plot piece,
                                    int x, int y, int frame) {
        int u, v;


        int[][] layout = piece.grid;


        if (piece.cols * piece.rows > 1) {
            layout = piece.grid;
        }


        int startX = x;
        int startY = y;
        // The start is shifted back by the column and row counts so that the last tile, row rows-1
        // and column cols-1, lands exactly at (x, y) and every other tile sits above it. The
        // column count comes from row 0, so all rows need that length.
        startX = startX - ((layout[0].length - 1) * 30);
        startY = startY - ((layout[0].length - 1) * 15);
        startX = startX + ((layout.length - 1) * 30);
        startY = startY - ((layout.length - 1) * 15);


        for (int m = 0; m < layout.length; m++) {
            for (int n = 0; n < layout[m].length; n++) {
                // Each column steps 30 right and 15 down and each row 30 left and 15 down, giving
                // a diamond grid of 60 by 30 tiles.
                u = startX + (n * 30) - (m * 30);
                v = startY + (n * 15) + (m * 15);


                // -1 marks an empty cell; any other value is an index into plots.
                if (layout[m][n] != -1) {
                    Plot p =
                            plots[layout[m][n]];


                    int pixFrame = frame;
                    // The overlay frame applies only to cells taken by another piece.
                    if ((p != piece) &&
                            (piece.overlay[m][n] != -1)) {
                        pixFrame = piece.overlay[m][n];
                    }


                    int frameOffset = 0;
                    SpriteSet sprite =
                            pickSprite(p);
                    // Rate 1 pieces come from seasonChipSprites and shift their animation by the
                    // current phase.
                    if (p.rate == 1) {
                        frameOffset = phase();
                    }
                    sprite.draw(g, u, v,
                            p.tier + frameOffset,
                            pixFrame);


                    // The piece's own rate adds one more layer on every cell; rate 10 alternates
                    // between animations 83 and 84 by phase.
                    if (piece.rate == 9) {
                        sprite.draw(g,
                                u, v, 67, pixFrame);
                    } else if (piece.rate == 10) {
                        if (phase()
                                == 3) {
                            sprite.draw(g,
                                    u, v,
                                    84, pixFrame);
                        } else {
                            sprite.draw(g,
                                    u, v, 83, pixFrame);
                        }

                    } else if (piece.rate == 15) {
                        sprite.draw(g,
                                u, v, 90, 0);
                    } else if (piece.rate == 17) {
                        sprite.draw(g,
                                u, v, 102, 0);
                    }



                    if (p.getBuilding() != null) {

                        Player building =
                                p.getBuilding();
                        if (building.cost != -1) {
                            // These labels are drawn only on frame 3.
                            if (frame == 3) {
                                chipSprites.parts[17].draw(g, u, v, chipSprites.images,
                                        building.cost);
                            }
                        }


                        if (building.growthDays != -1) {
                            if (frame == 3) {
                                chipSprites.parts[9].draw(g, u, v, chipSprites.images,
                                        building.growthDays);
                            }
                        }


                        if (building.sellDays != -1) {
                            if (frame == 3) {
                                chipSprites.parts[19].draw(g, u, v, chipSprites.images,
                                        building.sellDays);
                            }
                        }


                        if (building.recordKey != -1) {

                            int labelOffset = 10;
                            Villager
                                    villager = building.animal;
                            // Villagers with cost 0, 1 or 2 get their icon 5 pixels higher.
                            if ((villager.cost == 0) ||
                                    (villager.cost == 1) ||
                                    (villager.cost == 2)) {
                                labelOffset = 5;
                            }


                            villager.drawIcon(g, u + 30,
                                    v + 15 + labelOffset,
                                    54, 0);
                            drawPlayerIcon(g, u + 16,
                                    v + 10, building);
                        } else {
                            drawPlayerIcon(g, u,
                                    v + 10, building);
                        }


                    }


                    if (p.workerCount != -1) {
                        // workerCount indexes events, and that group's level indexes villagers for
                        // the portrait.
                        Event group = events[p.workerCount];
                        sprites.parts[57].draw(g, u + 15,
                                v + 15 + 7 - 2,
                                sprites.images, villagers[group.level].portrait);
                    }


                }
            }
        }

    }

    /**
     * Whether a label's focus target is active, so that it shows the highlight and the arrow; a
     * label without a target never is.
     */
    public final boolean isActive(Selector selector) {
        return selector != null && selector.isActive();
    }


   public final void addStepCommand(final int x, final int y, final int value, final int delay) 
	{
		drawList.addElement(new int[] { 0, 0, x, y, value, delay });
	}
   
   public final void addScoreCommand(final int x, final int y, final int value) 
	{
		drawList.addElement(new int[] { 2, 0, x, y, value, 0 });
	}
   
   public final void addTimedMarker(final int x, final int y, final int value) 
	{
		// A timed marker is a step command with delay fixed at 0.
		addStepCommand(x, y, value, 0);
	}
	
	public final void addBonusCommand(final int x, final int y, final int dx, final int quantity) 
	{
		drawList.addElement(new int[] { 11, 0, x, y, dx, quantity });
	}
	
	public final void addBlinkCommand(final int x, final int y, final int endX, final int endY, final int kind) 
	{
		drawList.addElement(new int[] { 13, 0, x, y, endX, endY, kind, 0 });
	}
	
	public final void addFlashCommand(final int x, final int y, final int endX, final int endY, final int kind) 
	{
		drawList.addElement(new int[] { 17, 0, x, y, endX, endY, kind, 14 });
	}
	
	public final void addMarkerCommand(final int projectIdx, final int targetId, final int amount) 
	{
		// The last position in targetIds equal to targetId is used. If none matches, nothing is
		// queued.
		final int[] targetIds = projects[projectIdx].targetIds;
		int targetIndex = -1;
		for (int idx = 0; idx < targetIds.length; idx++)
		{
			if (targetIds[idx] == targetId)
			{
				targetIndex = idx;
			}
		}
		
		if (targetIndex != -1)
		{
			// Marker commands go into updateList, not into drawList.
			updateList.addElement(new int[] { 20, projectIdx, targetIndex, amount });
		}
	}
	
	public final void addEffectCommand(final int tileX, final int tileY, final int frame, final int quantity, final int price) 
	{
		drawList.addElement(new int[] { 22, 0, tileX, tileY, frame, quantity, price, 0 });
	}
	
	
	// Draws every queued animation command; cmd[0] is the command type, cmd[1] its frame counter.
	public final void drawCommands(final Graphics canvas, final int offsetX, final int offsetY) 
	{
		for (int idx = 0; idx < drawList.size(); idx++)
		{
			final int[] cmd = (int[])drawList.elementAt(idx);
			
			if ((cmd[0] == 0) || (cmd[0] == 2) || (cmd[0] == 19))
			{
				// This is drawn only while slot 5 is at or below zero. The step command stores delay
				// there.
				if (cmd[5] <= 0)
				{
					// Centering assumes 8 pixels per digit plus 9 for the trailing glyph, and
					// ignores commas. For 250 the width is 33, so x moves 16 pixels left.
					int x = cmd[2] - (String.valueOf(cmd[4]).length() * 8 + 9) / 2 - offsetX;
					final int y = cmd[3] - Easing.interpolate(2, 10, 4, cmd[1], 100) - 2 - offsetY;
					final String str = formatNumber(cmd[4]);
					
					int font;

					if (cmd[0] == 2)
					{
						font = 21;
					}
					else if (cmd[0] == 19)
					{
						font = 22;
					}
					else
					{
						font = 20;
					}
					
					boolean afterComma = false;
					for (int n = 0; n < str.length(); n++)
					{
						final char chr = str.charAt(n);
						// Commas take no space; the digit after one is drawn with frame 10 two
						// pixels to its left.
						if (chr == ',')
						{
							afterComma = true;
						}
						else
						{
							// Subtracting 48 maps the characters '0' to '9' to frames 0 to 9.
							digitSprites.parts[font].draw(canvas, x, y, digitSprites.images, chr - 48);
							if (afterComma)
							{
								digitSprites.parts[font].draw(canvas, x - 2, y, digitSprites.images, 10);
								afterComma = false;
							}
							x += 8;
						}
					}
					// Frame 14 always closes the number.
					digitSprites.parts[font].draw(canvas, x, y, digitSprites.images, 14);
				}
			}
			else if (cmd[0] == 8)
			{
				final int x = (cmd[2] - offsetX);
				final int y = (cmd[3] - Easing.interpolate(2, 10, 4, cmd[1], 100)) - 2 - offsetY;
				drawNumberWithSuffix(canvas, cmd[5], cmd[4], "", x, y, 2);
			}
			else if (cmd[0] == 1)
			{
				final int x = cmd[2] - offsetX;
				final int y = cmd[3] - offsetY;
				// The effect has 12 frames; from tick 12 nothing is drawn.
				if (cmd[1] < 12)
				{
					sprites.parts[60].draw(canvas, x, y, sprites.images, cmd[1]);
				}
			}
			else if (cmd[0] == 4)
			{
				if (cmd[7] <= 0)
				{
					final int quantity = cmd[5];
					final int x = cmd[2] - offsetX;
					final int y = (cmd[3] - offsetY);
					int count = cmd[6];
					int limit = -1;
					// When slot 8 is non-zero, the icons vanish after quantity*3 ticks while the
					// count label stays.
					if ((cmd[0] == 4) && (cmd[8] != 0))
					{
						limit = (cmd[5] + 0) * 3;
					}
							
					for (int n = 0; n < quantity; n++)
					{
				        // Stacked icons appear one every 3 ticks, and each one that has appeared
				        // adds to the count that starts from slot 6. For quantity 3 at tick 4,
				        // icons 0 and 1 count.
				        if (n * 3 <= cmd[1])
				        {
				            count++;
				            if ((limit == -1) || (cmd[1] <= limit))
				            {
				                // Only the newest icon, or one whose successor started less than 6
				                // ticks ago, is drawn. Its lift is capped at 6, which is 18
				                // pixels. At tick 4, icon 0 is lifted 4*3 = 12 pixels.
				                if ((n + 1 >= quantity) || ((cmd[1] - (n + 1) * 3 < 6)))
				                {
				                	int lift = cmd[1] - n * 3;
				                	if (lift > 6)
				                	{
				                		lift = 6;
				                	}
				                	
				                	sprites.parts[51].draw(canvas, x, y - 10 - lift * 3, sprites.images, cmd[4]);
				                }
				            }
				    	}
					}
					
					int adj = 0;
					// The label is nudged up one pixel between tick 6 and tick 6*(quantity-1).
					if ((cmd[1] >= 6) && (cmd[1] < 6 * (quantity - 1)))
					{
						adj = 1;
					}
					
					drawLabeledNumberDefault(canvas, "", count, LETTER_A, x + 16, (y - 25) - adj);
				}
			}
			else if (cmd[0] == 10)
			{
                if (cmd[7] <= 0)
                {
                    final int quantity = cmd[5];
                    final int x = (cmd[2] - offsetX);
                    final int y = (cmd[3] - offsetY);
                    int count = cmd[6];
                    for (int n = 0; n < quantity; n++)
                    {
                        if (n * 3 <= cmd[1])
                        {
                            count++;
                            if (n + 1 >= quantity || cmd[1] - (n + 1) * 3 < 6)
                            {
                                int lift = cmd[1] - n * 3;
                                if (lift > 6)
                                {
                                    lift = 6;
                                }
                                final SpriteData drawable = bodySprites.parts[46];
                                // Slots 6 and 7 of the frame rect are used as the clip offset, and
                                // slots 4 and 5 as the clip size.
                                final int rect[] = drawable.getPart(lift, drawable.getLayerCount() - 2);
                                final int clipX = rect[6] + x;
                                final int clipY = y + rect[7];
                                canvas.clipRect(clipX, clipY, rect[4], rect[5]);
                                sprites.parts[51].draw(canvas, clipX, clipY, sprites.images, cmd[4]);
                                // The clip is reset after each icon so it does not restrict later
                                // commands.
                                canvas.resetClip();
                            }
                        }
                    }
                    int adj = 0;
                    if (cmd[1] >= 6 && cmd[1] < 6 * (quantity - 1))
                    {
                        adj = 1;
                    }
                    drawLabeledNumberDefault(canvas, "", count, LETTER_A, x + 16, (y - 25) - adj);
                }
			}
            
			else if (cmd[0] == 22)
			{
				if (cmd[7] <= 0)
				{
					final int quantity = cmd[5];
					final int price = cmd[6];
					final int tileX = cmd[2];
					final int tileY = cmd[3];
					// Slots 2 and 3 are tile coordinates here, not pixels. Nothing is drawn unless
					// the cell holds a unit.
					final Cell cell = tileMap.tiles[tileY][tileX];
					if (cell.getUnit() != null)
					{
						if (cell.farmPlot != null)
						{
							final int x = cell.screenX - offsetX - 8 + 30;
							final int y = cell.screenY - offsetY + 15;
							int lift = cmd[1];
							if (lift > 6)
							{
								lift = 6;
							}
							sprites.parts[51].draw(canvas, x, y - 10 - lift * 3, sprites.images, cmd[4]);
							drawLabeledNumberDefault(canvas, "", quantity, LETTER_A, x + 16, y - 10 - lift * 3 + 3);
							final int width = String.valueOf(price).length() * 8 + 9;
							int numX = cell.screenX - offsetX + 30 - width / 2;
							final int numY = y - 10 - lift * 3 - 16;
							final String priceText = formatNumber(price);
							boolean afterComma = false;
							for (int n = 0; n < priceText.length(); n++)
							{
								final char c = priceText.charAt(n);
								if (c == ',')
								{
									afterComma = true;
								}
								else
								{
									digitSprites.parts[20].draw(canvas, numX, numY, digitSprites.images, c - 48);
									if (afterComma)
									{
										digitSprites.parts[20].draw(canvas, numX - 2, numY, digitSprites.images, 10);
										afterComma = false;
									}
									numX += 8;
								}
							}
							digitSprites.parts[20].draw(canvas, numX, numY, digitSprites.images, 14);
						}
					}
				}
			}
			else if (cmd[0] == 5)
			{
				final int x = cmd[2] - offsetX;
				int y = (cmd[3] - 12 - offsetY);
				int phase = cmd[1];
				int bounce;
                // The bounce rises 6 pixels over the first 5 ticks, then settles back over the
                // next 5.
                if (phase < 5)
                {
                    bounce = 0 - Easing.interpolate(0, 6, 5, phase, 2);
                }
                else
                {
                    phase -= 5;
                    bounce = 0 - Easing.interpolate(6, 0, 5, phase, 2);
                }
                
                drawHeaderFrame(canvas, x - 18, y);
                y += 4;
				drawLabeledNumberDefault(canvas, LESS_THAN, cmd[4], "", x, y + bounce);
			}
			else if (cmd[0] == 6)
			{
				final int x = cmd[2] - offsetX;
				final int y = cmd[3] - offsetY;
				
				if (cmd[1] < 12)
				{
					sprites.parts[60].draw(canvas, x, y, sprites.images, cmd[1]);
				}
			}
			else if (cmd[0] == 7)
			{
				final int x = (cmd[2] - offsetX);
		        final int y = (cmd[3] - Easing.interpolate(0, 10, 10, cmd[1], 100) - offsetY);
		        sprites.parts[51].draw(canvas, x, y, sprites.images, cmd[4]);
			}
			else if (cmd[0] == 9)
			{
				final int x = cmd[2] - offsetX;
				final int y = cmd[3] - offsetY;
				// The frame index wraps, so this animation loops for as long as the command is
				// queued.
				final int frame = cmd[1] % gameSprites.parts[37].getFrameCount();
				gameSprites.parts[37].draw(canvas, x, y, gameSprites.images, frame);
			}
			else if (cmd[0] == 15)
			{
                if (cmd[4] <= 0)
                {
                    final int x = cmd[2] - offsetX;
                    final int y = cmd[3] - offsetY;
                    final int frame = cmd[1] % gameSprites.parts[27].getFrameCount();
                    gameSprites.parts[27].draw(canvas, x, y, gameSprites.images, frame, 0);
                }
			}
			else if (cmd[0] == 21)
			{
                if (cmd[4] <= 0)
                {
                    final int x = cmd[2] - offsetX;
                    final int y = cmd[3] - offsetY;
                    final int frame = cmd[1] % gameSprites.parts[41].getFrameCount();
                    gameSprites.parts[41].draw(canvas, x, y, gameSprites.images, frame, 0);
                }
			}
			else if (cmd[0] == 11)
			{
				// Types 11 and 12 wait 20 ticks before appearing.
				if (cmd[1] >= 20)
				{
		            final int quantity = cmd[5];
					final int x = cmd[2] - offsetX;
					final int y = (cmd[3] - Easing.interpolate(0, 20, 10, cmd[1] - 20, 100)) - offsetY;
					drawLabeledNumber(canvas, 20, "", quantity, LETTER_A, x, y + 4, 2);
				}
				
			}
			else if (cmd[0] == 12)
			{
				if (cmd[1] >= 20)
				{
					final int x = cmd[2] - offsetX;
					final int y = cmd[3] - offsetY - Easing.interpolate(0, 20, 16, cmd[1] - 20, 80);
					canvas.setColor(colorBlue);
	                sprites.parts[58].draw(canvas, x - 18, y - 2 - 8, sprites.images, cmd[4]);
	                final String str = LESS_THAN;
	                long quantity = cmd[5];
	                final int textY = y - 8;
	                final int pointWidth = digitSprites.parts[20].getPart(10, 0)[4];
	                final int digitWidth = digitSprites.parts[20].getPart(0, 0)[4];
	                int digits = 1;
	                long divisor = 1L;
	                long rest = quantity;
	                // This counts decimal digits and leaves divisor at the place value of the
	                // leading digit. For 125 that gives 3 digits and a divisor of 100.
	                while (rest / 10L > 0L)
	                {
	                    rest /= 10L;
	                    divisor *= 10L;
	                    digits++;
	                }
	                // At least two digits are drawn, so a single-digit value still gets a leading
	                // zero before the point.
	                if (digits < 2)
	                {
	                    divisor = 10L;
	                    digits = 2;
	                }
	                int extra = 0;
	                if (str.length() > 0)
	                {
	                    extra = 1;
	                }
	                if ("".length() > 0)
	                {
	                    extra++;
	                }
	                final int totalWidth = (extra + digits) * (digitWidth + 0) + 0 + pointWidth;
	                int penX = BitUtil.isSet(1, 2) ? x - totalWidth / 2
	                        : BitUtil.isSet(1, 4) ? x - totalWidth : x;
	                // The prefix character maps to a digit frame by subtracting '0', so '<' draws
	                // frame 12. Spaces advance the pen without drawing.
	                for (int n = 0; n < str.length(); n++)
	                {
                        final char c = str.charAt(n);
                        if (c != ' ')
                        {
                            digitSprites.parts[20].draw(canvas, penX, textY, digitSprites.images, c - '0');
                        }
                        penX += digitWidth + 0;
	                }
	                // The value is shown with one decimal place: the point goes after the digit at
	                // index digits-2, and 3 extra pixels are added before the last digit. For
	                // example, 125 draws as 12.5, and 5 is padded to 05 and draws as 0.5.
	                final int pointIndex = digits - 2;
	                int pointX = 0;
	                for (int n = 0; n < digits; n++)
	                {
	                    digitSprites.parts[20].draw(canvas, penX, textY, digitSprites.images, (int)(quantity / divisor));
	                    quantity %= divisor;
						divisor /= 10L;
						
	                    int next = digitWidth + 0 + penX;
	                    if (n == pointIndex)
	                    {
	                        penX = next + 3;
	                    }
	                    else
	                    {
	                        penX = next;
	                        next = pointX;
	                    }
	                    pointX = next;
	                }
	                // pointX is only updated on the pass where n equals pointIndex, so frame 18
	                // lands right after the second-to-last digit.
	                digitSprites.parts[20].draw(canvas, pointX, textY, digitSprites.images, 18);
	                for (int n = 0; n < "".length(); n++)
	                {
	                    final char c = "".charAt(n);
	                    if (c != ' ')
	                    {
	                        digitSprites.parts[20].draw(canvas, penX, textY, digitSprites.images, c - '0');
	                    }
	                    penX = digitWidth + 0 + penX;
	                }
				}
			}
			else if (cmd[0] == 13 || cmd[0] == 17)
			{
				// Slot 7 is a start delay, and nothing draws until it is at or below zero. The
				// flash command is queued with 14 there, the blink command with 0.
				if (cmd[7] <= 0)
				{
					final int timer = cmd[1];
					
					if (timer >= 0)
					{
						final int startX = cmd[2] - offsetX;
						final int startY = cmd[3] - offsetY;
						final int endX = cmd[4] - offsetX;
						final int endY = cmd[5] - offsetY;
						final int kind = cmd[6];
						
						final int step = timer + 0;
						// The position moves linearly from start to end over 20 ticks. With start
						// 0, end 40 and step 5, x is 10.
						final float curX = (endX - startX) / 20.0f * step + startX;
						final float curY = startY + step * ((endY - startY) / 20.0f);
						final float scale = arcHeight(step);
						
						if (step < 20)
						{
							// The figure is raised by arcHeight(step) while in flight.
							drawAnimal(canvas, (int)curX - 8, (int)(curY - scale), kind);
						}
						else if (step < 32)
						{
							// Ticks 20 to 31 play the 12 frames of the landing effect at the end
							// point; after that, nothing is drawn.
							sprites.parts[60].draw(canvas, endX, endY, sprites.images, (step - 20) + 0);
						}
					}
				}
			}
			else if (cmd[0] == 14)
			{
				drawPanelFrame(canvas, cmd[2] - offsetX, cmd[3] - offsetY, cmd[4]);
			}
			else if (cmd[0] == 16)
			{
				final int tileX = cmd[2];
				final int tileY = cmd[3];
				final Cell tile = tileMap.tiles[tileY][tileX];
				final GridCell gridCell = tile.getUnit();
                if (gridCell != null && tile.farmPlot != null)
                {
                	final Vector collected = gridCell.collectConnected();
                    // The reveal clip grows over 24 ticks to a height based on the square root of
                    // the connected plot count. For 9 plots that is 3*29+4 = 91 pixels; the width
                    // stays at 240.
                    canvas.clipRect(0.0f, 0.0f, 240.0f, tile.screenY - offsetY + Easing.interpolate(0, (int)Math.sqrt(collected.size()) * 29 + 4, 24, cmd[1], 80));
                    for (int n = 0; n < collected.size(); ++n)
                    {
                        final FarmPlot plot = (FarmPlot)collected.elementAt(n);
                        final int plotX = plot.cell.screenX - offsetX;
                        final int plotY = plot.cell.screenY - offsetY;
                        // A linkedIndex of -1 means the plot shows no overlay.
                        if (plot.cell.linkedIndex != -1)
                        {
                            gameSprites.parts[43].draw(canvas, plotX, plotY, gameSprites.images, plot.cell.linkedIndex);
                        }
                    }
                    canvas.resetClip();
                }
			}
			else if (cmd[0] == 18)
			{
				if (cmd[4] <= 0)
				{
					final int tileX = cmd[2];
					final int tileY = cmd[3];
					final Cell tile = tileMap.tiles[tileY][tileX];
					final GridCell gridCell = tile.getUnit();
					if (gridCell != null && gridCell.getType().workerCount != -1)
					{
						final int iconX = tile.screenX - offsetX + 15;
                        // The icon bobs by 1 pixel every 10 ticks of animTick.
                        final int iconY = tile.screenY - offsetY + 15 + 7 - 2 - 26 + animTick / 10 % 2;
                        sprites.parts[40].draw(canvas, iconX, iconY, sprites.images, 0);
					}
				}
			}
			else if (cmd[0] == 20 && cmd[10] <= 0)
                {
                    // Slot 10 gates drawing, so commands of this type need at least 11 slots.
                    final int step = cmd[1];
                    final int fromTileX = cmd[2];
                    final int fromTileY = cmd[3];
                    final int toTileX = cmd[4];
                    final int toTileY = cmd[5];
                    final int kind = cmd[6];
                    final int frame = cmd[7];
                    final int hasTarget = cmd[8];
                    final Cell from = tileMap.tiles[fromTileY][fromTileX];
                    final Cell to = tileMap.tiles[toTileY][toTileX];
                    int x = from.screenX - offsetX + 30 - 8;
                    int fromY = from.screenY - offsetY - from.getHeight() + 15;
                    final int toX = to.screenX - offsetX + 30 - 8;
                    final int toY = to.screenY - offsetY - to.getHeight();
                    int y;
                    // Ticks 0 to 31 rise 15 pixels above the source tile; from tick 32 the item
                    // glides to the target.
                    if (step >= 32)
                    {
                        x = Easing.interpolate(x, toX, 8, step - 32, 70);
                        fromY -= 15;
                        y = Easing.interpolate(fromY, toY, 8, step - 32, 70);
                    }
                    else
                    {
                        y = Easing.interpolate(fromY, fromY - 15, 15, step, 70);
                    }
                    
                    // Ticks 40 to 70 fade the item out with blending.
                    if (step >= 40 && step <= 70)
                    {
                    	final int alpha = Easing.interpolate(255, 0, 8, step - 40, 70);
                    	canvas.setBlend(1, alpha, 255 - alpha);
                    }
                    
                    if (kind == 0)
                    {
                        y += 8;
                        sprites.parts[94].draw(canvas, x, y, sprites.images, 5);
                    }
                    else if (kind == 1)
                    {
                        y += 8;
                        sprites.parts[94].draw(canvas, x, y, sprites.images, 4);
                    }
                    else if (kind == 2)
                    {
                        y += 8;
                        sprites.parts[94].draw(canvas, x, y, sprites.images, 3);
                    }
                    else if (kind == 3)
                    {
                        drawBox(canvas, x, y, 5);
                    }
                    else if (kind == 4)
                    {
                        drawBox(canvas, x, y, 7);
                    }
                    else if (kind == 5)
                    {
                        drawBox(canvas, x, y, 6);
                    }
                    else if (kind == 6)
                    {
                        drawBox(canvas, x, y, 8);
                    }
                    else if (kind == 7)
                    {
                        drawBox(canvas, x, y, 9);
                    }
                    else if (kind == 8)
                    {
                        drawBox(canvas, x, y, 10);
                    }
                    else if (kind == 9)
                    {
                        drawBox(canvas, x, y, 11);
                    }
                    else if (kind == 11)
                    {
                        drawBox(canvas, x, y, 0);
                    }
                    else
                    {
                        sprites.parts[58].draw(canvas, x, y, sprites.images, frame);
                    }
                    
                    // This condition must match the one that set the blend, or later draws stay
                    // faded.
                    if (step >= 40 && step <= 70)
                    {
                        canvas.setBlend(0, 255, 0);
                    }
                    
                    // The target marker shows during ticks 40 to 69, and the 12-frame burst during
                    // ticks 40 to 51.
                    if (hasTarget != 0)
                    {
                        if (step >= 40 && step < 70)
                        {
                            final int markY = Easing.interpolate(toY, toY - 15, 15, step - 40, 70);
                            sprites.parts[128].draw(canvas, toX + 8, markY - 5, sprites.images, 0);
                        }
                        if (step >= 40 && step < 52)
                        {
                            final int effectFrame = step - 40;
                            if (effectFrame < 12)
                            {
                                sprites.parts[60].draw(canvas, toX + 8, toY - 15, sprites.images, effectFrame);
                            }
                        }
                    }
                }
		}
	}
	
	/**
	 * This splits start..end into total equal cells with 2-pixel gaps and returns the shared
	 * size array, so a caller must copy it before the next call. For start 0, end 100, total
	 * 3: the gaps take 4, the cell width is 32, and index 1 gives [34, 66]. A total of 0 throws
	 * ArithmeticException.
	 */
	public final int[] computeCellRect(final int start, final int end, final int index, final int total) 
	{
		final int totalGaps = (total - 1) * 2;
		final int availableWidth = end - start - totalGaps;
		int w = availableWidth / total;
		cellSpan[0] = start + index * (w + 2);
		cellSpan[1] = start + index * (w + 2) + w;
		return cellSpan;
	}
	
	public final void drawBar(final Graphics canvas, final int x, final int y, final int value, final int max) 
	{
		// The value is scaled onto 1 to 13 pixels of fill, so a value of 0 still shows 1 pixel.
		// Value 5 with max 10 gives 6. A max of 0 throws ArithmeticException.
		final int w = clamp(value * 13 / max, 1, 13);
		sprites.parts[38].draw(canvas, x, y, sprites.images, 0);
		canvas.clipRect(x + 2, y, w, 50.0f);
		sprites.parts[38].draw(canvas, x, y, sprites.images, 1);
		canvas.resetClip();
	}
	
	// Checks whether the item can be placed with its bottom-right tile at (tx, ty).
	public final boolean canPlaceAt(final int plotIdx, final int tx, final int ty) 
	{
		// The footprint is anchored at its bottom-right tile. Every covered tile must pass; the
		// first failing tile returns false.
		final Cell[][] tileGrid = tileMap.tiles;
		final Plot plot = plots[plotIdx];
		if (plot == null)
		{
			return false;
		}
		else
		{
			for (int row = 0; row < plot.grid.length; ++row)
			{
				for (int col = 0; col < plot.grid[row].length; ++col)
				{
					// A grid entry of -1 means the tile belongs to the plot itself; any other
					// value indexes plots.
					final Plot tileItem = (plot.grid[row][col] != -1) ? plots[plot.grid[row][col]] : plot;
					// A grid with 2 rows and 3 columns placed at (10, 5) covers x 8..10 and y
					// 4..5.
					final int localX = tx - (plot.grid[row].length - 1) + col;
					final int localY = ty - (plot.grid.length - 1) + row;
					if (!tileMap.inRect(localX, localY))
					{
						return false;
					}
					else
					{
						final Cell tile = tileGrid[localY][localX];
						if (tile.lockedArea != -1)
						{
							return false;
						}
						else
						{
							Plot topItem = tile.getTerrain();
							// An owner's power at this tile takes precedence over the terrain when
							// testing the tile.
							if (tile.findOwnerAt() != null)
							{
								topItem = tile.findOwnerAt().getType();
							}
							
							if (topItem == null)
							{
								return false;
							}
							else if (tileItem.hasFlag(1048576))
							{
								if (topItem.rate != 7)
								{
									return false;
								}
							}
							else
							{
								if (!topItem.hasFlag(2) || topItem.hasFlag(2048))
								{
									if (topItem.hasFlag(262144))
									{
										return false;
									}
									else if (topItem.rate == 7)
									{
										return false;
									}
									else if (plot.hasFlag(2097152))
									{
										if (plot.buildingId != -1 && players[plot.buildingId].recordKey != -1 && tile.farmPlot != null)
										{
											return false;
										}
										
										if (topItem.hasFlag(2097152) && tile.farmPlot != null && tile.farmPlot.player.mode == Player.STATE_NONE && topItem.buildingId != plot.buildingId && tile.farmPlot.stage != 1 && tile.farmPlot.stage != 0)
										{
											// This skips the remaining checks for this tile only;
											// later tiles are still tested.
											continue;
										}
										
										if (!topItem.hasFlag(2048))
										{
											return false;
										}
									}
									if (plot.hasFlag(256) && !topItem.hasFlag(2048))
									{
										return false;
									}
									else if (plot.hasFlag(1024) && topItem.hasFlag(1024))
									{
										return false;
									}
									else if (plot.hasFlag(1024) && topItem.hasFlag(2097152))
									{
										return false;
									}
								}
								else
								{
									return false;
								}
							}
						}
					}
				}
			}
			return true;
		}
	}
    
	public final boolean load() throws IOException
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.open(0);
			if (store.getRecordCount() == 0)
			{
				// An empty store returns false and leaves the current data untouched; the finally
				// block still closes the store.
				return false;
			}
			final byte[] data = RecordStore.read(0, 0);
			// The data is reset before decoding so the record is applied to a fresh state.
			initState();
			saveRecord.load(data);
		}
		finally
		{
			if (store != null)
			{
				RecordStore.close();
			}
		}
		return true;
	}
	
	public final void save() throws IOException
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.open(0);
			store.write(0, saveRecord.pack());
		}
		finally
		{
			// flush runs even when write throws, and close runs only if open succeeded.
			RecordStore.flush();
			if (store != null)
			{
				RecordStore.close();
			}
		}
	}
    
	public final void refresh() throws IOException
	{
		writeSaveData(false);
	}
	
	public final void addToStat(final long amount) 
	{
		slotData.values[1] = (int)clampLong(slotData.values[1] + amount, 0L, Integer.MAX_VALUE);
	}
	
	public final void drawSprite(final Graphics canvas, final int x, final int y, final int index, final int frame) 
	{
		sprites.parts[index].draw(canvas, x, y, sprites.images, frame);
	}
	
	public final void drawProgress(final Graphics canvas, final int x, final int y, final int value) 
	{
		// The value is a percentage scaled to 0..1000, so 45 gives 450. At 100 or more the sprite
		// switches to frame 1.
		final int c = (value >= 100) ? 1 : 0;
		sprites.draw(canvas, x, y, 74, c);
		drawFrameScaledWidth(canvas, x, y, sprites.parts[75], sprites.images, c, min(value * 1000 / 100, 1000));
	}
	
	public final void drawPlayerIcon(final Graphics canvas, final int x, final int y, final Player player) 
	{
		if (player != null)
		{
			sprites.parts[51].draw(canvas, x + 22, y - 6, sprites.images, player.tier);
		}
	}
	
	public final void drawCountdown(final Graphics canvas, final int x, final int y, final int timer) 
	{
		sprites.draw(canvas, x, y, 97, 0);
		// 24 ticks map to the full 1000, so a timer of 12 gives 500.
		drawFrameScaledWidth(canvas, x, y, sprites.parts[98], sprites.images, 0, min(timer * 1000 / 24, 1000));
	}
	
	public final boolean isSlotFilled(final int idx) 
	{
		// An index that is negative or not below tables.length gives false. Otherwise the slot
		// counts as filled when its taskRunCounts entry is positive.
		return idx >= 0 && tables.length > idx && taskRunCounts[idx] > 0;
	}










	/** フレーム描画 */
	public final void drawFrame(Graphics canvas, int x, int y, int frame) {
		sprites.parts[63].draw(canvas, x, y, sprites.images, frame);
	}

	/** 描画(ゲージ用) */
	public final void drawGauge(Graphics canvas, int x, int y, int value, int max) {
		sprites.draw(canvas, x, y, 126, 0);
		// The fill is scaled to 0..1000. For example, value 3 and max 4 give 750, and anything at
		// or above max gives 1000. max must not be 0.
		drawFrameScaledWidth(canvas, x, y, sprites.parts[127],
				sprites.images, 1, min(value * 1000 / max, 1000));
	}

	public final int[][] getScript(int scriptId) {
		// scriptId / 1000 picks the table and scriptId % 1000 the index. For example, 4012 returns
		// policies[12].effects. Values of 12000 and above return null.
		int index = scriptId % 1000;
		if (scriptId < 1000)
			return tables[index].primary;
		else if (scriptId < 2000)
			return projects[index].stages;
		else if (scriptId < 3000)
			return projects[index].rewards;
		else if (scriptId < 4000)
			return projects[index].bonuses;
		else if (scriptId < 5000)
			return policies[index].effects;
		else if (scriptId < 6000)
			return buildings[index].altLayout;
		else if (scriptId < 7000)
			return equipment[index].costTable;
		else if (scriptId < 8000)
			return facilities[index].parameterLadder;
		else if (scriptId < 9000)
			return facilities[index].hitChances;
		else if (scriptId < 10000)
			return achievements[index].top30Events;
		else if (scriptId < 11000)
			return achievements[index].top10Events;
		else if (scriptId < 12000)
			return achievements[index].firstPlaceEvents;
		return null;
	}

	/** 終了した要素を削除 */
	public final void removeFinishedLogs() {
		for (int i = logs.size() - 1; i >= 0; i--) {
			Object[] entry = (Object[]) logs.elementAt(i);
			int[] work = (int[]) entry[1];
			// Walks backwards so that removing an element does not skip the next one.
			if (work[3] == 100) logs.removeElementAt(i);
		}
	}

	/** 再生中の効果音を止めてから鳴らす */
	public final void playSoundExclusive(int m) {
		// Does nothing if sound m is already in state 2. Otherwise it stops every sound in
		// identityOrder that is in state 2, then plays m.
		if (soundSheet.sounds[m].getState() != 2) {
			for (int i = 0; i < identityOrder.length; i++) {
				if (soundSheet.sounds[identityOrder[i]].getState() == 2) {
					soundSheet.sounds[identityOrder[i]].stop();
				}
			}
			SoundPlayer.getInstance().play(soundSheet.sounds[m]);
		}
	}

	/** 割り込みイベント設定(19) */
	public final void queueEvent19( int x, int y, int value ) {
		int[] el = new int[6];			// 割り込みイベント情報
		el[0] = 19;					// ID
		el[1] = 0;					// 管理カウンタ
		el[2] = x;
		el[3] = y;
		el[4] = value;
		el[5] = 0;
		drawList.addElement( el );	// 登録
	}


	/** 描画(Box) */
	public final void drawBox(Graphics screen, int x, int y, int frame) {
		sprites.parts[64].draw(screen, x, y, sprites.images, frame);
	}

	/** 枠付きパネル描画 */
	public final void drawPanel(Graphics canvas, int x, int y, int w, int h) {
		int x2 = x + w - 1, y2 = y + h - 1;
		int sx = sprites.parts[113].getFrameInfo(0)[2];
		int sy = sprites.parts[113].getFrameInfo(0)[3];
		sprites.parts[113].draw(canvas, x, y, sprites.images, 3);
		sprites.parts[113].draw(canvas, x2 - sx + 1, y, sprites.images, 0);
		sprites.parts[113].draw(canvas, x, y2 - sy + 1, sprites.images, 2);
		sprites.parts[113].draw(canvas, x2 - sx + 1, y2 - sy + 1, sprites.images, 1);

		canvas.setColor(Graphics.rgb(246, 247, 245));
		// Two overlapping fills form a cross that leaves the four corners to the sprites.
		canvas.fillRect(x + sx, y, w - sx * 2, h);
		canvas.fillRect(x, y + sy, w, h - sy * 2);
		canvas.setColor(Graphics.rgb(123, 142, 124));
		canvas.drawLine(x + sx, y, x2 - sx, y);
		canvas.setColor(Graphics.rgb(179, 188, 179));
		canvas.drawLine(x + sx, y2 - 1, x2 - sx, y2 - 1);
		canvas.setColor(Graphics.rgb(123, 142, 124));

		canvas.drawLine(x + sx, y2, x2 - sx, y2);
		canvas.setColor(Graphics.rgb(123, 142, 124));
		canvas.drawLine(x2, y + sy, x2, y2 - sy);
		canvas.setColor(Graphics.rgb(123, 142, 124));
		canvas.drawLine(x, y + sy, x, y2 - sy);

		// Drawn last so that it sits above the fill and the border lines.
		sprites.parts[113].draw(canvas, x, y2 - sy + 1, sprites.images, 4);
	}

	/** 描画(ゲージ・ライン用) */
	public final void drawGaugeAlt(Graphics canvas, int x, int y, int value, int max, int frame) {
		sprites.draw(canvas, x, y, 56, 0);
		drawFrameScaledWidth(canvas, x, y, sprites.parts[55],
				sprites.images, frame, min(value * 1000 / max, 1000));
	}

	/** 点がクリップ範囲内にあるかを判定 */
	public final boolean containsPoint(int x, int y, int range, int px, int py) {
		int[] box = getClampedRect(x, y, range);
		// Both edges count as inside.
		return px >= box[0] && px <= box[2] && py >= box[1] && py <= box[3];
	}

	/** 先頭から最大2件を進め、終了した要素を削除 */
	public final void updateLogs() {
		Object[] entry = null;
		// Only the first element is always advanced. The second one moves only when the first has
		// el[5] == 1 and has passed its end value el[2] by more than 8.
		for (int i = 0; i < logs.size() && i < 2; i++) {
			if (i > 0 && entry == null)
				break;
			entry = (Object[]) logs.elementAt(i);
			int[] el = (int[]) entry[1];
			// el[4] is a countdown. The position el[0] steps by one only when the countdown
			// reaches 0.
			if (--el[4] <= 0) {
				int pos = ++el[0];
				// el[5] が 1 で終端+8 を越えた場合のみ次の要素も進める
				if (el[5] != 1 || pos <= el[2] + 8)
					entry = null;
			} else {
				entry = null;
			}
		}
		for (int i = logs.size() - 1; i >= 0; i--) {
			entry = (Object[]) logs.elementAt(i);
			int[] work = (int[]) entry[1];

			// An entry is dropped once its position is more than 16 past its end value el[2].
			if (work[0] > work[2] + 16)
				logs.removeElementAt(i);
		}
	}

	/** SE再生 */
	public final void playSound(int i) {
		SoundPlayer.getInstance().play(soundSheet.sounds[i]);
	}

	/** 割り込みイベント設定(14) */
	public final void queuePanelFrame( int x, int y, int frame ) {
		// 割り込みイベント情報
		// * [0]:ID
		// * [1]:管理カウンタ
		int[] el = new int[5];
		el[0] = 14;
		el[1] = 0;
		el[2] = x;
		el[3] = y;
		el[4] = frame;
		drawList.addElement(el);
	}

	public final void drawAnimal(Graphics canvas, int x, int y, int which) {
		if (which >= 0 && which < players.length) {
			drawItemIcon(canvas, x, y, players[which]);
		}
	}

	/** 描画(ゲージ用) */
	public final void drawBar(Graphics canvas, int x, int y, int value, int max, int frame) {
		sprites.draw(canvas, x, y, 114, 0);
		drawFrameScaledWidth(canvas, x, y, sprites.parts[115],
				sprites.images, frame, min(value * 1000 / max, 1000));
	}

	/** 再生中の効果音を停止 */
	public final void stopTypeTwoSounds() {
		for (int i = 0; i < identityOrder.length; i++) {
			if (soundSheet.sounds[identityOrder[i]].getState() == 2) {
				soundSheet.sounds[identityOrder[i]].stop();
			}
		}
	}

	/** SE再生 */
	public final void stopAndPlay(int i) {
		Main.resetSound(soundSheet.sounds[i]);
		playSound(i);
	}

	/** 割り込みイベント設定(5) */
	public final void queueEvent5( int x, int y, int value ) {
		int[] el = new int[5];			// 割り込みイベント情報
		el[0] = 5;				// ID
		el[1] = 0;				// 管理カウンタ
		el[2] = x;
		el[3] = y;
		el[4] = value;
		drawList.addElement( el );	// 登録
	}

	public final void drawPortrait(Graphics canvas, int x, int y, int which) {
		if (which >= 0 && which < players.length) {
			drawUnitIcon(canvas, x, y, players[which]);
		}
	}

	/** 座標計算 */
	public final int[] toScreenPos(int x, int y) {
		// Returns a shared scratch array. A caller must copy the values before the next call
		// overwrites them.
		origin[0] = offsetX(x, y);
		origin[1] = offsetY(x, y);
		return origin;
	}

	public final void addFunds(int amount) {
		// The sum is taken in long arithmetic, so adding to a large balance cannot wrap before it
		// is clamped to 0..Integer.MAX_VALUE. The ledger gets the raw amount, not the clamped change.
		slotData.longValues[4] = clampLong(
				slotData.longValues[4] + amount,
				0L, Integer.MAX_VALUE);
		addToMatrix(0, 6, amount);
	}

	/** 割り込みイベント設定(7) */
	public final void queueRisingIcon( int x, int y, int frame ) {
		int[] el = new int[5];			// 割り込みイベント情報
		el[0] = 7;					// ID
		el[1] = 0;					// 管理カウンタ
		el[2] = x;
		el[3] = y;
		el[4] = frame;
		drawList.addElement( el );	// 登録
	}

	public final void drawVehicle(Graphics canvas, int x, int y, int which) {
		if (which >= 0 && which < equipment.length) {
			drawCardIcon(canvas, x, y, equipment[which]);
		}
	}

	/** 座標計算(オフセット付き) */
	public final int[] toScreenPosOffset(int x, int y) {
		// The offset array is shared and is overwritten on each call. getScreenPos returns
		// the same array.
		offset[0] = offsetX(x, y) + 30;
		offset[1] = offsetY(x, y) + 15;
		return offset;
	}

	/** 得点加算 */
	public final int addResearchPoints(int value) {
		// 加算実行
		addToMatrix( 0, 5, value );
		// ステータスに反映
		slotData.values[17] = clamp(slotData.values[17] + value, 0, Integer.MAX_VALUE);
		// 結果を設定
		return slotData.values[17];
	}

	/** カウンタを返す */
	public final long getCounterZero() {
		return saveRecord.longValues[0];
	}

	/** 描画(季節) */
	public final void drawSeasonIcons(Graphics canvas, int x, int y, int mask) {
		for (int s = 0; s < 4; s++) {
			// mask is a bit mask with one bit per icon. For example, 5 draws icons 0 and 2 with
			// variant 1 and the others with variant 0. The icons are spaced 12 px apart.
			int value = ((1 << s) & mask) != 0 ? 1 : 0;
			sprites.parts[151].draw(canvas, x, y, sprites.images, s, value);
			x += 12;
		}
	}

	/** 実際の座標を取得 */
	public final int[] getScreenPos(int x, int y) {
		return toScreenPosOffset(x, y);
	}

	/** クリップ範囲設定 */
	public final int[] getClampedRect(int x, int y, int range) {
		// clipBounds is static, so every instance shares it, and each call overwrites the previous
		// result. For x = 5, y = 5, range = 3 inside the map, the result is [2, 2, 8, 8].
		clipBounds[0] = x - range;
		clipBounds[1] = y - range;
		clipBounds[2] = x + range;
		clipBounds[3] = y + range;
		if (clipBounds[0] < tileMap.minX) clipBounds[0] = tileMap.minX;
		if (clipBounds[1] < tileMap.minY) clipBounds[1] = tileMap.minY;
		if (clipBounds[2] > tileMap.maxX) clipBounds[2] = tileMap.maxX;
		if (clipBounds[3] > tileMap.maxY) clipBounds[3] = tileMap.maxY;
		return clipBounds;
	}

	/** 得点減算 */
	public final int subtractResearchPoints(int value) {
		// 減算実行
		addToMatrix( 1, 5, value );
		// ステータスに反映
		slotData.values[17] = clamp( slotData.values[17] - value, 0, Integer.MAX_VALUE );
		// 結果を設定
		return slotData.values[17];
	}

	/** カウンタを返す */
	public final long getCounterOne() {
		return saveRecord.longValues[1];
	}

	/** 描画(ラベル) */
	public final void drawLabel(Graphics canvas, int value, int x, int y) {
		if (value == 1) {
			sprites.parts[54].draw(canvas, (Lang.isJapanese() ? 0 : 17) + (x - 2) - 0, y - (Lang.isJapanese() ? 0 : 12), sprites.images, 4);
			drawLabeledNumber(canvas, 22, "", value, "", x + 30, y + 1, 4);
			sprites.parts[54].draw(canvas, x + 30, y, sprites.images, 2);
		} else {
			if(Lang.isJapanese()){
				sprites.parts[54].draw(canvas, x, y, sprites.images, 0);}
			drawLabeledNumber(canvas, 22, "", value, "", x + 29, y + 1, 4);
			sprites.parts[54].draw(canvas, x + 30, y, sprites.images, 2);
		}
	}

	/** 座標計算(グリッドを算出) */
	public final int[] toGridPos(int x, int y) {
		// The 3000 and 1500 biases (100 cells of 30 and of 15) keep the numerators positive for
		// coordinates near the origin, so the division rounds down consistently. The extra 100 is
		// taken off after dividing. For example, x = 60, y = 30 gives 3090 and 1515, then cell (1,
		// 0).
		gridPos[0] = y * 30 / 15 + x - 30 + 3000;
		gridPos[1] = y - x * 15 / 30 + 15 + 1500;
		gridPos[0] = (gridPos[0] / 30 - 100) / 2;
		gridPos[1] = (gridPos[1] / 15 - 100) / 2;
		return gridPos;
	}

	/** カウンタを返す */
	public final long getFundsRecord() {
		return saveRecord.longValues[2];
	}

	/** 座標計算(グリッドを算出) */
	public final int[] toCellIndex(int x, int y) {
		// For example, x = 2, y = 1 gives [4, 0].
		cellIndex[0] = y * 2 + x;
		cellIndex[1] = y - x / 2;
		return cellIndex;
	}

	public final int getValue(int tileX, int tileY) {
		return findTopQueuePosition(tileX, tileY, null);
	}

	/** カウンタを返す */
	public final long getCounterThree() {
		return saveRecord.longValues[3];
	}

	/** カウンタのクリア */
	public final void clearRecords(int layer) {
		recordCounts[layer] = 0;
	}

	public final UnitController findController(int id) {
		for (int i = 0; i < visitors.size(); i++) {
			UnitController controller = (UnitController) visitors.elementAt(i);
			// Returns the first controller whose unitId matches, or null when there is none.
			if (controller.unitId == id)
				return controller;
		}
		return null;
	}

	/** 管理カウンタを更新し、終了したものを削除 */
	public final void expireEvents(int idMask) {
		// Walks backwards so that removing an element does not shift the ones still to be visited.
		for (int i = drawList.size() - 1; i >= 0; i--) {
			int[] el = (int[]) drawList.elementAt(i);

			// idMask is a bit mask of event IDs. For example, (1 << 5) | (1 << 14) processes only IDs
			// 5 and 14.
			if (((1 << el[0]) & idMask) != 0) {
				// 待ち時間が残っていれば減らすだけ
				if (el[0] == 4 || el[0] == 10) {
					if (el[7] > 0) {
						el[7]--;
						continue;
					}
				} else if (el[0] == 12) {
					if (el[6] > 0) {
						el[6]--;
						continue;
					}
				} else if (el[0] == 0 || el[0] == 2 || el[0] == 19) {
					if (el[5] > 0) {
						el[5]--;
						continue;
					}
				} else if (el[0] == 13 || el[0] == 17) {
					if (el[7] > 0) {
						el[7]--;
						continue;
					}
				} else if (el[0] == 18 || el[0] == 15 || el[0] == 21) {
					if (el[4] > 0) {
						el[4]--;
						continue;
					}
				} else if (el[0] == 20) {
					if (el[10] > 0) {
						el[10]--;
						continue;
					}
				} else if (el[0] == 22) {
					if (el[7] > 0) {
						el[6]--;
						continue;
					}
				}
				el[1]++;
				// The default lifetime is 30. For IDs 4 and 10 it is el[5] * 3 + 20, so el[5] = 4
				// gives 32. An event is removed once el[1] goes past the end value, which is end +
				// 1 counted ticks after its wait.
				int end = 30;
				if (el[0] == 4 || el[0] == 10)
					end = el[5] * 3 + 20;
				else if (el[0] == 6)
					end = 15;
				else if (el[0] == 9)
					end = 59;
				else if (el[0] == 11)
					end = 60;
				else if (el[0] == 12)
					end = 60;
				else if (el[0] == 13 || el[0] == 17)
					end = 29;
				else if (el[0] == 14) {
					end = 30;
				} else if (el[0] == 15) {
					end = 39;
				} else if (el[0] == 16) {
					end = 19;
				} else if (el[0] == 18) {
					end = 99;
				} else if (el[0] == 20) {
					end = 70;
				}

				if (el[1] > end)
					drawList.removeElementAt(i);
			}
		}
	}

	/** 割り込みイベント設定(6) */
	public final void queueEvent6( int x, int y ) {
		int[] el = new int[4];			// 割り込みイベント情報
		el[0] = 6;					// ID
		el[1] = 0;					// 管理カウンタ
		el[2] = x;
		el[3] = y;
		drawList.addElement( el );	// 登録
	}

	/** 割り込みイベント設定(9) */
	public final void queueWaterEffect( int x, int y ) {
		int[] el = new int[4];			// 割り込みイベント情報
		el[0] = 9;				// ID
		el[1] = 0;				// 管理カウンタ
		el[2] = x;
		el[3] = y;
		drawList.addElement( el );	// 登録
	}

	/** 設置物の値を合計 */
	public final int count() {
		int count = 0;
		for (int i = 0; i < tileMap.objects.size(); i++) {
			GridCell gridCell = (GridCell) tileMap.objects.elementAt( i );

			if ( gridCell.getTile().lockedArea == -1 ){
				Plot plot = gridCell.getTypeEntry();
				// Cells with no owner are counted. Category 19 is skipped only while the cell has
				// flag 4 set.
				if ( plot.rate != 19 || !BitUtil.isSet( gridCell.flags, 4 ) ) {
					count += plot.decay;
				}
			}
		}
		return count;
	}

	/** 指定月の各週の状態を抽選 */
	public final void rollWeather(int month) {
		int count = 0;
		for (int week = 0; week < 4; week++, count = 0) {
			int r = randomBelow(100);
			// 重み付きで抽選
			for (int i = 0; i < eventTable[month].length; i++) {
				// Each entry's weight is its table weight plus the current mood row's adjustment.
				// Zero weights are skipped. With weights 30, 0 and 70 and r = 45, the third entry
				// is chosen. If the weights never add up past r, that week keeps its old value.
				int weight = eventTable[month][i][0] + moodTable[slotData.values[30]][i];
				if (weight != 0) {
					count += weight;
					if (r < count) {
						monthlyStats[month][week] = eventTable[month][i][1];
						break;
					}
				}
			}

			if (month == 10 && week == 3)
				monthlyStats[month][3] = 3;
		}

		if (slotData.values[0] == 3 && month == 5) {
			for (int week = 0; week < monthlyStats[month].length; week++) {
				monthlyStats[month][week] = 2;
			}
			monthlyStats[month][3] = 4;
		} else if (slotData.values[0] == 5 && month == 11) {
			for (int week = 0; week < monthlyStats[month].length; week++) {
				monthlyStats[month][week] = 3;
			}
			monthlyStats[month][3] = 5;
		} else if (slotData.values[0] > 5) {
			// 直近8か月に 4 か 5 があれば抽選しない
			boolean recentSpecial = false;
			for (int monthsBack = 0; monthsBack < 8; monthsBack++) {
				// Looks back over this month and the 7 before it, wrapping past row 0. With 12
				// rows, month 2 checks rows 2, 1, 0, 11, 10, 9, 8 and 7. The current row was just
				// drawn above, so its own result counts.
				int pastMonth = (month - monthsBack + monthlyStats.length) % monthlyStats.length;
				for (int s = 0; s < monthlyStats[pastMonth].length; s++) {
					if (monthlyStats[pastMonth][s] == 4
							|| monthlyStats[pastMonth][s] == 5) {
						recentSpecial = true;
						break;
					}
				}
			}
			if (recentSpecial == false) {
				// Each special pattern has a 1 in 10 chance once slotData.values[0] is above 15, and
				// 1 in 16 before that. Even then it applies only in the months each branch allows.
				int roll = randomBelow(slotData.values[0] > 15 ? 10 : 16);
				if (roll == 0) {
					if (month >= 4 && month <= 9) {
						for (int i = 0; i < monthlyStats[month].length; i++)
							monthlyStats[month][i] = 2;
						monthlyStats[month][3] = 4;
					}
				} else if (roll == 1) {
					if (month == 11 || month == 0 || month == 1) {
						for (int i = 0; i < monthlyStats[month].length; i++)
							monthlyStats[month][i] = 3;
						monthlyStats[month][0] = 5;
					}
				}
			}
		}

		// The mood index is changed only after month 0 has been drawn, so the new value affects
		// draws from the next call on. A slotData.values[0] of 5 falls to the random branch.
		if (month == 0) {
			if (slotData.values[0] < 4) {
				slotData.values[30] = 0;
			} else if (slotData.values[0] == 4) {
				slotData.values[30] = 1;
			} else if (slotData.values[0] == 6) {
				slotData.values[30] = 2;
			} else {
				slotData.values[30] = randomBelow(3);
			}
		}

		for (int i = 0; i < monthlyStats[month].length; i++)
			System.out.println(month + 1 + "月" + (i + 1) + "週" + weatherNames[monthlyStats[month][i]] + ",");
	}

	/** 割り込みイベント設定(15) */
	public final void queueEvent15( int x, int y ) {
		int[] el = new int[5];				// 割り込みイベント情報
		el[0] = 15;					// ID
		el[1] = 0;					// 管理カウンタ
		el[2] = x;
		el[3] = y;
		// The 14 in el[4] is the wait that expireEvents counts down before el[1] starts to
		// advance.
		el[4] = 14;
		drawList.addElement( el );	// 登録
	}

	public final int getDay() {
		return slotData.values[9];
	}

	/** 指定ビットを持つアイテムを探す */
	public final Vector findItemsByTag(int tag) {
		Vector items = new Vector();
		for (int i = 0; i < this.plots.length; i++) {
			if (this.plots[i] != null && BitUtil.isSet(this.plots[i].slots, tag)) {
				items.addElement(this.plots[i]);
			}
		}
		return items;
	}

	/** 割り込みイベント設定(16) */
	public final void queueLinkedPlotsReveal( int tileX, int tileY ) {
		int[] el = new int[4];				// 割り込みイベント情報
		el[0] = 16;						// ID
		el[1] = 0;						// 管理カウンタ
		el[2] = tileX;
		el[3] = tileY;
		drawList.addElement( el );	// 登録
	}

	/** 現在の時間を返す(秒単位) */
	public final int getTime() {
		return slotData.values[3];
	}

	/** 割り込みイベント設定(18) */
	public final void queueWorkerIcon( int tileX, int tileY ) {
		int[] el = new int[5];
		el[0] = 18;
		el[1] = 0;
		el[2] = tileX;
		el[3] = tileY;
		// Waits 30 ticks before its lifetime counter starts.
		el[4] = 30;
		drawList.addElement( el );
	}

	/** 割り込みイベント設定(21) */
	public final void queueEvent21( int x, int y ) {
		int[] el = new int[5];			// 割り込みイベント情報
		el[0] = 21;					// ID
		el[1] = 0;					// 管理カウンタ
		el[2] = x;
		el[3] = y;
		el[4] = 0;
		drawList.addElement( el );	// 登録
	}

	/** 夜かどうかを判定 */
	public final boolean isNight() {
		int h = getTime() / 3600;
		// getTime() is in seconds. 72000 is hour 20 and 21599 is hour 5, so both count as night.
		return h < 6 || 20 <= h;
	}

	public final boolean isBooming(int id) {
		// True only while slotData.values[41] is positive and id matches slotData.values[39].
		return slotData.values[41] > 0 && id == slotData.values[39];
	}
	/** 状態を取得 */
	public final int getWeather( int month, int week ) { return monthlyStats[month][week]; }

	public final void sortRecords() {
		// Sorts only when the counter is positive, over the first recordCounts[0] rows of
		// records[0].
		if (recordCounts[0] > 0) {
			sortByKey(records[0], 0, recordCounts[0] - 1);
		}
	}

	/** 条件を満たし、確率に当たれば slotData.values[40] を 0 に戻す */
	public final void maybeEndEvent(int chance) {
		// chance is compared with randomBelow(100), so a larger chance makes the reset more likely. It
		// happens only if all the stat conditions hold.
		if ( (slotData.values[44] != 0 || slotData.values[45] < 4)
				&& slotData.values[41]==0 && slotData.values[42]>1
				&& (slotData.values[40]==1 || slotData.values[40]==2) && randomBelow( 100 )<chance ) {
			slotData.values[40] = 0;
		}
	}

	/** 状態0の件数を取得 */
	public final int countStaff() {
		int count = 0;
		for (int i = 0; i < visitors.size(); i++) {
			UnitController controller = (UnitController) visitors.elementAt(i);
			if (controller.mode == 0
					&& !BitUtil.isSet(controller.statusFlags, 512))
				count++;
		}
		return count;
	}

	/** 指定種別の施設を検索 */
	public final Vector findFacilitiesOfType(int level) {
		Vector found = new Vector();
		for (int i = 0; i < facilities.length; i++) {
			if (facilities[i] == null)
				continue;
			// Null entries are skipped, and only states 1 and 2 qualify.
			if ((facilities[i].operatingState == 1 || facilities[i].operatingState == 2) &&
					facilities[i].level == level) {
				found.addElement(facilities[i]);
			}
		}
		return found;
	}

	/** 指定位置から周囲3以内のセルを検索 */
	public final GridCell findNearbyTile(int x, int y) {
		Vector links = connectedLinks();
		for (int i = 0; i < links.size(); i++) {
			GridCell gridCell = (GridCell) links.elementAt(i);
			if (!gridCell.isBuilding()) {
				int dx = Math.abs( x - gridCell.posX );
				int dy = Math.abs( y - gridCell.posY );
				// セルとの距離が範囲内であれば
				if( dx <= 3 && dy <= 3 ){ return gridCell; }
			}
		}
		return null;
	}

	/** 状態3の件数を取得 */
	public final int countVisiting() {
		int count = 0;
		for (int i = 0; i < visitors.size(); i++) {
			UnitController controller = (UnitController) visitors.elementAt(i);
			if (controller.mode == 3
					&& !BitUtil.isSet(controller.statusFlags, 512))
				count++;
		}
		return count;
	}

	/** 指定IDの件数を数える */
	public final int countGear(int id) {
		int n = 0;
		for (int j = 0; j < visitors.size(); j++) {
			UnitController controller = (UnitController) visitors.elementAt(j);
			if (controller.gearIds == null)
				continue;
			for (int k = 0; k < controller.gearIds.length; k++) {
				// Repeats within a single controller are each counted.
				if (controller.gearIds[k] == id)
					n++;
			}
		}
		return baseCounts[id] + n;
	}

	/** 条件を満たすセル上のアイテムを種類ごとに返す */
	public final Vector getReadyItems() {
		Vector items = new Vector();
		int[] cellCounts = new int[this.plots.length];
		for (int i = 0; i < tileMap.objects.size(); i++) {
			GridCell gridCell = (GridCell) tileMap.objects.elementAt(i);
			if (gridCell.getTile().lockedArea == -1) {
				Plot plot = gridCell.getType();
				if (plot != null && plot.hasFlag(1024) && plot.built != 0
						&& plot.hasFlag(524288) && plot.hasFlag(32768)) {
					// plot.index must be below plots.length. Each Plot is returned once, in index
					// order, however many cells it is on.
					cellCounts[plot.index] += 1;
				}
			}
		}
		for (int i = 0; i < this.plots.length; i++) {
			Plot plot = this.plots[i];
			if (cellCounts[i] != 0)
				items.addElement(plot);
		}
		return items;
	}

	/** 条件を満たすセル上のアイテムを typeId 順に返す */
	public final Vector getSortedReadyItems() {
		Vector items = new Vector();
		int[] cellCounts = new int[this.plots.length];
		for (int i = 0; i < tileMap.objects.size(); i++) {
			GridCell gridCell = (GridCell) tileMap.objects.elementAt(i);
			if (gridCell.getTile().lockedArea == -1) {
				Plot plot = gridCell.getType();
				if (plot != null && plot.built != 0 && plot.hasFlag(524288)) {
					cellCounts[plot.index] += 1;
				}
			}
		}
		for (int i = 0; i < this.plots.length; i++) {
			Plot plot = this.plots[i];
			if (cellCounts[i] != 0) {
				boolean added = false;
				for (int j = 0; j < items.size(); j++) {
					Plot itemInfo = (Plot) items.elementAt(j);
					// The strict comparison keeps Plots with equal typeId in index order.
					if (plot.typeId < itemInfo.typeId) {
						items.insertElementAt(plot, j);
						added = true;
						break;
					}
				}
				if (!added)
					items.addElement(plot);
			}
		}
		return items;
	}

	/** 先頭の値を減らし、0以下になったものを削除 */
	public final void decrementTimers() {
		for (int i = updateList.size() - 1; i >= 0; i--) {
			int[] el = (int[]) updateList.elementAt(i);

			// The value is reduced before the test, so an entry holding 1 is removed on this tick.
			// Walks backwards so removals keep the remaining indices valid.
			el[0]--;
			if (el[0] <= 0)
				updateList.removeElementAt(i);
		}
	}


	/**
	 * The xls folder's file of each table, at its createTypedArray type code; code 8 has no class.
	 */
	private static final String[] TABLE_FILES = {null, "villager.tsv", "plot.tsv", "table.tsv", "equipment.tsv", "player.tsv", "reward.tsv", "event.tsv", null, "stage.tsv", "unit.tsv", "trigger.tsv", "mission.tsv", "crop.tsv", "policy.tsv", "trait.tsv", "terrain.tsv", "item.tsv", "project.tsv", "building.tsv", "achievement.tsv", "facility.tsv"};

	/**
	 * Reads every table of the xls folder into its model array, and the text lists beside them:
	 * the labels of event opcodes 2 and 4, the speaker names of opcode 4 and the form templates.
	 */
	public final void loadTables() {
		villagers = (Villager[]) readTable(1);
		plots = (Plot[]) readTable(2);
		tables = (Table[]) readTable(3);
		equipment = (Equipment[]) readTable(4);
		players = (Player[]) readTable(5);
		rewards = (Reward[]) readTable(6);
		events = (Event[]) readTable(7);
		stages = (Stage[]) readTable(9);
		units = (Unit[]) readTable(10);
		triggers = (Trigger[]) readTable(11);
		missions = (Mission[]) readTable(12);
		crops = (Crop[]) readTable(13);
		policies = (Policy[]) readTable(14);
		traits = (Trait[]) readTable(15);
		terrains = (Terrain[]) readTable(16);
		itemEntries = (Item[]) readTable(17);
		projects = (Project[]) readTable(18);
		buildings = (Building[]) readTable(19);
		achievements = (Achievement[]) readTable(20);
		facilities = (Facility[]) readTable(21);
		Table.labels = readTexts("label.tsv");
		villagerNames = readTexts("speaker.tsv");
		loadedTexts = readTexts("text.tsv");
	}

	/**
	 * The rows of a UTF-8 file of the xls folder, one a line; empty lines and lines starting with
	 * '#' (the column headings) are left out.
	 */
	private static String[] readRows(String name) {
		String[] lines = StringUtil.split(TextCodec.decode(AssetLoader.loadBytes(resourceFolders[1][0] + "/" + name)), "\n", false);
		Vector rows = new Vector();
		for (int i = 0; i < lines.length; i++) {
			if (!lines[i].startsWith("#")) {
				rows.addElement(lines[i]);
			}
		}
		String[] result = new String[rows.size()];
		rows.copyInto(result);
		return result;
	}

	/**
	 * Parses each row of the type's file with its model class, given the row's position; the
	 * array is indexed by each row's column 0.
	 */
	private static BaseEntry[] readTable(int type) {
		String[] rows = readRows(TABLE_FILES[type]);
		BaseEntry[] entries = new BaseEntry[rows.length];
		for (int i = 0; i < rows.length; i++) {
			entries[i] = parseEntry(type, i, rows[i]);
		}
		return createTypedArray(entries, type);
	}

	private static BaseEntry parseEntry(int type, int row, String line) {
		switch (type) {
		case 1: return new Villager(row, line);
		case 2: return new Plot(row, line);
		case 3: return new Table(line);
		case 4: return new Equipment(row, line);
		case 5: return new Player(row, line);
		case 6: return new Reward(row, line);
		case 7: return new Event(row, line);
		case 9: return new Stage(row, line);
		case 10: return new Unit(row, line);
		case 11: return new Trigger(row, line);
		case 12: return new Mission(row, line);
		case 13: return new Crop(row, line);
		case 14: return new Policy(row, line);
		case 15: return new Trait(row, line);
		case 16: return new Terrain(row, line);
		case 17: return new Item(row, line);
		case 18: return new Project(row, line);
		case 19: return new Building(row, line);
		case 20: return new Achievement(row, line);
		default: return new Facility(row, line);
		}
	}

	/**
	 * A text list of the xls folder: column 0 the index, column 1 the text. Indexes not in the
	 * file stay null.
	 */
	private static String[] readTexts(String name) {
		String[] rows = readRows(name);
		int size = 0;
		for (int i = 0; i < rows.length; i++) {
			size = max(size, Integer.parseInt(StringUtil.split(rows[i], "\t", true)[0]) + 1);
		}
		String[] texts = new String[size];
		for (int i = 0; i < rows.length; i++) {
			String[] columns = StringUtil.split(rows[i], "\t", true);
			texts[Integer.parseInt(columns[0])] = columns[1];
		}
		return texts;
	}

	/**
	 * One frame of the farm: Main runs it 20 times a second while the farm is shown. The clock
	 * moves 24 game seconds a frame, so a day passes in three minutes. The calendar counts weeks,
	 * four to a month, so each midnight starts the next week. On each hour the tasks whose start
	 * conditions hold begin; a tour whose members have all gone ends.
	 */
	public final void tick() {
		animTick = (animTick + 1) % Integer.MAX_VALUE;
		int hour = getTime() / 3600;
		slotData.values[3] += 24;
		if (slotData.values[3] >= 86400) {
			slotData.values[3] -= 86400;
			nextWeek();
		}
		// The hour, which the evening glow of paintLayer reads.
		slotData.values[15] = getTime() / 3600;
		if (slotData.values[15] != hour) {
			startDueTasks();
		}
		updateLogs();
		removeFinishedLogs();
		expireEvents(-1);
		decrementTimers();
		for (int i = 0; i < tileMap.markers.size(); i++) {
			((FarmPlot) tileMap.markers.elementAt(i)).tick();
		}
		for (int i = 0; i < tileMap.objects.size(); i++) {
			GridCell cell = (GridCell) tileMap.objects.elementAt(i);
			// A finished object links with its neighbours, which finds the spots they form.
			if (cell.tickBuild()) {
				cell.refreshNeighbors();
			}
			cell.tickActions();
			cell.tickTimedActions();
		}
		// Backwards, because a unit that leaves takes itself out of visitors.
		for (int i = visitors.size() - 1; i >= 0; i--) {
			((UnitController) visitors.elementAt(i)).tick();
		}
		if (squad != null) {
			squad.advanceTick();
			if (squad != null && squad.phase >= 1 && !anyOnFarm(squad.units)) {
				endTour();
			}
		}
		if (character != null) {
			character.update();
		}
	}

	/**
	 * Midnight: the events' timed deliveries and the investments' reset times (Facility.countDown)
	 * count down a day, the fields' water follows the weather, a tour may come, and the week moves
	 * on. After the fourth week the month's accounts roll (history layer 0 is the month, layer 1 the
	 * year), booms and taken requests count their months, and the weather is drawn for the month
	 * four ahead, which keeps the five months initRotation drew.
	 */
	private void nextWeek() {
		for (int i = 0; i < events.length; i++) {
			if (events[i] != null) {
				events[i].tickEffects();
			}
		}
		for (int i = 0; i < facilities.length; i++) {
			if (facilities[i] != null) {
				facilities[i].countDown();
			}
		}
		// The day's weather and the season move the fields' water.
		for (int i = 0; i < tileMap.markers.size(); i++) {
			((FarmPlot) tileMap.markers.elementAt(i)).applyWeather(0);
		}
		// While more tourists are expected (event 53: values[34] months), a tour comes on a day
		// with the chance values[35] percent.
		if (slotData.values[34] > 0 && squad == null && randomBelow(100) < slotData.values[35]) {
			startTour();
		}
		if (++slotData.values[2] < 4) {
			return;
		}
		slotData.values[2] = 0;
		// The strip tells the month's shipments: pieces and their value (Player.recordSpend).
		addMessage(6, monthlyBalance[monthlyBalance.length - 1] + "\t" + GameForm.formatAmount((int) monthlyExpense[monthlyExpense.length - 1]));
		if (slotData.values[34] > 0) {
			slotData.values[34]--;
		}
		// resetPeriod clears the coming month's slot, so it runs before the month changes.
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				players[i].resetPeriod();
			}
		}
		long[][] months = {monthlyIncome, monthlyExpense, monthlyBalance};
		for (int i = 0; i < months.length; i++) {
			System.arraycopy(months[i], 1, months[i], 0, months[i].length - 1);
			months[i][months[i].length - 1] = 0;
		}
		history[0] = new long[2][7];
		if (++slotData.values[1] == 12) {
			slotData.values[1] = 0;
			slotData.values[0]++;
			// The rankings open so far (sales, shipping and wealth from the start, the contests once
			// found) are ranked on the year's totals before those are cleared; their prizes go into
			// the new year.
			int[] levels = new int[missions.length];
			for (int i = 0; i < missions.length; i++) {
				if (missions[i] != null && missions[i].level != 0) {
					levels[i] = missions[i].getLevel();
				}
			}
			history[1] = new long[2][7];
			for (int i = 0; i < missions.length; i++) {
				if (levels[i] != 0) {
					missions[i].updateLevel(levels[i]);
				}
			}
		}
		// A boom runs its months down; between booms the wait for the next one does, and at its
		// end startBoom picks the crop, in the month its notice shows.
		if (slotData.values[41] > 0) {
			slotData.values[41]--;
		} else if (--slotData.values[42] <= 0) {
			startBoom();
		}
		// A taken request ends with its last month.
		for (int i = takenRequests.size() - 1; i >= 0; i--) {
			Project project = (Project) takenRequests.elementAt(i);
			if (project.monthsRemaining(slotData.values[0], slotData.values[1]) < 1) {
				project.reset();
			}
		}
		rollWeather((slotData.values[1] + 4) % 12);
	}

	/**
	 * Puts a worker for the villager on the farm: staff on duty (mode 0) with no home building,
	 * who comes in by the road and takes the fields that need hands.
	 */
	public final UnitController hire(Villager villager) {
		UnitController worker = new UnitController(2, villager.index);
		worker.setMode(0);
		visitors.addElement(worker);
		return worker;
	}

	/**
	 * A harvest sold where it was brought in: the plot's net yield, each piece at the plot's
	 * growth limit (the price that checkHarvest tracks), paid in as sales (ledger reason 0) and
	 * floated over the field with draw command 22.
	 */
	public final void sellHarvest(FarmPlot plot) {
		int quantity = max(plot.getNetYield(), 0);
		// A taken request near the field that still lacks this crop gets the harvest instead: its
		// requester's event delivers it after the request's duration in days (Event.tickEffects).
		Object[] request = findNearbyRequest(plot, plot.worker);
		if (request != null && ((Project) request[0]).getShortfall(plot.player) > 0) {
			((Event) request[1]).addEffect(plot.player.index, quantity, ((Project) request[0]).duration);
			return;
		}
		int price = plot.growthLimit();
		// A boom on the crop (startBoom) doubles its price while it lasts.
		if (isBooming(plot.player.id)) {
			price *= 2;
		}
		plot.player.recordSale(quantity);
		plot.player.recordSpend(price, quantity);
		addFunds(quantity);
		addGold((long) quantity * price, 0);
		addEffectCommand(plot.cell.x, plot.cell.y, plot.player.tier, quantity, quantity * price);
		// The crop's sales rank, with its notices at the top 30, 10 and 1.
		for (int i = 0; i < achievements.length; i++) {
			if (achievements[i] != null && achievements[i].target == plot.player.index) {
				achievements[i].updateRank(achievements[i].getRank());
			}
		}
		// The first vehicle takes the goods off the farm.
		for (int i = 0; i < visitors.size(); i++) {
			UnitController vehicle = (UnitController) visitors.elementAt(i);
			if (vehicle.getVillager().hasFlag(2)) {
				vehicle.value += quantity;
				break;
			}
		}
	}

	/**
	 * A tour comes to the farm: the discovered stage (Stage.discovered) held least often so far
	 * (Stage.timesHeld) forms a squad, which gets ready and then arrives.
	 */
	private void startTour() {
		Stage tour = null;
		for (int i = 0; i < stages.length; i++) {
			if (stages[i] != null && stages[i].discovered == 1 && (tour == null || stages[i].timesHeld < tour.timesHeld)) {
				tour = stages[i];
			}
		}
		if (tour != null) {
			tour.timesHeld++;
			squad = new Squad(tour);
		}
	}

	/**
	 * A tour whose members have all left ends: each visit its leader logged pays each visitor's
	 * facility fee and adds to the visitor's satisfaction (Squad.calcVisitScore, Villager.advanceTime).
	 */
	private void endTour() {
		long fee = 0;
		for (int i = 0; i < squad.units.size(); i++) {
			Villager visitor = ((UnitController) squad.units.elementAt(i)).getVillager();
			for (int j = 0; j < squad.visitLog.size(); j++) {
				int[] score = squad.calcVisitScore(visitor, (int[]) squad.visitLog.elementAt(j));
				visitor.advanceTime(score[0]);
				fee += score[1];
			}
		}
		addGold(fee, 4);
		squad = null;
	}

	/**
	 * Whether any of the units is still in visitors.
	 */
	private boolean anyOnFarm(Vector units) {
		for (int i = 0; i < units.size(); i++) {
			if (visitors.contains(units.elementAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The tasks that start by themselves: each table whose start conditions (Table.secondary, rows
	 * for evaluateCondition) all hold is run. Called on every game hour.
	 */
	private void startDueTasks() {
		for (int i = 0; i < tables.length; i++) {
			if (tables[i] != null && tables[i].secondary.length > 0 && allRowsValid(tables[i].secondary)) {
				startTask(i, null, null);
			}
		}
	}

	/**
	 * The map file's first line: its name, columns and rows. The grid is fixed at 31 rows of 30
	 * columns, so nothing in it is applied.
	 */
	public static void applyMapHeader(String header) {
	}

	/** 例外をそのまま送出する */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The generic cast is erased, so any Throwable leaves without being declared. The return
		// type lets a caller write "throw rethrow$(e)".
		throw (T) thrown;
	}

}
