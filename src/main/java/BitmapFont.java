/**
 * Glyphs are cut from one image strip starting at image baseImage. charIndex maps character codes
 * 0-254 to a glyph slot, or to -1 when the character has no glyph and is skipped.
 */
public final class BitmapFont
{
  private byte[] charWidths;
  /**
   * X position of each glyph in a strip laid out end to end, built as a running sum of widths:
   * widths 5, 3, 4 give offsets 0, 5, 8.
   */
  private short[] charOffsets;
  private byte lineHeight;
  private short baseImage;
  private int letterSpacing;
  private int[] charIndex = new int[255];
  /**
   * When true, each glyph is a separate image numbered baseImage plus its slot, and no strip
   * cutting is done.
   */
  private boolean directImages;
  private int rowWidth;

  public BitmapFont(short image, byte[] charWidths, byte lineHeight, char[] charMap)
  {
    this.baseImage = image;
    this.charWidths = charWidths;
    this.lineHeight = lineHeight;
    charOffsets = new short[charWidths.length];

    for (int i = 1; i < charWidths.length; i++)
      charOffsets[i] += (charOffsets[i - 1] + charWidths[i - 1]);

    // If a character appears twice in charMap, the first slot wins.
    for (int i = 0; i < charIndex.length; i++)
    {
      charIndex[i] = -1;
      for (int j = 0; j < charMap.length; j++)
        if (i == charMap[j])
        {
          charIndex[i] = j;
          break;
        }
    }
  }

  public final void drawString(Graphics2 graphics, int x, int y, String text)
  {
    drawChars(graphics, x, y, text.toCharArray(), 0, text.length());
  }

  /**
   * length is used as the end index, not a count. Characters without a glyph draw nothing and do
   * not advance x.
   */
  private void drawChars(Graphics2 graphics, int x, int y, char[] chars, int offset, int length)
  {
    graphics.reset();
    for (int i = offset; i < length; i++)
    {
      if (chars[i] < charIndex.length && charIndex[chars[i]] != -1)
      {
        if (directImages)
        {
          graphics.drawImage(baseImage + charIndex[chars[i]], x, y);
        }
        else
        {
          int skipX = 0, skipY = 0;
          
          if (rowWidth == 0)
          {
            // The base image's width is read once, on the first draw that cuts glyphs from the
            // strip, and cached as the row width of the glyph image.
            rowWidth = graphics.getImageWidth(baseImage);
          }
          
          // glyphs wrap onto following rows of the font image
          if (charOffsets[charIndex[chars[i]]] >= rowWidth)
          {
            skipX = charOffsets[charIndex[chars[i]]] / rowWidth;
            skipY = -(skipX * lineHeight);
            skipX *= rowWidth;
          }

          graphics.drawImageRegion(baseImage, x, y, charWidths[charIndex[chars[i]]], lineHeight, -charOffsets[charIndex[chars[i]]] + skipX, skipY);
        }
        // Each glyph advances x by its width minus letterSpacing, so a positive spacing pulls
        // glyphs closer together.
        x += (charWidths[charIndex[chars[i]]] - letterSpacing);
      }
    }
    graphics.reset();
  }

  public final void drawAligned(Graphics2 graphics, int x, int y, String text, byte alignment)
  {
    drawAlignedChars(graphics, x, y, text.toCharArray(), 0, text.length(), alignment);
  }

  /**
   * Alignment 1 centres the text on x, 2 right-aligns it, and any other value draws from x.
   */
  private void drawAlignedChars(Graphics2 graphics, int x, int y, char[] chars, int offset, int length, byte alignment)
  {
    switch (alignment)
    {
      case 1:
        x -= (measureChars(chars, offset, length) / 2);
        break;
      case 2:
        x -= measureChars(chars, offset, length);
        break;
    }
    drawChars(graphics, x, y, chars, offset, length);
  }


  private int getCharWidth(char ch)
  {
    if (ch < charIndex.length && charIndex[ch] != -1)
    {
      return charWidths[charIndex[ch]];
    }
    return 0;
  }

  private int measure(char[] text)
  {
    return measureChars(text, 0, text.length);
  }

  private int measureChars(char[] text, int offset, int length)
  {
    int totalWidth = 0;
    for (int i = offset; i < length + offset; i++)
    {
      int charWidth;
      if ((charWidth = getCharWidth(text[i])) != -1)
      {
        totalWidth += charWidth;
      }
    }
    if (text.length > 0)
    {
      // One spacing is removed for each gap between characters, matching the advance used in
      // drawChars.
      totalWidth -= ((text.length - 1) * letterSpacing);
    }
    return totalWidth;
  }

  public final int stringWidth(String text)
  {
    return measure(text.toCharArray());
  }

  public final int getHeight()
  {
    return lineHeight;
  }

  /**
   * Breaks at the last space once the width passes maxWidth, keeping the space at the end of the
   * line, or at a newline, which is overwritten with a space in the caller's array. lineBreaks
   * holds the end index of each line.
   */
  public final String[] wrap(char[] text, int maxWidth)
  {
    int[] lineBreaks = new int[text.length];
    int lineCount = 0;
    int lineStart = 0;

    while (lineStart < text.length)
    {
      int lastSpace = 0;
      int lineWidth = 0;
      int lineEnd = lineStart;

      while (lineEnd < text.length)
      {
        if (text[lineEnd] == '\n')
        {
          text[lineEnd] = 32;
          lineBreaks[lineCount++] = lineEnd + 1;
          lineStart = lineEnd + 1;
          break;
        }

        lineWidth += getCharWidth(text[lineEnd]) - letterSpacing;

        if (lineWidth > maxWidth)
        {
          if (lastSpace > lineStart)
          {
            lineBreaks[lineCount++] = lastSpace + 1;
            lineStart = lastSpace + 1;
          }
          else
          {
            // A character wider than the whole line stands on a line of its own.
            if (lineEnd == lineStart)
              lineEnd++;
            lineBreaks[lineCount++] = lineEnd;
            lineStart = lineEnd;
          }
          break;
        }

        if (text[lineEnd] == 32)
        {
          lastSpace = lineEnd;
        }

        lineEnd++;
      }

      // A scan that reached the end of the text without a break leaves the last line to be closed
      // below.
      if (lineEnd == text.length)
      {
        break;
      }
    }

    // The final line runs to the end of the text unless a break already landed exactly there.
    if (lineStart != text.length)
      lineBreaks[lineCount++] = text.length;

    String[] lines = new String[lineCount];
    int currentStart = 0;

    for (int i = 0; i < lineCount; i++)
    {
      int currentEnd = lineBreaks[i];
      lines[i] = new String(text, currentStart, currentEnd - currentStart);
      currentStart = currentEnd;
    }

    return lines;
  }

  public final void setLetterSpacing(int spacing)
  {
    letterSpacing = spacing;
  }
}
