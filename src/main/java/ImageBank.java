import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite and text bank. The index "/bank" holds, per set, its animations and their frames (source
 * x and y in the set image, then the frame rectangle x, y, width, height, where x and y are the
 * offset from the anchor point), then the short tables. The image of set n is the resource "/s" +
 * n, read by StartupMenu.readFrames when a load batch asks for it. Strings are rows of
 * StartupMenu's text table, so a language change reaches them at once.
 */
public final class ImageBank
{

	private static ImageBank instance = null;

	public int loadedCount;

	public int loadTotal;

	private short[][][][] frames;

	private short[][][] tables;

	private Image[] images;

	private byte[] counts;

	private boolean[] requested;

	private int[][] fromPalettes;

	private int[][] toPalettes;

	public static final ImageBank getInstance()
	{
		if (instance == null)
		{
			instance = new ImageBank();
		}
		return instance;
	}

	/**
	 * Reads the index once; later calls keep what was read.
	 */
	public final void load()
	{
		if (frames != null)
		{
			return;
		}
		try
		{
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bank"));
			int setCount = stream.readShort();
			frames = new short[setCount][][][];
			for (int set = 0; set < setCount; set++)
			{
				frames[set] = new short[stream.readByte()][][];
				for (int anim = 0; anim < frames[set].length; anim++)
				{
					frames[set][anim] = new short[stream.readShort()][6];
					for (int frame = 0; frame < frames[set][anim].length; frame++)
					{
						for (int i = 0; i < 6; i++)
						{
							frames[set][anim][frame][i] = stream.readShort();
						}
					}
				}
			}
			tables = new short[stream.readShort()][][];
			for (int n = 0; n < tables.length; n++)
			{
				tables[n] = new short[stream.readShort()][];
				for (int row = 0; row < tables[n].length; row++)
				{
					tables[n][row] = new short[stream.readShort()];
					for (int i = 0; i < tables[n][row].length; i++)
					{
						tables[n][row][i] = stream.readShort();
					}
				}
			}
			stream.close();
			// The per-set arrays exist only after the whole index was read. beginLoad,
			// registerSprite and endLoad index them, so load must run first.
			images = new Image[setCount];
			counts = new byte[setCount];
			requested = new boolean[setCount];
			fromPalettes = new int[setCount][];
			toPalettes = new int[setCount][];
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Frame indices wrap, so callers may pass a counter that keeps growing; a set without data or
	 * without its image draws nothing.
	 */
	public final void drawFrame(Graphics g, int set, int anim, int frame, int x, int y)
	{
		short[] f = frameData(set, anim, frame);
		if (f == null || images[set] == null)
		{
			return;
		}
		// Worked example: the frame {10, 0, -8, -16, 16, 16} drawn at (100, 50) copies a 16 by 16
		// block from (10, 0) of the set image to (92, 34).
		g.drawRegion(images[set], f[0], f[1], f[4], f[5], 0, x + f[2], y + f[3], Graphics.TOP | Graphics.LEFT);
	}

	public final void drawSprite(Graphics g, int set, int anim, int frame, int x, int y)
	{
		drawFrame(g, set, anim, frame, x, y);
	}

	public final void drawPart(Graphics g, int set, int anim, int frame, int x, int y)
	{
		drawFrame(g, set, anim, frame, x, y);
	}

	/**
	 * Returns a new {x, y, w, h}; all zero for a frame the bank does not hold.
	 */
	public final int[] getFrameBox(int set, int anim, int frame)
	{
		int[] box = new int[4];
		short[] f = frameData(set, anim, frame);
		if (f != null)
		{
			for (int i = 0; i < 4; i++)
			{
				// f[2] to f[5] are offset x, offset y, width and height. The source position in
				// f[0] and f[1] is left out.
				box[i] = f[i + 2];
			}
		}
		return box;
	}

	public final int[] getMetrics(int set, int anim, int frame)
	{
		return getFrameBox(set, anim, frame);
	}

	public final int[] getFrameRect(int set, int anim, int frame)
	{
		return getFrameBox(set, anim, frame);
	}

	public final int[] getSpriteBounds(int set, int anim, int frame)
	{
		return getFrameBox(set, anim, frame);
	}

	public final int findImage(int set, int anim, int frame, int i)
	{
		return getFrameBox(set, anim, frame)[i];
	}

	public final int getFrameCount(int set, int anim)
	{
		// An out-of-range set or animation counts as zero frames, which frameData turns into no
		// frame.
		if (set < 0 || set >= frames.length || anim < 0 || anim >= frames[set].length)
		{
			return 0;
		}
		return frames[set][anim].length;
	}

	public final int getMetric(int set, int anim)
	{
		return getFrameCount(set, anim);
	}

	public final int getValue(int set, int anim)
	{
		return getFrameCount(set, anim);
	}

	private short[] frameData(int set, int anim, int frame)
	{
		int count = getFrameCount(set, anim);
		if (count == 0)
		{
			return null;
		}
		// With 3 frames, frame 7 gives 1 and frame -4 gives |-1| = 1. So negative counters mirror
		// rather than count down.
		return frames[set][anim][Math.abs(frame % count)];
	}

	public final void beginLoad()
	{
		for (int set = 0; set < requested.length; set++)
		{
			// Only the requests are cleared. Loaded images stay until endLoad reloads their set or
			// releaseAll drops them.
			requested[set] = false;
		}
		loadedCount = 0;
		loadTotal = 0;
	}

	public final void resetRequests()
	{
		beginLoad();
	}

	public final void clear()
	{
		beginLoad();
	}

	public final void registerSprite(int set)
	{
		if (set >= 0 && set < requested.length)
		{
			requested[set] = true;
			// A plain request drops any recolouring, so asking for a set again after registerTiles
			// loads it with its own colours.
			fromPalettes[set] = null;
			toPalettes[set] = null;
		}
	}

	public final void request(int set)
	{
		registerSprite(set);
	}

	public final void preload(int set)
	{
		registerSprite(set);
	}

	public final void loadSprite(int set)
	{
		registerSprite(set);
	}

	public final void selectLayer(int set)
	{
		registerSprite(set);
	}

	/**
	 * Asks for a set whose colours fromPalette[i] are drawn as toPalette[i].
	 */
	public final void registerTiles(int set, int[] fromPalette, int[] toPalette)
	{
		registerSprite(set);
		if (set >= 0 && set < requested.length)
		{
			// Both arrays are kept as given. recolour reads toPalette[j] for every matching
			// fromPalette[j], so toPalette must be at least as long.
			fromPalettes[set] = fromPalette;
			toPalettes[set] = toPalette;
		}
	}

	/**
	 * Loads every asked set that the index holds, counting loadedCount of loadTotal and repainting
	 * after each so the loading bar moves.
	 */
	public final void endLoad()
	{
		loadedCount = 0;
		loadTotal = 0;
		for (int set = 0; set < requested.length; set++)
		{
			// Sets with no animations are neither counted nor loaded, so loadedCount can reach
			// loadTotal.
			if (requested[set] && frames[set].length > 0)
			{
				loadTotal++;
			}
		}
		for (int set = 0; set < requested.length; set++)
		{
			if (!requested[set] || frames[set].length == 0)
			{
				continue;
			}
			try
			{
				DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/s" + set));
				// The previous image of the set is dropped before the new one is read.
				images[set] = null;
				StartupMenu.readFrames(stream, images, counts, set, 0, false);
				stream.close();
				if (fromPalettes[set] != null)
				{
					images[set] = recolour(images[set], fromPalettes[set], toPalettes[set]);
				}
				loadedCount++;
				// serviceRepaints waits for the paint, so each step of the bar shows before the
				// next set is read.
				XMain.getInstance().repaint();
				XMain.getInstance().serviceRepaints();
			}
			catch (Exception e)
			{
				// a set that only has metrics has no image to load
				loadTotal--;
			}
		}
	}

	public final void loadRequested()
	{
		endLoad();
	}

	public final void commit()
	{
		endLoad();
	}

	private static Image recolour(Image image, int[] fromPalette, int[] toPalette)
	{
		int w = image.getWidth();
		int h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++)
		{
			for (int j = 0; j < fromPalette.length; j++)
			{
				// Only the RGB bits are compared and the alpha is kept. With fromPalette
				// {0xFF0000} and toPalette {0x00FF00}, 0x80FF0000 becomes 0x8000FF00. The first
				// matching entry wins.
				if ((rgb[i] & 0xFFFFFF) == fromPalette[j])
				{
					// toPalette values are ORed onto the kept alpha, so they must leave the top
					// eight bits clear.
					rgb[i] = (rgb[i] & 0xFF000000) | toPalette[j];
					break;
				}
			}
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	public final void releaseAll()
	{
		for (int set = 0; set < images.length; set++)
		{
			images[set] = null;
		}
	}

	public final short[][] loadTable(int n)
	{
		// There is no bounds check, so n must be below the table count of the index. The rows
		// returned are the bank's own arrays.
		return tables[n];
	}

	/**
	 * Strings n are row n + 1 of the text table of the current language.
	 */
	public static final String[] getStrings(int n)
	{
		// Worked example: getStrings(0) is text row 1.
		return StartupMenu.getTextRow(n + 1);
	}

	public static final String[] loadStrings(int n)
	{
		return getStrings(n);
	}

	public static final String[] getChoices(int n)
	{
		return getStrings(n);
	}
}
