package com.garrotor.droid.journalcourier.v2.flexibleui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.FrameLayout;

import com.garrotor.droid.journalcourier.v2.flexibleui.cssviews.CssViewHelper;
import com.garrotor.droid.journalcourier.v2.flexibleui.viewholders.TextOnlyViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The CSS of the flexible UI: a style sheet becomes the rules a menu cell or a section applies, as FlexibleUiHandler
 * asks for them (element chain of screen and views, attributes of the section).
 */
@RunWith(RobolectricTestRunner.class)
public class CSSStyleSheetTest {

    private static final String CSS =
            "/* the menu */\n"
            + "screen.menu { color: #00FF00; background-color: #000000; font-size: 14px; }\n"
            + "screen.menu view.cell { background-color: #112233; android-selector-color: #44556680; }\n"
            + "// a section of its own\n"
            + "screen.menu view.cell[name=\"Sports\"], screen.menu view.cell[contentType=\"savedNews\"] { background-color: #F00; }\n"
            + "screen.section { layout: 1 2:1 title-over-photo, 2 110px thumbnail-on-right repeat; padding: 4px 8px 4px 8px; }\n"
            + "@media (min-width: 10000px) { screen.menu view.cell { font-size: 40px; } }\n"
            + "@media (max-width: 10000px) { screen.menu view.cell { text-decoration: underline; } }\n";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private CSSRules menuCell(CSSStyleSheet sheet, String name, String contentType) {
        return new CSSRules.Builder(sheet, CssViewHelper.createCSSAttributes(name, contentType, "FALSE"))
                .addScreen("menu").addView("cell").build(context);
    }

    @Test
    public void cellRulesCascadeFromTheScreenAndMatchTheSectionAttributes() {
        CSSStyleSheet sheet = new CSSStyleSheet(context, CSS);

        CSSRules news = menuCell(sheet, "News", "contentModule");
        assertEquals(Integer.valueOf(0xFF112233), news.getBackgroundColor());
        // text properties are inherited from the screen, the background is not
        assertEquals(Integer.valueOf(Color.GREEN), news.getColor());
        assertEquals(Float.valueOf(14f), news.getFontSize());
        // the alpha of #RRGGBBAA is written last
        assertEquals(Integer.valueOf(0x80445566), news.getSelectedColor());

        assertEquals(Integer.valueOf(Color.RED), menuCell(sheet, "Sports", "contentModule").getBackgroundColor());
        assertEquals(Integer.valueOf(Color.RED), menuCell(sheet, "Saved", "savedNews").getBackgroundColor());

        CSSRules screen = new CSSRules.Builder(sheet, null).addScreen("menu").build(context);
        assertEquals(Integer.valueOf(Color.BLACK), screen.getBackgroundColor());
        assertNull(screen.getSelectedColor());
    }

    @Test
    public void mediaQueriesApplyOnlyWithinTheirScreenSize() {
        CSSRules news = menuCell(new CSSStyleSheet(context, CSS), "News", "contentModule");

        assertEquals(Float.valueOf(14f), news.getFontSize());
        assertEquals(Paint.UNDERLINE_TEXT_FLAG, news.getTextDecoration().getValue());
    }

    @Test
    public void sectionLayoutSplitsIntoHeaderAndRepeatedRows() {
        CSSRules section = new CSSRules.Builder(new CSSStyleSheet(context, CSS), null).addScreen("section").build(context);

        LayoutSpecs layout = section.getLayout();
        assertEquals(1, layout.getHeaderPattern().size());
        assertEquals(1, layout.getRepeatPattern().size());
        LayoutRowSpecs header = layout.getHeaderPattern().get(0);
        assertEquals("title-over-photo", header.cellType);
        assertEquals(2, header.ratioWidth);
        assertEquals(1, header.ratioHeight);
        LayoutRowSpecs repeated = layout.getRepeatPattern().get(0);
        assertEquals(2, repeated.numberOfColumns);
        assertEquals(110, repeated.cellHeight);
        assertEquals("thumbnail-on-right", repeated.cellType);
        assertEquals(4, section.getPadding().top);
        assertEquals(8, section.getPadding().left);
    }

    @Test
    public void aProvidedStyleSheetOverridesTheDefaultOneRuleByRule() {
        CSSStyleSheet merged = new CSSStyleSheet(context, CSS).styleSheetByMergingStyleSheet(new CSSStyleSheet(context,
                "screen.menu view.cell { background-color: #0000FF; }\nscreen.menu view.footer { color: #FFFFFF; }"));

        CSSRules news = menuCell(merged, "News", "contentModule");
        assertEquals(Integer.valueOf(Color.BLUE), news.getBackgroundColor());
        assertEquals(Integer.valueOf(0x80445566), news.getSelectedColor());
        CSSRules footer = new CSSRules.Builder(merged, null).addScreen("menu").addView("footer").build(context);
        assertEquals(Integer.valueOf(Color.WHITE), footer.getColor());
    }

    @Test
    public void mergingASelectorBothSheetsHoldLeavesTheDefaultSheetAsItWas() {
        CSSStyleSheet sheet = new CSSStyleSheet(context, CSS);
        CSSStyleSheet merged = sheet.styleSheetByMergingStyleSheet(new CSSStyleSheet(context,
                "screen.menu view.cell[name=\"Sports\"] { background-color: #0000FF; }"));

        assertEquals(Integer.valueOf(Color.BLUE), menuCell(merged, "Sports", "contentModule").getBackgroundColor());
        assertEquals(Integer.valueOf(Color.RED), menuCell(sheet, "Sports", "contentModule").getBackgroundColor());
        assertEquals(Integer.valueOf(Color.RED), menuCell(sheet, "Saved", "savedNews").getBackgroundColor());
    }

    @Test
    public void aSectionCellOfAnUnknownTypeShowsAsTextOnly() {
        CSSStyleSheet sheet = new CSSStyleSheet(context, "screen.section { layout: 1 2:1 hero-banner repeat; }");
        String cellType = new CSSRules.Builder(sheet, null).addScreen("section").build(context).getLayout()
                .getRepeatPattern().get(0).cellType;

        assertTrue(PatternViewHolderHelper.getViewHolder(new FrameLayout(context),
                PatternViewHolderHelper.ViewType.viewType(cellType)) instanceof TextOnlyViewHolder);
    }
}
