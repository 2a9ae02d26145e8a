/*
 * A node in a tree of content modules, holding display settings such as name, type, ids, icons,
 * colours and flags. It is filled from an XML "outline" element by parse, from any ValueSource by
 * load, written to ContentValues by save, and sent across processes as a Parcel. parse reads the
 * attributes of the current outline tag and then builds child blocks from nested outline tags,
 * giving each child this block's id as its parent id; a live_streaming element is handed to the
 * Hierarchy root instead. The private Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. Children are exposed only as a read-only list through
 * getDisplayBlocks.
 */
package com.garrotor.capi;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DisplayBlock implements Cloneable, Parcelable {

    /**
     * Each key names both the ContentValues column that save writes and the value that load reads
     * back, so renaming one changes the stored or parsed format in both directions.
     */
    static final String CONTENT_TYPE = "contentType";
    static final String DISPLAY_ORDER = "displayOrder";
    static final String ID = "id";

    private static final String PARENT_ID = "parentDbId";
    private static final String SUMMARY_COUNT = "summaryCount";
    private static final String AD_CATEGORY_ID = "adCategoryId";
    private static final String TYPE = "type";
    private static final String DISPLAY_DEFAULT = "displayDefault";
    private static final String NAME = "name";
    private static final String ICON_STYLE = "iconStyle";
    private static final String ICON_URL = "iconUrl";
    private static final String XML_URL = "xmlUrl";
    private static final String PARTNER_MODULE_ID = "partnerModuleId";
    private static final String HEADLINE = "headline";
    public static final String INLINE_AD_UNIT = "inlineAdunit";
    private static final String HIGHLIGHT_POSITION = "highlightPosition";
    private static final String TITLE = "title";
    private static final String IMAGE_URL = "imageUrl";
    private static final String BREAKING = "breaking";
    private static final String BADGE_TEXT = "badgeText";
    private static final String BLOCK_BG_COLOR = "blockBgColor";
    private static final String BLOCK_TEXT_COLOR = "blockTextColor";
    private static final String FEATURED = "featured";
    private static final String SPONSORED = "sponsored";

    public static final String LAST_CONTENT_REQUEST = "lastContentRequest";
    public static final String LOCAL_NEWS_TYPE = "localNewsModule";
    public static String LOCALE = "locale";

    // ids of special modules
    public static final int SAVED_STORIES_ID = 8951;
    public static final int SAVED_PICTURES_ID = 8952;
    public static final int SAVED_VIDEOS_ID = 8953;
    public static final int SETTINGS_ID = 8954;

    /**
     * Element name that parse recognises inside an outline; its content becomes the root's live
     * streaming item, not a child block.
     */
    private static final String LIVE_STREAMING = "live_streaming";

    private String name;
    private String type;
    private int id;
    private int parentId;
    private String iconStyle;
    private int adCategoryId;
    /**
     * Starts at -1, the same default load uses when the source has no display order.
     */
    private int displayOrder = -1;
    private String iconUrl;
    private String xmlUrl;
    private boolean displayDefault;
    private int partnerModuleId;
    private boolean headline;
    private boolean inlineAdunit;
    private int highlightPosition;
    private String title;
    private String badgeText;
    private String imageUrl;
    private boolean breaking;
    private String contentType;
    private boolean featured;
    private boolean sponsored;

    private String blockTextColor;
    private String blockBackgroundColor;

    /**
     * Starts at -1, matching the default load uses when no summary count is present.
     */
    private int summaryCount = -1;

    /**
     * Stays null until the first addDisplayBlock on a block built with the public constructor. The
     * Parcel constructor and duplicate always set a list here.
     */
    private List<DisplayBlock> displayBlocks;

    public DisplayBlock() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them. Adding, removing or reordering a
     * field on only one side shifts every later read onto the wrong bytes. Booleans travel as
     * single bytes, and any nonzero byte means true.
     */
    private DisplayBlock(Parcel in) {
        name = in.readString();
        type = in.readString();
        id = in.readInt();
        parentId = in.readInt();
        iconStyle = in.readString();
        adCategoryId = in.readInt();
        displayOrder = in.readInt();
        iconUrl = in.readString();
        displayDefault = in.readByte() != 0;
        xmlUrl = in.readString();
        partnerModuleId = in.readInt();
        headline = in.readByte() != 0;
        inlineAdunit = in.readByte() != 0;
        highlightPosition = in.readInt();
        imageUrl = in.readString();
        title = in.readString();
        badgeText = in.readString();
        breaking = in.readByte() != 0;
        contentType = in.readString();
        summaryCount = in.readInt();

        blockTextColor = in.readString();
        blockBackgroundColor = in.readString();
        featured = in.readByte() != 0;
        sponsored = in.readByte() != 0;

        displayBlocks = new ArrayList<>();
        // Rebuilds the child list recursively; each child is recreated through CREATOR, using this
        // class's loader to resolve the type.
        in.readList(this.displayBlocks, DisplayBlock.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeInt(id);
        dest.writeInt(parentId);
        dest.writeString(iconStyle);
        dest.writeInt(adCategoryId);
        dest.writeInt(displayOrder);
        dest.writeString(iconUrl);
        dest.writeByte((byte) (displayDefault ? 1 : 0));
        dest.writeString(xmlUrl);
        dest.writeInt(partnerModuleId);
        dest.writeByte((byte) (headline ? 1 : 0));
        dest.writeByte((byte) (inlineAdunit ? 1 : 0));
        dest.writeInt(highlightPosition);
        dest.writeString(imageUrl);
        dest.writeString(title);
        dest.writeString(badgeText);
        dest.writeByte((byte) (breaking ? 1 : 0));
        dest.writeString(contentType);
        dest.writeInt(summaryCount);
        dest.writeString(blockTextColor);
        dest.writeString(blockBackgroundColor);
        dest.writeByte((byte) (featured ? 1 : 0));
        dest.writeByte((byte) (sponsored ? 1 : 0));
        // Children are written last, after every scalar field, and each child goes through its own
        // writeToParcel, so the whole subtree is flattened depth-first.
        dest.writeList(this.displayBlocks);
    }

    /**
     * Parcelable requires this factory; createFromParcel delegates to the private constructor,
     * which reads fields in the matching order.
     */
    public static final Parcelable.Creator<DisplayBlock> CREATOR = new Parcelable.Creator<DisplayBlock>() {
        @Override
        public DisplayBlock createFromParcel(Parcel source) {
            return new DisplayBlock(source);
        }

        @Override
        public DisplayBlock[] newArray(int size) {
            return new DisplayBlock[size];
        }
    };

    /**
     * Return the name of this DisplayBlock.
     *
     * @return the name given to this DisplayBlock
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Return the type of this DisplayBlock as a string.
     *
     * @return the type of this DisplayBlock (module type) as a String or null if it is not set
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Return the database id of this DisplayBlock
     *
     * @return the database id for this DisplayBlock.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIconStyle() {
        return iconStyle;
    }

    public void setIconStyle(String iconStyle) {
        this.iconStyle = iconStyle;
    }

    public int getAdCategoryId() {
        return adCategoryId;
    }

    public void setAdCategoryId(int adCategoryId) {
        this.adCategoryId = adCategoryId;
    }

    /**
     * @return sort order in the hierarchy
     */
    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isDisplayDefault() {
        return this.displayDefault;
    }

    public void setDisplayDefault(boolean displayDefault) {
        this.displayDefault = displayDefault;
    }

    /**
     * Return the URL of the XML content
     *
     * @return url of the content (for a specific list)
     */
    public String getXmlUrl() {
        return xmlUrl;
    }

    public void setXmlUrl(String xmlUrl) {
        this.xmlUrl = xmlUrl;
    }

    /**
     * Return the partner module id of this Display block. If the module is not a partner module, this is -1
     * @return the partner module id (int)
     */
    public int getPartnerModuleId() {
        return partnerModuleId;
    }

    public void setPartnerModuleId(int partnerModuleId) {
        this.partnerModuleId = partnerModuleId;
    }

    /**
     * Should the content shown for this module be on headline mode
     */
    public boolean isHeadline() {
        return headline;
    }

    public void setHeadline(boolean headline) {
        this.headline = headline;
    }

    /**
     * Return if this module should display as inline ad unit on the news or alert list.
     */
    public boolean isInlineAdunit() {
        return inlineAdunit;
    }

    public void setInlineAdunit(boolean inlineAdunit) {
        this.inlineAdunit = inlineAdunit;
    }

    /**
     * Return the alert hightlight position in the alert list.
     */
    public int getHighlightPosition() {
        return highlightPosition;
    }

    public void setHightlightPosition(int highlightPosition) {
        this.highlightPosition = highlightPosition;
    }

    /**
     * Return badge text description used for (alerts).
     */
    public String getBadgeText() {
        return badgeText;
    }

    public void setBadgeText(String badgeText) {
        this.badgeText = badgeText;
    }

    /**
     * Return the title of this module
     *
     * @return title
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Return the URL of the thumbnail image used
     *
     * @return image_url
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Returns if the module should display the item as Breaking News.
     */
    public boolean isBreaking() {
        return breaking;
    }

    public void setBreaking(boolean breaking) {
        this.breaking = breaking;
    }

    /**
     * The content type of the content items in this module.
     *
     * <p>Possible values are "Editorial", "Photo", "Video", "Synthetic"</p>
     *
     * @return Value if it was set, otherwise attempts to guess the type based on the module
     * type and returns that if available
     */
    public String getContentType() {
        // An explicit contentType always wins. Otherwise the module type is mapped to a category:
        // for example, type "savedPhotos" with no contentType gives "Photo", and "ratedNewsModule"
        // gives "Synthetic". A null type becomes "" so the equals checks never throw, and both it
        // and any unlisted type fall through to null.
        if (contentType != null) {
            return contentType;
        }
        String type = getType() == null ? "" : getType();

        if ("contentModule".equals(type) || "apNewsModule".equals(type)
                || "alertsModule".equals(type) || "localNewsModule".equals(type)
                || "savedNewsModule".equals(type)) {
            return "Editorial";
        }

        if ("photoGalleryModule".equals(type) || "savedPhotos".equals(type)) {
            return "Photo";
        }

        if ("videoGalleryModule".equals(type) || "savedVideos".equals(type)) {
            return "Video";
        }

        if ("ratedNewsModule".equals(type) || "mostSharedModule".equals(type)
                || "multiSourceModule".equals(type)) {
            return "Synthetic";
        }

        if ("curatedArtwork".equals(type)) {
            return "Photo";
        }

        return null;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Return the summary count to be used when fetching content items for this module.
     */
    public int getSummaryCount() {
        return summaryCount;
    }

    public void setSummaryCount(int summaryCount) {
        this.summaryCount = summaryCount;
    }

    /**
     * Return the text color to display the text for the current module type. Can be null,
     * if none is present
     */
    public String getBlockTextColor() {
        return blockTextColor;
    }

    public void setBlockTextColor(String blockTextColor) {
        this.blockTextColor = blockTextColor;
    }

    /**
     * Return the background color to display the block of text for the current module type. Can be null,
     * if none is present
     */
    public String getBlockBackgroundColor() {
        return blockBackgroundColor;
    }

    public void setBlockBackgroundColor(String blockBackgroundColor) {
        this.blockBackgroundColor = blockBackgroundColor;
    }

    /**
     * Returns if the module should be tagged as featured.
     */
    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    /**
     * Returns if the module should be tagged as sponsored
     */
    public boolean isSponsored() {
        return sponsored;
    }

    public void setSponsored(boolean sponsored) {
        this.sponsored = sponsored;
    }

    /**
     * Return the internal id referencing the parent module on this tree.
     *
     * @return the id of the {@link DisplayBlock} that is parent of this record
     */
    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    /**
     * Copies every field into args under the shared keys; child blocks are not written. The parent
     * id is left out when it is 0, and load reads a missing parent as 0, so a round trip still
     * yields 0.
     */
    void save(ContentValues args) {
        args.put(DisplayBlock.ID, id);
        if (parentId != 0) {
            args.put(DisplayBlock.PARENT_ID, parentId);
        }
        args.put(DisplayBlock.NAME, name);
        args.put(DisplayBlock.AD_CATEGORY_ID, adCategoryId);
        args.put(DisplayBlock.TYPE, type);
        args.put(DisplayBlock.DISPLAY_DEFAULT, displayDefault);
        args.put(DisplayBlock.ICON_STYLE, iconStyle);
        args.put(DisplayBlock.ICON_URL, iconUrl);
        args.put(DisplayBlock.DISPLAY_ORDER, displayOrder);
        args.put(DisplayBlock.XML_URL, xmlUrl);
        args.put(DisplayBlock.PARTNER_MODULE_ID, partnerModuleId);
        args.put(DisplayBlock.INLINE_AD_UNIT, inlineAdunit);
        args.put(DisplayBlock.HIGHLIGHT_POSITION, highlightPosition);
        args.put(DisplayBlock.IMAGE_URL, imageUrl);
        args.put(DisplayBlock.TITLE, title);
        args.put(DisplayBlock.BADGE_TEXT, badgeText);
        args.put(DisplayBlock.HEADLINE, headline);
        args.put(DisplayBlock.BREAKING, breaking);
        args.put(DisplayBlock.FEATURED, featured);
        args.put(DisplayBlock.SPONSORED, sponsored);

        // Stores the raw field rather than getContentType(), so a category guessed from the type
        // is not persisted and is worked out again after reloading.
        args.put(DisplayBlock.CONTENT_TYPE, contentType);
        args.put(DisplayBlock.SUMMARY_COUNT, summaryCount);

        args.put(DisplayBlock.BLOCK_BG_COLOR, blockBackgroundColor);
        args.put(DisplayBlock.BLOCK_TEXT_COLOR, blockTextColor);
    }

    /**
     * Overwrites every field from the source, using a fixed default when a key is missing, for
     * example id -1, parentId 0 and partnerModuleId -1. Child blocks are left untouched. Both
     * colours pass through getColor, which throws for an unsupported format; in that case the
     * fields assigned before it keep their new values.
     */
    void load(ValueSource cs) {

        this.name = cs.getValue(NAME, null);
        this.id = cs.getInt(ID, -1);
        this.parentId = cs.getInt(PARENT_ID, 0);
        this.adCategoryId = cs.getInt(AD_CATEGORY_ID, 999);
        this.type = cs.getValue(TYPE, null);
        this.contentType = cs.getValue(CONTENT_TYPE, null);
        this.iconStyle = cs.getValue(ICON_STYLE, null);
        this.iconUrl = cs.getValue(ICON_URL, null);
        this.displayOrder = cs.getInt(DISPLAY_ORDER, -1);

        this.displayDefault = cs.getBoolean(DISPLAY_DEFAULT, false);
        this.xmlUrl = cs.getValue(XML_URL, null);
        this.partnerModuleId = cs.getInt(PARTNER_MODULE_ID, -1);
        this.headline = cs.getBoolean(HEADLINE, false);
        this.inlineAdunit = cs.getBoolean(INLINE_AD_UNIT, false);
        this.highlightPosition = cs.getInt(HIGHLIGHT_POSITION, -1);
        this.imageUrl = cs.getValue(IMAGE_URL, null);
        this.title = cs.getValue(TITLE, null);
        this.badgeText = cs.getValue(BADGE_TEXT, null);
        this.breaking = cs.getBoolean(BREAKING, false);
        this.featured = cs.getBoolean(FEATURED, false);
        this.sponsored = cs.getBoolean(SPONSORED, false);

        this.summaryCount = cs.getInt(SUMMARY_COUNT, -1);

        this.blockBackgroundColor = getColor(cs.getValue(BLOCK_BG_COLOR, null));
        this.blockTextColor = getColor(cs.getValue(BLOCK_TEXT_COLOR, null));
    }

    /**
     * The parser must be on an outline start tag, otherwise require throws XmlPullParserException.
     * Attributes are loaded first so that getId() holds this block's id before any child is linked
     * to it.
     */
    void parse(XmlPullParser parser, Hierarchy root) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, null, "outline");

        load(new AttributeValueResolver(parser));

        // Text events are skipped. Each nested outline consumes its own end tag inside the
        // recursive call, so the first END_TAG seen here closes this block. Any other start tag
        // also stops the loop, leaving the parser on that tag.
        for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            if (eventType == XmlPullParser.END_TAG) {
                break;
            } else if (eventType == XmlPullParser.TEXT) {
                continue;
            } else if (eventType == XmlPullParser.START_TAG && parser.getName().equals("outline")) {
                DisplayBlock child = new DisplayBlock();
                child.parse(parser, root);
                // Must come after child.parse, because the child's load resets parentId from its
                // own attributes (default 0) and would overwrite a value set earlier.
                child.setParentId(getId());
                addDisplayBlock(child);

            } else if (eventType == XmlPullParser.START_TAG && parser.getName().equals(LIVE_STREAMING)) {
                LiveStreamingItem lsi = new LiveStreamingItem();
                lsi.parse(parser);
                // The item is stored on the hierarchy root, not on this block, wherever in the
                // tree the element appears.
                root.setLiveStreamingItem(lsi);

            } else {
                break;
            }
        }
    }

    /**
     * Creates the list lazily with room for five. Duplicates are allowed, and the child's parent
     * id is not changed here.
     */
    public void addDisplayBlock(DisplayBlock child) {
        if (displayBlocks == null) {
            displayBlocks = new ArrayList<DisplayBlock>(5);
        }
        displayBlocks.add(child);
    }

    /**
     * Returns the shared empty list when there are no children; otherwise a read-only view that
     * still reflects later addDisplayBlock calls.
     */
    public List<DisplayBlock> getDisplayBlocks() {
        return displayBlocks == null || displayBlocks.isEmpty() ? Collections.<DisplayBlock>emptyList() :
                Collections.unmodifiableList(displayBlocks);
    }

    /**
     * Reads attribute values from the tag the parser is currently on, without a namespace. Only
     * the name attribute is HTML-decoded, so "A &amp; B" becomes "A & B". A missing attribute
     * yields defValue.
     */
    private static class AttributeValueResolver extends AbstractValueSource {

        private XmlPullParser parser;

        public AttributeValueResolver(XmlPullParser parser) {
            this.parser = parser;
        }

        @Override
        public String getValue(String key, String defValue) {
            String value = parser.getAttributeValue(null, key);
            if (NAME.equals(key) && value != null) {
                value = Html.fromHtml(value).toString();
            }
            return value != null ? value : defValue;
        }

    }

    /**
     * A value starting with "0x" has its prefix swapped for "#", and one already starting with "#"
     * is returned as is. Anything else, such as "24BB6E" or "red", throws
     * IllegalArgumentException.
     */
    private String getColor(String str) {
        //#24BB6E 0x24BB6E
        if (str == null) {
            return null;
        } else if (str.startsWith("#")) {
            return str;
        } else if (str.startsWith("0x")) {
            return "#" + str.substring(2);
        }

        throw new IllegalArgumentException("Unsupported color format:" + str);
    }

    /**
     * Makes a shallow copy in which scalar and String fields are shared. The copy gets a new empty
     * child list, so adding children to it leaves the original tree unchanged. The clone cannot
     * fail because the class implements Cloneable.
     */
    public DisplayBlock duplicate() {
        DisplayBlock ret = null;
        try {
            ret = (DisplayBlock) super.clone();
        } catch (CloneNotSupportedException e) {
            // impossible
            throw new IllegalStateException();
        }
        ret.displayBlocks = new ArrayList<DisplayBlock>();
        return ret;
    }

    @Override
    public String toString() {
        // Returns the name, which is null when no name was loaded or set.
        return getName();
    }
}
