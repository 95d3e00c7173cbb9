/*
 * Builds a form over the farm from one of several factories; each factory sets the text, speaker,
 * save slot or ranked unit. The player steps through the pages by tapping or pressing select. Text
 * pages split at tabs, and a form without text builds its notice from formId and the public model
 * fields the opener fills in. Closing happens on the last page or on answering the save question.
 * It marks the form cancelled, runs any continuation with slot value 8 swapped to the
 * continuation's speaker, and then clears cancelled tasks.
 */
package game.form;

import android.view.MotionEvent;

import app.farm.GameForm;
import app.game.GameState;
import game.model.Equipment;
import game.model.Player;
import game.model.Plot;
import game.model.Trait;
import game.model.Villager;
import game.unit.PlotRecord;
import game.unit.ScoreTable;
import game.unit.UnitController;

import java.io.IOException;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Renderer;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextUtil;

/**
 * A form that a scripted event opens over the farm (a screen of type 4): a message in pages, a
 * notice of what the event gave or opened, a catalogue page, or the question whether to save into
 * a slot. When the player closes it (a tap, the select key or its soft key) the rest of the event
 * chain that opened it runs; then it is cancelled and leaves the frame loop.
 */
public final class EventForm extends GameForm {
	/**
	 * The opener fills these public fields; only notice and reward read them, and each form id
	 * uses its own subset.
	 */
	public UnitController unit;
	public Plot plot;
	public Player player;
	public Trait trait;
	public Equipment equipment;
	public Villager villager;
	public int kind;
	public int amount;
	public int count;
	public int source;
	/** The rest of the event chain, run when the form closes; null where the form ends it. */
	public PlotRecord continuation;
	/**
	 * Set once at construction; factory forms also use it as the text id their heading is looked
	 * up by.
	 */
	private final int formId;
	/** The text a factory gives, its pages split at tabs; null on a numbered form, which tells its notice. */
	private String text;
	/** Who gives the message, shown over it; a hint call's message is the one called's (MenuForm). */
	public String speaker;
	/** The id of the unit a ranked template shows, or -1. */
	private int rankedUnitId = -1;
	/** The slot a save question saves into, or -1. */
	private int slot = -1;
	/**
	 * Index of the page on screen; draw caps it at the last page, since next may push it past the
	 * end while closing.
	 */
	private int shown;
	private boolean cancelled;

	/**
	 * @param formId the notice: 22 an object can be placed, 23 and 70 a staff applicant, 24 a
	 *            catalogue's heading, 29 a spot found, 48 a crop and 49 a trait found, 50 a unit, 60
	 *            and 64 an event, 61 a unit's item, 62 a reward (kind is its kind, as GameState
	 *            events 45, 47 and 55 give it)
	 */
	public EventForm(final int formId) {
		// Every event form is screen type 4.
		super(4);
		this.formId = formId;
	}

	private static EventForm withText(final int formId, final String text) {
		final EventForm form = new EventForm(formId);
		// A factory's null text becomes empty, so a factory form never falls back to notice.
		form.text = text == null ? "" : text;
		return form;
	}

	/**
	 * A form headed by its event text (GameState.loadedTexts by id), whose <0> is the speaker the
	 * event names in slotData.values[8] (a villagerNames index), else the page text.
	 */
	private static EventForm withTemplate(final int id, final String text) {
		final GameState state = GameState.getInstance();
		final EventForm form = withText(id, text);
		// Read before any check, so an out-of-range speaker index falls back to the page text for
		// the placeholder.
		final int who = state.slotData.values[8];
		if (id >= 0 && id < GameState.loadedTexts.length && GameState.loadedTexts[id] != null) {
			final String heading = StringUtil.format(TextUtil.convert(GameState.loadedTexts[id]),
					who >= 0 && who < state.villagerNames.length ? state.villagerNames[who] : form.text);
			// A heading that equals the page text is dropped, so the same words are not shown
			// twice.
			if (!heading.equals(form.text)) form.speaker = heading;
		}
		return form;
	}

	/** A catalogue page: the entry's name under the catalogue's text. */
	public static EventForm fromCatalog(final int catalogId, final String name) {
		return withTemplate(catalogId, name);
	}

	/** A message of an event template, in pages split at tabs, under the template's text. */
	public static EventForm fromTemplate(final int templateId, final String text) {
		return withTemplate(templateId, text);
	}

	/** A message of an event template about the unit with the given id. */
	public static EventForm fromTemplateRank(final int templateId, final int unitId, final String text) {
		final EventForm form = withTemplate(templateId, text);
		form.rankedUnitId = unitId;
		return form;
	}

	/** A speaker's message, in pages split at tabs. */
	public static EventForm fromTable(final String speaker, final String text) {
		final EventForm form = withText(0, text);
		form.speaker = speaker;
		return form;
	}

	/** The question whether to save the farm into the slot (0 or 1). */
	public static EventForm forSlot(final int slot) {
		final EventForm form = withText(0, TextUtil.convert("\u30bb\u30fc\u30d6\u3057\u307e\u3059\u304b?"));
		// The question's text is fixed; only the slot differs between the two uses.
		form.slot = slot;
		return form;
	}

	public static EventForm createSimple(final String text) {
		return withText(0, text);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void tick() {
		// The save question uses two soft keys; every other form has one key that turns the page.
		if (slot != -1) {
			Renderer.getInstance().setSoftKeys(GameState.menuLabels[4], GameState.menuLabels[5]);
			// Select counts as yes.
			if (pressed(SOFT1) || pressed(SELECT)) answer(true);
			else if (pressed(SOFT2)) answer(false);
		} else {
			Renderer.getInstance().setSoftKeys(GameState.menuLabels[1], "");
			if (pressed(SOFT1) || pressed(SELECT)) next();
		}
	}

	/** A tap turns the page or closes the form; on the save question, the left half says yes. */
	@Override
	public boolean onTouch(final int action, final int x, final int y) {
		if (action == MotionEvent.ACTION_UP) {
			// Taps act only on release; on a 240-wide form, x 119 saves and x 120 declines.
			if (slot != -1) answer(x < getWidth() / 2);
			else next();
		}
		return true;
	}

	private void answer(final boolean save) {
		if (save) {
			// The slot is set before refresh so that refresh works on the chosen slot; an
			// IOException is only printed, and the form closes anyway.
			GameState.currentSlot = slot;
			try {
				GameState.getInstance().refresh();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		close();
	}

	private void next() {
		// Pre-increment: with three pages, the third advance makes shown 3 and closes the form.
		if (++shown >= pages().length) close();
	}

	/** Runs the rest of the chain in the context it was left in, then leaves the frame loop. */
	private void close() {
		final GameState state = GameState.getInstance();
		// Set before the chain runs, so the chain already sees this form as done.
		cancelled = true;
		if (continuation != null) {
			// Slot value 8 is saved and put back, so the continuation runs under its own speaker
			// without changing the caller's.
			final int context = state.slotData.values[8];
			state.slotData.values[8] = continuation.speakerIndex;
			state.runChain(state.getScript(continuation.ownerCode), continuation.label, continuation.params, continuation.resumeIndex);
			state.slotData.values[8] = context;
		}
		// Runs last, after the continuation, and takes this form and any other cancelled ones out
		// of the frame loop.
		GameState.clearCancelledTasks();
	}

	private String[] pages() {
		// Built on every call, so a notice shows the model fields as they are now.
		return StringUtil.split(text != null ? text : notice(), "\t", true);
	}

	/** @return what a numbered form tells, in the words GameState's event messages use */
	private String notice() {
		final GameState state = GameState.getInstance();
		switch (formId) {
		case 22:
			return format("<co=0000FF><0></co>\u304c\u8a2d\u7f6e\u53ef\u80fd", plot.name);
		case 23:
		case 70:
			return villager.getName() + "\n" + TextUtil.convert("\u65b0\u3057\u3044\uff7d\uff80\uff6f\uff8c\u306e\u5fdc\u52df\u304c\u3042\u308a\u307e\u3059");
		case 24:
			return TextUtil.convert("\u4e00\u89a7");
		case 29:
			return TextUtil.convert("\u65b0\u3057\u3044\uff7d\uff8e\uff9f\uff6f\uff84\u3092\u767a\u898b\u3057\u307e\u3057\u305f!!") + "\n" + state.triggers[kind].name;
		case 48:
			return format("<co=0,0,255><0></co>\u3092\u767a\u898b\u3057\u307e\u3057\u305f", player.getName());
		case 49:
			return format("<co=0,0,255><0></co>\u3092\u767a\u898b\u3057\u307e\u3057\u305f", trait.name);
		case 50:
			// Forms 50 and 61 allow a missing unit; the other numbered forms read their fields
			// without a null check, so the opener must set them.
			return unit == null ? "" : unit.getName();
		case 61:
			return (unit == null ? "" : unit.getName() + "\n")
					+ format("\uff71\uff72\uff83\uff91 <co=0000FF><0></co>\u3092\u3082\u3089\u3044\u307e\u3057\u305f", equipment.name);
		case 62:
			return villager.getName() + "\n" + reward(state);
		default:
			return TextUtil.convert("\uff72\uff8d\uff9e\uff9d\uff84");
		}
	}

	/** @return form 62's line: kind 0 research points, 1 money (a request's reward with source 2), 2 an item, 3 gear, 4 and on a nutrient */
	private String reward(final GameState state) {
		switch (kind) {
		case 0:
			return format("\u7814\u7a76\uff8e\uff9f\uff72\uff9d\uff84\u3092<co=0000FF><0></co>\u5165\u624b\u3057\u307e\u3057\u305f", GameState.formatNumber(amount));
		case 1:
			return format(source == 2 ? "\u4f9d\u983c\u5831\u916c <co=0000FF><0></co> \u5165\u624b\u3057\u307e\u3057\u305f"
					: "\u81e8\u6642\u53ce\u5165 <co=0000FF><0></co> \u5165\u624b\u3057\u307e\u3057\u305f", formatAmount(amount));
		case 2:
			return format("\uff71\uff72\uff83\uff91 <co=0000FF><0></co>\u3092\u3082\u3089\u3044\u307e\u3057\u305f", state.equipment[amount].name);
		case 3:
			return format("\u88c5\u5099<co=0000FF>\u300e<0>\u300f</co>\u3092\u3082\u3089\u3044\u307e\u3057\u305f", state.units[amount].name);
		default:
			// Kinds from 4 on index ScoreTable.labels from 0, the tab separates the values for <0>
			// and <1>, and the amount is shown in tenths, so 125 shows as 12.
			return format("<co=0000FF><0></co>\u3092<co=0000FF><1></co>\u5165\u624b\u3057\u307e\u3057\u305f", ScoreTable.labels[kind - 4] + "\t" + amount / 10);
		}
	}

	private static String format(final String template, final String args) {
		return StringUtil.format(TextUtil.convert(template), args);
	}

	/** A window over the view's foot with the speaker, the page, and the unit a ranked template shows. */
	@Override
	public void draw(final Graphics g) {
		final GameState state = GameState.getInstance();
		// The window is 84 pixels high, sits 4 pixels above the bottom and is inset 4 pixels at
		// each side.
		final int w = getWidth(), h = 84, y = getHeight() - h - 4;
		GameState.drawWindow(g, 4, y, w - 8, h, GameState.colorDark, GameState.colorCream, GameState.colorDark);
		int line = y + 6;
		if (speaker != null) {
			TextBox.drawText(state.fontSet.bold, g, speaker, 12, line, GameState.colorDark, 1);
			// The page text moves 18 pixels down to make room for the speaker line.
			line += 18;
		}
		final String[] pages = pages();
		// Clamped, so an index pushed past the end on the final advance still draws the last page.
		TextBox.drawText(state.fontSet.plain, g, pages[Math.min(shown, pages.length - 1)], 12, line, GameState.colorDark, 1);
		final UnitController ranked = rankedUnitId == -1 ? null : state.findController(rankedUnitId);
		if (ranked != null) {
			// Drawn on the window's top line at w - 12 with alignment 4, across from the speaker.
			TextBox.drawText(state.fontSet.bold, g, ranked.getName(), w - 12, y + 6, GameState.colorDark, 4);
		}
	}
}
