/*
 * Holds one resolved set of style properties and builds it in two ways: parse reads "key: value;"
 * text and feeds each pair to addRule, which converts the value into a typed field, while Builder
 * collects a chain of CSSElement selectors and asks a CSSStyleSheet to resolve rules for that
 * chain. mergeRules layers one rule set over another, with the later set winning field by field
 * and the box and background fields copied only on request. Getters expose the fields; null means
 * the property was never set, and toString and numberOfSetProperties read the same nullness.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.flexibleui.CSSElement.CSSKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class to store all CSS rules.
 */
public class CSSRules {

    private String fontFamily;
    private Float fontSize;
    private String webFontWeight;
    private FontStyle fontStyle;
    private String webFontStyle;
    private TextDecoration textDecoration; // "none" - 0x0 , "underline" - 0x8
    private Integer color;
    private Integer backgroundColor; // int
    private boolean isBackgroundGradient;
    private String backgroundImage; // String
    private Integer tintColor; // int
    private LayoutSpecs layout;
    private Padding padding;
    private Padding margin;
    private InterCellSpacing interCellSpacing;
    private ScallingMode scalingMode;
    private String font;
    private LayoutOrigin origin;
    private Point offset;
    private Size size;
    private Integer selectedColor;
    private Point vrvBadge;
    /**
     * Becomes true once addRule recognises any key, and stays true; unknown keys leave it false,
     * and mergeRules never changes it.
     */
    private boolean available;

    /**
     * Maps each enum constant to the exact key text that addRule compares against, and flags
     * whether the property is inheritable; mergeRules does not read this flag, since its gating is
     * written out per field there.
     */
    enum CSSProperties {
        FONT_FAMILY("android-font-family"),
        FONT_STYLE("android-font-style"),
        FONT_WEIGHT("android-web-font-weight"),
        FONT_WEB_STYLE("android-web-font-style"),

        FONT_SIZE("font-size"),
        TEXT_DECORATION("text-decoration"),
        COLOR("color"),
        BACKGROUND_COLOR("background-color", false),
        BACKGROUND_IMAGE("background-image", false),
        TINT_COLOR("tint-color", false),

        LAYOUT("layout"),
        PADDING("padding", false),
        MARGIN("margin", false),
        INTER_CELL_SPACING("inter-cell-spacing", false),
        SCALING_MODE("scaling-mode", false),

        FONT("android-font"),
        ORIGIN("origin", false),
        OFFSET("offset", false),
        SIZE("size", false),

        SELECTOR_COLOR("android-selector-color", false),

        TEXT_BACKGROUND("text-background"),
        VRV_BADGE("-vrv-badge"); // the only property that has a "-" in front of it

        /**
         * Defaults to true for constants built with the one-argument constructor, so only the
         * entries passing false are non-inheritable.
         */
        boolean inheritable = true;
        String value;

        CSSProperties(String value) {
            this.value = value;
        }

        CSSProperties(String value, boolean inheritable) {
            this.value = value;
            this.inheritable = inheritable;
        }

        public String getValue() {
            return value;
        }
    }

    public final static String SCALE_ASPECT_FILL = "scale-aspect-fill";
    public final static String SCALE_ASPECT_FIT = "scale-aspect-fit";
    public final static String SCALE_TO_FIT = "scale-to-fill";

    /**
     * Collects an ordered chain of selector elements, each add appending one, and hands the whole
     * chain with the attribute map to the style sheet on build.
     */
    public static class Builder {
        enum Type {
            CLASS,
            PARSE_CLASSES
        }
        private HashMap<String, String> attrs;
        private CSSStyleSheet styleSheet;
        private ArrayList<CSSElement> elementChain = new ArrayList<>();

        public Builder(CSSStyleSheet styleSheet, HashMap<String, String> attrs) {
            this.styleSheet = styleSheet;
            this.attrs = attrs;
        }

        /**
         * Wraps the value as a single class (CLASS) or as a class string for the element to parse
         * itself (PARSE_CLASSES), tagged with the kind's name, and appends it so chain order
         * follows call order.
         */
        private Builder addWithType(CSSKind type, String value, Type addType) {
            CSSElement el = null;
            switch (addType) {
                case CLASS:
                    el = CSSElement.createWithClass(type.getName(), value);
                    break;
                case PARSE_CLASSES:
                    el = CSSElement.createWithClassesToParse(type.getName(), value);
                    break;
            }
            elementChain.add(el);
            return this;
        }

        public Builder addMulti(CSSKind type, String classesToParse) {
            return addWithType(type, classesToParse, Type.PARSE_CLASSES);
        }

        public Builder add(CSSKind type, String classValue) {
            return addWithType(type, classValue, Type.CLASS);
        }

        public Builder addScreen(String name) {
            return add(CSSKind.SCREEN, name);
        }

        public Builder addView(String name) {
            return add(CSSKind.VIEW, name);
        }

        public Builder addViewMulti(String name) {
            return addMulti(CSSKind.VIEW, name);
        }

        public Builder addLabel(String name) {
            return add(CSSKind.LABEL, name);
        }

        public Builder addImageView(String name) {
            return add(CSSKind.IMAGEVIEW, name);
        }

        public Builder addButton(String name) {
            return add(CSSKind.BUTTON, name);
        }

        /**
         * Appends an already built element unchanged, for callers that need a selector the typed
         * helpers don't produce.
         */
        public Builder addElement(CSSElement element) {
            elementChain.add(element);
            return this;
        }

        /**
         * Drops the most recent element so the builder can be reused for a sibling; on an empty
         * chain it does nothing rather than throw.
         */
        public Builder removeLast() {
            int size = elementChain.size();
            if (size > 0) {
                elementChain.remove(size - 1);
            }
            return this;
        }

        public Builder clear() {
            elementChain.clear();
            return this;
        }

        /**
         * Resolves with the cache enabled.
         */
        public CSSRules build(Context context) {
            return build(context, true);
        }

        /**
         * Passes the builder's own list, not a snapshot, so later add, removeLast or clear calls
         * change the chain this builder sends on its next build.
         */
        public CSSRules build(Context context, boolean useCache) {
            return styleSheet.rulesForElementChain(context, elementChain, attrs, useCache);
        }
    }

    /**
     * Matches the key exactly and case-sensitively against each known property; a repeated key
     * overwrites the earlier value, and a key with no match is ignored without setting available.
     */
    public void addRule(String key, String value) {
        if (CSSProperties.FONT_FAMILY.value.equals(key)) {
            fontFamily = value;
            available = true;
        } else if (CSSProperties.FONT_SIZE.value.equals(key)) {
            fontSize = CssParserHelper.getFontSize(value);
            available = true;
        } else if (CSSProperties.FONT_WEIGHT.value.equals(key)) {
            webFontWeight = value;
            available = true;
        } else if (CSSProperties.FONT_STYLE.value.equals(key)) {
            fontStyle = new FontStyle(value);
            available = true;
        } else if (CSSProperties.FONT_WEB_STYLE.value.equals(key)) {
            webFontStyle = value;
            available = true;
        } else if (CSSProperties.TEXT_DECORATION.value.equals(key)) { // underline
            textDecoration = new TextDecoration(value);
            available = true;
        } else if (CSSProperties.COLOR.value.equals(key)) {
            color = ColorHelper.getColor(value);
            available = true;
        } else if (CSSProperties.BACKGROUND_COLOR.value.equals(key)) {
            // The literal "gradient" only raises the flag and leaves any earlier backgroundColor
            // in place; any other value clears the flag and is converted to a color, so
            // "background-color: gradient; background-color: #fff;" ends with the flag false.
            if ("gradient".equals(value)) {
                isBackgroundGradient = true;
            } else {
                isBackgroundGradient = false;
                backgroundColor = ColorHelper.getColor(value);
            }
            available = true;
        } else if (CSSProperties.BACKGROUND_IMAGE.value.equals(key)) {
            backgroundImage = value;
            available = true;
        } else if (CSSProperties.TINT_COLOR.value.equals(key)) {
            tintColor = ColorHelper.getColor(value);
            available = true;
        } else if (CSSProperties.LAYOUT.value.equals(key)) {
            layout = LayoutSpecs.specWithStringSpecification(value);
            available = true;
        } else if (CSSProperties.PADDING.value.equals(key)) {
            padding = CssParserHelper.getPaddingFromString(value);
            available = true;
        } else if (CSSProperties.MARGIN.value.equals(key)) {
            margin = CssParserHelper.getPaddingFromString(value);
            available = true;
        } else if (CSSProperties.INTER_CELL_SPACING.value.equals(key)) {
            interCellSpacing = CssParserHelper.getSpacingFromString(value);
            available = true;
        } else if (CSSProperties.SCALING_MODE.value.equals(key)) {
            scalingMode = ScallingMode.mode(value);
            available = true;
        } else if (CSSProperties.FONT.value.equals(key)) {
            font = value;
            available = true;
        } else if (CSSProperties.ORIGIN.value.equals(key)) {
            origin = CssParserHelper.getOriginFromString(value);
            available = true;
        } else if (CSSProperties.OFFSET.value.equals(key)) {
            offset = CssParserHelper.getOffsetFromString(value);
            available = true;
        } else if (CSSProperties.SIZE.value.equals(key)) {
            size = CssParserHelper.getSizeFromString(value);
            available = true;
        } else if (CSSProperties.SELECTOR_COLOR.value.equals(key)) {
            selectedColor = ColorHelper.getColor(value);
            available = true;
        } else if (CSSProperties.VRV_BADGE.value.equals(key)) {
            // Reuses the offset parser, so the badge value is read in the same x/y form as
            // "offset".
            vrvBadge = CssParserHelper.getOffsetFromString(value);
            available = true;
        }
    }

    /**
     * Always returns a non-null object; for empty input, or for text with no well-formed pair, it
     * has no fields set and isAvailable is false.
     */
    public static CSSRules parse(String inCssString) {
        CSSRules cssRules = new CSSRules();

        // step1: check length
        if (TextUtils.isEmpty(inCssString)) {
            Logger.logWarning("VerveCSSRules: parse - input string is empty !!!");
            return cssRules;
        }

        // step 2: create a regex-pattern for parsing "key: value;" pairs
        Pattern p = Pattern.compile("\\s*([^:{}]+)\\s*[:]\\s*([^;{}]+)\\s*[;{}]\\s*", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(inCssString);
        while (m.find()) {
            // The pattern has two capture groups, so this count is 2 for every match.
            final int groupCount = m.groupCount();
            if (groupCount != 2) {
                continue;
            }
            // The groups can carry surrounding whitespace through backtracking, so both are
            // trimmed before the emptiness check.
            String key = m.group(1).trim();
            String value = m.group(2).trim();
            // A key that is only whitespace, as in " : x;", trims to empty; parsing then stops and
            // returns the pairs already added, discarding everything after it.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                Logger.logWarning("VerveCSSRules: parse - Error occurred while parsing CSS: no key or value!");
                return cssRules;
            }
            cssRules.addRule(key, value);
        }
        return cssRules;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public Float getFontSize() {
        return fontSize;
    }

    public String getWebFontWeight() {
        return webFontWeight;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public String getWebFontStyle() {
        return webFontStyle;
    }

    public TextDecoration getTextDecoration() {
        return textDecoration;
    }

    public Integer getColor() {
        return color;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isBackgroundGradient() {
        return isBackgroundGradient;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public Integer getTintColor() {
        return tintColor;
    }

    public LayoutSpecs getLayout() {
        return layout;
    }

    public Padding getPadding() {
        return padding;
    }

    public Padding getMargin() {
        return margin;
    }

    public InterCellSpacing getInterCellSpacing() {
        return interCellSpacing;
    }

    public ScallingMode getScalingMode() {
        return scalingMode;
    }

    public String getFont() {
        return font;
    }

    public Integer getSelectedColor() {
        return selectedColor;
    }

    public LayoutOrigin getOrigin() {
        return origin;
    }

    public Point getOffset() {
        return offset;
    }

    public Point getVrvBadge() {
        return vrvBadge;
    }

    public Size getSize() {
        return size;
    }

    /**
     * Writes one "key: value;" line per non-null field, in this order and not in declaration
     * order, and with String.format's default locale. A font size of 12 becomes "font-size:
     * 12.00px;", colors print as signed decimal ints, and the gradient flag is appended last
     * without a line break.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (fontFamily != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.FONT_FAMILY.value, fontFamily));

        if (fontSize != null)
            sb.append(String.format("%s: %.2fpx;%n", CSSProperties.FONT_SIZE.value, fontSize));

        if (webFontWeight != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.FONT_WEIGHT.value, webFontWeight));

        if (fontStyle != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.FONT_STYLE.value, fontStyle));

        if (webFontStyle != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.FONT_WEB_STYLE.value, webFontStyle));

        if (font != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.FONT.value, font));

        if (textDecoration != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.TEXT_DECORATION.value, (textDecoration.getValue() == 8) ? "underlined" : "not underlined"));

        if (color != null)
            sb.append(String.format("%s: %d;%n", CSSProperties.COLOR.value, color));

        if (backgroundColor != null)
            sb.append(String.format("%s: %d;%n", CSSProperties.BACKGROUND_COLOR.value, backgroundColor));

        if (backgroundImage != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.BACKGROUND_IMAGE.value, backgroundImage));

        if (tintColor != null)
            sb.append(String.format("%s: %d;%n", CSSProperties.TINT_COLOR.value, tintColor));

        if (layout != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.LAYOUT.value, layout.toString()));

        if (padding != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.PADDING.value, padding.toString()));

        if (margin != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.MARGIN.value, margin.toString()));

        if (interCellSpacing != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.INTER_CELL_SPACING.value, interCellSpacing.toString()));

        if (scalingMode != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.SCALING_MODE.value, scalingMode.getName()));

        if (offset != null)
            sb.append(String.format("%s: %dpx %dpx;%n", CSSProperties.OFFSET.value, offset.x, offset.y));

        if (vrvBadge != null)
            sb.append(String.format("%s: %dpx %dpx;%n", CSSProperties.VRV_BADGE.value, vrvBadge.x, vrvBadge.y));

        if (origin != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.ORIGIN.value, origin.toString()));

        if (size != null)
            sb.append(String.format("%s: %s;%n", CSSProperties.SIZE.value, size.toString()));

        if (selectedColor != null)
            sb.append(String.format("%s: %d;%n", CSSProperties.SELECTOR_COLOR.value, selectedColor));

        if (isBackgroundGradient) {
            sb.append(String.format("background gradient"));
        }

        return sb.toString();
    }

    /**
     * Counts each of twenty nullable fields that is non-null plus one for the gradient flag; font
     * is not part of the tally, so a set holding only a font shorthand counts 0.
     */
    public int numberOfSetProperties(){
        int numberOfSetRules = 0;

        if(fontFamily != null)
            numberOfSetRules++;

        if(fontSize != null)
            numberOfSetRules++;

        if(webFontWeight != null)
            numberOfSetRules++;

        if(fontStyle != null)
            numberOfSetRules++;

        if(webFontStyle != null)
            numberOfSetRules++;

        if(textDecoration != null)
            numberOfSetRules++;

        if(backgroundColor != null)
            numberOfSetRules++;

        if(backgroundImage != null)
            numberOfSetRules++;

        if(tintColor != null)
            numberOfSetRules++;

        if(color != null)
            numberOfSetRules++;

        if(layout != null)
            numberOfSetRules++;

        if(padding != null)
            numberOfSetRules++;

        if(margin != null)
            numberOfSetRules++;

        if(interCellSpacing != null)
            numberOfSetRules++;

        if(scalingMode != null)
            numberOfSetRules++;

        if(origin != null)
            numberOfSetRules++;

        if(offset != null)
            numberOfSetRules++;

        if(vrvBadge != null)
            numberOfSetRules++;

        if(size != null)
            numberOfSetRules++;

        if(selectedColor != null)
            numberOfSetRules++;

        if(isBackgroundGradient)
            numberOfSetRules++;

        return  numberOfSetRules;
    }

    /**
     * Overlays otherRules onto this object: each non-null field in otherRules replaces the local
     * value, and null fields leave the local value alone. Font family, sizes, styles, font, color,
     * text decoration and layout are always copied; background, tint, box, position, size, badge
     * and selector fields are copied only when withNonInheritable is true.
     */
    public void mergeRules(CSSRules otherRules, boolean withNonInheritable) {
        if (otherRules.fontFamily != null) {
            fontFamily = otherRules.fontFamily;
            // The font shorthand and the font family exclude each other. If otherRules holds both,
            // this block runs first and the font block below then clears fontFamily, so the font
            // shorthand is what remains.
            font = null; // only one of the font shorthands may be set, the other one is cleared
        }
        if (otherRules.fontSize != null)
            fontSize = otherRules.fontSize;

        if (otherRules.webFontWeight != null)
            webFontWeight = otherRules.webFontWeight;

        if (otherRules.fontStyle != null)
            fontStyle = otherRules.fontStyle;

        if (otherRules.webFontStyle != null)
            webFontStyle = otherRules.webFontStyle;

        if (otherRules.font != null) {
            font = otherRules.font;
            fontFamily = null;
        }

        if (otherRules.color != null)
            color = otherRules.color;

        if (otherRules.textDecoration != null)
            textDecoration = otherRules.textDecoration;

        if (withNonInheritable) {
            // A concrete background color overrides a local gradient flag, and the check below can
            // then set the flag again; when otherRules has both a color and the flag, the result
            // keeps both.
            if (otherRules.backgroundColor != null) {
                backgroundColor = otherRules.backgroundColor;
                isBackgroundGradient = false;
            }

            // Only copies a true flag, so a false flag in otherRules never clears a gradient
            // already set here.
            if (otherRules.isBackgroundGradient)
                isBackgroundGradient = otherRules.isBackgroundGradient;
        }
        if (withNonInheritable && otherRules.backgroundImage != null) {
            backgroundImage = otherRules.backgroundImage;
        }
        if (withNonInheritable && otherRules.tintColor != null) {
            tintColor = otherRules.tintColor;
        }
        // Layout is copied even when withNonInheritable is false, unlike the box fields that
        // follow.
        if (otherRules.layout != null) {
            layout = otherRules.layout;
        }
        // not inheritable - padding, margin ...
        if (withNonInheritable && otherRules.padding != null) {
            padding = otherRules.padding;
        }
        if (withNonInheritable && otherRules.margin != null) {
            margin = otherRules.margin;
        }
        if (withNonInheritable && otherRules.interCellSpacing != null) {
            interCellSpacing = otherRules.interCellSpacing;
        }
        if (withNonInheritable && otherRules.scalingMode != null) {
            scalingMode = otherRules.scalingMode;
        }
        if (withNonInheritable && otherRules.origin != null) {
            origin = otherRules.origin;
        }
        if (withNonInheritable && otherRules.offset != null) {
            offset = otherRules.offset;
        }
        // The badge position is gated with the non-inheritable fields here, even though its enum
        // entry uses the default inheritable flag.
        if (withNonInheritable && otherRules.vrvBadge != null) {
            vrvBadge = otherRules.vrvBadge;
        }
        if (withNonInheritable && otherRules.size != null) {
            size = otherRules.size;
        }
        if (withNonInheritable && otherRules.selectedColor != null) {
            selectedColor = otherRules.selectedColor;
        }
    }
}
