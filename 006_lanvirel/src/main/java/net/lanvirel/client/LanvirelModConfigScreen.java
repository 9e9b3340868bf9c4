/*
 * Builds a three-level client menu for editing configuration files. The top screen lists each file
 * from LanvirelModConfigEditor.files() as a button, enabled only when file.editable accepts the
 * m_91091_() result. Pressing a button opens FileScreen, which walks the entries' paths as nested
 * categories, edits scalar values in place, toggles booleans and passes lists to ListScreen. Edits
 * stay in each Entry until FileScreen's Save calls LanvirelModConfigEditor.save; ListScreen's Done
 * only writes back into the Entry. Every screen rebuilds its widgets in m_7856_ for the visible
 * row window given by the scrolling base class.
 */
package net.lanvirel.client;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class LanvirelModConfigScreen extends LanvirelModConfigScrollScreen {
	private final Screen parent;
	/**
	 * Fetched once at construction; row i in m_7856_ indexes into this list, so its order is the
	 * on-screen order.
	 */
	private final List<LanvirelModConfigEditor.ConfigFile> files = LanvirelModConfigEditor.files();

	public LanvirelModConfigScreen(Screen parent) {
		super(Component.m_237113_("Arthropod Phobia Expansions - Configuration"));
		this.parent = parent;
	}

	private static Button button(int x, int y, int width, String label, Button.OnPress action) {
		return Button.m_253074_(Component.m_237113_(label), action).m_252987_(x, y, width, 20).m_253136_();
	}

	private static void text(GuiGraphics graphics, Font font, String value, int x, int y, int color) {
		graphics.m_280488_(font, value, x, y, color);
	}

	private static void centered(GuiGraphics graphics, Font font, String value, int x, int y, int color) {
		graphics.m_280137_(font, value, x, y, color);
	}

	/** Truncates the value with an ellipsis so it fits within the given pixel width. */
	private static String fit(Font font, String value, int width) {
		// A label that is too wide is cut to the slot width minus the width of the ellipsis, then
		// the ellipsis is appended; Math.max keeps the cut width from going negative in very
		// narrow slots.
		return font.m_92895_(value) <= width ? value : font.m_92834_(value, Math.max(0, width - font.m_92895_("..."))) + "...";
	}

	@Override
	protected void m_7856_() {
		// Widgets are cleared and rebuilt on every call, including each scroll step, so buttons
		// exist only for rows firstRow() to endRow() - 1.
		m_169413_();
		layoutRows(files.size(), 32);
		// Rows are at most 440 pixels wide, with at least 16 pixels of margin on each side;
		// f_96543_ = 400 gives width 368 and left 16.
		int width = Math.min(f_96543_ - 32, 440);
		int left = (f_96543_ - width) / 2;
		for (int i = firstRow(); i < endRow(); i++) {
			LanvirelModConfigEditor.ConfigFile file = files.get(i);
			// The label keeps 12 pixels of padding so the text stays inside the button border.
			Button open = button(left, rowY(i), width, fit(f_96547_, file.name() + " [" + file.type().name().toLowerCase(Locale.ROOT) + "]", width - 12),
				b -> f_96541_.m_91152_(new FileScreen(this, file)));
			// Files that are not editable in the current state are shown disabled rather than
			// hidden.
			open.f_93623_ = file.editable(f_96541_.m_91091_());
			m_142416_(open);
		}
		m_142416_(button(f_96543_ / 2 - 70, f_96544_ - 27, 140, "Done", b -> m_7379_()));
	}

	@Override
	public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
		m_280273_(graphics);
		super.m_88315_(graphics, mouseX, mouseY, delta);
		renderScrollbar(graphics);
		centered(graphics, f_96547_, fit(f_96547_, f_96539_.getString(), f_96543_ - 20), f_96543_ / 2, 15, 0xFFFFFF);
		centered(graphics, f_96547_, fit(f_96547_, "Select a configuration file", f_96543_ - 20), f_96543_ / 2, 33, 0xAAAAAA);
		centered(graphics, f_96547_, fit(f_96547_, "Server settings require a running single-player world.", f_96543_ - 20), f_96543_ / 2, f_96544_ - 41, 0xAAAAAA);
	}

	@Override public void m_7379_() { f_96541_.m_91152_(parent); }

	/**
	 * Shows one file's entries as a tree: category holds the current path prefix, and rows are
	 * recomputed from entries on each rebuild.
	 */
	private static final class FileScreen extends LanvirelModConfigScrollScreen {
		private final Screen parent;
		private final LanvirelModConfigEditor.ConfigFile file;
		private final List<LanvirelModConfigEditor.Entry> entries;
		private record Row(List<String> path, LanvirelModConfigEditor.Entry entry) {}
		/**
		 * An empty list means the root of the file; each element is one level of nesting.
		 */
		private List<String> category = List.of();
		private List<Row> rows = List.of();
		/**
		 * Holds one firstRow() value per opened category, so its size matches category.size()
		 * while navigation goes through openCategory and goBack.
		 */
		private final ArrayDeque<Integer> parentScroll = new ArrayDeque<>();
		/**
		 * Text boxes from the current rebuild, kept so m_86600_ can forward ticks to them.
		 */
		private final List<EditBox> inputs = new ArrayList<>();
		/**
		 * Screen-level failure from Save or Reset; while it is non-empty it is shown instead of
		 * entry errors.
		 */
		private String error = "";
		private Button save;

		FileScreen(Screen parent, LanvirelModConfigEditor.ConfigFile file) {
			super(Component.m_237113_(file.name()));
			this.parent = parent;
			this.file = file;
			entries = LanvirelModConfigEditor.entries(file);
		}

		private void openCategory(List<String> path) {
			// The parent level's scroll position is saved before switching, and the child level
			// always starts at row 0.
			parentScroll.push(firstRow());
			category = path;
			showFromRow(0);
		}

		private void goBack() {
			// Only valid when category is non-empty; both callers check this, because the Back
			// button exists only below the root and m_7379_ tests it.
			category = List.copyOf(category.subList(0, category.size() - 1));
			showFromRow(parentScroll.pop());
		}

		/** Rows one level below the current category: sub-categories, or entries whose path ends here. */
		private List<Row> categoryRows() {
			LinkedHashMap<List<String>, Row> visible = new LinkedHashMap<>();
			int depth = category.size();
			for (LanvirelModConfigEditor.Entry entry : entries) {
				List<String> path = entry.value.getPath();
				// Skips entries at or above the current depth and entries under another branch.
				if (path.size() <= depth || !path.subList(0, depth).equals(category)) continue;
				List<String> next = List.copyOf(path.subList(0, depth + 1));
				// putIfAbsent keeps the first entry seen for each child path, in entry order. With
				// category [a] and entry paths [a, b, c] and [a, d], the rows are [a, b] as a
				// sub-category (entry null, because the path continues) and [a, d] as an editable
				// entry.
				visible.putIfAbsent(next, new Row(next, next.size() == path.size() ? entry : null));
			}
			return List.copyOf(visible.values());
		}

		@Override protected void m_7856_() {
			m_169413_();
			inputs.clear();
			rows = categoryRows();
			// Rows are 38 pixels apart: m_88315_ draws the label at rowY(i), and the widget sits
			// 12 pixels lower.
			layoutRows(rows.size(), 38);
			int rowWidth = Math.min(f_96543_ - 32, 440);
			int left = (f_96543_ - rowWidth) / 2;
			for (int i = firstRow(); i < endRow(); i++) {
				Row row = rows.get(i);
				LanvirelModConfigEditor.Entry entry = row.entry();
				String label = file.displayLabel(row.path());
				int y = rowY(i) + 12;
				if (entry == null) {
					m_142416_(button(left, y, rowWidth, fit(f_96547_, label + " >", rowWidth - 12), b -> openCategory(row.path())));
				} else if (entry.isBoolean()) {
					m_142416_(button(left, y, rowWidth, String.valueOf(entry.candidate), b -> {
						// The candidate is flipped through updateValue, and the label is then
						// re-read from it, so the button shows the value the entry actually
						// stored.
						entry.updateValue(!(Boolean) entry.candidate);
						b.m_93666_(Component.m_237113_(String.valueOf(entry.candidate)));
					}));
				} else if (entry.isList()) {
					// The count is read from candidate at build time, so it changes only when
					// these widgets are rebuilt.
					m_142416_(button(left, y, rowWidth, "Edit list (" + ((List<?>) entry.candidate).size() + " entries)", b -> f_96541_.m_91152_(new ListScreen(this, entry, label))));
				} else {
					EditBox input = new EditBox(f_96547_, left + 1, y, rowWidth - 2, 20, Component.m_237113_(label));
					// The colour is red (0xFF5555) while the entry holds an error.
					input.m_94199_(32_767); input.m_94144_(entry.input); input.m_94202_(entry.error.isEmpty() ? 0xFFFFFF : 0xFF5555);
					// Each keystroke goes to updateText, which sets entry.error, and the colour is
					// refreshed from that error.
					input.m_94151_(value -> { entry.updateText(value); input.m_94202_(entry.error.isEmpty() ? 0xFFFFFF : 0xFF5555); });
					inputs.add(m_142416_(input));
				}
			}
			// The Back button sits at y 25, on the hint line; m_88315_ shifts the hint by
			// backSpace to keep clear of it.
			if (!category.isEmpty()) m_142416_(button(left, 25, 54, "Back", b -> goBack()));
			m_142416_(button(f_96543_ / 2 - 152, f_96544_ - 27, 98, "Cancel", b -> f_96541_.m_91152_(parent)));
			m_142416_(button(f_96543_ / 2 - 49, f_96544_ - 27, 98, "Reset defaults", b -> {
				// The Reset button itself stays enabled, so the editability check happens here.
				if (!file.editable(f_96541_.m_91091_())) return;
				f_96541_.m_91152_(new ConfirmScreen(confirmed -> {
					// Cancelling the dialog returns to this screen with its edits intact.
					if (!confirmed) { f_96541_.m_91152_(this); return; }
					// A new FileScreen is opened after a reset so that entries are reloaded from
					// the regenerated file; edits on this screen are discarded.
					try { LanvirelModConfigEditor.resetFile(file, f_96541_.m_91091_()); f_96541_.m_91152_(new FileScreen(parent, file)); }
					catch (IOException | RuntimeException ex) { error = "Could not reset: " + ex.getMessage(); f_96541_.m_91152_(this); }
				}, Component.m_237113_("Reset configuration?"), Component.m_237113_("Regenerate " + file.name() + " with default values? Current settings will be backed up.")));
			}));
			save = m_142416_(button(f_96543_ / 2 + 54, f_96544_ - 27, 98, "Save", b -> {
				// On success the menu returns to the file list; only a RuntimeException is caught,
				// and it keeps this screen open with the message at the bottom.
				try { LanvirelModConfigEditor.save(file, entries, f_96541_.m_91091_()); f_96541_.m_91152_(parent); }
				catch (RuntimeException ex) { error = "Could not save: " + ex.getMessage(); }
			}));
		}

		@Override public void m_86600_() {
			inputs.forEach(EditBox::m_94120_);
			// Re-evaluated every tick: Save is enabled only when the file is editable and no
			// entry, visible or not, has an error. The save field is assigned in m_7856_, which
			// must run before the first tick.
			save.f_93623_ = file.editable(f_96541_.m_91091_()) && entries.stream().allMatch(e -> e.error.isEmpty());
		}

		@Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
			m_280273_(graphics);
			super.m_88315_(graphics, mouseX, mouseY, delta);
			renderScrollbar(graphics);
			int rowWidth = Math.min(f_96543_ - 32, 440), left = (f_96543_ - rowWidth) / 2;
			String heading = category.isEmpty() ? f_96539_.getString() : file.displayLabel(category);
			centered(graphics, f_96547_, fit(f_96547_, heading, f_96543_ - 20), f_96543_ / 2, 15, 0xFFFFFF);
			// The hint depends only on whether the current level has any leaf entries.
			String hint = rows.stream().anyMatch(row -> row.entry() != null) ? "Hover over a setting name for its description." : "Select a category.";
			// 62 is the Back button's width of 54 plus an 8-pixel gap; the hint is narrowed by
			// that amount and its centre moves right by 31.
			int backSpace = category.isEmpty() ? 0 : 62;
			centered(graphics, f_96547_, fit(f_96547_, hint, rowWidth - backSpace), f_96543_ / 2 + backSpace / 2, 33, 0xAAAAAA);
			String comment = null;
			for (int i = firstRow(); i < endRow(); i++) {
				Row row = rows.get(i); LanvirelModConfigEditor.Entry entry = row.entry();
				if (entry == null) continue;
				int y = rowY(i);
				text(graphics, f_96547_, fit(f_96547_, file.displayLabel(row.path()), rowWidth), left, y, entry.error.isEmpty() ? 0xFFFFFF : 0xFF5555);
				// The hover area is the 11-pixel label line above the widget; an error takes
				// precedence over the entry's description.
				if (mouseX >= left && mouseX < left + rowWidth && mouseY >= y && mouseY < y + 11) comment = entry.error.isEmpty() ? entry.comment() : entry.error;
			}
			// A screen-level error wins; otherwise the first invalid entry in file order is shown,
			// even if it belongs to another category.
			String message = error.isEmpty() ? entries.stream().filter(e -> !e.error.isEmpty()).map(e -> e.error).findFirst().orElse("") : error;
			centered(graphics, f_96547_, fit(f_96547_, message, f_96543_ - 20), f_96543_ / 2, f_96544_ - 41, 0xFF5555);
			// Tooltip lines wrap at 320 pixels or at f_96543_ - 30, whichever is smaller.
			if (comment != null && !comment.isBlank()) graphics.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237113_(comment), Math.min(320, f_96543_ - 30)), mouseX, mouseY);
		}

		@Override public void m_7379_() {
			// Closing steps up one category level and leaves the file only from the root.
			if (category.isEmpty()) f_96541_.m_91152_(parent); else goBack();
		}
	}

	/**
	 * Edits one list entry as a column of strings; changes stay in values until Done validates
	 * them and hands them to the entry.
	 */
	private static final class ListScreen extends LanvirelModConfigScrollScreen {
		private final FileScreen parent;
		private final LanvirelModConfigEditor.Entry entry;
		/**
		 * Each element is converted with String.valueOf, so the edited list holds only strings
		 * whatever the candidate's element type.
		 */
		private final List<String> values = new ArrayList<>();
		private final List<EditBox> inputs = new ArrayList<>();
		private String error = "";

		ListScreen(FileScreen parent, LanvirelModConfigEditor.Entry entry, String label) {
			super(Component.m_237113_(label));
			this.parent = parent;
			this.entry = entry;
			for (Object value : (List<?>) entry.candidate) values.add(String.valueOf(value));
		}

		@Override protected void m_7856_() {
			m_169413_();
			inputs.clear();
			layoutRows(values.size(), 30);
			int rowWidth = Math.min(f_96543_ - 32, 440), left = (f_96543_ - rowWidth) / 2;
			for (int i = firstRow(); i < endRow(); i++) {
				// The row's lambdas capture index; after a removal m_7856_ runs again, so the
				// captured indices match the shifted list.
				int index = i;
				int y = rowY(i);
				EditBox input = new EditBox(f_96547_, left + 1, y, rowWidth - 48, 20, Component.m_237113_("Entry " + (i + 1)));
				input.m_94199_(32_767); input.m_94144_(values.get(i)); input.m_94151_(value -> values.set(index, value));
				inputs.add(m_142416_(input));
				// Removing row 2 of 5 moves rows 3 to 5 up by one, and the rebuild recreates the
				// boxes and buttons with the new indices.
				m_142416_(button(left + rowWidth - 40, y, 40, "X", b -> { values.remove(index); m_7856_(); }));
			}
			// Cancel leaves the entry's candidate unchanged.
			m_142416_(button(f_96543_ / 2 - 152, f_96544_ - 27, 98, "Cancel", b -> m_7379_()));
			// scrollToEnd rebuilds the widgets and clamps the first row to the last page, so the
			// new empty row is visible.
			m_142416_(button(f_96543_ / 2 - 49, f_96544_ - 27, 98, "Add entry", b -> { values.add(""); scrollToEnd(); }));
			m_142416_(button(f_96543_ / 2 + 54, f_96544_ - 27, 98, "Done", b -> {
				// The whole list is checked against the entry's specification; on failure nothing
				// is written back and the message appears at the bottom.
				if (!entry.specification.test(values)) { error = "This list is not allowed by the configuration."; return; }
				// The parent FileScreen keeps its category and other edits; the file is saved only
				// through that screen's Save button.
				entry.updateValue(values); f_96541_.m_91152_(parent);
			}));
		}

		@Override public void m_86600_() { inputs.forEach(EditBox::m_94120_); }

		@Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
			m_280273_(graphics);
			super.m_88315_(graphics, mouseX, mouseY, delta);
			renderScrollbar(graphics);
			centered(graphics, f_96547_, fit(f_96547_, f_96539_.getString(), f_96543_ - 20), f_96543_ / 2, 15, 0xFFFFFF);
			centered(graphics, f_96547_, fit(f_96547_, "One text value per row. Done keeps edits; Save writes the file.", f_96543_ - 20), f_96543_ / 2, 33, 0xAAAAAA);
			centered(graphics, f_96547_, fit(f_96547_, error, f_96543_ - 20), f_96543_ / 2, f_96544_ - 41, 0xFF5555);
		}

		@Override public void m_7379_() { f_96541_.m_91152_(parent); }
	}
}
