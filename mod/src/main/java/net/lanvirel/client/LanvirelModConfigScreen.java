/*
 * Client-side editor screens built on LanvirelModConfigScrollScreen. FileScreen presents a file's
 * values as a tree of categories keyed by path prefix. ListScreen edits one list value as rows of
 * text. Widgets write into LanvirelModConfigEditor.Entry objects that FileScreen owns and
 * ListScreen shares, and nothing reaches the config until Save calls LanvirelModConfigEditor.save.
 * Each screen rebuilds all its widgets in init, so widget lambdas capture row indexes and entries
 * rather than holding state of their own.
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Lists each config file as a button. Opening one leads to FileScreen, and its list fields lead on
 * to ListScreen.
 */
public final class LanvirelModConfigScreen extends LanvirelModConfigScrollScreen {
	private final Screen parent;
	/**
	 * Read once when the screen is built, so a file registered later does not appear until the
	 * screen is opened again.
	 */
	private final List<LanvirelModConfigEditor.ConfigFile> files = LanvirelModConfigEditor.files();

	public LanvirelModConfigScreen(Screen parent) {
		super(Component.literal("Arthropod Phobia Expansions - Configuration"));
		this.parent = parent;
	}

	private static Button button(int x, int y, int width, String label, Button.OnPress action) {
		// Every button is 20 pixels high; only position, width, label and action vary.
		return Button.builder(Component.literal(label), action).bounds(x, y, width, 20).build();
	}

	private static void text(GuiGraphics graphics, Font font, String value, int x, int y, int color) {
		graphics.drawString(font, value, x, y, color);
	}

	private static void centered(GuiGraphics graphics, Font font, String value, int x, int y, int color) {
		graphics.drawCenteredString(font, value, x, y, color);
	}

	/** Truncates the value with an ellipsis so it fits within the given pixel width. */
	private static String fit(Font font, String value, int width) {
		// The max(0, ...) keeps the cut width non-negative when the space is narrower than the
		// ellipsis, which leaves just "...".
		return font.width(value) <= width ? value : font.plainSubstrByWidth(value, Math.max(0, width - font.width("..."))) + "...";
	}

	@Override
	protected void init() {
		clearWidgets();
		// Widgets exist only for rows between firstRow and endRow, so scrolling rebuilds this
		// screen rather than moving widgets.
		layoutRows(files.size(), 32);
		// Rows are at most 440 pixels wide and keep 16 pixels on each side on narrow screens: a
		// 300-pixel screen gives rowWidth 268 and left 16, and a 1000-pixel one gives 440 and 280.
		int rowWidth = Math.min(width - 32, 440);
		int left = (width - rowWidth) / 2;
		for (int i = firstRow(); i < endRow(); i++) {
			LanvirelModConfigEditor.ConfigFile file = files.get(i);
			// The label is the file name followed by its type in lower case, such as "x.toml
			// [common]", cut to 12 pixels less than the row width.
			Button open = button(left, rowY(i), rowWidth, fit(font, file.name() + " [" + file.type().name().toLowerCase(Locale.ROOT) + "]", rowWidth - 12),
				b -> minecraft.setScreen(new FileScreen(this, file)));
			// A file that is not editable in the current state still gets a row, but its button
			// cannot be pressed.
			open.active = file.editable(minecraft.hasSingleplayerServer());
			addRenderableWidget(open);
		}
		// Done is centred 27 pixels above the bottom edge, below the note that render draws at
		// height - 41.
		addRenderableWidget(button(width / 2 - 70, height - 27, 140, "Done", b -> onClose()));
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
		super.render(graphics, mouseX, mouseY, delta);
		// The texts are drawn after the widgets, so they appear on top of them.
		renderScrollbar(graphics);
		centered(graphics, font, fit(font, title.getString(), width - 20), width / 2, 15, 0xFFFFFFFF);
		centered(graphics, font, fit(font, "Select a configuration file", width - 20), width / 2, 33, 0xFFAAAAAA);
		centered(graphics, font, fit(font, "Server settings require a running single-player world.", width - 20), width / 2, height - 41, 0xFFAAAAAA);
	}

	/**
	 * Returns to whatever screen opened this one.
	 */
	@Override public void onClose() { minecraft.setScreen(parent); }

	/**
	 * Edits one file. It shows the rows of the current category and keeps each entry's candidate
	 * until Save writes it or this screen is dropped.
	 */
	private static final class FileScreen extends LanvirelModConfigScrollScreen {
		private final Screen parent;
		private final LanvirelModConfigEditor.ConfigFile file;
		/**
		 * Built once per FileScreen and shared with ListScreen, so edits survive category changes
		 * and rebuilds but are lost on Cancel, which discards this screen.
		 */
		private final List<LanvirelModConfigEditor.Entry> entries;
		/**
		 * A row with a null entry is a sub-category to open; any other row shows the editor for
		 * its entry.
		 */
		private record Row(List<String> path, LanvirelModConfigEditor.Entry entry) {}
		/**
		 * The path prefix being shown; empty means the file's top level.
		 */
		private List<String> category = List.of();
		private List<Row> rows = List.of();
		private final ArrayDeque<Integer> parentScroll = new ArrayDeque<>();
		/**
		 * Save and reset failures; validation errors stay on the entries themselves.
		 */
		private String error = "";
		/**
		 * Kept so that tick can toggle it; init assigns it, so init must run before tick reads it.
		 */
		private Button save;

		FileScreen(Screen parent, LanvirelModConfigEditor.ConfigFile file) {
			super(Component.literal(file.name()));
			this.parent = parent;
			this.file = file;
			entries = LanvirelModConfigEditor.entries(file);
		}

		private void openCategory(List<String> path) {
			// Saves the scroll position so goBack can restore it. Pushes happen only here and pops
			// only in goBack, so the stack depth matches category.size().
			parentScroll.push(firstRow());
			category = path;
			// A newly opened category starts at its first row.
			showFromRow(0);
		}

		private void goBack() {
			// Must only be called with a non-empty category. The Back button and onClose both
			// check for that.
			category = List.copyOf(category.subList(0, category.size() - 1));
			showFromRow(parentScroll.pop());
		}

		/** Rows one level below the current category: sub-categories, or entries whose path ends here. */
		private List<Row> categoryRows() {
			// Rows are keyed by the next path prefix, so many entries under one sub-category
			// collapse into one row, kept in first-seen order. With category [a], entries [a,b,x]
			// and [a,b,y] give one row [a,b] with no entry, while [a,c] gives a row holding its
			// entry.
			LinkedHashMap<List<String>, Row> visible = new LinkedHashMap<>();
			int depth = category.size();
			for (LanvirelModConfigEditor.Entry entry : entries) {
				List<String> path = entry.value.getPath();
				// Skips entries that lie outside the current category or are no deeper than it.
				if (path.size() <= depth || !path.subList(0, depth).equals(category)) continue;
				List<String> next = List.copyOf(path.subList(0, depth + 1));
				visible.putIfAbsent(next, new Row(next, next.size() == path.size() ? entry : null));
			}
			return List.copyOf(visible.values());
		}

		@Override protected void init() {
			clearWidgets();
			// Rows are recomputed on every rebuild, so they always follow category.
			rows = categoryRows();
			layoutRows(rows.size(), 38);
			int rowWidth = Math.min(width - 32, 440);
			int left = (width - rowWidth) / 2;
			for (int i = firstRow(); i < endRow(); i++) {
				Row row = rows.get(i);
				LanvirelModConfigEditor.Entry entry = row.entry();
				String label = file.displayLabel(row.path());
				// The name label is drawn at rowY and the widget 12 pixels below it, inside the
				// 38-pixel row.
				int y = rowY(i) + 12;
				if (entry == null) {
					// Opening a sub-category rebuilds this screen for that path; the entries are
					// unchanged.
					addRenderableWidget(button(left, y, rowWidth, fit(font, label + " >", rowWidth - 12), b -> openCategory(row.path())));
				} else if (entry.isBoolean()) {
					addRenderableWidget(button(left, y, rowWidth, String.valueOf(entry.candidate), b -> {
						// The cast relies on isBoolean meaning that candidate holds a Boolean.
						entry.updateValue(!(Boolean) entry.candidate);
						// The label is reset here because a click does not rebuild the widgets.
						b.setMessage(Component.literal(String.valueOf(entry.candidate)));
					}));
				} else if (entry.isList()) {
					// The count comes from the candidate list, so after Done in ListScreen the
					// rebuilt button shows the new size.
					addRenderableWidget(button(left, y, rowWidth, "Edit list (" + ((List<?>) entry.candidate).size() + " entries)", b -> minecraft.setScreen(new ListScreen(this, entry, label))));
				} else {
					EditBox input = new EditBox(font, left + 1, y, rowWidth - 2, 20, Component.literal(label));
					// The box starts from entry.input, the last typed text, so invalid text
					// survives a rebuild along with its red colour.
					input.setMaxLength(32_767); input.setValue(entry.input); input.setTextColor(entry.error.isEmpty() ? 0xFFFFFFFF : 0xFFFF5555);
					// Every keystroke is parsed; invalid text turns red but leaves the previous
					// candidate in place for Save.
					input.setResponder(value -> { entry.updateText(value); input.setTextColor(entry.error.isEmpty() ? 0xFFFFFFFF : 0xFFFF5555); });
					addRenderableWidget(input);
				}
			}
			// Back appears only below the top level, which is the precondition of goBack.
			if (!category.isEmpty()) addRenderableWidget(button(left, 25, 54, "Back", b -> goBack()));
			// Cancel returns to the file list without writing anything, and the unsaved entries go
			// with this screen.
			addRenderableWidget(button(width / 2 - 152, height - 27, 98, "Cancel", b -> minecraft.setScreen(parent)));
			addRenderableWidget(button(width / 2 - 49, height - 27, 98, "Reset defaults", b -> {
				// Editability is checked again when the button is pressed.
				if (!file.editable(minecraft.hasSingleplayerServer())) return;
				minecraft.setScreen(new ConfirmScreen(confirmed -> {
					// Declining returns to this same screen, so unsaved edits are kept.
					if (!confirmed) { minecraft.setScreen(this); return; }
					// A fresh FileScreen reloads entries from the reset file. On failure the error
					// is kept and this screen is shown again.
					try { LanvirelModConfigEditor.resetFile(file, minecraft.hasSingleplayerServer()); minecraft.setScreen(new FileScreen(parent, file)); }
					catch (IOException | RuntimeException ex) { error = "Could not reset: " + ex.getMessage(); minecraft.setScreen(this); }
				}, Component.literal("Reset configuration?"), Component.literal("Regenerate " + file.name() + " with default values? Current settings will be backed up.")));
			}));
			save = addRenderableWidget(button(width / 2 + 54, height - 27, 98, "Save", b -> {
				// On success Save returns straight to the file list, skipping any categories still
				// open. On failure this screen stays and the message appears at the bottom.
				try { LanvirelModConfigEditor.save(file, entries, minecraft.hasSingleplayerServer()); minecraft.setScreen(parent); }
				catch (RuntimeException ex) { error = "Could not save: " + ex.getMessage(); }
			}));
		}

		@Override public void tick() {
			// Re-evaluated on every call, so Save is enabled only while the file is editable and
			// no entry has a validation error.
			save.active = file.editable(minecraft.hasSingleplayerServer()) && entries.stream().allMatch(e -> e.error.isEmpty());
		}

		@Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
			super.render(graphics, mouseX, mouseY, delta);
			renderScrollbar(graphics);
			int rowWidth = Math.min(width - 32, 440), left = (width - rowWidth) / 2;
			// Below the top level the heading is the current category's last element, formatted by
			// displayLabel.
			String heading = category.isEmpty() ? title.getString() : file.displayLabel(category);
			centered(graphics, font, fit(font, heading, width - 20), width / 2, 15, 0xFFFFFFFF);
			String hint = rows.stream().anyMatch(row -> row.entry() != null) ? "Hover over a setting name for its description." : "Select a category.";
			// The Back button takes the first 54 pixels of the row. The hint is narrowed by 62 and
			// shifted right by half that, so it centres in the space that remains.
			int backSpace = category.isEmpty() ? 0 : 62;
			// For example, with a category open and rowWidth 440, the hint fits in 378 pixels and
			// is centred 31 pixels right of the screen centre.
			centered(graphics, font, fit(font, hint, rowWidth - backSpace), width / 2 + backSpace / 2, 33, 0xFFAAAAAA);
			String comment = null;
			for (int i = firstRow(); i < endRow(); i++) {
				Row row = rows.get(i); LanvirelModConfigEditor.Entry entry = row.entry();
				// Category rows get no label here; their button already carries it.
				if (entry == null) continue;
				int y = rowY(i);
				// The label turns red while its entry has an error.
				text(graphics, font, fit(font, file.displayLabel(row.path()), rowWidth), left, y, entry.error.isEmpty() ? 0xFFFFFFFF : 0xFFFF5555);
				// Only the 11-pixel label strip above the widget triggers the tooltip, and an
				// entry's error replaces its comment.
				if (mouseX >= left && mouseX < left + rowWidth && mouseY >= y && mouseY < y + 11) comment = entry.error.isEmpty() ? entry.comment() : entry.error;
			}
			// A save or reset failure takes precedence over the first entry error.
			String message = error.isEmpty() ? entries.stream().filter(e -> !e.error.isEmpty()).map(e -> e.error).findFirst().orElse("") : error;
			centered(graphics, font, fit(font, message, width - 20), width / 2, height - 41, 0xFFFF5555);
			// Tooltips wrap at 320 pixels, or at 30 less than the screen width on narrow screens;
			// a blank comment shows nothing.
			if (comment != null && !comment.isBlank()) graphics.setTooltipForNextFrame(font, font.split(Component.literal(comment), Math.min(320, width - 30)), mouseX, mouseY);
		}

		@Override public void onClose() {
			// Closing steps up one category at a time and leaves the screen only from the top
			// level.
			if (category.isEmpty()) minecraft.setScreen(parent); else goBack();
		}
	}

	/**
	 * Edits one list entry of a FileScreen, with one text box per element and a delete button on
	 * each row.
	 */
	private static final class ListScreen extends LanvirelModConfigScrollScreen {
		private final FileScreen parent;
		private final LanvirelModConfigEditor.Entry entry;
		/**
		 * Edits work on these copies. The entry changes only when Done passes the check, and
		 * Cancel drops them.
		 */
		private final List<String> values = new ArrayList<>();
		/**
		 * Message from a refused Done, drawn at the bottom.
		 */
		private String error = "";

		ListScreen(FileScreen parent, LanvirelModConfigEditor.Entry entry, String label) {
			super(Component.literal(label));
			this.parent = parent;
			this.entry = entry;
			// Elements are stored as their String.valueOf text, so Done hands back strings
			// whatever the original element type.
			for (Object value : (List<?>) entry.candidate) values.add(String.valueOf(value));
		}

		@Override protected void init() {
			clearWidgets();
			layoutRows(values.size(), 30);
			int rowWidth = Math.min(width - 32, 440), left = (width - rowWidth) / 2;
			for (int i = firstRow(); i < endRow(); i++) {
				// Each box writes to the slot it was built for. Removing a row rebuilds every box,
				// so these indexes stay in step with values.
				int index = i;
				int y = rowY(i);
				// The box leaves 48 pixels on the right, which fit the 40-pixel X button with a
				// gap.
				EditBox input = new EditBox(font, left + 1, y, rowWidth - 48, 20, Component.literal("Entry " + (i + 1)));
				input.setMaxLength(32_767); input.setValue(values.get(i)); input.setResponder(value -> values.set(index, value));
				addRenderableWidget(input);
				// With values [a, b, c], X on the second row removes b, and init rebuilds boxes
				// that show a and c.
				addRenderableWidget(button(left + rowWidth - 40, y, 40, "X", b -> { values.remove(index); init(); }));
			}
			addRenderableWidget(button(width / 2 - 152, height - 27, 98, "Cancel", b -> onClose()));
			// scrollToEnd rebuilds the rows, so the new empty value gets a box at the bottom.
			addRenderableWidget(button(width / 2 - 49, height - 27, 98, "Add entry", b -> { values.add(""); scrollToEnd(); }));
			addRenderableWidget(button(width / 2 + 54, height - 27, 98, "Done", b -> {
				// The whole list is checked at once, and on failure nothing is written to the
				// entry.
				if (!entry.specification.test(values)) { error = "This list is not allowed by the configuration."; return; }
				// The entry now holds this screen's own list as its candidate, and FileScreen
				// rebuilds its rows when it is shown again.
				entry.updateValue(values); minecraft.setScreen(parent);
			}));
		}

		@Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
			super.render(graphics, mouseX, mouseY, delta);
			renderScrollbar(graphics);
			centered(graphics, font, fit(font, title.getString(), width - 20), width / 2, 15, 0xFFFFFFFF);
			centered(graphics, font, fit(font, "One text value per row. Done keeps edits; Save writes the file.", width - 20), width / 2, 33, 0xFFAAAAAA);
			centered(graphics, font, fit(font, error, width - 20), width / 2, height - 41, 0xFFFF5555);
		}

		/**
		 * Closing this way returns to FileScreen without touching the entry, just as Cancel does.
		 */
		@Override public void onClose() { minecraft.setScreen(parent); }
	}

	/** Offers this screen as the mod's config screen in the mod list. */
	@EventBusSubscriber(modid = "lanvirel", value = Dist.CLIENT)
	public static class Registration {
		@SubscribeEvent
		public static void register(FMLClientSetupEvent event) {
			// A factory is registered rather than a screen, so each time the config screen is
			// requested a new LanvirelModConfigScreen is built with the requesting screen as its
			// parent.
			ModList.get().getModContainerById("lanvirel").ifPresent(container -> container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> new LanvirelModConfigScreen(parent)));
		}
	}
}
