/*
 * Paints a label on a slanted band across a corner of the view. Offsets, colors, size, underline
 * and typeface start from defaults in init, and applyCSSRules may replace them. Each onDraw
 * rebuilds the paint and derives the band angle and sizes. drawCorner then turns the canvas,
 * paints a bordered band and fits the text on one line or two. The text size shrinks down to
 * minTextSize, with an ellipsis if the text still overflows.
 */
package com.garrotor.droid.journalcourier.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSRules;
import com.garrotor.droid.journalcourier.v2.flexibleui.FontHelper;
import com.garrotor.droid.journalcourier.v2.flexibleui.FontStyle;
import com.garrotor.droid.journalcourier.v2.flexibleui.TextDecoration;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssView;
import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewHelper;

import java.util.Arrays;

public class CornerBadgeView extends CssView {
    public final static String 		TAG = "CornerBadgeView";

    private static final int 		DEFAULT_TEXT_COLOR = Color.WHITE;

    private String 					text;
    private int 					badgeColor = Color.RED;
    private int 					textColor = DEFAULT_TEXT_COLOR;

    private Paint 					paint = new Paint();
    private Rect 					bounds = new Rect();
    private Rect 					textRect = new Rect();
    private Rect 					outerRectangle = new Rect();
    private Rect 					innerRectangle = new Rect();
    private Point 					origin = new Point();
    
    /**
     * Pixel offsets that set the slant and the corner. A negative horizontal offset puts the
     * origin at the right edge, and a negative vertical one at the bottom. The defaults are -50
     * and 50 dp.
     */
    private double               	horizontalOffset;
    private double             		verticalOffset;
    private int						lineOffset;
    private float					textSize;
    private int						minTextSize;
    private int						textSpacing;

    private int 					badgeRectHeight;
    private int 					badgeRectWidth;

    private float 					angleDeg;
    private int 					textHeight;
    private float 					heightPadding;

    /**
     * Length of the text band: the span of the two offsets plus three half text heights. textRect
     * takes this width.
     */
    private double 					hip;
	private Typeface defaultTypeface;


	public CornerBadgeView(Context context) {
        super(context);
        init();
    }

    public CornerBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CornerBadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    /**
     * Only the rules that are present override current values. Offsets and font size are given in
     * dp and converted to pixels.
     */
    @Override
    public void applyCSSRules(CSSRules rules) {
    	if(rules != null) {
	    	Point p = rules.getVrvBadge();
	    	if(p != null) {
				horizontalOffset = VerveUtils.pixFromDip(p.x, getContext());
				verticalOffset = VerveUtils.pixFromDip(p.y, getContext());
	    	}
	    	Integer color = rules.getBackgroundColor();
	    	if(color != null) {
	    		badgeColor = color;
	    	}
	    	color = rules.getColor();
	    	if(color != null) {
				textColor = color;
	    	}
	    	Float ts = rules.getFontSize();
	    	if(ts != null) {
				textSize = VerveUtils.pixFromDip(ts.intValue(), getContext());
	    	}
			TextDecoration txtDecor = rules.getTextDecoration();
			if(txtDecor != null) {
				// A decoration value of 8 turns underline on; any other value, or none, turns it
				// off.
				paint.setUnderlineText(txtDecor.getValue() == 8);
			} else {
				paint.setUnderlineText(false);
			}

			Typeface customTypeface = null;
			String customFontName = rules.getFont();
			// A named font loads through the shared FontHelper, which is created once and kept in
			// CssViewHelper. Without a named font, a family name is tried.
			if(!TextUtils.isEmpty(customFontName)) {
				FontHelper fontHelper = CssViewHelper.getFontHelper();
				if (fontHelper == null) {
					fontHelper = new FontHelper();
					CssViewHelper.setFontHelper(fontHelper);
				}

				customTypeface = fontHelper.createFont(customFontName, getContext());
			} else {
				String fontFamily = rules.getFontFamily();
				if (!TextUtils.isEmpty(fontFamily)) {
					customTypeface = Typeface.create(fontFamily, Typeface.NORMAL);
				}
			}
			if(customTypeface != null) {
				paint.setTypeface(customTypeface);
			}

			// The style is applied on top of the custom typeface, or on the default family when
			// there is none.
			FontStyle fontStyle = rules.getFontStyle();
			if(fontStyle != null) {
				Typeface typeface = Typeface.create(customTypeface, fontStyle.getValue());
				paint.setTypeface(typeface);
			}
    	}
    }

    @Override
    public void applyDefaults() {
    	
    }
    
    @Override
    public void storeDefaults() {
    	
    }

    public void setText(String text) {
        this.text = text;
    }

    @SuppressWarnings("unused")
	public void setColor(int color) {
        this.badgeColor = color;
    }

    @SuppressWarnings("unused")
	private void setTextColor(int textColor) {
        this.textColor = textColor;
    }
    
    private void init() {
		horizontalOffset = VerveUtils.pixFromDip(-50, getContext());
		verticalOffset = VerveUtils.pixFromDip(50, getContext());
		lineOffset = VerveUtils.pixFromDip(1, getContext());
		textSize = VerveUtils.pixFromDip(12, getContext());
		textSpacing = VerveUtils.pixFromDip(4, getContext());
		minTextSize = VerveUtils.pixFromDip(8, getContext());
		defaultTypeface = Typeface.create(paint.getTypeface(), Typeface.BOLD);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!TextUtils.isEmpty(text)) {
        	int width = getWidth();
        	int height = getHeight();

            // paint.reset would drop the typeface and underline set by applyCSSRules, so both are
            // saved and restored around it. Bold is the fallback.
            Typeface currentTypeface = paint.getTypeface();
            boolean underline = paint.isUnderlineText();
            paint.reset();
            paint.setColor(badgeColor);
            paint.setTextSize(textSize);
            paint.setTypeface(currentTypeface != null ? currentTypeface : defaultTypeface);
            paint.setUnderlineText(underline);

            /******** Initial calculations ********/
            angleDeg = (float) Math.toDegrees(Math.atan(verticalOffset / horizontalOffset));

            // For the angle just computed, default offsets of -50 and 50 dp give atan(-1) = -45
            // degrees, so drawCorner rotates the canvas by +45.
            paint.getTextBounds(text, 0, text.length(), bounds);
            textHeight = bounds.height();
            heightPadding = textHeight / 2;
            hip = Math.sqrt((horizontalOffset * horizontalOffset) + (verticalOffset * verticalOffset)) + (3 * heightPadding);
            // Example: text 20 px tall gives heightPadding 10, a text area of 50 and a band height
            // of 70. The band is as wide as the view diagonal.
            int textAreaHeight = Math.round((float) textHeight * 2.5f);
            badgeRectHeight = (int) (textAreaHeight + (heightPadding * 2));
            badgeRectWidth = (int) Math.sqrt((width * width) + (height * height));

            // Origin moves right for a leftward offset and to the bottom, less the band height,
            // for an upward one. Otherwise it keeps its earlier value.
            if (horizontalOffset < 0.0) {
                origin.x = width;
            }
            if (verticalOffset < 0.0) {
                origin.y = height - badgeRectHeight;
            }

            // Draw
            drawCorner(canvas);
        }
    }

	/**
	 * Draw the corner badge
	 */
	private void drawCorner(Canvas canvas) {
		float strokeWidth;
		int translateX;
		int translateY;

		// Define the outer and inner rectangle
		outerRectangle.set(-badgeRectWidth/2, 0, badgeRectWidth/2, badgeRectHeight);
		// The band is centered on x = 0 so the rotation happens about its middle. The fill is
		// inset by lineOffset at top and bottom, leaving the stroked border visible.
		innerRectangle.set(outerRectangle);
		innerRectangle.top = innerRectangle.top + lineOffset;
		innerRectangle.bottom = innerRectangle.bottom - lineOffset;

		// Define the text rectangle
		textRect.set((int) (-hip/2), innerRectangle.top, (int) (hip/2), innerRectangle.bottom);

		// Get the translate position
		translateX = (int) (getX() + origin.x + horizontalOffset/2);
		// With translateX, this moves to the origin plus half of each offset, which is the middle
		// of the slanted edge.
		translateY = (int) (getY() + origin.y + verticalOffset/2);

		// Rotate the canvas
		canvas.translate(translateX, translateY);
		canvas.rotate(-angleDeg);
		// Upward offsets get an extra shift in the rotated frame: a third of hip sideways, signed
		// by the horizontal offset, and a third of the vertical offset.
		if(horizontalOffset > 0 && verticalOffset < 0 ) {
			canvas.translate((float)(getX() + hip/3), (float)(getY() + verticalOffset/3));
		} else if(horizontalOffset < 0 && verticalOffset < 0 ) {
			canvas.translate((float)(getX() - hip/3), (float)(getY() + verticalOffset/3));
		}

		strokeWidth = paint.getStrokeWidth();

		// Draw the rectangle border
		paint.setStrokeWidth(lineOffset);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(outerRectangle, paint);

		// Draw the inner rectangle (rectangle without the border)
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(strokeWidth);
		canvas.drawRect(innerRectangle, paint);

		// Draw the text
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);

		// Shrinking works on a copy, so textSize keeps its configured value for the next draw.
		float tmpTextSize = textSize;
		boolean needsEllipsis = false;

		if (!TextUtils.isEmpty(text))
		{
			//shorten text if it doesn't fit the badge bounds
			while(!drawText(canvas, true)) {
				// The size drops one pixel per step. At or below minTextSize the loop stops and an
				// ellipsis is marked.
				tmpTextSize--;
				paint.setTextSize(tmpTextSize);
				if(tmpTextSize <= minTextSize) {
					needsEllipsis = true;
					break;
				}
			}

			//draw text
			drawText(canvas, false);

			//if necessary draw ellipsis
			if(needsEllipsis) {
				canvas.drawText("...", textRect.right-4, textRect.bottom - heightPadding, paint);
			}
		}
	}

	/**
	 * Draw Text
	 * @param onlyCalculate simulates drawing and only calculates the text parts
	 * @return false if the text doesn't fit
     */
	private boolean drawText(Canvas canvas, boolean onlyCalculate) {
		// The one-line test compares bounds, which onDraw measured at the configured size, with
		// the width of the text area.
		boolean isSuccess = true;
		// Show the text in one line if it all fits
		if (bounds.width() <= textRect.width()) {
			if(!onlyCalculate) {
				drawCenterOneLine(canvas, text);
			}
		}
		else {
			// Fit the text in two lines
			String[] arr = TextUtils.split(text, " ");
			// A single word that is too wide is cut by shortenWithEllipsis and counts as fitting.
			if (arr.length == 1) {
				drawCenterOneLine(canvas, shortenWithEllipsis(text));
			} else {
				// Try to draw the text by distributing it equally
				int currPos = drawTextByLine(arr, 0, 0, canvas, onlyCalculate);

				// If success draw the rest of text in second line
				if(currPos > -1) {
					currPos = drawTextByLine(arr, currPos, 1, canvas, onlyCalculate);
				}

				//if unsuccessful the text doesn't fit
				if(currPos == -1) {
					isSuccess = false;
				}
			}
		}

		return isSuccess;
	}

	/**
	 * Draw centered text. Use it only if text can be drawn in one line
	 */
	private void drawCenterOneLine(Canvas canvas, String str) {
		canvas.drawText(str, 0, str.length(), getTextDrawX(str),
				textRect.top + textRect.height() / 2 + textHeight / 2, paint);
	}

	/**
	 * Checks if text can be drawn by splitting it equally by lines.
	 * 
	 * @param simulate only calculates without drawing
	 * @return position where new search should start
	 */
	private int drawTextByLine(String[] arr, int from, int line, Canvas canvas, boolean simulate) {
		int ret = -1;
		for (int currPos = arr.length - 1; currPos >= 0; currPos--) {
			String tmpText = generateString(arr, from, currPos);
			if (canDrawText(tmpText)) {
				if(!simulate) {
					int drawLength = tmpText.length();
					float textDrawX = getTextDrawX(tmpText);
					float textDrawY = textRect.top + textHeight + heightPadding + textHeight*line;
					canvas.drawText(tmpText, 0, drawLength, textDrawX, textDrawY + textSpacing*line, paint);
				}
				
				// On the second line all remaining words must fit
				if(line == 1) {
					// A range that ends before the last word gives a count below arr.length, and
					// so -1.
					currPos++;
					ret = currPos == arr.length?currPos:-1;
				} else {
					ret = currPos+1;
				}
				
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Returns x position where text should be drawn
	 */
	private float getTextDrawX(String textIn) {
		Rect tmpBounds = new Rect();
		paint.getTextBounds(textIn, 0, textIn.length(), tmpBounds);
		
		return  textRect.left + textRect.width()/2 - tmpBounds.width()/2;
	}
	
	/**
	 * Check if the passed text will fit inside the text rect.
	 */
	private boolean canDrawText(String textIn) {
		Rect tmpBounds = new Rect();
		paint.getTextBounds(textIn, 0, textIn.length(), tmpBounds);
		
		return tmpBounds.width() <= textRect.width();
	}

	/**
	 * Concatenates string specified by positions in array where it starts and where it ends
	 */
	private String generateString(String[] arr, int from, int to) {
		// Joins arr[from..to] with single spaces. If from is past to, the result is an empty
		// string.
		String ret;
		if(arr == null || from < 0 || to >= arr.length) {
			throw new IllegalArgumentException("generateString, invalid argument, posFrom: " + from + ", posTo: " + to + ", arr: " + Arrays.toString(arr));
		} else if(from == to) {
			ret = arr[from];
		} else {
			StringBuilder strBuilder = new StringBuilder();
			for(int i=from; i<=to; i++) {
				String tmpStr = arr[i];
				if(i > from) {
					strBuilder.append(" ");
				}
				strBuilder.append(tmpStr);
			}
			ret = strBuilder.toString();
		}
		
		return ret;
	}


	/**
	 * Returns the beginning of the string that fits the text rect width, followed by an ellipsis.
	 */
	private String shortenWithEllipsis(String strIn) {
		// Drops one character at a time from the end until what is left fits the text area width.
		// If nothing fits, only the ellipsis remains.
		int allowedWidth = textRect.width();
		int endPos = strIn.length();
		Rect tmpBounds = new Rect();
		while(endPos > 0) {
			paint.getTextBounds(strIn, 0, endPos, tmpBounds);
			if (tmpBounds.width() <= allowedWidth) {
				break;
			}
			
			endPos--;
		}
		
		return strIn.substring(0, endPos) + "...";
	}
}
