/*
 * Clipped drawing helpers for a MIDP canvas, plus text wrapping and measuring that use the font
 * held by the GameScreen2 singleton. drawImageRegion copies one rectangle of an image by narrowing
 * the clip and restoring it afterwards. drawTiledBorder builds a framed panel from nine AssetBank
 * cells. wrapText and findLineBreak split text into lines that fit a pixel width, and
 * measureWidth, getLineHeight and drawAligned position single lines by anchor.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GraphicsUtil {
   private GraphicsUtil() {
   }

   /**
    * Does nothing, and leaves the clip untouched, when the destination rectangle misses the
    * current clip; otherwise the clip is narrowed to the overlap, the drawing is done, and the
    * caller's clip is put back.
    */
   public static final void drawImageRegion(Graphics canvas, Image image, int dstX, int dstY, int srcX, int srcY, int width, int height, int mode) {
      int clipX = canvas.getClipX();
      int clipY = canvas.getClipY();
      int clipW = canvas.getClipWidth();
      int clipH = canvas.getClipHeight();
      // Intersection of the destination rectangle with the clip; the next lines trim the
      // rectangle's left, top, right and bottom to the clip edges.
      if (dstX + width > clipX && dstX < clipX + clipW && dstY + height > clipY && dstY < clipY + clipH) {
         int drawX = dstX;
         int drawY = dstY;
         if (dstX < clipX) {
            drawX = clipX;
         }

         if (dstY < clipY) {
            drawY = clipY;
         }

         int drawW = dstX + width - drawX;
         int drawH = dstY + height - drawY;
         if (drawX + drawW > clipX + clipW) {
            drawW = clipX + clipW - drawX;
         }

         if (drawY + drawH > clipY + clipH) {
            drawH = clipY + clipH - drawY;
         }

         canvas.setClip(drawX, drawY, drawW, drawH);
         if (mode == Sprite.TRANS_NONE) {
            // The whole image is shifted so the source region lands on the destination and the
            // clip cuts off the rest, e.g. dst (10,10), src (32,0), 16x16 draws the image at
            // (-22,10) inside a 16x16 clip.
            canvas.drawImage(image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
         } else {
            switch(mode) {
            // Only these two transforms go through drawRegion; any other mode draws nothing before
            // the clip is restored.
            case Sprite.TRANS_MIRROR_ROT180:
               canvas.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, dstX, dstY, Graphics.TOP | Graphics.LEFT);
               break;
            case Sprite.TRANS_MIRROR:
               canvas.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT180, dstX, dstY, Graphics.TOP | Graphics.LEFT);
            }
         }

         canvas.setClip(clipX, clipY, clipW, clipH);
      }
   }

   /**
    * Tiles cell 4 along the top edge, 5 along the bottom, 6 down the left, 7 down the right and 8
    * across the interior, then puts cells 0 to 3 in the four corners; each loop is clipped so a
    * last partial tile cannot spill into a corner or past the area.
    */
   public static void drawTiledBorder(Graphics canvas, int offsetX, int offsetY, int areaWidth, int areaHeight,
		 int imageId, int cellW, int cellH) {
	 int i;
     canvas.setClip(offsetX + cellW, offsetY, areaWidth - cellW * 2, cellH);
	 for (i = cellW; i < areaWidth - cellW; i += cellW) {
        AssetBank.getInstance().drawCell(canvas, imageId, 4, 0, offsetX + i, offsetY);
     }

     canvas.setClip(offsetX + cellW, offsetY + areaHeight - cellH, areaWidth - cellW * 2, cellH);
     for (i = cellW; i < areaWidth - cellW; i += cellW) {
        AssetBank.getInstance().drawCell(canvas, imageId, 5, 0, offsetX + i, offsetY + areaHeight - cellH);
     }

	 int j;
     canvas.setClip(offsetX, offsetY + cellH, cellW, areaHeight - cellH * 2);
	 for (j = cellH; j < areaHeight - cellH; j += cellH) {
        AssetBank.getInstance().drawCell(canvas, imageId, 6, 0, offsetX, offsetY + j);
     }

     canvas.setClip(offsetX + areaWidth - cellW, offsetY + cellH, cellW, areaHeight - cellH * 2);
     for (j = cellH; j < areaHeight - cellH; j += cellH) {
        AssetBank.getInstance().drawCell(canvas, imageId, 7, 0, offsetX + areaWidth - cellW, offsetY + j);
     }

     canvas.setClip(offsetX + cellW, offsetY + cellH, areaWidth - cellW * 2, areaHeight - cellH * 2);
     for (i = cellW; i < areaWidth - cellW; i += cellW) {
        for (j = cellH; j < areaHeight - cellH; j += cellH) {
           AssetBank.getInstance().drawCell(canvas, imageId, 8, 0, offsetX + i, offsetY + j);
        }
     }

     // The clip is reset to the full GameScreen2 size rather than the caller's clip, so the
     // corners are drawn unclipped.
     canvas.setClip(0, 0, GameScreen2.getInstance().width, GameScreen2.getInstance().height);
     AssetBank.getInstance().drawCell(canvas, imageId, 0, 0, offsetX, offsetY);
     AssetBank.getInstance().drawCell(canvas, imageId, 1, 0, offsetX + areaWidth - cellW, offsetY);
     AssetBank.getInstance().drawCell(canvas, imageId, 2, 0, offsetX, offsetY + areaHeight - cellH);
     AssetBank.getInstance().drawCell(canvas, imageId, 3, 0, offsetX + areaWidth - cellW, offsetY + areaHeight - cellH);
   }

   // A '/' in the text forces a line break
   public static final String[] wrapText(String text, int maxWidth, int alignment) {
      // Lines are gathered in a Vector because their count is only known after the scan, then
      // copied into an array.
      Vector lines = new Vector();
      int textStart = 0;

      while(textStart < text.length()) {
         int nextBreak;
         // Skips spaces at the start of a line; a '/' directly after a skipped space is consumed
         // too, so it does not produce an empty line.
         for(nextBreak = textStart; nextBreak < text.length() && text.charAt(nextBreak) == ' '; textStart = nextBreak) {
            ++nextBreak;
            if (nextBreak < text.length() && text.charAt(nextBreak) == '/') {
               ++nextBreak;
            }
         }

         // textStart becomes the end of this line; a '/' found there is consumed so the next line
         // starts after it.
         textStart = findLineBreak(text, nextBreak, maxWidth);
         lines.addElement(text.substring(nextBreak, textStart));
         if (textStart < text.length() && text.charAt(textStart) == '/') {
            ++textStart;
         }
      }

      String[] lineArray = new String[lines.size()];

      for(int i = 0; i < lineArray.length; ++i) {
         lineArray[i] = (String)lines.elementAt(i);
      }

      return lineArray;
   }

   /**
    * Returns the end index of the longest run from pos that fits width, but never past the next
    * '/' or the end of the text.
    */
   private static int findLineBreak(String text, int pos, int width) {
      Font f = GameScreen2.getInstance().font;
      int slashPos = text.indexOf('/', pos);

      int lastFit;
      // Starts from a guess of width divided by the width of one reference glyph, plus one, e.g.
      // width 100 and a 12-pixel glyph start at pos + 9, then grows one character at a time while
      // the substring is still narrower than width.
      for(lastFit = pos + (width / f.stringWidth("\u4e2d") + 1); lastFit <= text.length() && f.substringWidth(text, pos, lastFit - pos) < width; ++lastFit) {
      }

      // The scan stops one character past the last width that fit, or one past the text end, so it
      // is stepped back by one.
      --lastFit;
      // A '/' before the fitting end forces the break there; otherwise an end past the text is
      // clamped to its length.
      if (slashPos != -1 && slashPos < lastFit) {
         lastFit = slashPos;
      } else if (text.length() < lastFit) {
         lastFit = text.length();
      }

      return lastFit;
   }

   public static int measureWidth(String text) {
      // Null or the "" literal measures 0 instead of calling the font.
      return text != null && text != "" ? GameScreen2.getInstance().font.stringWidth(text) : 0;
   }

   public static int getLineHeight() {
      return GameScreen2.getInstance().fontHeight;
   }

   /**
    * Turns the anchor into a top-left position by hand, shifting x by the full or half text width
    * and y by the full or half line height, then always draws with TOP | LEFT.
    */
   public static void drawAligned(Graphics canvas, String text, int x, int y, int anchor, int alignment) {
      switch(anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
      case Graphics.HCENTER:
         x -= measureWidth(text) / 2;
         break;
      case Graphics.RIGHT:
         x -= measureWidth(text);
         break;
      default:
         break;
      }

      switch(anchor & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM)) {
      case Graphics.VCENTER:
         y -= getLineHeight() / 2;
         break;
      case Graphics.BOTTOM:
         y -= getLineHeight();
      }

      canvas.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
