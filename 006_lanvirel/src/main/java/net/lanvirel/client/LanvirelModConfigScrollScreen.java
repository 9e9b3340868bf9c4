/*
 * Provides fixed-height row paging and a draggable scrollbar for the config screens. A subclass
 * calls layoutRows in its m_7856_, then builds widgets only for rows firstRow() to endRow() - 1,
 * placed at rowY. A scroll change stores the new first row and calls m_7856_ again, so first is
 * the only position kept across rebuilds. Wheel, click and drag input all end in scrollTo, which
 * clamps the row to 0 through maxFirst.
 */
package net.lanvirel.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

abstract class LanvirelModConfigScrollScreen extends Screen {
	/**
	 * Y coordinate of the first row; rows fill down to 46 pixels above the bottom, which leaves
	 * room for the footer buttons and message.
	 */
	private static final int TOP = 51;
	private int first, total, rowCount, rowHeight;
	private double dragOffset;
	private boolean draggingScrollbar;

	protected LanvirelModConfigScrollScreen(Component title) {
		super(title);
	}

	protected final void layoutRows(int size, int spacing) {
		total = size;
		rowHeight = spacing;
		// With f_96544_ = 240 and spacing 32, (240 - 46 - 51) / 32 gives 4 rows; very small
		// screens still keep one row.
		rowCount = Math.max(1, (f_96544_ - 46 - TOP) / spacing);
		// This clamp also turns an unchecked showFromRow value, such as scrollToEnd's
		// Integer.MAX_VALUE, into the last full page: 10 rows at 4 per page start at row 6.
		first = Math.min(first, maxFirst());
	}
	protected final int firstRow() { return first; }
	protected final int endRow() { return Math.min(total, first + rowCount); }
	protected final int rowY(int index) { return TOP + (index - first) * rowHeight; }
	protected final void scrollToEnd() { showFromRow(Integer.MAX_VALUE); }
	protected final void showFromRow(int row) { first = row; m_7522_(null); m_7856_(); }

	private int maxFirst() { return Math.max(0, total - rowCount); }
	private int trackX() { return (f_96543_ + Math.min(f_96543_ - 32, 440)) / 2 + 5; }
	private int trackHeight() { return rowCount * rowHeight; }
	/**
	 * The thumb is proportional to the visible share, at least 10 pixels and shorter than the
	 * track; 4 of 10 rows on a 128-pixel track gives 51. The callers check maxFirst() > 0 first,
	 * so total and maxFirst are non-zero in these divisions.
	 */
	private int thumbHeight() { return Math.min(trackHeight() - 1, Math.max(10, trackHeight() * rowCount / total)); }
	private int thumbTravel() { return trackHeight() - thumbHeight(); }
	private int thumbY() { return TOP + (int) Math.round((double) first * thumbTravel() / maxFirst()); }

	private boolean scrollTo(int row) {
		int target = Math.max(0, Math.min(row, maxFirst()));
		if (first == target) return false;
		first = target; m_7522_(null); m_7856_(); return true;
	}

	protected final void renderScrollbar(GuiGraphics graphics) {
		if (maxFirst() == 0) return;
		int x = trackX(), y = thumbY();
		graphics.m_280509_(x, TOP, x + 6, TOP + trackHeight(), 0xFF292929);
		graphics.m_280509_(x, y, x + 6, y + thumbHeight(), 0xFFB0B0B0);
	}

	@Override public boolean m_6050_(double x, double y, double scroll) {
		// Wheel input over the row band moves at least one row per step, against the sign of
		// scroll; at a limit scrollTo returns false and the event passes to super.
		if (scroll != 0 && y >= TOP && y < TOP + trackHeight() && scrollTo(first - (int) Math.copySign(Math.ceil(Math.abs(scroll)), scroll))) return true;
		return super.m_6050_(x, y, scroll);
	}

	@Override public boolean m_6375_(double x, double y, int button) {
		if (button == 0 && maxFirst() > 0 && x >= trackX() && x < trackX() + 6 && y >= TOP && y < TOP + trackHeight()) {
			int thumbY = thumbY();
			// Grabbing the thumb keeps the grab point fixed under the cursor; a click elsewhere on
			// the track centres the thumb on the cursor.
			dragOffset = y >= thumbY && y < thumbY + thumbHeight() ? y - thumbY : thumbHeight() / 2.0;
			draggingScrollbar = true; scrollThumb(y); return true;
		}
		return super.m_6375_(x, y, button);
	}

	@Override public boolean m_7979_(double x, double y, int button, double dragX, double dragY) {
		if (button == 0 && draggingScrollbar) { scrollThumb(y); return true; }
		return super.m_7979_(x, y, button, dragX, dragY);
	}

	@Override public boolean m_6348_(double x, double y, int button) {
		if (button == 0 && draggingScrollbar) { draggingScrollbar = false; return true; }
		return super.m_6348_(x, y, button);
	}

	/** Maps the dragged thumb position back to the first visible row. */
	private void scrollThumb(double y) {
		// With maxFirst 6, travel 77 and dragOffset 25.5, y = 100 maps to round(23.5 * 6 / 77) =
		// row 2.
		if (maxFirst() > 0) scrollTo((int) Math.round((y - TOP - dragOffset) * maxFirst() / thumbTravel()));
	}
}
