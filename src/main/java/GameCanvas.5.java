/*
 * Draws the game's menu screens and text onto a shared static Graphics, and tracks a flag byte
 * that records results. Text is stored as UTF-8 byte arrays in textData and decoded before
 * drawing. drawText draws it in one of three fonts with an optional outline; when isAscii accepts
 * the string, drawWrappedText instead lays out characters one by one in the small font. The menu
 * drawers share static animation players and the scratch fields workIndex, workValue and
 * previewIndex, so a value left by one call is read in the next frame. The fonts, graphics,
 * textData and animation players must be set before any draw method runs.
 */
import com.alcatelonetouchx.CanvasPlus;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends CanvasPlus
  implements Runnable
{
  public static boolean startupFlag = false;
  public static int[] indexOrder = {0, 2, 1, 3, 5, 4, 7, 6};
  public static InputStream resourceStream;
  public static byte[][] textData;
  public static byte[][] extraTables;
  public static int storedIndex;
  public static boolean loadedFlag = false;
  public static Image backgroundImage = null;
  public static Image[] images = null;
  public static Graphics graphics = null;
  public static int frameCounter = 0;
  public static int menuTick = 0;
  public static int menuTransition = 0;
  public long lastHoldStamp = 0L;
  public static Object syncObject = null;
  public static boolean menuActive = true;
  public static String header;
  public static AnimLoader[] buttons = new AnimLoader[2];
  public static AnimLoader defaultSlot = new AnimLoader();
  public static AnimPlayer bulletAnim = new AnimPlayer();
  public static AnimPlayer effectAnim = new AnimPlayer();
  public static AnimPlayer panelAnim = new AnimPlayer();
  public static int[] actorState = new int[2];
  public static int[] actorAux = new int[2];
  public static boolean actionPending = false;
  public int[] slotOwners = new int[4];
  public static int gameState = 0;
  public int finishMode = -1;
  public static int levelIndex = 0;
  public int selectedIndex = 0;
  public int cursorRow = 0;
  public static byte[] dataBuffer = new byte[20480];
  public static boolean pauseFlag = false;
  public static boolean thirdOption = false;
  public static int pendingChoice = -1;
  public static int pendingTarget = -1;
  public static int[] choiceValues = new int[2];
  /**
   * Bit flags. Bits 0x1 and 0x2 start set. handleDirectionInput moves them into 0x4 and 0x8 and
   * records 0x20 and 0x40. drawMainMenu reads 0x1, 0x4 and 0x8.
   */
  public byte flags = 3;
  /**
   * Grid geometry is recomputed every frame by both option menus. tileWidth and levelIndex2 hold
   * one panel tile's width and height.
   */
  public static int tileWidth = 0;
  public static int levelIndex2 = 0;
  public static int gridX = 0;
  public static int gridY = 0;
  public static int gridSize = 0;
  /**
   * Both option menus use this as the highlighted row. The arrow moves 19 px per row.
   */
  public static int idleTimer = 0;
  public static boolean busyFlag = false;
  public static int defaultCount = 5;
  public static boolean skipRequested = false;
  public static byte[][] stageTable;
  public static AnimPlayer[] cornerAnims;
  public static boolean initDone;
  public static int bgX;
  public static int bgY;
  public static boolean autoFight;
  public static boolean autoSkip;
  public static Font boldFont;
  public static Font mediumFont;
  public static Font largeFont;
  public static Font smallFont;
  public int hoverPosition = 0;
  /**
   * Counts drawMainMenu calls. The test value mod 4 below 2 gives a two-on, two-off blink.
   */
  public static long blinkTicks;
  public static int unlockMask;
  /**
   * Scratch values shared by the drawing methods. workValue also carries into the next
   * drawMainMenu call, where the blink test reads it before it is reassigned.
   */
  public int workIndex;
  public int workValue;
  public int workStage;
  public int previewIndex;
  /**
   * Selects layout variants. 9 and 10 change the main menu, 66 turns on outlined text, and 6, 7,
   * 13 and 59 pick the dialog title.
   */
  public static byte screenId;
  /**
   * Set true only around the left-hand drawArrow calls of the option menus and cleared right
   * after.
   */
  public boolean arrowMirrored;
  
  /**
   * Returns one more than the number of newlines. An empty string counts as one line, and a
   * trailing newline adds an empty last line.
   */
  public static final int countLines(String text) {
    int count = 1;
    int len = text.length();
    for (int i = 0; i < len; i++)
    {
      char c = text.charAt(i);
      if (c != '\n') {
        continue;
      }
      count++;
    }
    return count;
  }
  
  /**
   * Selects the font by type: 0 bold, 1 medium, 2 large, anything else the platform default. The
   * isAscii result is discarded here.
   */
  public static final int measureText(String text, int type) {
    isAscii(text);
    Font f = null;
	
	switch (type) {
		case 0: {
			f = boldFont;
			break;
		}
		case 1: {
			f = mediumFont;
			break;
		}
		case 2: {
			f = largeFont;
			break;
		}
		default: {
			f = Font.getDefaultFont();
			break;
		}
	}
	
    return f.stringWidth(text);
  }

  public static final int textWidth(byte[] data, int type) {
    return textWidthWithFont(data, data.length, type);
  }

  /**
   * Decodes the first len bytes as UTF-8. If decoding throws, the width of the literal "Error" is
   * measured instead, so callers always get a number.
   */
  public static final int textWidthWithFont(byte[] data, int len, int type) {
    String s = "Error";
    try
    {
      s = new String(data, 0, len, "UTF-8");
    }
    catch (Exception ex) {}
    return measureText(s, type);
  }

  /**
   * Strings accepted by isAscii go to the per-character small-font path, which ignores type. All
   * other strings are drawn line by line in the font and colours chosen by type.
   */
  public static final void drawText(String s, int type, int dstX, int dstY, int anchor) {
    if (isAscii(s)) {
      drawWrappedText(s.getBytes(), s.getBytes().length, type, dstX, dstY, anchor);
      return;
    }

    int currentY = dstY + 2;
    
    // Despite the names, borderColor is the glyph colour drawn last, and bgColor is the outline
    // colour drawn underneath it.
    int borderColor = 16766478;
    int bgColor = 10354688;
    Font f = null;
	
	switch (type) {
		case 0: {
			borderColor = 16766478;
			bgColor = 10354688;
			f = boldFont;
			break;
		}
		case 1: {
			borderColor = 16777215;
			bgColor = 4325631;
			f = mediumFont;
			break;
		}
		case 2: {
			borderColor = 16766478;
			bgColor = 10354688;
			f = largeFont;
			break;
		}
		default: {
			borderColor = 16777215;
			bgColor = 16777215;
			f = Font.getDefaultFont();
			break;
		}
	}
	
    int lines = countLines(s);
    
    int lineHeight = f.getHeight();
    // Each line is drawn separately, and drawString rejects VCENTER, so block anchors become TOP.
    // A centred block moves up by half its height, and a BOTTOM one by its full height. Example: 3
    // lines of 12 px with VCENTER start 18 px above dstY + 2.
    if ((anchor & 0x2) != 0)
    {
      currentY -= lines * lineHeight / 2;
      anchor = anchor & 0xFFFFFFFD | 0x10;
    }
    else if ((anchor & 0x20) != 0)
    {
      currentY -= lines * lineHeight;
      anchor = anchor & 0xFFFFFFDF | 0x10;
    }
    graphics.setFont(f);
    int start = 0;
    int newline = 0;
    int slen = s.length();
    // The do-while always runs once, so an empty string draws one empty line. A trailing newline
    // ends the loop without an extra line, even though countLines counted one.
    do
    {
      // The last line has no newline, so it ends at the string length.
      if ((newline = s.indexOf('\n', start)) == -1) {
        newline = s.length();
      }
      graphics.setColor(bgColor);
      // Outline the line by drawing it shifted in all eight directions
      if (screenId == 66) {
          {
            graphics.drawString(s.substring(start, newline), dstX - 1, currentY, anchor);
          
            graphics.drawString(s.substring(start, newline), dstX, currentY - 1, anchor);
            graphics.drawString(s.substring(start, newline), dstX + 1, currentY, anchor);
            graphics.drawString(s.substring(start, newline), dstX, currentY + 1, anchor);
            graphics.drawString(s.substring(start, newline), dstX - 1, currentY - 1, anchor);
            graphics.drawString(s.substring(start, newline), dstX - 1, currentY + 1, anchor);
            graphics.drawString(s.substring(start, newline), dstX + 1, currentY - 1, anchor);
            graphics.drawString(s.substring(start, newline), dstX + 1, currentY + 1, anchor);
          }
      }
      
      graphics.setColor(borderColor);
      graphics.drawString(s.substring(start, newline), dstX, currentY, anchor);
      
      start = newline + 1;
      currentY += f.getHeight();
    } while (start < slen);
  }
  
  /**
   * On a decoding failure the exception's text is returned in place of the content, so callers
   * never see an exception.
   */
  public static final String decodeUtf8(byte[] data, int len) {
    try {
      return new String(data, 0, len, "UTF-8");
    } catch (Exception ex) {
      return ex.toString();
    }
  }
  
  public static final String toText(byte[] data) {
    return decodeUtf8(data, data.length);
  }
  
  public static final void drawBytesText(byte[] data, int type, int dstX, int dstY, int anchor) {
    drawStyledText(data, data.length, type, dstX, dstY, anchor);
  }
  
  /**
   * Falls back to drawing the literal "Error" when decoding fails.
   */
  public static final void drawStyledText(byte[] data, int len, int type, int dstX, int dstY, int anchor) {
    String s = "Error";
    try {
      s = new String(data, 0, len, "UTF-8");
    } catch (Exception ex) {}
    drawText(s, type, dstX, dstY, anchor);
  }
  
  // The type argument is not used; this path always draws with the small font, one character at a time.
  public static final void drawWrappedText(byte[] data, int len, int type, int dstX, int dstY, int anchor) {
    graphics.setFont(smallFont);
    graphics.setColor(16777215);
    // Despite its name, lineWidth accumulates block height: 20 px plus 20 per newline. totalWidth
    // sums only the characters before the first newline, while lineWidth is still 20.
    int lineWidth = 20;
    int totalWidth = 0;
    int currentX = dstX;
    int currentY = dstY;
    try
    {
      String s = new String(data, 0, len, "UTF-8");
      for (int i = 0; i < s.length(); i++)
      {
        char c = s.charAt(i);
        if (c == '\n')
        {
          lineWidth += 20;
        }
        else if (lineWidth == 20)
        {
          totalWidth += smallFont.charWidth(c);
        }
      }
        
      // For the first line, RIGHT shifts left by the width minus one and HCENTER by half the
      // width. The vertical shift uses the whole block height. Example: "AB\nC" is 40 px tall, so
      // VCENTER starts it 20 px higher.
      if ((anchor & 0x8) != 0) {
        currentX -= (totalWidth - 1);
      } else if ((anchor & 0x1) != 0) {
        currentX -= (totalWidth >> 1);
      }
      if ((anchor & 0x20) != 0) {
        currentY -= lineWidth;
      } else if ((anchor & 0x2) != 0) {
        currentY -= (lineWidth >> 1);
      }
        	
      for (int i = 0; i < s.length(); i++)
      {
        char c = s.charAt(i);
          
        // Spaces only advance the pen, by their small-font width.
        if (c == ' ')
        {
          currentX += smallFont.charWidth(c);
        }
        else if (c == '\n')
        {
          // Each newline returns the pen to dstX. The next line's width, measured up to the
          // following newline, then reapplies the horizontal anchor, so every line is aligned on
          // its own.
          currentX = dstX;
          int newlineLen = 0;
          for (int j = i + 1; j < s.length(); j++)
          {
            char next = s.charAt(j);
            if (next == '\n')
            {
              break;
            }
            newlineLen += smallFont.charWidth(next);
          }
          if ((anchor & 0x8) != 0) {
            currentX -= (newlineLen - 1);
          } else if ((anchor & 0x1) != 0) {
            currentX -= (newlineLen >> 1);
          }
          currentY += 20;
        }
        else
        {
          // An anchor of 0 is treated by drawChar as TOP|LEFT.
          graphics.drawChar(c, currentX, currentY, 0);
          currentX += smallFont.charWidth(c);
        }
      }
    } catch (Exception ex) {}
  }
  
  /**
   * Draws byte text in font type 1.
   */
  public static final void drawTextDefault(byte[] data, int dstX, int dstY, int anchor) {
    drawBytesText(data, 1, dstX, dstY, anchor);
  }
  
  /**
   * Draws one frame of the main menu and advances its blink and preview cycles. Item 3 gets
   * palette 3 when flags bit 0x1 is set. Palette 2 overrides it when gameState is 1, the item's
   * unlockMask bit is set and screenId is not 9.
   */
  public final void drawMainMenu()
  {
    graphics.setClip(0, 0, 176, 220);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 220);
    graphics.setClip(0, 0, 176, 220);
    // Anchor 3 is HCENTER|VCENTER. All later drawing is clipped to the band from y 20 to 184.
    drawBytesText(textData[36], 0, 88, 10, 3);
    graphics.setClip(0, 20, 176, 164);
    graphics.drawImage(backgroundImage, bgX, bgY, 20);
    graphics.setColor(6425600);
    graphics.fillRect(0, 125, 176, 35);
    bulletAnim.setAnimation(7);
    workIndex = 0;
    while (workIndex < 5)
    {
      if ((workIndex == 3) && ((flags & 0x1) != 0))
      {
        bulletAnim.palette = 3;
      }
      else
      {
        bulletAnim.palette = 0;
      }
      if ((gameState == 1) && ((unlockMask & 1 << workIndex) != 0) && (screenId != 9))
      {
        bulletAnim.palette = 2;
      }
      bulletAnim.setFrame(workIndex);
      bulletAnim.draw(88, 0, false);
      workIndex++;
    }
    bulletAnim.palette = 0;
    bulletAnim.setAnimation(5);
    bulletAnim.draw(88, 220, false);
    // On screen 9 this frame follows selectedIndex and shows in two frames out of four. Elsewhere
    // it shows actorState[0] steadily.
    workIndex = screenId == 9 ? selectedIndex : actorState[0];
    bulletAnim.setAnimation(8);
    bulletAnim.setFrame(workIndex);
    blinkTicks += 1L;
    if ((blinkTicks % 4L < 2L) || (screenId != 9)) {
      bulletAnim.draw(88, 0, false);
    }
    workIndex = gameState == 4 ? 9 : 10;
    bulletAnim.setAnimation(workIndex);
    workIndex = screenId == 9 ? 0 : selectedIndex;
    bulletAnim.setFrame(workIndex);
    // Hidden only in the blink's off phase, when screenId is 10, gameState is 1 or 5, and
    // workValue is at most 1. workValue still holds last frame's preview at this point.
    if ((blinkTicks % 4L < 2L) || (screenId != 10) || (workValue > 1) || ((gameState != 5) && (gameState != 1))) {
      bulletAnim.draw(88, 0, false);
    }
    // These are the bits handleDirectionInput sets, each shown as one frame of animation 11.
    if (menuActive)
    {
      if ((flags & 0x4) != 0)
      {
        bulletAnim.setAnimation(11);
        bulletAnim.setFrame(0);
        bulletAnim.draw(88, 0, false);
      }
      if ((flags & 0x8) != 0)
      {
        bulletAnim.setAnimation(11);
        bulletAnim.setFrame(1);
        bulletAnim.draw(88, 0, false);
      }
    }
    // Index 4 cycles the preview through the entries, skipping locked ones
    if (selectedIndex != 4)
    {
      previewIndex = selectedIndex;
    }
    else if (menuActive)
    {
      previewIndex = previewIndex == 3 ? 0 : previewIndex + 1;
      if ((previewIndex == 4) && ((flags & 0x1) != 0)) {
        previewIndex = 0;
      }
      if ((gameState == 1) && (unlockMask != 0))
      {
        workIndex = 0;
        // The workIndex counter bounds the search to four steps, so the loop stops even when every
        // bit is set.
        while ((workIndex < 4) && (((unlockMask & 1 << previewIndex) != 0 && (screenId != 9)) || ((previewIndex == 4) && ((flags & 0x1) != 0))))
        {
          previewIndex = (previewIndex + 1) % 4;
          workIndex++;
        }
      }
    }
    // Animation 6 is drawn twice at the same spot: first as is, then with unmirrored false for the
    // second frame. unmirrored is restored to true afterwards because the player is shared.
    bulletAnim.setAnimation(6);
    workIndex = screenId == 9 ? previewIndex : actorState[0];
    bulletAnim.setFrame(workIndex);
    bulletAnim.draw(88, 207, false);
    workValue = screenId == 9 ? 0 : previewIndex;
    bulletAnim.unmirrored = false;
    bulletAnim.setFrame(workValue);
    bulletAnim.draw(88, 207, false);
    bulletAnim.unmirrored = true;
    
    // Labels come from textData entries 37 onward, indexed by the two frames just drawn. Anchor 36
    // is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which puts them at opposite edges.
    drawText(toText(textData[37 + workIndex]).toUpperCase(), 0, 10, 119, 36);
    drawText(toText(textData[37 + workValue]).toUpperCase(), 0, 166, 119, 40);
    
    graphics.setClip(0, 20, 176, 164);
    cornerAnims[0].unmirrored = true;
    cornerAnims[0].draw(154, 105, false);
    drawSelector(20, 77);
  }
  
  /**
   * Clears the screen and draws the title chosen by screenId; other screens get no title. Draws
   * the background and corner animation in the y 20–184 band, then blacks out y 184–204 with a
   * full-screen clip.
   */
  public final void drawDialog()
  {
    graphics.setClip(0, 0, 176, 220);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 220);
    switch (screenId)
    {
    case 7: 
      drawText(header, 0, 88, 1, 17);
      break;
    case 59: 
      drawText(header, 0, 88, 1, 17);
      break;
    case 6: 
      drawBytesText(textData[153], 0, 88, 1, 17);
      break;
    case 13: 
      drawBytesText(textData[11], 0, 88, 1, 17);
    }
    graphics.setClip(0, 20, 176, 164);
    
    graphics.drawImage(backgroundImage, bgX, bgY, 20);
    
    cornerAnims[0].unmirrored = true;
    cornerAnims[0].draw(154, 105, false);
    graphics.setClip(0, 0, 176, 220);
    graphics.setColor(0);
    graphics.fillRect(0, 184, 176, 20);
  }
  
  /**
   * Shows five consecutive textData entries, starting at hoverPosition + 1, one every 20 px from y
   * 64. textData must hold entries through hoverPosition + 5.
   */
  public final void drawListMenu()
  {
    drawDialog();
    graphics.setClip(0, 48, 176, 116);
    menuTick += 1;
    for (int i = 0; i < 5; i++)
    {
      int stringId = hoverPosition + i + 1;
      int w = textWidth(textData[stringId], 1);
      // cursorRow is absolute, so the scroll offset is subtracted before comparing. If the cursor
      // is outside the window, no bullets are drawn.
      if (i == cursorRow - hoverPosition)
      {
        bulletAnim.setAnimation(4);
        // Frame 0 shows for 2 of every 5 frameCounter values and frame 1 for the other 3.
        bulletAnim.setFrame(frameCounter % 5 < 2 ? 0 : 1);
        bulletAnim.unmirrored = true;
        // Bullets sit about 25 px beyond the text on each side. Example: with w = 60, the left one
        // is at (176-60-50)/2 = 33 and the right one at (176+60+54)/2 = 145.
        bulletAnim.draw((176 - w - 50) / 2, 64 + i * 20 - 6, false);
        bulletAnim.unmirrored = false;
        bulletAnim.setFrame(frameCounter % 5 < 2 ? 0 : 1);
        bulletAnim.draw((176 + w + 54) / 2, 64 + i * 20 - 6, false);
        bulletAnim.unmirrored = true;
      }
      drawTextDefault(textData[stringId], 88, 64 + i * 20, 3);
    }
  }
  
  public final void drawInGameMenu()
  {
    updateRound();
    // Shift binds looser than subtraction, so this is 2 + (2 << (3 - t)) with t clamped at 0. t =
    // 3 gives 4 tiles per side, 2 gives 6, 1 gives 10 and 0 gives 18.
    gridSize = 2 + (2 << 3 - (menuTransition < 0 ? 0 : menuTransition));
    panelAnim.setAnimation(7);
    panelAnim.loadFrame(0);
    tileWidth = panelAnim.frameWidth;
    levelIndex2 = panelAnim.frameHeight;
    // The grid is centred on 176 px horizontally, and vertically in the 164 px band below a 29 px
    // offset.
    gridX = (176 - gridSize * tileWidth) / 2;
    gridY = (164 - gridSize * levelIndex2) / 2 + 29 + 0;
    graphics.setClip(0, 0, 176, 220);
    for (int i = 0; i < gridSize; i++) {
      for (int j = 0; j < gridSize; j++) {
        panelAnim.draw(gridX + j * tileWidth, gridY + i * levelIndex2, false);
      }
    }
    // While the panel is still opening, only the tiles are drawn.
    if (menuTransition > 0) {
      return;
    }
    drawTextDefault(textData[143], 44, 45, 20);
    drawTextDefault(textData[144], 44, 64, 20);
    
    // Each toggle shows entry 149 when on and 150 when off.
    drawTextDefault(textData[autoSkip ? 149 : 150], 124, 64, 20);
    
    drawTextDefault(textData[145], 44, 83, 20);
    
    drawTextDefault(textData[autoFight ? 149 : 150], 124, 83, 20);
    
    drawTextDefault(textData[146], 44, 102, 20);
    
    drawTextDefault(textData[thirdOption ? 149 : 150], 124, 102, 20);
    drawTextDefault(textData[5], 44, 121, 20);
    drawTextDefault(textData[147], 44, 140, 20);
    drawTextDefault(textData[148], 44, 159, 20);
    graphics.setColor(16777215);
    graphics.drawRect(gridX, gridY, gridSize * tileWidth + 1, gridSize * levelIndex2 + 1);
    // The row arrow's y is 53 + 19 per row, matching the 19 px label spacing.
    drawArrow(35, 53 + idleTimer * 19);
    // Rows 1 to 3 are toggles and get arrows on both sides of their value
    if ((idleTimer <= 3) && (idleTimer >= 1))
    {
      graphics.setColor(16777215);
      arrowMirrored = true;
      
      // The mirrored left arrow sits before the value. Both arrows move 2 px outward in alternate
      // blink phases.
      drawArrow(118 - 2 * (frameCounter % 5 < 2 ? 0 : 1), 53 + idleTimer * 19);
      arrowMirrored = false;
      int a1 = 0;
      switch (idleTimer)
      {
      case 1: 
        a1 = autoSkip ? 149 : 150;
        break;
      case 2: 
        a1 = autoFight ? 149 : 150;
        break;
      case 3: 
        a1 = thirdOption ? 149 : 150;
      }
      try
      {
        // Until here a1 holds a text index; after this it holds the value's pixel width, so the
        // right arrow lands just past the value text that starts at x 124.
        a1 = textWidth(textData[a1], 1);
      }
      catch (Exception ex)
      {
        System.out.println("Exception found using stringWidth when drawing ingame menu : " + ex);
      }
      graphics.setColor(16777215);
      drawArrow(124 + a1 + 2 * (frameCounter % 5 < 2 ? 0 : 1), 53 + idleTimer * 19);
    }
    drawSideBars(true, true);
  }
  
  /**
   * Follows the in-game menu's pattern, but the panel is two tile rows shorter (18 by 16 when
   * fully open). Values are right-aligned at x 147.
   */
  public final void drawTrainingMenu()
  {
    updateRound();
    gridSize = 2 + (2 << 3 - (menuTransition < 0 ? 0 : menuTransition));
    panelAnim.setAnimation(7);
    panelAnim.loadFrame(0);
    tileWidth = panelAnim.frameWidth;
    levelIndex2 = panelAnim.frameHeight;
    
    gridX = (176 - gridSize * tileWidth) / 2;
    gridY = (164 - (gridSize - 2) * levelIndex2) / 2 + 29 + 3;
    for (int i = 0; i < gridSize - 2; i++) {
      for (int j = 0; j < gridSize; j++) {
    	panelAnim.draw(gridX + j * tileWidth, gridY + i * levelIndex2, false);
      }
    }
    if (menuTransition > 0) {
      return;
    }
    // Centred halfway between y 29 and the panel top.
    drawTextDefault(textData[186], 88, (gridY + 29 + 0) / 2, 3);
    drawTextDefault(textData[143], 29, 53, 20);
    
    workIndex = choiceValues[0];
    workValue = choiceValues[1];
    // The second value shown is a stageTable lookup on both choices, not choiceValues[1] itself.
    workStage = stageTable[workIndex][workValue];
    drawTextDefault(textData[157], 29, 72, 20);
    drawTextDefault(textData[159 + workIndex], 147, 72, 24);
    drawTextDefault(textData[158], 29, 91, 20);
    drawTextDefault(textData[163 + workStage], 147, 91, 24);
    drawTextDefault(textData[5], 29, 110, 20);
    drawTextDefault(textData[147], 29, 129, 20);
    drawTextDefault(textData[148], 29, 148, 20);
    graphics.setColor(16777215);
    graphics.drawRect(gridX, gridY, gridSize * tileWidth + 1, (gridSize - 2) * levelIndex2 + 1);
    
    drawArrow(20, 61 + idleTimer * 19);
    // Rows 1 and 2 are choices and get arrows on both sides of their value
    if ((idleTimer <= 2) && (idleTimer >= 1))
    {
      int a1 = 0;
      switch (idleTimer)
      {
      case 1: 
        a1 = 159 + workIndex;
        break;
      case 2: 
        a1 = 163 + workStage;
      }
      try
      {
        // Values are right-aligned, so the left arrow sits a1 px left of x 144 and tracks the
        // value's width. The right arrow stays at x 152.
        a1 = textWidth(textData[a1], 1);
      }
      catch (Exception ex)
      {
        System.out.println("Exception found using stringWidth when drawing training menu : " + ex);
      }
      graphics.setColor(16777215);
      
      arrowMirrored = true;
      
      drawArrow(144 - a1 - 2 * (frameCounter % 5 < 2 ? 0 : 1), 61 + idleTimer * 19);
      arrowMirrored = false;
      graphics.setColor(16777215);
      drawArrow(152 + 2 * (frameCounter % 5 < 2 ? 0 : 1), 61 + idleTimer * 19);
    }
    drawSideBars(true, true);
  }
  
  /**
   * Converts pending bits 0x1 and 0x2 into shown bits 0x4 and 0x8 according to finishMode. Returns
   * 56 for 0x1, 57 for 0x2, 58 for both, or -1, and always calls saveScores.
   */
  public final byte handleDirectionInput() {
    int value1 = -1;
    // Mode 0 can only consume 0x1, and it records 0x40.
    if (finishMode == 0)
    {
      if ((flags & 0x1) != 0) {
        value1 = 56;
      }
      flags = ((byte)(flags | 0x40));
    }
    else if (finishMode == 1)
    {
      // In mode 1, an earlier mode-0 call (0x40) switches the check to 0x2; otherwise 0x1 is
      // checked. 0x20 is recorded either way.
      if ((flags & 0x40) != 0)
      {
        if ((flags & 0x2) != 0) {
          value1 = 57;
        }
      }
      else if ((flags & 0x1) != 0) {
        value1 = 56;
      }
      flags = ((byte)(flags | 0x20));
    }
    else if (finishMode == 2)
    {
      // Mode 2 consumes both bits when both are set, and it clears 0x10.
      if (((flags & 0x1) != 0) && ((flags & 0x2) != 0)) {
        value1 = 58;
      } else if ((flags & 0x1) != 0) {
        value1 = 56;
      } else if ((flags & 0x2) != 0) {
        value1 = 57;
      }
      flags = ((byte)(flags & 0xFFFFFFEF));
    }
    // Example: flags 3 in mode 2 returns 58. Both low bits are cleared and 0x4|0x8 set, leaving
    // 12.
    if (value1 == 58)
    {
      flags = ((byte)(flags & 0xFFFFFFFE));
      flags = ((byte)(flags | 0x4));
      
      flags = ((byte)(flags & 0xFFFFFFFD));
      flags = ((byte)(flags | 0x8));
    }
    else if (value1 == 56)
    {
      flags = ((byte)(flags & 0xFFFFFFFE));
      flags = ((byte)(flags | 0x4));
    }
    else if (value1 == 57)
    {
      flags = ((byte)(flags & 0xFFFFFFFD));
      flags = ((byte)(flags | 0x8));
    }
    saveScores();
    return (byte)value1;
  }
  
  /**
   * Clears the pending per-round choices and finishMode. gameState, flags and the menu positions
   * are left unchanged.
   */
  public final void resetState() {
    actionPending = false;
    busyFlag = false;
    levelIndex = 0;
    pendingTarget = -1;
    pendingChoice = -1;
    skipRequested = false;
    finishMode = -1;
  }
}
