/*
 * Static helpers shared by the Css view classes. They build a CSSElement from a view's XML
 * attributes, build name and contentType attribute maps, and translate a CSSRules object into
 * calls on image views, image buttons, text views and StaticTextView. Each apply method returns at
 * once on null rules and only touches properties the rules define, except underline, which is
 * cleared when no decoration asks for it. A single lazily created FontHelper serves all text
 * methods.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.cssviews;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.StaticTextView;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSElement;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSRules;
import com.garrotor.droid.journalcourier.v2.flexibleui.FontHelper;
import com.garrotor.droid.journalcourier.v2.flexibleui.FontStyle;
import com.garrotor.droid.journalcourier.v2.flexibleui.LayoutOrigin;
import com.garrotor.droid.journalcourier.v2.flexibleui.ScallingMode;
import com.garrotor.droid.journalcourier.v2.flexibleui.Size;
import com.garrotor.droid.journalcourier.v2.flexibleui.TextDecoration;

import java.util.HashMap;

/**
 * Helper class is to support {@link com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewImpl}
 */
public class CssViewHelper {

    /**
     * Static, so one instance serves every text view; null until a rule with a named font needs it
     * or setFontHelper sets it.
     */
    private static FontHelper fontHelper;

	/**
	 * Returns null for a null block; otherwise both keys are always put, even when getType or
	 * getName returns null.
	 */
	public static HashMap<String, String> createCSSAttributes(DisplayBlock displayBlock) {
		HashMap<String, String> cssAttributes = null;
        if (displayBlock != null) {
        	cssAttributes = new HashMap<String, String>();
            String blockName = displayBlock.getType();
            cssAttributes.put("contentType", blockName);
            String name = displayBlock.getName();
            cssAttributes.put("name", name);
        }
		return cssAttributes;
	}

    /**
     * Returns null when name and contentType are both empty, so menuSelected alone never produces
     * a map, and empty values are left out; ("", "article", "news") gives {contentType=article,
     * menuSelectedCategory=news}.
     */
    public static HashMap<String, String> createCSSAttributes( String name, String contentType, String menuSelected ) {
        HashMap<String,String> cssAttributes = null;
        if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(contentType)) {
            cssAttributes = new HashMap<>();
            if (!TextUtils.isEmpty(name)) {
                cssAttributes.put("name", name);
            }
            if (!TextUtils.isEmpty(contentType)) {
                cssAttributes.put("contentType", contentType);
            }
            if (!TextUtils.isEmpty(menuSelected)) {
                cssAttributes.put("menuSelectedCategory", menuSelected);
            }
        }
        return cssAttributes;
    }

	/**
	 * Reads the CssProperties styleable: index 1 becomes elementId and index 0 the class string,
	 * both trimmed.
	 */
	public static CSSElement createCssElement(Context context, AttributeSet attrs) {
		String elementId = null;
        String classAttr = null;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CssProperties);
        try {
            elementId = a.getString(1) != null ? a.getString(1).trim() : null;
            // When index 0 has no value, getString returns null and trim throws; the catch
            // swallows that, so classAttr stays null while an already-read elementId is kept.
            classAttr = a.getString(0).trim();
        } catch (Exception e) {
            // ignore
        } finally {
            // Recycled on every path, including after an exception.
            a.recycle();
        }
		return CSSElement.createWithClassesToParse(elementId, classAttr);
	}
	
	/**
	 * Scale type is set first, then the image is looked up by resource name, and the tint is
	 * applied last over whatever drawable the view then holds; a name with no matching drawable
	 * leaves the current image in place.
	 */
	public static void applyImageViewRules(ImageView view, CSSRules rules) {
        if (rules == null) {
            return;
        }
		String name = rules.getBackgroundImage();
		Integer tintColor = rules.getTintColor();
		ScallingMode scallingMode = rules.getScalingMode();
		if (scallingMode != null) {
			view.setScaleType(scallingMode.getValue());
		}
		if (!TextUtils.isEmpty(name)) {
			Context context = view.getContext();
			Drawable drawable = getImageDrawable(context, name); 
			if (drawable != null) {
				view.setImageDrawable(drawable);
			}
		}
		applyImageTint(view, tintColor);
	}

    /**
     * Drops everything from the first dot, so "header_logo.png" looks up drawable "header_logo"; a
     * leading dot at index 0 is not stripped, and getIdentifier returning 0 gives null.
     */
    private static Drawable getImageDrawable(Context context, String name) {
        int index = name.indexOf(".");
        if (index > 0) {
            name = name.substring(0,index);
        }
        Resources resources = context.getResources();
        int drawableId = resources.getIdentifier(name, "drawable", context.getPackageName());
        Drawable result = null;
        if (drawableId != 0) {
            result = resources.getDrawable(drawableId);
        }
        return result;
    }

    private static void applyImageTint(ImageView view, Integer tintColor) {
        if(tintColor != null) {
            // SRC_ATOP keeps the drawable's alpha and paints the tint over its opaque pixels; a
            // null tint leaves any existing filter alone.
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

	public static void applyImageButtonRules(ImageButton imageButton, CSSRules rules) {
        if (rules == null) {
            return;
        }
		// Image rules go first; a background color is then wrapped in a ColorDrawable that
		// replaces the button's background drawable.
		applyImageViewRules(imageButton, rules);
		Integer backgroundColor = rules.getBackgroundColor();
		if (backgroundColor != null) {
			setBackgroundDrawable(imageButton, new ColorDrawable(backgroundColor));
		}
	}
	
	public static void applyTextViewRules(TextView view, CSSRules rules) {
        if (rules == null) {
            return;
        }
		Integer color = rules.getColor();
		if (color != null) {
			view.setTextColor(color);
		}

		Float fontSize = rules.getFontSize();
		if (fontSize != null) {
			// Sizes are in dips: a rule of 16 on a density-2.0 screen gives 32 px text.
			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		}

        TextDecoration textDecoration = rules.getTextDecoration();
        if (textDecoration != null) {
            // Only a decoration equal to Paint.UNDERLINE_TEXT_FLAG sets the bit, ORed in so other
            // flags survive (0x01 becomes 0x09); any other decoration, or none, clears just that
            // bit.
            if (textDecoration.getValue() == Paint.UNDERLINE_TEXT_FLAG) {
                view.setPaintFlags(view.getPaintFlags() | textDecoration.getValue());
            } else {
                view.setPaintFlags(view.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
            }
        } else {
            view.setPaintFlags(view.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
        }

		Typeface typeface = null;
        String font = rules.getFont();
		// A named font goes through the shared FontHelper and wins; fontFamily is consulted only
		// when font is empty.
		if (!TextUtils.isEmpty(font)) {
            if (fontHelper == null) {
                fontHelper = new FontHelper();
            }
            typeface = fontHelper.createFont(font, view.getContext());
		} else {
            String fontFamily = rules.getFontFamily();
            if (!TextUtils.isEmpty(fontFamily)) {
                typeface = Typeface.create(fontFamily, Typeface.NORMAL);
            }
        }
		if (typeface != null) {
			view.setTypeface(typeface);
		}

		FontStyle fontStyle = rules.getFontStyle();
		if (fontStyle != null) {
			// Runs even when no typeface was resolved, passing null, in which case TextView uses
			// its default typeface in that style and replaces any earlier one.
			view.setTypeface(typeface, fontStyle.getValue());
		}
	}

    /**
     * Mirrors applyTextViewRules for StaticTextView, which takes a pixel size and has its own
     * underline and typeface setters.
     */
    public static void applyStaticTextViewRules(StaticTextView view, CSSRules rules) {
        if (rules == null) {
            return;
        }
        Integer color = rules.getColor();
        if (color != null) {
            view.setTextColor(color);
        }

        Float fontSize = rules.getFontSize();
        if (fontSize != null) {
            // The size is truncated to an int before conversion, so 14.7 dips is treated as 14.
            view.setTextSize(VerveUtils.pixFromDip(fontSize.intValue(), view.getContext()));
        }

        TextDecoration textDecoration = rules.getTextDecoration();
        if (textDecoration != null) {
            view.setUnderlined(textDecoration.getValue() == Paint.UNDERLINE_TEXT_FLAG);
        } else {
            view.setUnderlined(false);
        }

        Typeface typeface = null;
        String font = rules.getFont();
        if (!TextUtils.isEmpty(font)) {
            if (fontHelper == null) {
                fontHelper = new FontHelper();
            }
            typeface = fontHelper.createFont(font, view.getContext());
        } else {
            String fontFamily = rules.getFontFamily();
            if (!TextUtils.isEmpty(fontFamily)) {
                typeface = Typeface.create(fontFamily, Typeface.NORMAL);
            }
        }
        if (typeface != null) {
            view.setCustomTypeface(typeface);
        }

        FontStyle fontStyle = rules.getFontStyle();
        if (fontStyle != null) {
            // With a null typeface, Typeface.create picks the default family in this style, so a
            // style rule still applies without a font.
            typeface = Typeface.create(typeface, fontStyle.getValue());
            view.setCustomTypeface(typeface);
        }
    }
	
	/**
	 * Pushes selector onto the caller's builder, builds rules for it, then removes it, so the
	 * builder ends as it started. The overlay's layout params are cast straight to
	 * FrameLayout.LayoutParams, and a null overlay is ignored.
	 */
	public static void setOverlayGravityAndSize(Context context, CSSRules.Builder cssRulesBuilder,
            ViewStub overlay, String selector) {
		if (overlay != null) {
            cssRulesBuilder.addImageView(selector);
			CSSRules positionRules = cssRulesBuilder.build(context);
			if (positionRules != null) {
                FrameLayout.LayoutParams params = null;
				LayoutOrigin origin = positionRules.getOrigin();
				if (origin != null) {
					int gravity = origin.getGravity();
                    params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
					params.gravity = gravity;
				}
                Point offset = positionRules.getOffset();
                if (offset != null) {
                    if (params == null) {
                        params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
                    }
                    int x = VerveUtils.pixFromDip(offset.x, overlay.getContext());
                    int y = VerveUtils.pixFromDip(offset.y, overlay.getContext());
                    // Offsets are mirrored onto both sides: (8, 4) dips at density 2 gives margins
                    // left 16, top 8, right 16, bottom 8.
                    params.setMargins(x, y, x, y);
                }

				Size size = positionRules.getSize();
				if (size != null) {
                    if (params == null) {
                        params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
                    }
					params.width = VerveUtils.pixFromDip(size.getWidth(), overlay.getContext());
					params.height = VerveUtils.pixFromDip(size.getHeight(), overlay.getContext());
				}
                // Params are written back only if origin, offset or size changed them.
                if (params != null) {
				    overlay.setLayoutParams(params);
                }
			}
            cssRulesBuilder.removeLast();
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void setBackgroundDrawable(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT < 16) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}		
	}

    /**
     * Portrait fits the whole image inside the view; landscape crops it to fill the view.
     */
    public static void setImageDefaultScaleType(boolean isPortrait, CssImageView imageView) {
        if (isPortrait) {
            // fit vertically
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            // fill all screen
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Utility method to get the shared FontHelper object. It is created lazily when text rules with a font are
     * applied, so it may be null before that.
     * @return FontHelper object, or null if none has been created or set yet.
     */
    public static FontHelper getFontHelper() {
        return fontHelper;
    }

    /**
     * Set FontHelper object, e.g when application need more customized helper
     * @param helper FontHelper object.
     */
    public static void setFontHelper(FontHelper helper) {
        CssViewHelper.fontHelper = helper;
    }
}
