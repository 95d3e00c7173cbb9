/*
 * Builds the list for one kind in refresh, as the parallel vectors rows and texts. tick and
 * onTouch move the cursor and call act, which dispatches on kind to buy, hire, request, invest,
 * enter a contest or fetch online, then rebuilds the list. Contests have two levels, the contest
 * list and then the picked contest's entrants; an entry starts a Character show that tick updates
 * until it ends. The accounts kinds swap between monthly and yearly on select. The online fetch
 * runs on its own thread and hands its text back through the volatile reply, which tick moves into
 * note.
 */
package app.farm;

import android.view.MotionEvent;

import app.game.GameState;
import app.hud.Action;
import game.model.Achievement;
import game.model.Crop;
import game.model.Equipment;
import game.model.Facility;
import game.model.Item;
import game.model.Mission;
import game.model.Player;
import game.model.Project;
import game.model.Table;
import game.model.Villager;
import game.unit.Character;
import game.unit.ScoreTable;
import game.unit.UnitController;

import java.net.URLEncoder;
import java.util.Vector;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Renderer;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextUtil;

/** A list the player opens from the farm's menu and acts in, by kind: items, shop, staff, requests, investments, contests, accounts, rankings, records. */
public final class ListForm extends GameForm {
	/**
	 * The kind values also index TITLES, so each title must stay at its kind's place.
	 */
	public static final int ITEMS = 0, SHOP = 1, STAFF = 2, REQUESTS = 3, INVESTMENTS = 4, CONTESTS = 5, MONTHLY = 6,
			YEARLY = 7, RANKING = 8, RECORDS = 9;
	private static final String[] TITLES = {TextUtil.convert("アイテム"), TextUtil.convert("ショップ"),
			TextUtil.convert("スタッフ"), TextUtil.convert("依頼"), TextUtil.convert("投資"), TextUtil.convert("コンテスト"),
			TextUtil.convert("月次収支"), TextUtil.convert("年度収支"), TextUtil.convert("ランキング"), TextUtil.convert("記録")};
	/**
	 * Both buying and investing refuse with this when funds are below the price.
	 */
	private static final String NO_FUNDS = TextUtil.convert("お金が足りません");
	/** The online ranking's row, whose soft keys send the farm's own result, with its rank as the answer, and fetch the top list. */
	private static final Object ONLINE = new Object();
	/** The first row's top, the row height and the margin, in design pixels. */
	private static final int TOP = 28, LINE = 18, X = 10;
	/**
	 * Changed after construction only between MONTHLY and YEARLY.
	 */
	private int kind;
	/** Each row's object, which an action acts on, or null for a line that is only shown; and its text, its right-hand part after a tab. */
	private final Vector rows = new Vector(), texts = new Vector();
	/**
	 * cursor is the picked row and first the top row drawn; draw moves first so the cursor stays
	 * in the window.
	 */
	private int cursor, first;
	/** What the last action did, or why it was refused. */
	private String note = "";
	/** The contest whose entrants are listed; null while the contests are. */
	private Crop contest;
	/** The contest show under way, and whether the crop in it won; null when none runs. */
	private Character show;
	private boolean won;
	/** The online ranking's reply or error text, handed over by the thread that fetched it. */
	private volatile String reply;

	public ListForm(final int kind) {
		super(5);
		this.kind = kind;
		// The list is filled at construction, so a pushed form is ready to draw.
		refresh();
	}

	@Override
	public void tick() {
		final Renderer renderer = Renderer.getInstance();
		if (show != null) {
			renderer.setSoftKeys(GameState.menuLabels[1], "");
			// While the show runs, only its update and the keys that end it are handled.
			show.update();
			// The show ends by itself when it reaches state 12; select or the first soft key cuts
			// it short.
			if (show.state == 12 || pressed(SELECT) || pressed(SOFT1)) endShow();
			return;
		}
		// The reply is moved into note on the tick and then cleared, so the fetching thread never
		// writes note and each reply is shown once.
		if (reply != null) {
			note = reply;
			reply = null;
		}
		final boolean accounts = kind == MONTHLY || kind == YEARLY;
		// On the online row, the first soft key sends the farm's result and the second fetches the
		// top list instead of going back.
		final boolean online = cursor < rows.size() && rows.elementAt(cursor) == ONLINE;
		// Items and records have no action, so their first soft key is blank; the accounts kinds
		// label it with the other period.
		renderer.setSoftKeys(online ? GameState.menuLabels[9] : accounts ? GameState.menuLabels[kind == MONTHLY ? 27 : 28]
				: kind == ITEMS || kind == RECORDS ? "" : GameState.menuLabels[1], GameState.menuLabels[online ? 10 : 3]);
		if (pressed(UP) && cursor > 0) cursor--;
		if (pressed(DOWN) && cursor < rows.size() - 1) cursor++;
		if (pressed(SELECT) || pressed(SOFT1)) {
			if (accounts) {
				// MONTHLY + YEARLY - kind swaps 6 and 7: from 6 it gives 7, and from 7 it gives 6.
				this.kind = MONTHLY + YEARLY - kind;
				cursor = first = 0;
				refresh();
			} else {
				act();
			}
		} else if (online && pressed(SOFT2)) {
			// This branch comes before the plain back, so on the online row the second soft key
			// never closes the list.
			fetch(false);
		} else if (pressed(SOFT2)) {
			back();
		}
	}

	/**
	 * A tap picks a row, and a tap on the picked row acts on it, as the select key and the first soft
	 * key do (the second goes back, or on the online ranking's row fetches the top list); during the
	 * contest show a tap ends it.
	 */
	@Override
	public boolean onTouch(final int action, final int x, final int y) {
		if (action != MotionEvent.ACTION_UP) return true;
		if (show != null) {
			endShow();
			return true;
		}
		// Rows count from first, with the same 2-pixel lead as the highlight: y = 64 with first 0
		// gives (64 - 28 + 2) / 18 = 2.
		final int row = first + (y - TOP + 2) / LINE;
		// Taps above the rows, past the last row or below the shown window are ignored.
		if (y >= TOP - 2 && row < rows.size() && row < first + shown()) {
			// A first tap only picks a row; a second tap on the same row acts, as select does.
			if (row == cursor) act();
			else cursor = row;
		}
		return true;
	}

	private void back() {
		// From a contest's entrants, going back returns to the contest list instead of closing the
		// form.
		if (contest != null) {
			contest = null;
			cursor = 0;
			refresh();
		} else {
			FrameLoop.getInstance().remove(this);
		}
	}

	/** Acts on the picked row: buys, hires, takes or reports a request, invests, enters a contest or sends the farm's result to the online ranking. */
	private void act() {
		// Rows without an object, which are headings and information lines, have no action.
		final Object row = cursor < rows.size() ? rows.elementAt(cursor) : null;
		if (row == null) return;
		// Each action returns the text shown as the note; the row's kind decides which object type
		// it is cast to.
		if (kind == SHOP) note = buy((Equipment) row);
		else if (kind == STAFF) note = hire((Villager) row);
		else if (kind == REQUESTS) note = request((Project) row);
		else if (kind == INVESTMENTS) note = invest((Facility) row);
		else if (kind == CONTESTS && contest == null) {
			// Picking a contest switches the list to its entrants on the refresh below.
			contest = (Crop) row;
			cursor = 0;
			note = "";
		} else if (kind == CONTESTS) enter((Player) row);
		else if (row == ONLINE) fetch(true);
		// Every action rebuilds the list, so counts, prices and states show at once; rows of kinds
		// with no action only get this refresh.
		refresh();
		giveWay();
	}

	/** Lets the forms an action opened show first: the list goes after them and comes back when they close. */
	private void giveWay() {
		final FrameLoop loop = FrameLoop.getInstance();
		// If an action pushed forms, this list moves behind them and stops being current until
		// they are removed.
		if (loop.getLastSubState() != this) {
			loop.remove(this);
			loop.push(this);
		}
	}

	/**
	 * Buys one of an item the farm can make (unlocked from the start or by GameState event 51) at
	 * the price of its cost table's last step the farm's level (raised by event 15) has reached.
	 */
	private static String buy(final Equipment item) {
		final GameState state = GameState.getInstance();
		// SHOP lists only items whose price is 0 or more, so a listed item has reached a step of
		// its table.
		final int price = price(item);
		// The stock limit is checked before the funds.
		if (state.equipmentCounts[item.index] >= item.maxCount) return TextUtil.convert("これ以上持てません");
		if (state.slotData.longValues[0] < price) return NO_FUNDS;
		state.spendGold(price, 0);
		item.markUsed();
		item.addCount(1);
		// The note names the item bought.
		return format("<0>を手に入れました", item.name);
	}

	/** @return the item's price at the farm's level, -1 while no step of its cost table is reached */
	private static int price(final Equipment item) {
		final int[][] table = item.buildCostTable();
		int price = -1;
		for (int i = 0; i < table.length; i++) {
			// Every step reached overwrites price, so the last reached row wins: with rows {0,
			// 100} and {3, 80} at level 2, the price is 100.
			if (table[i][0] <= GameState.getInstance().slotData.values[19]) price = table[i][1];
		}
		return price;
	}

	/** Puts an applicant on duty (GameState.hire): the worker comes in by the road and takes the fields that need hands. */
	private static String hire(final Villager villager) {
		GameState.getInstance().hire(villager);
		return format("<0>を雇いました", villager.getName());
	}

	/** Takes a request; on one whose targets are all delivered, gives its reward and closes it. */
	private static String request(final Project project) {
		final GameState state = GameState.getInstance();
		// The first action on a request takes it; later actions report it.
		if (!project.started) {
			project.started = true;
			project.startYear = state.slotData.values[0];
			project.startMonth = state.slotData.values[1];
			// done starts at zero for each target, and required is a copy of the targets, so later
			// changes to required leave targetCounts as they are.
			project.done = new int[project.targetIds.length];
			project.required = project.targetCounts.clone();
			state.takenRequests.addElement(project);
			return format("<0>を引き受けました", project.getTitle());
		}
		for (int i = 0; i < project.targetIds.length; i++) {
			// Any target still short returns the text of what remains and leaves the request open.
			if (project.done[i] < project.targetCounts[i]) return project.describeRemaining(state.slotData.values[0], state.slotData.values[1]);
		}
		// finished takes the request off the REQUESTS list; reset runs before the reward chain.
		project.finished = true;
		project.reset();
		state.runChain(project.rewards, project.name, null, 0);
		return format("<0>を達成しました", project.getTitle());
	}

	/** Pays for an investment, completes a run of it and runs its effect rows. */
	private static String invest(final Facility facility) {
		final GameState state = GameState.getInstance();
		// The price is computed once and used for both the check and the charge.
		final int price = facility.computePrice();
		if (state.slotData.longValues[0] < price) return NO_FUNDS;
		state.spendGold(price, 3);
		facility.setState(3);
		state.runChain(facility.hitChances, facility.name, null, 0);
		return format("<0>に投資しました", facility.name);
	}

	/**
	 * Enters a crop in the contest with the first staff member on duty presenting it: it wins when
	 * its level reaches the contest's minQuality, and a win raises its level for good
	 * (Player.rateQuality). The show plays the result.
	 */
	private void enter(final Player crop) {
		final Vector staff = onDuty(GameState.getInstance());
		// With no staff on duty the entry is refused and no show starts.
		if (staff.size() == 0) {
			note = TextUtil.convert("出場できるスタッフがいません");
			return;
		}
		// rateQuality runs once per entry, win or lose, and its result decides the outcome.
		won = crop.rateQuality() >= contest.minQuality;
		if (won) {
			// A win marks the crop in contestsWon at the contest's index and stores the crop's
			// index in the contest's stage.
			crop.contestsWon[contest.index] = 1;
			contest.stage = crop.index;
		}
		// The first staff member on duty presents the crop; the last flag is true for a loss, and
		// setState(9) starts the show.
		show = new Character(2, crop, (UnitController) staff.firstElement(), null, !won);
		show.setState(9);
	}

	/**
	 * The show is over: a win goes on the records; the contests are listed again with the result in
	 * the note, and the forms the win opened (the guide's word) wait until the list closes.
	 */
	private void endShow() {
		if (won) {
			// Only a win is recorded, through the show.
			show.recordScore();
			note = StringUtil.format(TextUtil.convert("<0>が<1>で入賞しました!"), show.crop.name + "\t" + contest.name);
		} else {
			note = TextUtil.convert("入賞できませんでした");
		}
		// Show and contest are cleared before the refresh, so the list returns to the contests
		// with the cursor at the top.
		show = null;
		contest = null;
		cursor = 0;
		refresh();
	}

	/**
	 * Sends the farm's name and wealth to the online ranking for its rank, or fetches the top list, in
	 * the background; the ranking server is a setting (PathUtil).
	 */
	private void fetch(final boolean self) {
		final GameState state = GameState.getInstance();
		// The result, the farm name and wealth joined by a comma, is read on the calling thread
		// before the new thread starts.
		final String result = state.slotData.names[0] + "," + state.getWealth();
		note = TextUtil.convert("通信中...");
		new Thread(new Runnable() {
			public void run() {
				String text;
				try {
					// Only the farm's own result is sent, URL-encoded as UTF-8; the top-list
					// request carries no data.
					text = new String(GameState.downloadData(self ? "self" : "top", self ? URLEncoder.encode(result, "UTF-8") : null), "UTF-8");
				} catch (Exception e) {
					// Any failure is replaced by the default message, so every finished fetch
					// leaves a non-null reply.
					text = GameState.defaultMessage();
				}
				// The only write from the background thread; tick picks it up.
				reply = text;
			}
		}).start();
	}

	private static String format(final String template, final String arg) {
		return StringUtil.format(TextUtil.convert(template), arg);
	}

	private void add(final Object row, final String text) {
		// rows and texts always grow together, one entry per line, so an index fits both.
		rows.addElement(row);
		texts.addElement(text);
	}

	/** Lists what the kind shows, as the game stands now. */
	private void refresh() {
		final GameState state = GameState.getInstance();
		// Both vectors are emptied, so each refresh rebuilds from the game as it stands.
		rows.removeAllElements();
		texts.removeAllElements();
		switch (kind) {
		case ITEMS: {
			// what the farm owns, by GameState's category lists, each item once; then the other things it has
			final Vector[] lists = {state.itemsLow(), state.itemsMid(), state.itemsHigh(), state.itemsTop(), state.visibleMarkers()};
			for (int k = 0; k < lists.length; k++) {
				for (int i = 0; i < lists[k].size(); i++) {
					final Object entry = lists[k].elementAt(i);
					// A category list may hold an Equipment or an Integer index into equipment;
					// both become the item.
					final Equipment item = entry instanceof Equipment ? (Equipment) entry : state.equipment[((Integer) entry).intValue()];
					// An item in more than one list is shown once, at its first place.
					if (!rows.contains(item)) add(item, item.name + "\t" + TextUtil.convert("×") + state.equipmentCounts[item.index]);
				}
			}
			// the diaries whose task (value) has run
			final Vector extras = state.visibleExtras();
			for (int i = 0; i < extras.size(); i++) {
				final Item extra = (Item) extras.elementAt(i);
				add(extra, extra.name);
			}
			// the nutrients held (GameState events 38, 45, 47, 55), kept in tenths; only shown
			for (int i = 0; i < ScoreTable.labels.length; i++) add(null, ScoreTable.labels[i] + "\t" + ScoreTable.formatScore(state.scoreTable.scores[i]));
			break;
		}
		case SHOP:
			for (int i = 0; i < state.equipment.length; i++) {
				final Equipment item = state.equipment[i];
				// Only unlocked items whose price has a reached step are offered.
				if (item != null && item.isUnlocked && price(item) >= 0) {
					add(item, item.name + " " + TextUtil.convert("×") + state.equipmentCounts[item.index] + "\t" + formatAmount(price(item)));
				}
			}
			break;
		case STAFF:
			staff(state);
			break;
		case REQUESTS:
			for (int i = 0; i < state.projects.length; i++) {
				final Project project = state.projects[i];
				// Only requests with recordId 1 that are not finished are listed.
				if (project != null && project.recordId == 1 && !project.finished) {
					add(project, project.getTitle() + "\t" + project.describeRemaining(state.slotData.values[0], state.slotData.values[1]));
				}
			}
			break;
		case INVESTMENTS:
			for (int k = 0; k < Facility.labels.length; k++) {
				final Vector facilities = state.findFacilitiesOfType(k);
				// A heading row with no object comes before each type that has facilities.
				if (facilities.size() > 0) add(null, Facility.labels[k]);
				for (int i = 0; i < facilities.size(); i++) {
					final Facility facility = (Facility) facilities.elementAt(i);
					add(facility, " " + facility.name + "\t" + formatAmount(facility.computePrice()));
				}
			}
			break;
		case CONTESTS:
			contests(state);
			break;
		case MONTHLY:
		case YEARLY:
			accounts(state);
			break;
		case RANKING:
			for (int i = 0; i < state.missions.length; i++) {
				final Mission mission = state.missions[i];
				if (mission != null) add(null, mission.name + "\t" + rank(mission.getLevel()));
			}
			for (int i = 0; i < state.achievements.length; i++) {
				final Achievement sales = state.achievements[i];
				// A sales rank is shown only while its target player is active.
				if (sales != null && state.players[sales.target].active == 1) {
					add(null, format("<0>の売上", sales.getName()) + "\t" + rank(sales.getRank()));
				}
			}
			// The online row always comes last.
			add(ONLINE, TextUtil.convert("オンラインランキング"));
			break;
		default:
			records(state);
		}
		// After a rebuild the cursor is kept within the rows, at 0 when the list is empty.
		if (cursor >= rows.size()) cursor = Math.max(rows.size() - 1, 0);
	}

	private static String rank(final int rank) {
		return rank + TextUtil.convert("位");
	}

	/** The applicants, who can be hired, then the staff on duty with their strength, speed and wisdom, and the averages. */
	private void staff(final GameState state) {
		final Vector applicants = state.readyVillagers();
		final Vector[] more = {state.idleVillagers(), state.uniqueVillagers()};
		for (int k = 0; k < more.length; k++) {
			for (int i = 0; i < more[k].size(); i++) applicants.addElement(more[k].elementAt(i));
		}
		final Vector duty = onDuty(state);
		// Staff already on duty are removed from the applicants by their stats object.
		for (int i = 0; i < duty.size(); i++) applicants.removeElement(((UnitController) duty.elementAt(i)).getStats());
		if (applicants.size() > 0) add(null, TextUtil.convert("応募"));
		for (int i = 0; i < applicants.size(); i++) {
			final Villager villager = (Villager) applicants.elementAt(i);
			// A villager found in more than one list is shown only at its first index.
			if (applicants.indexOf(villager) < i) continue;
			// A portrait of -2 gets a different status text.
			add(villager, " " + villager.getName() + "\t" + TextUtil.convert(villager.portrait == -2 ? "ロボット" : "応募中"));
		}
		add(null, format("スタッフ <0>人", String.valueOf(duty.size())));
		// the averages of the staff listed (GameState's count the vehicles too), truncated as GameState.averageStrength
		final int[] sum = new int[3];
		for (int i = 0; i < duty.size(); i++) {
			final UnitController unit = (UnitController) duty.elementAt(i);
			add(null, " " + unit.getName() + "\t" + stats(unit.getStrength(), unit.getAgility(), unit.getIntellect()));
			sum[0] += unit.getStrength();
			sum[1] += unit.getAgility();
			sum[2] += unit.getIntellect();
		}
		// The divisor is at least 1, so no staff gives averages of 0; integer division truncates,
		// so sums of 10 over 3 give 3.
		final int n = Math.max(duty.size(), 1);
		add(null, TextUtil.convert("平均") + "\t" + stats(sum[0] / n, sum[1] / n, sum[2] / n));
	}

	/** @return the staff on duty, as GameState.countStaff counts them, but the vehicles (villagers flagged 2, GameState.loadGame) */
	private static Vector onDuty(final GameState state) {
		final Vector duty = new Vector();
		for (int i = 0; i < state.visitors.size(); i++) {
			final UnitController unit = (UnitController) state.visitors.elementAt(i);
			// A unit counts as on duty with mode 0, status bit 512 unset and no flag 2 in its
			// stats.
			if (unit.mode == 0 && !BitUtil.isSet(unit.statusFlags, 512) && !unit.getStats().hasFlag(2)) duty.addElement(unit);
		}
		return duty;
	}

	private static String stats(final int strength, final int speed, final int wisdom) {
		return StringUtil.format(TextUtil.convert("力<0> 速<1> 知<2>"), strength + "\t" + speed + "\t" + wisdom);
	}

	/** The contests found (GameState event 27: Crop.progress), or the crops that can enter the picked one. */
	private void contests(final GameState state) {
		if (contest != null) {
			// With a contest picked, its entrants are the rows; an empty list leaves a note
			// instead.
			final Vector entrants = state.findEntrants(contest);
			for (int i = 0; i < entrants.size(); i++) {
				final Player crop = (Player) entrants.elementAt(i);
				add(crop, crop.name);
			}
			if (rows.size() == 0) note = TextUtil.convert("出場できる作物がありません");
			return;
		}
		for (int i = 0; i < state.crops.length; i++) {
			// A crop with non-zero progress counts as a contest found.
			if (state.crops[i] != null && state.crops[i].progress != 0) add(state.crops[i], state.crops[i].name);
		}
		if (rows.size() == 0) note = TextUtil.convert("コンテストはまだありません");
	}

	/**
	 * Income and expense by category (GameState.jobNames) for the month or the year so far, the
	 * balance, and the months before from the monthly accounts.
	 */
	private void accounts(final GameState state) {
		// history[0] holds the month and history[1] the year; in each, row 0 is income and row 1
		// expense, per category.
		final long[][] period = state.history[kind == MONTHLY ? 0 : 1];
		long balance = 0;
		add(null, TextUtil.convert("収入 / 支出") + "\t" + formatDate(state.slotData.values[0], state.slotData.values[1]));
		for (int c = 0; c < GameState.jobNames.length; c++) {
			add(null, " " + GameState.jobNames[c] + "\t" + amount(c, period[0][c]) + " / " + amount(c, period[1][c]));
			// Only money categories (jobTiers 0) enter the balance; points and counts are shown
			// but not summed.
			if (GameState.jobTiers[c] == 0) balance += period[0][c] - period[1][c];
		}
		// The sign is written here because formatAmount shows only the size.
		add(null, TextUtil.convert("収支") + "\t" + (balance < 0 ? "-" : "") + formatAmount((int) balance));
		if (kind == YEARLY) {
			add(null, TextUtil.convert("資金") + "\t" + Action.status(2));
			return;
		}
		// Player.recordSale counts the month's pieces in monthlyIncome, recordSpend their sales in monthlyExpense; the last is this month.
		for (int i = state.monthlyIncome.length - 1; i >= 0; i--) {
			// Months with neither sales nor pieces are skipped.
			if (state.monthlyIncome[i] == 0 && state.monthlyExpense[i] == 0) continue;
			// Entry i lies length - 1 - i months back: with 12 entries and month index 4, i = 10
			// gives (4 + 10 + 1 + 12 - 12) % 12 = 3, and i = 11 gives 4.
			final int month = (state.slotData.values[1] + i + 1 + 12 - state.monthlyIncome.length) % 12;
			add(null, StringUtil.format(TextUtil.convert("<0>月 売上"), String.valueOf(month + 1)) + "\t"
					+ formatAmount((int) state.monthlyExpense[i]) + " / " + GameState.formatNumber(state.monthlyIncome[i]) + TextUtil.convert("個"));
		}
	}

	/** @return an amount of the category: money, points or a count */
	private static String amount(final int category, final long value) {
		// jobTiers 0 marks money, 1 points, and any other value a count.
		if (GameState.jobTiers[category] == 0) return formatAmount((int) value);
		return GameState.formatNumber(value) + TextUtil.convert(GameState.jobTiers[category] == 1 ? "pt" : "個");
	}

	/** The farm's records: each event script that has run and tells something, newest first, with the month it last ran. */
	private void records(final GameState state) {
		final Vector order = new Vector();
		for (int i = 0; i < state.tables.length; i++) {
			// Only filled slots whose script tells something are listed.
			if (!state.isSlotFilled(i) || message(state, i) == null) continue;
			// The insertion point skips every task that ran at the same time or later, so the
			// order is newest first and ties keep table order.
			int at = 0;
			while (at < order.size() && state.taskLastRun[((Integer) order.elementAt(at)).intValue()] >= state.taskLastRun[i]) at++;
			order.insertElementAt(new Integer(i), at);
		}
		for (int i = 0; i < order.size(); i++) {
			final int task = ((Integer) order.elementAt(i)).intValue();
			// taskLastRun packs the year in its high 16 bits and the month in its low 16 bits: (2
			// << 16) | 5 gives formatDate(2, 5).
			add(null, formatDate(state.taskLastRun[task] >> 16, state.taskLastRun[task] & 0xFFFF) + " " + message(state, task));
		}
		// With no records, one message row is shown instead.
		if (rows.size() == 0) add(null, GameState.messages[0]);
	}

	/** @return the first thing a task's script tells (opcode 4's first label, or opcode 2's text), filled as the script did; null if it tells nothing */
	private static String message(final GameState state, final int task) {
		final Table table = state.tables[task];
		for (int i = 0; table != null && i < table.primary.length; i++) {
			final int[] row = table.primary[i];
			String text = null;
			// Opcode 4 takes its label from Table.labels at row[2], and opcode 2 a loaded text at
			// row[1] if that is in range; any placeholder left unfilled, such as <1>, is then
			// removed.
			if (row[0] == 4 && row.length > 2) text = Table.labels[row[2]];
			else if (row[0] == 2 && row.length > 1 && row[1] < GameState.loadedTexts.length) text = GameState.loadedTexts[row[1]];
			// filled with the names the task last ran with (GameState.startTask), which the save keeps (chunk 26); a task with none gets the farm's
			if (text != null) return StringUtil.format(TextUtil.convert(text), state.taskNames[task] != null ? state.taskNames[task] : state.slotData.names[0]).replaceAll("<[0-9]+>", "");
		}
		return null;
	}

	/** @return how many rows fit above the foot (a request's progress and the note, whose every line shows) */
	private int shown() {
		// The foot keeps three lines plus the note's lines: h = 200 with a one-line note gives
		// (200 - 28 - 72) / 18 = 5 rows; never fewer than 1.
		return Math.max((getHeight() - TOP - LINE * (3 + noteLines())) / LINE, 1);
	}

	private int noteLines() {
		return StringUtil.split(note, "\n", true).length;
	}

	@Override
	public void draw(final Graphics g) {
		final GameState state = GameState.getInstance();
		final int w = getWidth(), h = getHeight(), shown = shown();
		GameState.drawWindow(g, 2, 2, w - 4, h - 4, GameState.colorDark, GameState.colorCream, GameState.colorDark);
		TextBox.drawText(state.fontSet.bold, g, contest != null ? contest.name : TITLES[kind], X, 8, GameState.colorDark, 1);
		// draw, not tick, scrolls the window: first moves only as far as needed to keep the cursor
		// shown.
		if (cursor < first) first = cursor;
		if (cursor >= first + shown) first = cursor - shown + 1;
		for (int i = first; i < rows.size() && i < first + shown; i++) {
			final int y = TOP + (i - first) * LINE;
			if (i == cursor) GameState.drawWithColor(g, 6, y - 2, w - 12, LINE, GameState.colorPale);
			// Text after a tab is drawn right-aligned at the right margin.
			final String[] text = StringUtil.split((String) texts.elementAt(i), "\t", true);
			// Rows without an object, the headings and information lines, are drawn in navy.
			final int color = rows.elementAt(i) == null ? GameState.colorNavy : GameState.colorDark;
			TextBox.drawText(state.fontSet.plain, g, text[0], X, y, color, 1);
			if (text.length > 1) TextBox.drawText(state.fontSet.plain, g, text[1], w - X - 6, y, color, 4);
		}
		// The scroll bar shows only when the rows overflow the window.
		if (rows.size() > shown) GameState.drawScrollBar(g, w - 9, TOP, shown * LINE, first, rows.size());
		final Object row = cursor < rows.size() ? rows.elementAt(cursor) : null;
		// A request that has been taken shows its progress in the foot, above the note.
		if (row instanceof Project && ((Project) row).started) state.drawProjectStats(g, (Project) row, X, h - LINE * 4 + 6);
		TextBox.drawText(state.fontSet.plain, g, note, X, h - LINE * (1 + noteLines()) - 2, GameState.colorRed, 1);
		// The show is drawn over the whole list, in a pale box with the contest and crop as its
		// title.
		if (show != null) {
			GameState.drawWithColor(g, 4, 4, w - 8, h - 8, GameState.colorPale);
			TextBox.drawText(state.fontSet.bold, g, contest.name + "  " + show.crop.name, X, 8, GameState.colorDark, 1);
			show.draw(g, 4, h * 3 / 4, w - 8);
		}
	}
}
