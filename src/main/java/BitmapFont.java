/*
 * Draws and measures strings in bitmap fonts whose glyphs are regions of a font image. loadFont
 * picks Latin, Greek or Cyrillic letter blocks from the current language. When the font path
 * changes, it reads the images and one shared accent map. For each font index it also reads a
 * character list, spacing and accent offsets, and a table of 5-byte glyph records. drawText and
 * measureChar turn each character into a record index the same way: capitals first, then small
 * letters, then the extra characters, with accented characters mapped to a base letter plus an
 * accent record. All state is static and stays empty until loadFont has read a font.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{

	private static int glyphCount;

	private static Image[] glyphImages;

	/**
	 * Per font index, how many consecutive indices its image entry covers; one property set is
	 * read for the whole group.
	 */
	private static byte[] glyphSpans;

	/**
	 * Inclusive letter blocks of the current script; toUpperChar needs the two blocks to lie the
	 * same distance apart.
	 */
	private static int upperStart;

	private static int upperEnd;

	private static int lowerStart;

	private static int lowerEnd;

	private static int upperSpan;

	private static int lowerSpan;

	private static int totalSpan;

	/**
	 * Parallel tables: mapSource[k] is drawn as letter mapTarget[k] with accent type mapFlags[k],
	 * 0 meaning none.
	 */
	private static char[] mapSource;

	private static char[] mapTarget;

	private static byte[] mapFlags;

	private static char[][] glyphChars;

	private static byte[] glyphLeft;

	private static byte[] glyphHeights;

	private static byte[] glyphAccentX;

	private static byte[] glyphLowerAccentY;

	private static byte[] glyphUpperAccentY;

	/**
	 * Records hold source x, source y, width, height and vertical shift; the last nine hold accent
	 * marks.
	 */
	private static byte[][] glyphMetrics;

	private static boolean[] glyphUpperOnly;

	private static boolean[] glyphFlag;

	private static byte[] glyphSpaceWidth;

	private static byte[] glyphKerning;

	private static String fontPath;

	/**
	 * Grows to the longest string drawn so far and is never shrunk.
	 */
	private static char[] drawBuffer;

	static
	{
		upperStart = 'A';
		upperEnd = 'Z';
		lowerStart = 'a';
		lowerEnd = 'z';
		upperSpan = upperEnd - upperStart;
		lowerSpan = lowerEnd - lowerStart;
		totalSpan = upperSpan + lowerSpan;
		drawBuffer = new char[64];
	}

	protected static void loadFont(Class fontClass)
	{
		// An unchanged font path returns at once, keeping the glyphs already loaded.
		if (!selectLanguage())
		{
			return;
		}
		InputStream stream = fontClass.getResourceAsStream(fontPath);
		try
		{
			readFontData(new DataInputStream(stream));
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Returns true only when the language needs another font path, and then empties the image
	 * array so the old script's images are released before loading.
	 */
	private static boolean selectLanguage()
	{
		String language = (StartupMenu.languages[StartupMenu.languageIndex]).toLowerCase();
		String newPath;
		if (language.equals("el"))
		{
			newPath = "/font__el";
			upperStart = '\u0391';
			upperEnd = '\u03A9';
			lowerStart = '\u03B1';
			lowerEnd = '\u03C9';
		}
		else if (language.equals("ru"))
		{
			newPath = "/font__ru";
			upperStart = '\u0410';
			upperEnd = '\u042F';
			lowerStart = '\u0430';
			lowerEnd = '\u044F';
		}
		else
		{
			newPath = "/font";
			upperStart = 'A';
			upperEnd = 'Z';
			lowerStart = 'a';
			lowerEnd = 'z';
		}
		// Greek gives 0x3A9 - 0x391 = 24, a 25-letter block; Russian gives 0x42F - 0x410 = 31, a
		// 32-letter block.
		upperSpan = upperEnd - upperStart;
		lowerSpan = lowerEnd - lowerStart;
		totalSpan = upperSpan + lowerSpan;

		boolean changed = !newPath.equals(fontPath);
		if (changed && glyphImages != null && glyphImages.length > 0)
		{
			for (int i = glyphImages.length - 1; i > -1; --i)
			{
				glyphImages[i] = null;
			}
		}
		fontPath = newPath;
		return changed;
	}

	private static void readFontData(DataInputStream stream) throws IOException
	{
		// Resets the ranges only; loadFont already stored the path, so this returns false and
		// keeps the images.
		selectLanguage();
		glyphCount = stream.readShort();
		glyphImages = new Image[glyphCount];
		glyphSpans = new byte[glyphCount];
		// The step is the span readFrames leaves in glyphSpans[i].
		for (int i = 0; i < glyphCount; i += glyphSpans[i])
		{
			StartupMenu.readFrames(stream, glyphImages, glyphSpans, i, -1, false);
		}

		mapSource = stream.readUTF().toCharArray();
		mapTarget = stream.readUTF().toCharArray();
		mapFlags = new byte[stream.readShort()];
		if (mapFlags.length > 0)
		{
			stream.readFully(mapFlags, 0, mapFlags.length);
		}
		stream.readShort();
		glyphChars = new char[glyphCount][];
		glyphHeights = new byte[glyphCount];
		glyphLeft = new byte[glyphCount];
		glyphAccentX = new byte[glyphCount];
		glyphLowerAccentY = new byte[glyphCount];
		glyphUpperAccentY = new byte[glyphCount];
		glyphUpperOnly = new boolean[glyphCount];
		glyphFlag = new boolean[glyphCount];
		glyphMetrics = new byte[glyphCount][];
		glyphKerning = new byte[glyphCount];
		glyphSpaceWidth = new byte[glyphCount];
		stream.readShort();
		for (int i = 0; i < glyphCount; ++i)
		{
			// A span of 3 at index 4 reads properties once, copies them to 5 and 6 below, and the
			// outer loop resumes at 7.
			int repeat = glyphSpans[i];
			String charSet = stream.readUTF();
			glyphChars[i] = charSet.toCharArray();
			glyphUpperOnly[i] = false;
			glyphMetrics[i] = null;
			glyphKerning[i] = 0;
			int propCount = stream.readShort();
			while (--propCount >= 0)
			{
				switch (stream.readByte())
				{
				case 0:
					glyphUpperOnly[i] = stream.readBoolean();
					break;

				case 8:
					glyphSpaceWidth[i] = stream.readByte();
					break;

				case 7:
					glyphFlag[i] = stream.readByte() != 0;
					break;

				case 6:
					glyphLowerAccentY[i] = stream.readByte();
					break;

				case 5:
					glyphAccentX[i] = stream.readByte();
					break;

				case 4:
					glyphHeights[i] = stream.readByte();
					break;

				case 3:
					glyphUpperAccentY[i] = stream.readByte();
					break;

				case 2:
					glyphKerning[i] = stream.readByte();
					break;

				case 1:
					short metricsSize = stream.readShort();
					glyphMetrics[i] = new byte[metricsSize];
					if (metricsSize > 0)
					{
						stream.readFully(glyphMetrics[i]);
					}
					// Tag 1 overwrites any earlier tag 4 height with bytes 3 and 4 of the first
					// record; it needs at least 5 metric bytes.
					glyphHeights[i] = (byte) (glyphMetrics[i][3] + glyphMetrics[i][4]);
					break;

				}
			}

			// Without a positive space width, a space is as wide as record 0, the first capital;
			// this needs a tag 1 table.
			if (glyphSpaceWidth[i] <= 0)
			{
				glyphSpaceWidth[i] = glyphMetrics[i][2];
			}

			while (repeat > 1)
			{
				++i;
				// Reference copies: the group shares one character list and one record array.
				glyphChars[i] = glyphChars[i - 1];
				glyphHeights[i] = glyphHeights[i - 1];
				glyphLeft[i] = glyphLeft[i - 1];
				glyphUpperOnly[i] = glyphUpperOnly[i - 1];
				glyphMetrics[i] = glyphMetrics[i - 1];
				glyphKerning[i] = glyphKerning[i - 1];
				glyphSpaceWidth[i] = glyphSpaceWidth[i - 1];
				glyphAccentX[i] = glyphAccentX[i - 1];
				glyphLowerAccentY[i] = glyphLowerAccentY[i - 1];
				glyphUpperAccentY[i] = glyphUpperAccentY[i - 1];
				glyphFlag[i] = glyphFlag[i - 1];
				--repeat;
			}
		}
	}

	/**
	 * Anchor bits follow MIDP Graphics: RIGHT 8, HCENTER 1, BOTTOM 32, VCENTER 2, TOP 16, with
	 * left alignment when neither horizontal bit is set. Each glyph advances the pen by its width
	 * plus kerning, as measureChar counts it.
	 */
	public static void drawText(int fontIndex, String text, int x, int y, int anchor)
	{
		final int n = text.length();
		if (drawBuffer.length < n)
		{
			drawBuffer = new char[n];
		}
		text.getChars(0, n, drawBuffer, 0);
		int charCount = n;
		// Every string is drawn 3 pixels above y.
		y -= 3;
		char[] chars = drawBuffer;
		int alignmentFlags = anchor;
		int yOffset = y;
		int xOffset = x;
		int textLength = charCount;
		int accentIndex = 0;
		char[] charBuffer = chars;
		int resourceIndex = fontIndex;
		if (glyphMetrics == null || resourceIndex >= glyphMetrics.length)
		{
			return;
		}

		Image img = glyphImages[resourceIndex];
		int sOff = 0;
		int tOff = 0;
		int sWidth = 0;
		int sHeight = 0;
		int gOff = 0;
		short yShift = -1;
		byte accentOffsetX = glyphAccentX[resourceIndex];
		byte lowerAccentY = glyphLowerAccentY[resourceIndex];
		byte upperAccentY = glyphUpperAccentY[resourceIndex];
		boolean upperOnly = glyphUpperOnly[resourceIndex];
		int metricsLength = glyphMetrics[resourceIndex].length / 5;

		// A 40-pixel string centred at x = 100 starts at 80.
		if ((alignmentFlags & 8) != 0)
		{
			xOffset -= measureChars(resourceIndex, charBuffer, 0, textLength);
		}
		else if ((alignmentFlags & 1) != 0)
		{
			xOffset -= measureChars(resourceIndex, charBuffer, 0, textLength) >> 1;
		}
		// Top and vertical centre use the last record's height byte, at (metricsLength - 1) * 5 +
		// 3, minus the upper accent offset.
		if ((alignmentFlags & 32) != 0)
		{
			yOffset -= glyphHeights[resourceIndex];
		}
		else if ((alignmentFlags & 2) != 0)
		{
			yOffset = yOffset - (glyphHeights[resourceIndex] >> 1) + (glyphMetrics[resourceIndex][(metricsLength - 1) * 5 + 3] - upperAccentY);
		}
		else if ((alignmentFlags & 16) != 0)
		{
			yOffset += glyphMetrics[resourceIndex][(metricsLength - 1) * 5 + 3] - upperAccentY;
		}

		int currentXOffset = xOffset;
		int currentYOffset = yOffset;
		int totallength = textLength + accentIndex;
		byte spaceWidth = glyphSpaceWidth[resourceIndex];
		int baseOffset = 0;
		int glyphData = 0;
		int curChar = 0;
		// keeps the previous glyph when a character is not found in the set
		int glyphDef = 0;
		byte kerning = glyphKerning[resourceIndex];
		// Non-letter glyphs follow both letter blocks: for Latin 25 + 25 + 2 = 52. Upper-case-only
		// fonts only have an upper block, so they start at lowerSpan + 1.
		int offset = totalSpan + 2;
		if (upperOnly)
		{
			offset = lowerSpan + 1;
		}

		while (curChar < totallength)
		{
			char upperChar = charBuffer[curChar];

			// Upper-case-only fonts draw everything in upper case; with a non-Latin script, ASCII
			// lower case is folded up too.
			if (upperOnly && ((upperChar >= upperStart && upperChar <= upperEnd)
					|| (upperChar >= lowerStart && upperChar <= lowerEnd) || (lowerStart != 'a' && upperChar >= 'a' && upperChar <= 'z')))
			{
				upperChar = toUpperChar(upperChar);
			}
			else if (lowerStart != 'a' && upperChar >= 'a' && upperChar <= 'z')
			{
				upperChar = toUpperChar(upperChar);
			}

			byte t = 0;
			boolean regular = upperChar >= upperStart && upperChar <= upperEnd;
			boolean lowerCase = false;
			if (!regular && !upperOnly)
			{
				lowerCase = upperChar >= lowerStart && upperChar <= lowerEnd;
			}
			// Only characters outside both letter blocks use the map; the base letter is then
			// classified again, and its accent type is kept in t.
			if (!regular && !lowerCase)
			{
				int mapLength = mapSource.length;
				for (int i = 0; i < mapLength; i++)
				{
					if (mapSource[i] == upperChar)
					{
						upperChar = mapTarget[i];
						t = mapFlags[i];
						if (upperOnly)
						{
							upperChar = toUpperChar(upperChar);
						}
						break;
					}
				}

				regular = upperChar >= upperStart && upperChar <= upperEnd;
				lowerCase = false;
				if (!regular && !upperOnly)
				{
					lowerCase = upperChar >= lowerStart && upperChar <= lowerEnd;
				}
			}

			// Latin 'C' gives record 2, and 'c' gives 2 + 25 + 1 = 28.
			if (regular)
			{
				glyphDef = upperChar - upperStart;
			}
			else if (lowerCase)
			{
				glyphDef = upperChar - lowerStart + upperSpan + 1;
				if (upperChar == 'i' && t == 0)
				{
					t = 10; // 'i' takes the accent from the last metrics slot
				}
			}
			else if (upperChar == ' ' || upperChar == '\u00A0')
			{
				currentXOffset += spaceWidth + kerning;
				curChar++;
				continue;
			}
			else
			{
				// Upper-case-only fonts also match the capital form of the four small accented
				// letters below.
				int length = glyphChars[resourceIndex].length;
				char accentedChar = upperChar;
				if (upperOnly)
				{
					if (upperChar == '\u00E7') // small c with cedilla
					{
						accentedChar = '\u00C7'; // capital C with cedilla
					}
					else if (upperChar == '\u0105') // small a with ogonek
					{
						accentedChar = '\u0104'; // capital A with ogonek
					}
					else if (upperChar == '\u0119') // small e with ogonek
					{
						accentedChar = '\u0118'; // capital E with ogonek
					}
					else if (upperChar == '\u0142') // small l with stroke
					{
						accentedChar = '\u0141'; // capital L with stroke
					}
				}
				char[] glyphSet = glyphChars[resourceIndex];
				for (int j = 0; j < length; j++)
				{
					char ch;
					if ((ch = glyphSet[j]) == upperChar || (upperOnly && ch == accentedChar))
					{
						// With the Latin offset of 52, extra character j = 2 uses record 54.
						glyphDef = j + offset;
						break;
					}
				}

			}
			// each glyph record: x, y, width, height, vertical offset
			glyphData = glyphDef * 5;
			sOff = glyphMetrics[resourceIndex][glyphData++] & 0xFF;
			tOff = glyphMetrics[resourceIndex][glyphData++] & 0xFF;
			sWidth = glyphMetrics[resourceIndex][glyphData++];
			sHeight = glyphMetrics[resourceIndex][glyphData++];
			yShift = glyphMetrics[resourceIndex][glyphData];
			int vIndex = 0;

			// Source x and y were read unsigned, 0 to 255; the glyph's top sits the record's shift
			// below the pen.
			StartupMenu.graphics.drawRegion(img, sOff, tOff, sWidth, sHeight, 0, currentXOffset, currentYOffset + yShift, Graphics.TOP | Graphics.LEFT);

			if (t > 0)
			{
				// Types 1 and 2 share record metricsLength - 9, and types 3 to 10 take the
				// following ones: with 70 records, type 4 uses record 63.
				vIndex = metricsLength - 10 + (t > 1 ? t - 1 : 1);
				glyphData = vIndex * 5;
				sOff = glyphMetrics[resourceIndex][glyphData++] & 0xFF;
				tOff = glyphMetrics[resourceIndex][glyphData++] & 0xFF;
				int accentWidth = glyphMetrics[resourceIndex][glyphData++];
				int accentHeight = glyphMetrics[resourceIndex][glyphData];
				gOff = yShift;
				int accentX = 0;
				int accentY = 0;
				// For a glyph 7 wide and an accent 3 wide, type 1 gives x 3, type 2 right-aligns
				// at 4 and the rest give 2.
				if (t == 1)
				{
					accentX = sWidth - accentWidth + 2 >> 1;
				}
				else if (t == 2)
				{
					accentX = sWidth - accentWidth;
				}
				else
				{
					accentX = sWidth - accentWidth + 1 >> 1;
				}
				accentX += accentOffsetX;
				// The accent's bottom edge lands at the chosen offset plus the glyph's shift below
				// the pen.
				if (lowerCase)
				{
					accentY = gOff + lowerAccentY;
				}
				else
				{
					accentY = gOff + upperAccentY;
				}
				StartupMenu.graphics.drawRegion(img, sOff, tOff, accentWidth, accentHeight, 0, currentXOffset + accentX, currentYOffset + accentY - accentHeight, Graphics.TOP | Graphics.LEFT);
			}
			currentXOffset += sWidth + kerning;
			curChar++;
		}
	}

	/**
	 * One kerning is taken off for the missing gap after the last character: widths 5 and 6 with
	 * kerning 1 give 6 + 7 - 1 = 12. Returns -1 before a font is loaded.
	 */
	public static int measureText(int fontIndex, String text)
	{
		if (glyphMetrics == null || fontIndex >= glyphMetrics.length)
		{
			return -1;
		}
		int totalWidth = 0;
		int length = text.length();
		for (int i = 0; i < length; i++)
		{
			totalWidth += measureChar(fontIndex, text.charAt(i));
		}
		return totalWidth - glyphKerning[fontIndex];
	}

	/**
	 * drawText passes its shared buffer, which can be longer than the text, so only the first end
	 * characters are summed.
	 */
	private static int measureChars(int fontIndex, char[] chars, int offset, int end)
	{
		if (offset > chars.length)
		{
			return 0;
		}
		int totalWidth = 0;
		for (int i = 0; i < end; i++)
		{
			totalWidth += measureChar(fontIndex, chars[i]);
		}
		return totalWidth - glyphKerning[fontIndex];
	}

	/**
	 * Returns record width plus kerning, or space width plus kerning; a mapped character counts
	 * its base letter only, with no accent.
	 */
	private static int measureChar(int fontIndex, char charCode)
	{
		if (glyphMetrics == null || fontIndex >= glyphMetrics.length)
		{
			return -1;
		}
		boolean upperOnly = glyphUpperOnly[fontIndex];
		int charIndex = 0;
		char normalChar = charCode;
		// drawText folds ASCII lower case up with a non-Latin script, so it is measured so too
		if (!upperOnly && lowerStart != 'a' && normalChar >= 'a' && normalChar <= 'z')
		{
			normalChar = toUpperChar(normalChar);
		}
		boolean regular = normalChar >= upperStart && normalChar <= upperEnd;
		boolean lowerCase = false;
		if (!regular && !upperOnly)
		{
			lowerCase = normalChar >= lowerStart && normalChar <= lowerEnd;
		}
		if (!regular && !lowerCase)
		{
			int mapLength = mapSource.length;
			for (int i = 0; i < mapLength; ++i)
			{
				if (mapSource[i] == normalChar)
				{
					normalChar = mapTarget[i];
					break;
				}
			}

		}
		if (upperOnly
				&& ((normalChar >= upperStart && normalChar <= upperEnd) || (normalChar >= lowerStart && normalChar <= lowerEnd) || (lowerStart != 'a' && normalChar >= 'a' && normalChar <= 'z')))
		{
			normalChar = toUpperChar(normalChar);
		}
		if (normalChar >= upperStart && normalChar <= upperEnd)
		{
			charIndex = normalChar - upperStart;
		}
		else if (normalChar >= lowerStart && normalChar <= lowerEnd)
		{
			charIndex = normalChar - lowerStart + upperSpan + 1;
			if (upperOnly)
			{
				charIndex -= upperSpan + 1;
			}
		}
		else if (normalChar == ' ' || normalChar == '\u00A0')
		{
			return glyphSpaceWidth[fontIndex] + glyphKerning[fontIndex];
		}
		else
		{
			int length = glyphChars[fontIndex].length;
			char[] glyphSet = glyphChars[fontIndex];
			for (int i = 0; i < length; i++)
			{
				if (glyphSet[i] == normalChar)
				{
					if (upperOnly)
					{
						// Upper-case-only non-letter glyphs start at lowerSpan + 1, matching
						// drawText's offset; unmatched characters fall back to record 0.
						charIndex = i + totalSpan - lowerSpan + 1;
						break;
					}
					charIndex = i + totalSpan + 2;
					break;
				}
			}

		}
		return glyphMetrics[fontIndex][charIndex * 5 + 2] + glyphKerning[fontIndex];
	}

	/**
	 * Other characters shift by upperStart - lowerStart, which is -32 in all three scripts; final
	 * sigma has its own capital.
	 */
	private static char toUpperChar(char charCode)
	{
		if (charCode >= upperStart && charCode <= upperEnd)
		{
			return charCode;
		}
		if (charCode == '\u03C2')
		{
			return '\u03A3';
		}
		return (char) (charCode + (upperStart - lowerStart));
	}

	/**
	 * The height comes from tag 4 or from the first record's height plus shift; it is -1 before
	 * any font is loaded.
	 */
	public static int fontHeight(int fontIndex)
	{
		if (glyphHeights == null || fontIndex >= glyphHeights.length)
		{
			return -1;
		}
		return glyphHeights[fontIndex];
	}

}
