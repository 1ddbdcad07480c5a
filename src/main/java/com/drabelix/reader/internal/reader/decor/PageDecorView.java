/*
 * Draws the reader page's decoration layer, made up of the page background, a header, a footer and
 * a chapter title block. The header shows the title, clock, optional declare label, a loading box
 * and the page number. The footer only computes a progress string, and the title block covers up
 * to two lines. Setters for wallpaper, colour and night mode recolour every shared paint through
 * applyColor and then reset the cached pages, so drawBackground and the decor draw methods pick up
 * the new state on the next paint. The header and footer are built once and handed out by
 * createHeader and createFooter, while createTitle builds a fresh TitleDecor for each page state.
 * The inner decor classes read this view's compact, showDeclare, loadingProgress and context
 * fields, and write progressText, pageIndex and pageCount back into it.
 */
package com.drabelix.reader.internal.reader.decor;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.WindowManager;

import com.lanlemex.util.BitmapUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.PixelUtil;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.json.entity.WallpaperReader;
import com.drabelix.reader.internal.util.ReaderHelper;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.reader.book.ChapterBook;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import sybelix.plus.reader.PageCanvas;
import sybelix.plus.reader.pagination.PageInfo;
import sybelix.plus.reader.pagination.PageLayout;
import sybelix.plus.reader.book.Book;
import sybelix.plus.reader.view.ColorUtil;
import sybelix.plus.reader.view.PageDecor;
import sybelix.plus.reader.view.ReaderView;

/**
 * 阅读页面的页头页脚
 */
public class PageDecorView extends ReaderView {

	protected Context context;
	/**
	 * When true, the header title may run to 100dp from the right edge instead of stopping short
	 * of mid-screen, and the footer produces a percentage instead of a chapters-unread count.
	 */
	private boolean compact;
	private boolean nightMode;
	/**
	 * When true, applyColor tints the declare icon and the header draws the declare icon and label
	 * at its right end, shifting the clock left.
	 */
	public boolean showDeclare;
	/**
	 * Rewritten on every footer draw; it is reset to empty whenever the current value cannot be
	 * computed, so it never keeps text from an earlier page.
	 */
	private String progressText;
	/** 背景样式. 0:默认, 1:图片壁纸, 2:颜色样式, 3:自定义图片, 4:文字与背景颜色 */
	private int backgroundType;
	public HeaderDecor header;
	public FooterDecor footer;
	/**
	 * Day-mode text colour for every background type except 4, which uses schemeColor instead;
	 * nightColor replaces both at night.
	 */
	private int dayColor;
	private int nightColor;
	private int schemeColor;

	/**
	 * Night mode fills the whole page with this colour and ignores any wallpaper.
	 */
	private int nightBgColor;

	/**
	 * Page position last drawn by the header's drawPageNumber.
	 */
	private int pageIndex;
	private int pageCount;
	/**
	 * Returns the text computed during the most recent footer draw.
	 */
	public String getProgressText() {return progressText;
	}

	// 背景
	private Paint bitmapPaint;
	/**
	 * Wallpaper bitmap owned by this view; every background setter recycles it before choosing a
	 * new background.
	 */
	private Bitmap background;
	/**
	 * Solid fill for background types 2 and 4, and also the starting value drawBackground reports
	 * as the page colour.
	 */
	private int bgColor;
	/**
	 * Colour sampled from the wallpaper bitmap, reported as the page background colour whenever
	 * the image is drawn.
	 */
	private int imageBgColor;
	private int resId;
	/**
	 * True while the bitmap is in its loaded orientation; drawBackground flips it as it rotates
	 * the bitmap for landscape and back again.
	 */
	private boolean needsRotate;
	/**
	 * Reused on every draw so painting allocates no rectangles.
	 */
	private Rect srcRect;
	private Rect dstRect;
	// 加载提示
	private String loadingText;
	/**
	 * Baseline position of the loading text, set by updateLoadingPosition.
	 */
	private int titleX;
	private int titleY;
	/**
	 * -1 hides the header's loading box; otherwise it holds a value from 0 to 100.
	 */
	private int loadingProgress;

	public PageDecorView(Context context) {
		super(context);
		this.context = context;

		// context must be assigned before this point because both decor constructors read display
		// metrics through it.
		this.header = new HeaderDecor();
		this.footer = new FooterDecor();

		this.dayColor = Color.parseColor("#000000");
		this.nightColor = Color.parseColor("#454545");

		this.nightBgColor = Color.parseColor("#000000");
		this.nightMode = false;

		this.bitmapPaint = new Paint();
		this.bitmapPaint.setAntiAlias(true);

		this.background = null;
		this.resId = -1;
		this.srcRect = new Rect();
		this.dstRect = new Rect();
		this.loadingText = "加载中...";
		this.loadingProgress = -1;
		this.showDeclare = false;
	}

	public void setLoadingProgress(int value) {
		// Clamps into 0..100, so 150 becomes 100 and -5 becomes 0; once a value is set, the hidden
		// state -1 cannot be restored through this method.
		this.loadingProgress = Math.min(Math.max(value, 0), 100);
	}

	public void setNightMode(boolean b) {
		this.nightMode = b;
		if (!this.nightMode) {
			// Day mode with a colour scheme (type 4) keeps the scheme's text colour; every other
			// day case uses dayColor.
			applyColor(backgroundType == 4 ? schemeColor : dayColor);
		} else {
			applyColor(nightColor);
		}
	}

	/**
	 * Pushes one colour into the body text paint and every header and footer paint, then drops
	 * cached page bitmaps so they redraw with it.
	 */
	public void applyColor(int color) {
		readerView.textStyle.paint.setColor(color);
		header.titlePaint.setColor(color);
		header.paint.setColor(color);
		header.smallPaint.setColor(color);
		footer.textPaint.setColor(color);
		footer.smallPaint.setColor(color);
		footer.paint.setColor(color);

		// 画笔改变时刷新缓存绘图页
		readerView.getPageView().resetPages();

		// The icon is decoded once and then replaced by a copy tinted with the new colour; a
		// failed lookup leaves it null, and the header then skips the declare label.
		if (showDeclare) {
			if (header.declareIcon == null) {
				try {
					int resId = ResourceUtil.getDrawableId(context, "tips_declare");
					header.declareIcon = BitmapFactory.decodeResource(context.getResources(), resId);
				} catch (Exception e) {
				}
			}
			if (header.declareIcon != null) {
				header.declareIcon = ReaderHelper.tintBitmap(header.declareIcon, color);
			}
		}
	}

	public void applyWallpaper(WallpaperReader wallpaper) {
		// Source codes 1 to 4 map to resource, colour, user image and colour scheme; any other
		// code leaves the current background in place.
		if (wallpaper.from == 1) {
			setResourceBackground(wallpaper.resId);
		} else if (wallpaper.from == 2) {
			setColorBackground(wallpaper.colorText);
		} else if (wallpaper.from == 4) {
			setColorScheme(wallpaper.colorText, wallpaper.colorBg);
		} else if (wallpaper.from == 3){
			setImageBackground(wallpaper.path);
		}
	}

	/** 用内置资源图片作背景 */
	public void setResourceBackground(int resId) {
		if (background != null) {
			background.recycle();
			background = null;
		}
		backgroundType = 1;

		this.resId = resId;

		if (this.resId != -1) {
			Resources res = context.getResources();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 stores two bytes per pixel and drops alpha, halving the memory of the
			// default ARGB_8888 format.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			background = BitmapFactory.decodeResource(res, resId, options);
			imageBgColor = ColorUtil.toColor(ColorUtil.sampleColor(background));
			// Marks the freshly decoded bitmap as being in portrait orientation, so landscape
			// drawing knows to rotate it.
			needsRotate = true;
		}

		applyColor(nightMode ? nightColor : dayColor);

		// 背景刷新时刷新缓存中绘制中的页
		readerView.getPageView().resetPages();
	}

	/** 用颜色作背景 */
	public void setColorBackground(int color) {
		if (background != null) {
			background.recycle();
			background = null;
		}
		backgroundType = 2;

		this.bgColor = color;

		applyColor(nightMode ? nightColor : dayColor);

		// 背景刷新时刷新缓存中绘制中的页
		readerView.getPageView().resetPages();
	}

	/** 用颜色作背景 */
	public void setColorScheme(int color, int bg) {
		if (background != null) {
			background.recycle();
			background = null;
		}
		backgroundType = 4;

		this.bgColor = bg;
		this.schemeColor = color;

		// In day mode, type 4 sets the text colour to the chosen colour instead of dayColor.
		applyColor(nightMode ? nightColor : color);

		// 背景刷新时刷新缓存中绘制中的页
		readerView.getPageView().resetPages();
	}

	/** 用图片作背景 */
	public void setImageBackground(String pictureFile) {
		if (background != null) {
			background.recycle();
			background = null;
		}
		backgroundType = 3;
		if (!TextUtils.isEmpty(pictureFile)) {
			background = BitmapUtil.decodeImage(pictureFile);
			imageBgColor = ColorUtil.toColor(ColorUtil.sampleColor(background));
			needsRotate = true;
		}

		applyColor(nightMode ? nightColor : dayColor);

		// 背景刷新时刷新缓存中绘制中的页
		readerView.getPageView().resetPages();
	}

	/** 设置页眉页脚的字体 */
	public void setTypeface(Typeface typeface) {
		// A null typeface falls back to the default normal face; the header's small paint and the
		// body text paint are left unchanged.
		if (typeface == null) {
			typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
		}

		if (header != null) {
			header.titlePaint.setTypeface(typeface);
		}

		if (footer != null) {
			footer.textPaint.setTypeface(typeface);
			footer.smallPaint.setTypeface(typeface);
		}
	}

	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	/** 绘制加载提示 */
	public void drawLoading(PageInfo pageState) {
		TextPaint paint = PageDecor.measurePaint;
		pageCanvas.drawText(loadingText, titleX, titleY, paint);
	}

	@Override
	protected void drawBackground(PageCanvas pc) {
		boolean hasBackground = false;
		Canvas canvas = pc.getCanvas();

		pc.backgroundColor = bgColor;

		// 白天模式
		if (!nightMode) {
			// 图片壁纸
			if (backgroundType == 1 || backgroundType == 3) {
				if (background != null && !background.isRecycled()) {
					// Rotation is done lazily at paint time: in landscape the portrait bitmap is
					// turned 270 degrees once, and back in portrait a further 90 degrees completes
					// the full turn to its loaded orientation.
					if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (needsRotate) {
							background = BitmapUtil.rotate(background, 270);
							needsRotate = false;
						}
					} else {
						if (!needsRotate) {
							background = BitmapUtil.rotate(background, 90);
							needsRotate = true;
						}
					}
					// The whole bitmap is stretched to the full canvas, so its aspect ratio is not
					// kept.
					srcRect.set(0, 0, background.getWidth(), background.getHeight());
					dstRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
					canvas.drawBitmap(background, srcRect, dstRect, bitmapPaint);
					pc.backgroundColor = imageBgColor;
					hasBackground = true;
				}
			}
			// 颜色样式
			else if (backgroundType == 2 || backgroundType == 4) {
				canvas.drawColor(bgColor);
				pc.backgroundColor = bgColor;
				hasBackground = true;
			}

			// Type 0, or an image type whose bitmap is missing or recycled, ends here with a white
			// page.
			if (!hasBackground) {
				canvas.drawColor(Color.WHITE);
				pc.backgroundColor = Color.WHITE;
			}
		}
		// 夜间模式
		else {
			canvas.drawColor(nightBgColor);
			pc.backgroundColor = nightBgColor;
		}
	}

	@Override
	public void onDecorDraw(PageInfo pageState, int pageType) {
		// 绘制加载提示
		if (4 == pageType) {
			drawLoading(pageState);
		}
	}

	@Override
	public void updateLoadingPosition() {
		// Centres the text horizontally; for example a width of 1080 and a text width of 200 give
		// x = 440. The text size stands in for its height, and the result becomes the baseline y.
		int width = getViewWidth();
		int height = getViewHeight();
		TextPaint paint = PageDecor.measurePaint;
		int titleWidth = (int) paint.measureText(loadingText);
		int titleHeight = (int) paint.getTextSize();
		titleX = (width - titleWidth) / 2;
		titleY = (height - titleHeight) / 2;
	}

	@Override
	public PageDecor createHeader() {
		// The same instance is returned every time, so colour and typeface changes made later
		// still reach it.
		return header;
	}

	@Override
	public PageDecor createFooter() {
		return footer;
	}

	@Override
	public PageDecor createTitle(PageInfo pageState) {
		// A new decor is built per call, so its title lines are measured against the view width at
		// that moment.
		return new TitleDecor(pageState);
	}

	// 章节标题
	class TitleDecor implements PageDecor {
		private List<String> lines;
		public TextPaint textPaint;
		private int lineHeight;
		private int descent;
		private int totalHeight;
		private PageInfo pageState;

		public TitleDecor(PageInfo pageState) {
			this.pageState = pageState;
			this.textPaint = new TextPaint();
			this.textPaint.setAntiAlias(true);
			// Line height is (font size index + 4) dip, rounded; for example an index of 14 at
			// density 3 gives 18dp = 54px, which also becomes the text size.
			this.lineHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PreferenceStore.getFontSizeIndex(context) + 4, context.getResources()
					.getDisplayMetrics()) + 0.5f);
			this.textPaint.setTextSize(this.lineHeight);
			this.descent = (int) textPaint.getFontMetrics().descent;
			this.lines = new ArrayList<String>();
			splitTitle();
		}

		/**
		 * Breaks the chapter title to the text width between the margins, keeping at most two
		 * lines; any text beyond the second line is dropped. If breakText fits no character,
		 * splitting stops.
		 */
		private void splitTitle() {
			lines.clear();
			totalHeight = 0;
			Book book = pageState.paginator != null ? pageState.paginator.book : null;
			String title = (book != null) && (book instanceof ChapterBook) ? ((ChapterBook) book).getChapterTitle() : null;
			if (!TextUtils.isEmpty(title)) {
				int width = getViewWidth() - getLeftMargin() - getRightMargin();
				while (title.length() > 0) {
					int count = this.textPaint.breakText(title, true, width, null);
					if (count <= 0) {
						break;
					}
					lines.add(title.substring(0, count));
					if (lines.size() >= 2) {
						break;
					}
					title = title.substring(count);
				}

				// Height is the lines, plus half a line between them, plus one and a half lines of
				// padding; with a line height of 54, two lines give 108 + 27 + 81 = 216 and one
				// line gives 135.
				totalHeight = this.lineHeight * lines.size();
				totalHeight += this.lineHeight * (lines.size() - 1) / 2;
				totalHeight += (this.lineHeight * 3) / 2;
			}
		}

		@Override
		public int getHeight() {
			return totalHeight;
		}

		@Override
		public void draw(PageCanvas pc, PageInfo pageState) {
			if (lines.size() > 0) {
				this.textPaint.setColor(pc.paint.getColor());
				try {
					if (pc.paint.getTypeface() != null) this.textPaint.setTypeface(pc.paint.getTypeface());
				} catch (Exception e) {
				}
				// Starts below the header, adds half a line of gap, then advances one and a half
				// lines per title line, and finally draws a rule inset by the left margin at both
				// ends.
				int y = 0;
				if (createHeader() != null) {
					y = createHeader().getHeight();
				}
				int right = pc.getWidth();
				int left = getLeftMargin();
				y += this.lineHeight / 2;
				for (int i = 0; i < lines.size(); i++) {
					pc.drawText(lines.get(i), getLeftMargin(), y + this.lineHeight - descent, this.textPaint);
					y += (this.lineHeight * 3) / 2;
				}
				pc.getCanvas().drawLine(left, y, right - left, y, this.textPaint);
			}
		}

		@Override
		public String getText() {
			StringBuilder sb = new StringBuilder();
			for (String line : lines) {
				sb.append(line);
			}
			return sb.toString();
		}
	}

	// 顶部页眉
	public class HeaderDecor implements PageDecor {
		private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		private Paint paint;
		public TextPaint titlePaint;
		private int textSize;
		public TextPaint smallPaint;
		private int headerHeight;
		private int descent;
		public Bitmap declareIcon;
		public TextPaint titleColorPaint;
		private Rect boxRect;

		public HeaderDecor() {
			this.paint = new Paint();
			this.paint.setAntiAlias(true);

			this.titlePaint = new TextPaint();
			this.titlePaint.setAntiAlias(true);
			this.textSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics()) + 0.5f);
			this.titlePaint.setTextSize(this.textSize);

			this.smallPaint = new TextPaint();
			this.smallPaint.setAntiAlias(true);
			int textSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()) + 0.5f);
			this.smallPaint.setTextSize(textSize);

			// The header is the title text size with 12dp above and below; at density 3 with 12dp
			// text this gives 36 + 72 = 108px. The text baselines sit at headerHeight - descent -
			// 12dp.
			this.headerHeight = this.textSize + PixelUtil.dpToPx(context, 12) * 2;
			this.descent = (int) titlePaint.getFontMetrics().descent;
			this.declareIcon = null;
			this.titleColorPaint = new TextPaint();
			this.titleColorPaint.setAntiAlias(true);
			this.titleColorPaint.setTextSize(this.textSize);

			this.boxRect = new Rect();
		}

		/**
		 * Drops one character at a time from the end and appends "..." until the left margin plus
		 * the text width fits inside titleRight. If no prefix fits, or the text is already short
		 * enough, the original text is returned.
		 */
		public String ellipsize(String text, int titleRight, int titleWidth) {
			if (getLeftMargin() + titleWidth > titleRight) {
				for (int i = text.length() - 1; i > 0; i--) {
					int tmpWidth = (int) titlePaint.measureText(text.substring(0, i) + "...") + getLeftMargin();
					if (tmpWidth <= titleRight) {
						text = text.substring(0, i) + "...";
						break;
					}
				}
			}
			return text;
		}

		@Override
		public int getHeight() {
			return headerHeight;
		}

		@Override
		public void draw(PageCanvas pc, PageInfo pageState) {

			Book book = pageState.paginator != null ? pageState.paginator.book : null;
			if (book != null) {
				String title = book.getTitle();
				if (book instanceof ChapterBook) {
					title = ((ChapterBook) book).getChapterTitle();
				}

				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

				// Width comes from the display rather than the view.
				int width = wm.getDefaultDisplay().getWidth();

				// 书名或章节名
				int titleWidth = (int) (titlePaint.measureText(title) + 0.5f);
				// The non-compact title stops 40px and one margin short of mid-screen; for example
				// a width of 1080 with a 48px margin gives a limit of 452.
				int titleRight = (width / 2) - 40 - getLeftMargin();

				Canvas canvas = pc.getCanvas();
				titleColorPaint.setColor(titlePaint.getColor());

				// 计算书名或章节名是否太长
				if(!compact) {
					canvas.drawText(ellipsize(title, titleRight, titleWidth), getLeftMargin(), headerHeight - descent - PixelUtil.dpToPx(context, 12), titleColorPaint);
				} else {
					int maxBookTitleWidth = width - getLeftMargin()
							-PixelUtil.dpToPx(context, 100); // 右边留出100dp
					canvas.drawText(ellipsize(title, maxBookTitleWidth, titleWidth), getLeftMargin(), headerHeight - descent - PixelUtil.dpToPx(context, 12), titleColorPaint);
				}
			}

			// 声明
			int declareLeft = 0;
			if (showDeclare) {
				if (declareIcon == null) {
					try {
						int resId = ResourceUtil.getDrawableId(context, "tips_declare");
						declareIcon = BitmapFactory.decodeResource(context.getResources(), resId);
					} catch (Exception e) {
					}
				}
				if (declareIcon != null) {
					// The label is right-aligned at the right margin, and the icon sits 2dp left
					// of it; declareLeft marks the icon's left edge.
					int declareRight = getViewWidth() - getRightMargin();
					String text = "声明";
					int declareWidth = (int) titlePaint.measureText(text);
					pc.drawText(text, declareRight - declareWidth, headerHeight - descent - PixelUtil.dpToPx(context, 12), titlePaint);
					declareLeft = declareRight - (PixelUtil.dpToPx(context, 2) + declareWidth + declareIcon.getWidth());
					int y = headerHeight - textSize - PixelUtil.dpToPx(context, 12) + ((textSize - declareIcon.getHeight()) / 2 - descent / 2);
					pc.drawBitmap(declareIcon, declareLeft, y);
				}
			}

			// 当前时间
			int timeRight;
			// declareLeft stays 0 when no declare icon was drawn, and the clock then ends at the
			// right margin.
			if (declareLeft == 0) {
				timeRight = getViewWidth() - getRightMargin();
			} else {
				timeRight = declareLeft - PixelUtil.dpToPx(context, 6);
			}
			Canvas canvas = pc.getCanvas();
			Date date = Calendar.getInstance().getTime();
			String text = timeFormat.format(date);
			int timeWidth = (int) titlePaint.measureText(text);
			canvas.drawText(text, timeRight - timeWidth, headerHeight - descent - PixelUtil.dpToPx(context, 12), titlePaint);

			// 线条
			canvas.drawLine(0, headerHeight - PixelUtil.dpToPx(context, 3), getViewWidth(), headerHeight - PixelUtil.dpToPx(context, 3), titlePaint);

			// The loading box is 24dp wide and 12dp tall, and its right edge sits 10dp left of the
			// clock text.
			int loadingRight = timeRight - timeWidth;
			int loadingBottom = headerHeight - PixelUtil.dpToPx(context, 12);
			if (loadingProgress != -1) {
				int headerTextHeight = textSize;
				int gap = PixelUtil.dpToPx(context, 1);
				int boxSize = PixelUtil.dpToPx(context, 24);
				int boxTextSize = PixelUtil.dpToPx(context, 12);
				int l = loadingRight - boxTextSize * 2 - PixelUtil.dpToPx(context, 10);
				int t = loadingBottom - PixelUtil.dpToPx(context, 12) - gap;
				int correct = 0; // 中线下移
				// Moves the box down so its bottom lines up with the header text when that text
				// rises higher than the 12dp box.
				if (boxTextSize < headerTextHeight - descent) {
					correct = headerTextHeight - descent - boxTextSize;
				}
				boxRect.set(l, t + correct, l + boxSize, t + correct + boxTextSize);
				int lineWidth = PixelUtil.dpToPx(context, 1);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(lineWidth);
				canvas.drawRect(boxRect, paint);
				int textLeft = l + lineWidth + 1;
				int textTop = t + lineWidth + 1 + correct;

				text = Integer.toString(loadingProgress);
				int progressTextWidth = (int) (smallPaint.measureText(text) + 0.5f);
				int progressTextDescent = (int) smallPaint.getFontMetrics().descent;
				// Centres the number horizontally in the box and roughly centres it vertically,
				// using the small paint's size and descent.
				int progressLeft = l + (boxSize - progressTextWidth) / 2;
				int progressBottom = t + correct + boxTextSize - ((boxTextSize - (int) smallPaint.getTextSize()) / 2 + progressTextDescent / 2);
				canvas.drawText(Integer.toString(loadingProgress), progressLeft, progressBottom, smallPaint);

				// Adds a narrow rectangle, 2.5 stroke widths wide, against the box's right edge.
				l = l + boxSize;
				t = textTop + 1 + PixelUtil.dpToPx(context, 1);
				boxRect.set(l, t, l + lineWidth * 5 / 2, textTop + boxTextSize - (lineWidth + 1) * 2 - 1 - PixelUtil.dpToPx(context, 1));
				canvas.drawRect(boxRect, paint);

				loadingRight = boxRect.left + boxRect.width() + PixelUtil.dpToPx(context, 6);
			}

			// 绘制页码
			drawPageNumber(pc, pageState);
		}

		@Override
		public String getText() {
			return null;
		}

		/**
		 * Draws "第n/total页" centred between the margins on the header baseline; state 5 and
		 * generation 3 are the only cases that proceed.
		 */
		protected void drawPageNumber(PageCanvas pc, PageInfo ps) {
			if (ps.state != 5) return;
			PageLayout layout = ps.paginator.pageCache;
			if (layout.generation != 3) return;
			int total = layout.entries.size();
			int now = 0;
			// For example, a start mark at index 4 of 20 layout entries gives 5/20; an unknown
			// start mark leaves now at 0, and nothing is drawn.
			if (ps.endMark.isAtEnd()) {
				now = total;
			} else if (ps.startMark.isAtStart()) {
				now = 1;
			} else {
				int index = layout.indexOf(ps.startMark);
				if (index >= 0) {
					now = index + 1;
				}
			}
			if (total > 0 && now > 0) {
				pageIndex = now;
				pageCount = total;
				String text = "第" + now + "/" + total + "页";
				LogUtil.e("eeee", "saaaaaaaaa----"+text);
				int textWidth = (int) (titlePaint.measureText(text) + 0.5f);
				int startX = getLeftMargin();
				startX += (getViewWidth() - getLeftMargin() - getRightMargin()) / 2;
				int bottom = getViewHeight() - getHeight();
				startX -= textWidth / 2;
				pc.getCanvas().drawText(text, startX, headerHeight - descent - PixelUtil.dpToPx(context, 12), titlePaint);

			}
		}
	}

	// 底部页脚
	public class FooterDecor implements PageDecor {
		private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		private Paint paint;
		private TextPaint textPaint;
		private int textSize;
		private TextPaint smallPaint;
		private int height;
		private int descent;
		private Rect bounds;

		public FooterDecor() {
			this.paint = new Paint();
			this.paint.setAntiAlias(true);
			this.textPaint = new TextPaint();
			this.textPaint.setAntiAlias(true);
			this.textSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics()) + 0.5f);
			this.textPaint.setTextSize(this.textSize);
			this.smallPaint = new TextPaint();
			this.smallPaint.setAntiAlias(true);
			this.smallPaint.setTextSize((int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()) + 0.5f));

			this.descent = (int) textPaint.getFontMetrics().descent;
			this.height = this.textSize + PixelUtil.dpToPx(context, 12) - descent;
			// The final value is 0, so the footer takes no space at the bottom of the page.
			this.height = PixelUtil.dpToPx(context, 0);
			this.bounds = new Rect();
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public void draw(PageCanvas pc, PageInfo pageState) {
			drawTime(pc, pageState);
			drawProgress(pc, pageState);
		}

		@Override
		public String getText() {
			return null;
		}

		// 页脚时间位置只绘制空文本
		private void drawTime(PageCanvas pc, PageInfo pageState) {
			Canvas canvas = pc.getCanvas();
			int x = getLeftMargin();
			int y = getViewHeight() - getHeight();
			Date date = Calendar.getInstance().getTime();
			timeFormat.format(date);
			canvas.drawText("", x, y + this.textSize - descent, this.textPaint);
		}

		// 阅读进度
		private void drawProgress(PageCanvas pc, PageInfo ps) {
			if (!compact) {
				updateChapterText(pc, ps);
			} else {
				updateProgressText(pc, ps);
			}
		}

		/**
		 * Percentage text, used in compact mode; it stays empty when computeProgress returns -1.
		 */
		private void updateProgressText(PageCanvas pc, PageInfo ps) {
			progressText = "";
			int progress = computeProgress(ps);
			if (-1 == progress) {
				return;
			}
			String text = progress + "%";
			PageDecorView.this.progressText = text;
		}

		/**
		 * Maps the page start into the chapter's offset range. For example, a range of 1000 to
		 * 5000 with the page starting at 2000 gives 1000 * 100 / 4000 = 25. It returns -1 for a
		 * zero-length range, for any other state, or on an exception, which is logged.
		 */
		public int computeProgress(PageInfo ps) {
			int progress = -1;
			try {
				if (ps.state == 5) {
					int size = ps.paginator.endOffset - ps.paginator.startOffset;
					if (size != 0) {
						if (ps.endMark.isAtEnd()){
							// The first and last pages are pinned to 0 and 100 rather than
							// computed, so the last page reads 100 even when it starts before the
							// end.
							progress = 100;
						} else if (ps.startMark.isAtStart()){
							progress = 0;
						} else {
							progress = (int) ((float) ((ps.startMark.text.start - ps.paginator.startOffset) * 100) / size);
							progress = Math.max(progress, 0);
							progress = Math.min(progress, 100);
						}
					}
				}
			} catch (Exception e) {
				LogUtil.x(e);
			}
			return progress;
		}

		/**
		 * Chapters-unread text, used when not compact; it stays empty when countChaptersLeft
		 * returns -1.
		 */
		private void updateChapterText(PageCanvas pc, PageInfo ps) {
			progressText = "";
			int chaptersLeft = countChaptersLeft(ps);
			if (-1 == chaptersLeft) {
				return;
			}
			String text = chaptersLeft + "章未读";
			PageDecorView.this.progressText = text;
		}

		/**
		 * Finds the current chapter id in the chapter list and counts the chapters after it; for
		 * example, index 3 of 10 gives 6. It returns -1 when there is no id, no list, or no match.
		 */
		private int countChaptersLeft(PageInfo ps) {
			Book book = ps.paginator != null ? ps.paginator.book : null;
			String chapterId = (book != null) && (book instanceof ChapterBook) ? ((ChapterBook) book).getChapterId() : null;
			if (!TextUtils.isEmpty(chapterId)) {
				List<BookCatalogItem> chapters = bookSource != null && bookSource instanceof OfflineReader ? ((OfflineReader) bookSource).book.getChapterList() : null;
				if (chapters != null && chapters.size() > 0) {
					for (int i = 0; i < chapters.size(); i++) {
						if (chapterId.equals(chapters.get(i).getChapterId())) {
							return chapters.size() - i - 1;
						}
					}
				}
			}
			return -1;
		}
	}
}
