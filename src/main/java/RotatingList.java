/**
 * Keeps a fixed-capacity list of labels that can be disabled, one selected index and a window of
 * visibleCount rows starting at windowStart. moveUp and moveDown step over disabled items, wrap at
 * either end and shift the window toward the selection; countEnabled gives the selection's rank
 * among enabled items.
 */
public final class RotatingList
{

	public int textStyle;

	public int top;

	public int drawMode;

	public int selectedStyle;

	public boolean[] enabled;

	public String[] labels;

	public int selected;

	public int windowStart;

	public int count;

	public int visibleCount;

	public int rowHeight;

	private int capacity;

	public RotatingList(int y, int height, int rowPitch, int mode, int style, int selectedTextStyle, int maxItems)
	{
		top = y;
		textStyle = style;
		selectedStyle = selectedTextStyle;
		drawMode = mode;
		XMain.getInstance();
		if (rowPitch <= 0)
		{
			rowHeight = BitmapFont.fontHeight(StartupMenu.fontIndex(style));
		}
		else
		{
			rowHeight = rowPitch;
		}
		// A non-positive row pitch takes the height of the text style's font, which is -1 when no
		// font is loaded.
		visibleCount = height / rowHeight;
		capacity = maxItems;
		// With maxItems of 0 or less no arrays exist, and addLabel ignores every call because
		// count is never below capacity.
		if (capacity > 0)
		{
			labels = new String[capacity];
			enabled = new boolean[capacity];
		}
		count = 0;
	}

	public final void addLabel(String text, boolean isEnabled)
	{
		if (count >= capacity)
		{
			return;
		}
		labels[count] = text;
		enabled[count] = isEnabled;
		++count;
	}

	/**
	 * Needs at least one enabled item, or the wrap search below never ends.
	 */
	public final void moveUp()
	{
		int newPos = selected - 1;
		// Disabled items above the selection are skipped first, so a move past the top wraps
		// with the window below.
		while (newPos >= 0 && !enabled[newPos])
		{
			--newPos;
		}
		// With 10 enabled items and 4 rows, the wrap gives windowStart 6, showing items 6 to 9
		// with item 9 selected.
		if (newPos < 0)
		{
			newPos = count - 1;
			windowStart = count - 1;
			int visLimit = visibleCount;
			if (count < visibleCount)
			{
				visLimit = count;
			}
			search:
			{
				do
				{
					if (visLimit <= 1)
					{
						break search;
					}
					if (enabled[windowStart])
					{
						--visLimit;
					}
					--windowStart;
				} while (windowStart >= 0);
				windowStart = 0;
			}
		}
		while (!enabled[(newPos + count) % count])
		{
			newPos = (newPos - 1 + count) % count;
		}
		selected = newPos;
		if (selected < windowStart)
		{
			windowStart = selected;
		}
	}

	/**
	 * Selects the next enabled item, wrapping through index 0, so it needs count above 0 and at
	 * least one enabled item.
	 */
	public final void moveDown()
	{
		int newPos;
		int i;
		int enabledAbove;
		int enabledBelow;
		int enabledInWindow;
		for (newPos = selected + 1; !enabled[newPos % count]; ++newPos)
		{
		}
		selected = newPos % count;
		enabledAbove = 0;
		for (i = 0; i < selected; ++i)
		{
			if (enabled[i])
			{
				++enabledAbove;
			}
		}
		// A wrap to the first enabled item scrolls the window back to it.
		if (enabledAbove == 0)
		{
			windowStart = selected;
		}
		enabledBelow = 0;
		for (i = selected; i < count; ++i)
		{
			if (enabled[i])
			{
				++enabledBelow;
			}
		}
		enabledInWindow = 0;
		for (i = windowStart; i < count; ++i)
		{
			if (enabled[i])
			{
				++enabledInWindow;
			}
		}
		// enabledInWindow - enabledBelow + 1 counts enabled items from windowStart through the
		// selection. With all items enabled, 4 rows and the window at 0, selecting item 4 gives 10
		// - 6 + 1 = 5, so the window moves to 1.
		if (enabledAbove >= visibleCount && enabledInWindow > visibleCount && enabledBelow >= 1 && enabledInWindow - enabledBelow + 1 > visibleCount)
		{
			++windowStart;
			while (!enabled[windowStart])
			{
				++windowStart;
			}
		}
	}

	/**
	 * Counts enabled items before the selection: enabled, disabled, enabled, enabled with item 3
	 * selected gives 2.
	 */
	public final int countEnabled()
	{
		int result = 0;
		for (int i = 0; i < count && i != selected; ++i)
		{
			if (enabled[i])
			{
				++result;
			}
		}
		return result;
	}
}
