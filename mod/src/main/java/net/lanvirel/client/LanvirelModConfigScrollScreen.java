/*
 * Scrolls a fixed window of rows and draws a scrollbar beside it. Subclasses call layoutRows with
 * the row count and spacing, then use firstRow, endRow and rowY to place the visible rows. Wheel
 * input, track clicks and thumb drags all go through scrollTo, which clamps the first row and
 * calls init again. The draggingScrollbar flag carries a drag from click to release.
 */
package net.lanvirel.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Clamped vertical scroller for the mod config lists. Keeps the visible row window and the
 * geometry of a clickable, draggable scrollbar thumb.
 */
abstract class LanvirelModConfigScrollScreen extends Screen {
	private static final int TOP = 51;

	private int first;
	private int total;
	private int rowCount;
	private int rowHeight;
	private double dragOffset;
	private boolean draggingScrollbar;

	protected LanvirelModConfigScrollScreen(Component title) {
		super(title);
	}

	protected final void layoutRows(int size, int spacing) {
		total = size;
		rowHeight = spacing;
		// Rows fit between TOP and 46 px above the bottom, at least one row; for example, height
		// 240 with spacing 24 gives (240 - 97) / 24 = 5 rows.
		rowCount = Math.max(1, (height - 46 - TOP) / spacing);
		// Clamps a first row that may be past the end, such as after showFromRow or a shorter
		// list.
		first = Math.min(first, maxFirst());
	}

	protected final int firstRow() {
		return first;
	}

	protected final int endRow() {
		return Math.min(total, first + rowCount);
	}

	protected final int rowY(int index) {
		return TOP + (index - first) * rowHeight;
	}

	protected final void scrollToEnd() {
		showFromRow(Integer.MAX_VALUE);
	}

	/**
	 * Stores the row without clamping, so Integer.MAX_VALUE from scrollToEnd is only cut to
	 * maxFirst by layoutRows.
	 */
	protected final void showFromRow(int row) {
		first = row;
		setFocused(null);
		init();
	}

	private int maxFirst() {
		return Math.max(0, total - rowCount);
	}

	private int trackX() {
		// Puts the track 5 px right of a centred content column at most 440 px wide; width 480
		// gives x = 465.
		return (width + Math.min(width - 32, 440)) / 2 + 5;
	}

	private int trackHeight() {
		return rowCount * rowHeight;
	}

	private int thumbHeight() {
		// Thumb is at least 10 px and shorter than the track; track 120, 5 of 20 rows gives 30 px.
		return Math.min(trackHeight() - 1, Math.max(10, trackHeight() * rowCount / total));
	}

	private int thumbTravel() {
		return trackHeight() - thumbHeight();
	}

	private int thumbY() {
		// Divides by maxFirst, so it is only called when maxFirst is above zero.
		return TOP + (int) Math.round(first * (double) thumbTravel() / maxFirst());
	}

	private boolean scrollTo(int row) {
		int target = Math.max(0, Math.min(row, maxFirst()));
		if (first == target) return false;
		first = target;
		setFocused(null);
		init();
		return true;
	}

	protected final void renderScrollbar(GuiGraphics graphics) {
		if (maxFirst() == 0) return;
		int x = trackX();
		int y = thumbY();
		graphics.fill(x, TOP, x + 6, TOP + trackHeight(), 0xFF292929);
		graphics.fill(x, y, x + 6, y + thumbHeight(), 0xFFB0B0B0);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double amount) {
		if (amount != 0.0 && mouseY >= TOP && mouseY < TOP + trackHeight()
				&& scrollTo(first - (int) Math.copySign(Math.ceil(Math.abs(amount)), amount)))
			return true;
		return super.mouseScrolled(mouseX, mouseY, horizontal, amount);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mouseX = event.x();
		double mouseY = event.y();
		if (event.button() == 0 && maxFirst() > 0 && mouseX >= trackX() && mouseX < trackX() + 6
				&& mouseY >= TOP && mouseY < TOP + trackHeight()) {
			int thumbY = thumbY();
			// Keeps the grab point when the thumb is pressed; a click elsewhere on the track
			// centres the thumb on the cursor.
			dragOffset = mouseY >= thumbY && mouseY < thumbY + thumbHeight() ? mouseY - thumbY : thumbHeight() / 2.0;
			draggingScrollbar = true;
			scrollThumb(mouseY);
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		if (event.button() == 0 && draggingScrollbar) {
			scrollThumb(event.y());
			return true;
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (event.button() == 0 && draggingScrollbar) {
			draggingScrollbar = false;
			return true;
		}
		return super.mouseReleased(event);
	}

	private void scrollThumb(double mouseY) {
		if (maxFirst() > 0)
			scrollTo((int) Math.round((mouseY - TOP - dragOffset) * maxFirst() / thumbTravel()));
	}
}
