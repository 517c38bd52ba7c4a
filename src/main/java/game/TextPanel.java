/*
 * Rectangular text panel that wraps a string into lines and shows it either a page at a time or as
 * text that scrolls upward on its own. setText wraps the text, sizes the page and the scrollbar
 * thumb, and calls scroll to set the visible range. scroll moves that range by whole lines and
 * positions the thumb, and draw renders the current page with its scrollbar. update advances the
 * automatic scroll each frame, wrapping back to the bottom, and paint renders at that offset,
 * falling back to the paged drawing when all lines fit. The background is a solid colour or an
 * image pre-rendered once with GraphicsUtil.drawTiledBorder.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPanel {
	public int left;
	public int top;
	public int width;
	public int height;
	private String label;
	private int labelWidth;
	private String[] lines;
	/**
	 * firstLine and lastLine are the half-open range of lines shown by paged drawing; scroll keeps
	 * them within the line array.
	 */
	private int firstLine;
	private int lastLine;
	private int visibleLines;
	public int padding;
	public int titleGap;
	private int lineHeight;
	private int lineGap;
	private int lineAlign;
	private int labelAlign;
	private int bgColor;
	private int bgImageIndex;
	private Image bgImage;
	private int textColor;
	private boolean scrollable;
	public int textAreaHeight;
	private int scrollbarWidth;
	private int scrollbarX;
	/**
	 * Thumb length and offset are in pixels along the track, whose length is textAreaHeight.
	 */
	public int thumbHeight;
	public int thumbOffset;
	/**
	 * Screen y of the first line while auto-scrolling; update lowers it each frame and reset puts
	 * it back at the panel's bottom edge.
	 */
	private int scrollY;
	public int scrollSpeed;
	public boolean scrollEnd;
	/**
	 * Set to 0 by createText and 1 by createWithImage; paintText and update treat mode 2 as a
	 * label-only panel.
	 */
	private byte mode;
	/**
	 * Current x of the label when it scrolls sideways; update moves it left and wraps it to the
	 * right edge.
	 */
	private int labelX;
	public boolean marquee;
	private int innerTop;
	private int innerBottom;


	/**
	 * Defaults: no background image or colour (negative values), white text, scroll speed 2, and
	 * the auto-scroll position at the bottom edge.
	 */
	private TextPanel(int left, int top, int width, int height, boolean scrollable) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.bgImageIndex = -1;
		this.lineAlign = -1;
		this.labelAlign = -1;
		this.label = null;
		this.lines = null;
		this.padding = 0;
		this.titleGap = 0;
		this.bgColor = -1;
		this.textColor = 16777215;
		this.scrollable = scrollable;
		this.scrollSpeed = 2;
		this.mode = 0;
		this.innerTop = 0;
		this.innerBottom = 0;
		this.scrollY = this.top + this.height;
		this.reset();
	}

	public static TextPanel createText(int left, int top, int width, int height, boolean scrollable) {
		TextPanel panel = new TextPanel(left, top, width, height, scrollable);
		panel.mode = 0;
		return panel;
	}

	public static TextPanel createWithImage(int left, int top, int width, int height, int imageIndex) {
		TextPanel panel = new TextPanel(left, top, width, height, false);
		panel.mode = 1;
		// Passing -1 for both sizes makes loadBackground take the tile size from the first cell's
		// bounds.
		panel.loadBackground(imageIndex, -1, -1);
		return panel;
	}

	/**
	 * A negative index leaves the panel without an image; the off-screen image is created once at
	 * panel size and reused if this is called again.
	 */
	private void loadBackground(int imageIndex, int srcWidth, int srcHeight) {
		if (imageIndex < 0) {
			return;
		}

		if (this.bgImage == null) {
			this.bgImage = Image.createImage(this.width, this.height);
		}

		this.bgImageIndex = imageIndex;
		Graphics graphics = this.bgImage.getGraphics();
		if (srcWidth <= 0 || srcHeight <= 0) {
			// Index 2 and 3 of the returned bounds are used as the cell width and height.
			int[] bounds = AssetBank.getInstance().getBounds(imageIndex, 0, 0);
			srcWidth = bounds[2];
			srcHeight = bounds[3];
		}

		GraphicsUtil.drawTiledBorder(graphics, 0, 0, this.width, this.height, this.bgImageIndex, srcWidth, srcHeight);
	}

	/**
	 * Null or empty text clears the lines and returns before the layout fields are updated.
	 */
	public final void setText(String text, int lineGap, int align) {
		this.lineAlign = align;
		this.lineHeight = GraphicsUtil.getLineHeight();
		this.lineGap = lineGap;
		if (text == null || text.length() == 0) {
			this.lines = null;
			return;
		}

		this.scrollbarWidth = this.scrollable ? 10 : 0;
		// Wrapping leaves 4 pixels of margin on each side plus room for the scrollbar, which is 10
		// pixels wide only when the panel is scrollable.
		this.lines = GraphicsUtil.wrapText(text, this.width - 4 - 4 - this.scrollbarWidth, align);
		this.firstLine = 0;
		// E.g. height 100, titleGap 0, padding 5, line height 12 and gap 2 give (100 - 10 - 5 + 2)
		// / 14 = 6 visible lines.
		this.visibleLines = (this.height - this.titleGap - this.padding * 2 - this.padding + this.lineGap)
				/ (this.lineHeight + this.lineGap);
		// Called before textAreaHeight and thumbHeight are recomputed, so the thumb offset it sets
		// is overwritten to 0 below, which matches firstLine 0.
		this.scroll(0);
		this.textAreaHeight = this.height - this.padding * 2 - this.innerTop - this.innerBottom;
		// The thumb is the visible share of the track, e.g. a track of 90 with 6 of 12 lines
		// visible gives 45.
		this.thumbHeight = this.textAreaHeight * this.visibleLines / this.lines.length;
		this.scrollbarX = this.left + this.width - this.scrollbarWidth - 4;
		this.thumbOffset = 0;
	}

	/**
	 * Restarts the automatic scroll from the bottom edge and clears the end flag.
	 */
	public final void reset() {
		this.scrollY = this.top + this.height;
		this.scrollEnd = false;
		this.thumbOffset = 0;
	}

	/**
	 * Runs once per frame; the label marquee moves even when the text is too short to scroll.
	 */
	public final void update() {
		if (this.mode == 2 || this.marquee) {
			if (this.labelX <= this.left - GraphicsUtil.measureWidth(this.label)) {
				this.labelX = this.left + this.width;
				return;
			}

			this.labelX -= this.scrollSpeed;
		}

		// Text that fits the page does not auto-scroll.
		if (this.lines == null || this.visibleLines >= this.lines.length) {
			return;
		}

		// scrollEnd turns true once the whole block has risen above the bottom edge, e.g. top 0,
		// height 100 and 12 lines of 14 pixels at scrollY <= -68.
		if (!this.scrollEnd && this.scrollY <= this.top + this.height - this.lines.length * (this.lineHeight + this.lineGap)) {
			this.scrollEnd = true;
		}

		// With the same numbers and padding 5 the block restarts from the bottom once scrollY <=
		// 10 - 168 = -158, i.e. after the last line has left the top.
		if (this.scrollY <= this.top + 2 * this.padding + this.titleGap - this.lines.length * (this.lineHeight + this.lineGap)) {
			this.reset();
			return;
		}

		this.scrollY -= this.scrollSpeed;
	}

	public final void paint(Graphics graphics, int flags) {
		this.paintText(graphics, flags, 2);
	}

	/**
	 * Draws the lines at the auto-scroll offset inside a clip set to the panel; the caller's clip
	 * is saved and restored around it.
	 */
	private void paintText(Graphics graphics, int flags, int xOffset) {
		if (this.bgImageIndex < 0) {
			if (this.bgColor >= 0) {
				graphics.setColor(this.bgColor);
				graphics.fillRect(this.left, this.top, this.width, this.height);
			}
		} else if (this.bgImage != null) {
			graphics.drawImage(this.bgImage, this.left, this.top, Graphics.TOP | Graphics.LEFT);
		}

		int textY = this.top + this.padding;
		// Label-only mode draws just the clipped label and skips every line.
		if (this.mode == 2) {
			if (this.label != null) {
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				graphics.setClip(this.left, this.top, this.width, this.height);
				GraphicsUtil.drawAligned(graphics, this.label, this.labelX, textY, Graphics.TOP | Graphics.LEFT, this.labelAlign);
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			return;
		}

		// Text that fits without scrolling is drawn statically
		if (this.lines == null || this.visibleLines >= this.lines.length) {
			this.drawLines(graphics, flags, xOffset);
			return;
		}

		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setColor(this.textColor);
		if (this.label != null && !this.marquee) {
			GraphicsUtil.drawAligned(graphics, this.label, this.left + this.width / 2 - this.labelWidth / 2, textY, Graphics.TOP | Graphics.LEFT, this.labelAlign);
		} else if (this.label != null && this.marquee) {
			graphics.setClip(this.left, this.top, this.width, this.height);
			GraphicsUtil.drawAligned(graphics, this.label, this.labelX, textY, Graphics.TOP | Graphics.LEFT, this.labelAlign);
		}

		if (this.lines == null) {
			return;
		}

		graphics.setClip(this.left, this.top, this.width, this.height);
		// scrollY already contains top, so only padding is added.
		int lineY = this.padding + this.scrollY;
		for (int i = 0; i < this.lines.length; lineY += this.lineHeight + this.lineGap) {
			// Lines whose top edge is outside the panel are skipped even if part of them would
			// show; the clip hides the rest.
			if (lineY > this.top && lineY < this.top + this.height) {
				int lineX;
				switch (flags & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
					default:
						lineX = this.left + xOffset;
						break;
					case Graphics.HCENTER:
						lineX = this.left + this.width / 2 - GraphicsUtil.measureWidth(this.lines[i]) / 2;
						break;
					case Graphics.RIGHT:
						lineX = this.left + this.width - GraphicsUtil.measureWidth(this.lines[i]);
						break;
				}

				GraphicsUtil.drawAligned(graphics, this.lines[i], lineX, lineY, Graphics.TOP | Graphics.LEFT, this.lineAlign);
			}

			i++;
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Raises the speed while it is below one line pitch and lowers it while it is above 0; the
	 * check happens before the change, so a large delta can pass either limit.
	 */
	public final void accelerate(int delta) {
		if (delta > 0 ? this.scrollSpeed < this.lineHeight + this.lineGap : this.scrollSpeed > 0) {
			this.scrollSpeed += delta;
		}
	}

	/**
	 * Moves the paged view by deltaLines, clamped so a full page always shows, e.g. 12 lines, 6
	 * visible and scroll(10) give firstLine 6 and lastLine 12.
	 */
	public final void scroll(int deltaLines) {
		int newLastLine;
		// Empty text has no lines, so it is already at its end.
		if (this.lines == null) {
			this.scrollEnd = true;
			return;
		}
		if (this.lines.length > this.visibleLines) {
			this.firstLine += deltaLines;
			if (this.firstLine < 0) {
				this.firstLine = 0;
			} else if (this.firstLine > this.lines.length - this.visibleLines) {
				this.firstLine = this.lines.length - this.visibleLines;
			}

			newLastLine = this.firstLine + this.visibleLines;
		} else {
			newLastLine = this.lines.length;
		}

		this.lastLine = newLastLine;
		// Reaching the last line sets scrollEnd; nothing here clears it, only reset does.
		if (this.lastLine == this.lines.length) {
			this.scrollEnd = true;
		}

		if (this.lines.length > this.visibleLines) {
			// Offset grows with firstLine, e.g. (90 - 45) * 6 / (12 - 6) = 45 places the thumb at
			// the bottom of a 90-pixel track.
			this.thumbOffset = (this.textAreaHeight - this.thumbHeight) * this.firstLine / (this.lines.length - this.visibleLines);
		}
	}

	public final void draw(Graphics graphics, int flags) {
		this.drawLines(graphics, flags, 2);
	}

	/**
	 * Paged drawing: background, centred label, then lines firstLine to lastLine, and a scrollbar
	 * when the text overflows a scrollable panel.
	 */
	private void drawLines(Graphics graphics, int flags, int xOffset) {
		if (this.bgImageIndex < 0) {
			if (this.bgColor >= 0) {
				graphics.setColor(this.bgColor);
				graphics.fillRect(this.left, this.top, this.width, this.height);
			}
		} else if (this.bgImage != null) {
			graphics.drawImage(this.bgImage, this.left, this.top, Graphics.TOP | Graphics.LEFT);
		}

		int lineY = this.top + this.padding;
		graphics.setColor(this.textColor);
		if (this.label != null && !this.marquee) {
			GraphicsUtil.drawAligned(graphics, this.label, this.left + this.width / 2 - this.labelWidth / 2, lineY, Graphics.TOP | Graphics.LEFT, this.labelAlign);
		}

		// Lines start below the title gap and two paddings.
		lineY = this.top + this.titleGap + this.padding * 2;
		if (this.lines == null) {
			return;
		}

		// Vertical anchoring only applies when every line fits, e.g. VCENTER with height 100 and 3
		// lines of 14 gives top + (100 - 42 + 2) / 2 = top + 30.
		if (this.visibleLines >= this.lines.length) {
			switch (flags & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM)) {
				default:
					break;
				case Graphics.VCENTER:
					lineY = this.top + (this.height - this.lines.length * (this.lineHeight + this.lineGap) + this.lineGap) / 2;
					break;
				case Graphics.BOTTOM:
					lineY = this.top + this.height - this.lines.length * (this.lineHeight + this.lineGap) + this.lineGap;
					break;
			}
		}

		for (int i = this.firstLine; i < this.lastLine; lineY += this.lineHeight + this.lineGap) {
			int textX;
			switch (flags & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
				default:
					textX = this.left + xOffset;
					break;
				case Graphics.HCENTER:
					textX = this.left + this.width / 2 - GraphicsUtil.measureWidth(this.lines[i]) / 2;
					break;
				case Graphics.RIGHT:
					textX = this.left + this.width - GraphicsUtil.measureWidth(this.lines[i]);
					break;
			}

			GraphicsUtil.drawAligned(graphics, this.lines[i], textX, lineY, Graphics.TOP | Graphics.LEFT, this.lineAlign);
			i++;
		}

		if (this.lines.length <= this.visibleLines || !this.scrollable) {
			return;
		}

		// Scrollbar track and thumb
		lineY = this.top + this.padding + this.innerTop;
		// The track is grey with dark top and left edges and light right and bottom edges, giving
		// a sunken look.
		graphics.setColor(125, 125, 125);
		graphics.fillRect(this.scrollbarX, lineY, this.scrollbarWidth, this.textAreaHeight);
		graphics.setColor(0, 0, 0);
		graphics.drawLine(this.scrollbarX - 1, lineY - 1, this.scrollbarX - 1, lineY - 1 + this.textAreaHeight + 1);
		graphics.drawLine(this.scrollbarX - 1, lineY - 1, this.scrollbarX - 1 + this.scrollbarWidth + 1, lineY - 1);
		graphics.setColor(255, 255, 255);
		graphics.drawLine(this.scrollbarX - 1 + this.scrollbarWidth + 1, lineY - 1, this.scrollbarX - 1 + this.scrollbarWidth + 1, lineY - 1 + this.textAreaHeight + 1);
		graphics.drawLine(this.scrollbarX - 1 + this.scrollbarWidth + 1, lineY - 1 + this.textAreaHeight + 1, this.scrollbarX, lineY - 1 + this.textAreaHeight + 1);
		// The thumb is light grey with white top and left edges and black right and bottom edges,
		// so it looks raised.
		graphics.setColor(200, 200, 200);
		graphics.fillRect(this.scrollbarX + 1, lineY + this.thumbOffset, this.scrollbarWidth - 2, this.thumbHeight);
		graphics.setColor(255, 255, 255);
		graphics.drawLine(this.scrollbarX + 1, lineY + this.thumbOffset, this.scrollbarX + 1, lineY + this.thumbOffset + this.thumbHeight - 1);
		graphics.drawLine(this.scrollbarX + 1, lineY + this.thumbOffset, this.scrollbarX + 1 + this.scrollbarWidth - 2, lineY + this.thumbOffset);
		graphics.setColor(0, 0, 0);
		graphics.drawLine(this.scrollbarX + this.scrollbarWidth, lineY + this.thumbOffset, this.scrollbarX + this.scrollbarWidth, lineY + this.thumbOffset + this.thumbHeight);
		graphics.drawLine(this.scrollbarX + this.scrollbarWidth, lineY + this.thumbOffset + this.thumbHeight - 1, this.scrollbarX + 1, lineY + this.thumbOffset + this.thumbHeight - 1);
	}
}
