package com.garrotor.capi;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents an individual content item in the responses.
 */
public class ContentItem implements Parcelable, Cloneable {       
    // Some tags used for parsing and storing to various data stores
    static final String GUID = "guid";
    static final String PUB_DATE = "pubDate";

    /**
     * These names are both the XML local tag names read by parse and the keys written by save, so
     * renaming one changes the stored data key as well.
     */
    private static final String TITLE = "title";
    private static final String LINK = "link";
    private static final String CATEGORY = "category";
    private static final String CREATORR = "creator";
    private static final String ENCODED = "encoded";
    private static final String EXTERNAL_ID = "externalId";
    private static final String AD_CATEGORY_ID = "adCategoryId";
    private static final String RATING = "rating";
    private static final String RATING_COUNT = "ratingCount";
    private static final String PARTNER_MODULE_ID = "partnerModuleId";
    private static final String PARTNER_MODULE_NAME = "partnerModuleName";
    private static final String SOURCE_NAME = "sourceName";
    private static final String SOURCE_SITE_URL = "sourceSiteUrl";
    private static final String SOURCE_IMAGE_URL = "sourceImageUrl";
    private static final String DISPLAY_ORDER = "displayOrder";
    private static final String DISPLAYBLOCK_ID = "displayBlockId";
    private static final String PAGE_NUM = "pageNum";
    public static final Parcelable.Creator<ContentItem> CREATOR = new Parcelable.Creator<ContentItem>()
    {
        @Override
        public ContentItem createFromParcel(Parcel source) {
            return new ContentItem(source);
        }

        @Override
        public ContentItem[] newArray(int size) {
            return new ContentItem[size];
        }
    };


    // All the data!
    private String title;
    private String link;
    private String category;
    private List<CategoryKeyword> categoryKeywords;
    private Date pubDate;
    private String creator;
    private String body;
    private String plainBody;
    private String externalId;
    private int categoryId;
    private String guid;
    private double rating;
    private int ratingCount;
    private List<MediaItem> mediaItems;
    private int partnerModuleId;
    private String partnerModuleName;
    private String sourceName;
    private String sourceSiteUrl;
    private String sourceImageUrl;
    private int displayOrder;
    private int displayBlockId;
    private int pageNum;
    private int highlightPosition;
    private boolean isSaved;
    private boolean isStaticHighlight;
    // adcel annotate parameters
    private JsObject adCelAnnotateObject;
    private boolean isSponsored;
    private boolean isPremium;
    private boolean isGallery;
    private boolean isWeb;

    /**
     * Create an item, with all the fields set to defaults
     */
    public ContentItem() {
        // Both lists start empty, never null, because parse appends media items to them and
        // checkAdCelAnnotateBadges calls size() on mediaItems.
        categoryKeywords = new ArrayList<CategoryKeyword>(0);
        mediaItems = new ArrayList<MediaItem>(0);

        // -1 marks display order and highlight position as unset.
        displayOrder = -1;
        highlightPosition = -1;
        isSaved = false;
        isSponsored = false;
        isPremium = false;
        isGallery = false;
        isWeb = false;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. A field added, removed or
     * moved in one method must change the same way in the other, or every later field reads the
     * wrong bytes.
     */
    private ContentItem(Parcel in) {
        categoryKeywords = new ArrayList<CategoryKeyword>(0);
        mediaItems = new ArrayList<MediaItem>(0);
        displayOrder = -1;
        highlightPosition = -1;
        isSaved = false;
        isSponsored=false;
        isPremium=false;
        isGallery=false;
        isWeb=false;

        this.title = in.readString();
        this.link = in.readString();
        this.category = in.readString();
        in.readList(categoryKeywords, CategoryKeyword.class.getClassLoader());
        long tmpPubDate = in.readLong();
        // -1 stands for a null date, so a real date at one millisecond before the epoch would come
        // back as null.
        this.pubDate = tmpPubDate == -1 ? null : new Date(tmpPubDate);
        this.creator = in.readString();
        this.body = in.readString();
        this.plainBody = in.readString();
        this.externalId = in.readString();
        this.categoryId = in.readInt();
        this.guid = in.readString();
        this.rating = in.readDouble();
        this.ratingCount = in.readInt();
        in.readList(mediaItems, MediaItem.class.getClassLoader());
        this.partnerModuleId = in.readInt();
        this.partnerModuleName = in.readString();
        this.sourceName = in.readString();
        this.sourceSiteUrl = in.readString();
        this.sourceImageUrl = in.readString();
        this.displayOrder = in.readInt();
        this.displayBlockId = in.readInt();
        this.pageNum = in.readInt();
        this.highlightPosition = in.readInt();
        this.isSaved = in.readByte() != 0;
        this.isSponsored = in.readByte() != 0;
        this.isPremium = in.readByte() != 0;
        this.isGallery = in.readByte() != 0;
        this.isWeb = in.readByte() != 0;
        this.isStaticHighlight = in.readByte() != 0;
        // Written last as a Serializable, so the JsObject graph must be serializable. Null is also
        // written and read back as null.
        adCelAnnotateObject = (JsObject)in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.link);
        dest.writeString(this.category);
        dest.writeList(this.categoryKeywords);
        // Null is encoded as -1 to match the check in the Parcel constructor.
        dest.writeLong(pubDate != null ? pubDate.getTime() : -1);
        dest.writeString(this.creator);
        dest.writeString(this.body);
        dest.writeString(this.plainBody);
        dest.writeString(this.externalId);
        dest.writeInt(this.categoryId);
        dest.writeString(this.guid);
        dest.writeDouble(this.rating);
        dest.writeInt(this.ratingCount);
        dest.writeList(this.mediaItems);
        dest.writeInt(this.partnerModuleId);
        dest.writeString(this.partnerModuleName);
        dest.writeString(this.sourceName);
        dest.writeString(this.sourceSiteUrl);
        dest.writeString(this.sourceImageUrl);
        dest.writeInt(this.displayOrder);
        dest.writeInt(this.displayBlockId);
        dest.writeInt(this.pageNum);
        dest.writeInt(this.highlightPosition);
        dest.writeByte((byte) (isSaved ? 1 : 0));
        dest.writeByte((byte)(isSponsored ? 1 : 0));
        dest.writeByte((byte)(isPremium ? 1 : 0));
        dest.writeByte((byte)(isGallery ? 1 : 0));
        dest.writeByte((byte)(isWeb ? 1 : 0));
        dest.writeByte((byte) (isStaticHighlight ? 1 : 0));
        dest.writeSerializable(adCelAnnotateObject);
    }

    void load(ValueSource values) {
        title = values.getValue(TITLE, null);
        link = values.getValue(LINK, null);
        category = values.getValue(CATEGORY, null);
        // A missing pubDate becomes the time of loading, not null.
        pubDate = values.getDate(PUB_DATE, new Date());
        creator = values.getValue(CREATORR, null);
        body = values.getValue(ENCODED, "");
        // extractPlainBody also resets and may set adCelAnnotateObject from the body's scripts, so
        // it must run before checkAdCelAnnotateBadges.
        plainBody = extractPlainBody(body);
        externalId = values.getValue(EXTERNAL_ID, null);
        ratingCount = values.getInt(RATING_COUNT, 0);
        // Rating is read as a float and widened to double, so precision beyond float is lost.
        rating = values.getFloat(RATING, 0.0f);
        categoryId = values.getInt(AD_CATEGORY_ID, 0);
        guid = values.getValue(GUID, null);
        partnerModuleId = values.getInt(PARTNER_MODULE_ID, 0);
        partnerModuleName = values.getValue(PARTNER_MODULE_NAME, null);
        sourceName = values.getValue(SOURCE_NAME, null);
        sourceSiteUrl = values.getValue(SOURCE_SITE_URL, null);
        sourceImageUrl = values.getValue(SOURCE_IMAGE_URL, null);
        displayOrder = values.getInt(DISPLAY_ORDER, -1);
        displayBlockId = values.getInt(DISPLAYBLOCK_ID, -1);
        pageNum = values.getInt(PAGE_NUM, 0);
        // Badges depend on plainBody, adCelAnnotateObject and mediaItems, so this must stay last.
        // In parse, media items are already added before load runs.
        checkAdCelAnnotateBadges();
    }

    /**
     * Save this item to a @link{ContentValues} object
     * @param values ContentValues to save to
     */
    void save(ContentValues values) {
        values.put(TITLE, title);
        values.put(LINK, link);
        values.put(CATEGORY, category);
        if (pubDate != null) {
            values.put(PUB_DATE, pubDate.getTime());
        }
        values.put(CREATORR, creator);
        values.put(ENCODED, body);
        values.put(EXTERNAL_ID, externalId);
        values.put(RATING_COUNT, ratingCount);
        values.put(RATING, rating);
        values.put(AD_CATEGORY_ID, categoryId);
        values.put(GUID, guid);
        values.put(PARTNER_MODULE_ID, partnerModuleId);
        values.put(PARTNER_MODULE_NAME, partnerModuleName);
        values.put(SOURCE_NAME, sourceName);
        values.put(SOURCE_SITE_URL, sourceSiteUrl);
        values.put(SOURCE_IMAGE_URL, sourceImageUrl);
        values.put(DISPLAY_ORDER, displayOrder);
        values.put(DISPLAYBLOCK_ID, displayBlockId);
        values.put(PAGE_NUM, pageNum);
    }

    void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Precondition: the parser sits on the START_TAG of an <item>.
        Logger.assertTrue(parser.getName().equals("item") && parser.getEventType() == XmlPullParser.START_TAG);

        StringMap map = new StringMap();
        
        // Runs until the END_TAG of this item. End tags of child elements only continue the loop.
        while (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals("item")) {
            // nextTag skips whitespace but throws on other text found between tags.
            int event = parser.nextTag();
            
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("title")) {
                    // This parser only handles this field in a mode that removes most html for a cleaner look.
                    // Rich text might need to be handled differently (or just appear differently)
                    map.put(name, Html.fromHtml(parser.nextText().trim()).toString());
                } else if (name.equals("category")) {
                    // Keywords are built here because load sets the category string without
                    // reparsing it.
                    String category = parser.nextText().trim();
                    parseCategoryKeywords(category);
                    map.put(name, category);
                } else if (name.equals("encoded")) {
                    String body = parser.nextText().trim();
                    // This placeholder text, in any letter case, counts as no body. With media
                    // present, that makes the item a gallery.
                    if (body.equalsIgnoreCase("no additional information.")) {
                        body = "";
                    }
                    map.put(ENCODED, body);
                } else if (name.equals("rating")) {
                    map.put(RATING, parser.getAttributeValue(null, "rating"));
                    map.put(RATING_COUNT, parser.getAttributeValue(null, "ratingCount"));
                } else if (name.equals("group")) {
                    MediaGroup group = new MediaGroup();
                    group.parse(parser);
                    MediaItem tmpItem = group.getItem();
                    if(VerveUtils.canAddMediaItem(tmpItem)) 
                        mediaItems.add(tmpItem);
                } else if (name.equals("content") && "http://search.yahoo.com/mrss/".equals(parser.getNamespace())) {
                    MediaItem mi = new MediaItem();
                    mi.parse(parser);
                    if(VerveUtils.canAddMediaItem(mi))
                        mediaItems.add(mi);
                } else if (name.equals("source")) {
                    map.put(SOURCE_NAME, parser.getAttributeValue(null, "name"));
                    map.put(SOURCE_SITE_URL, parser.getAttributeValue(null, "siteUrl"));
                    map.put(SOURCE_IMAGE_URL, parser.getAttributeValue(null, "imageUrl"));
                } else {
                    // nextText requires a text-only element and throws if the element has child
                    // tags.
                    map.put(name, parser.nextText().trim());
                }
            }
        }
        
        // Loading happens after the loop so that all tags and media items are present before
        // plainBody and the badges are computed.
        load(map);
    }

    /**
     * Get the title of the content item
     * @return
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get a URL that goes to the main page to link to, if present.
     * @return 
     */
    public String getLink() {
        return link;
    }

    /**
     * Get the RSS category text for the content item.
     * @return text from the RSS &lt;category&gt; tag
     */
    public String getCategory() {
        return category;
    }

    /**
     * Get the List of CategoryKeywords parsed from the comma separated category string.
     * @return A list of CategoryKeywords that were found in the category string
     */
    public List<CategoryKeyword> getCategoryKeywords() {
        return categoryKeywords;
    }

    /**
     * Get the published date associated with the content item.
     * @return the pub date
     */
    public Date getPubDate() {
        return pubDate;
    }

    /**
     * Get the 'creator', which is usually the author of the content item.
     * @return Name of the creator
     */
    public String getCreator() {
        return creator;
    }

    /**
     * Get the body of the content item. If the body was defined inline in the XML file, this will be the text from it.
     * Remember that the body might be rich text, which would need to be handled by an appropriate viewer.
     * @return text of the body (possibly rich text, possibly completely inside &lt;![CDATA[...]]&gt; tags
     */
    public String getBody() {
        return body;
    }

    /**
     * plain body of the content item.  If the body was defined inline in the XML file, this will be the text from it, but if the body has any tags,
     * they will be processed.
     * @return text of the body
     */
    public String getPlainBody() {
        return plainBody;
    }

    /**
     * Get the provider's external ID for the content item, if given.
     * @return the external ID, or null if not given.
     */
    public String getExternalId() {
        return externalId;
    }

    /**
     * Get the Ad Category ID for showing ads.
     * @return the category ID
     */
    public int getAdCategoryId() {
        return categoryId;
    }

    /**
     * Get the GUID which uniquely identifies the content item.
     * @return the GUID
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Get the rating for the content item, if given.
     * @return the rating
     */
    public double getRating() {
        return rating;
    }

    /**
     * Get the number of ratings the rating is defined on.
     * @return
     */
    public int getRatingCount() {
        return ratingCount;
    }

    /**
     * Get the media items that come within the content item.
     * @return the list of MediaItems
     */
    public List<MediaItem> getMediaItems() {
        return mediaItems;
    }

    /**
     * Get the partner module ID associated with the item
     * @return
     */
    public int getPartnerModuleId() {
        return partnerModuleId;
    }

    /**
     * Get a name of the "partner module" associated with the content
     * @return name of the module
     */
    public String getPartnerModuleName() {
        return partnerModuleName;
    }

    /**
     * Get the source name, if given
     * @return name of the module's source, if given
     */
    public String getSourceName() {
        return sourceName;
    }

    /**
     * Get the site url for the source of the content item, if given.
     * @return the source url
     */
    public String getSourceSiteUrl() {
        return sourceSiteUrl;
    }

    /**
     * Get the source image URL, from which you can download the image for the source, if given
     * @return the url for the source image
     */
    public String getSourceImageUrl() {
        return sourceImageUrl;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * A null or empty category leaves the previous keywords in place.
     */
    public void setCategory(String category) {
        this.category = category;
        parseCategoryKeywords(category);
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Recomputes plainBody and the badges, and replaces any annotate object with the one found in
     * the new body, or null.
     */
    public void setBody(String body) {
        this.body = body;
        this.plainBody = extractPlainBody(this.body);
        checkAdCelAnnotateBadges();
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setAdCategoryId(int value) {
        this.categoryId = value;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setRatingCount(int ratingCount) {
        this.ratingCount = ratingCount;
    }

    /**
     * The badges are not recomputed here. The list must not be null, because the next setBody or
     * load calls size() on it.
     */
    public void setMediaItems(List<MediaItem> mediaItems) {
        this.mediaItems = mediaItems;
    }

    public void setPartnerModuleId(int partnerModuleId) {
        this.partnerModuleId = partnerModuleId;
    }

    public void setPartnerModuleName(String partnerModuleName) {
        this.partnerModuleName = partnerModuleName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setSourceSiteUrl(String sourceSiteUrl) {
        this.sourceSiteUrl = sourceSiteUrl;
    }

    public void setSourceImageUrl(String sourceImageUrl) {
        this.sourceImageUrl = sourceImageUrl;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setSaved(boolean saved) { isSaved = saved; }
    /**
     * Returns if item was saved
     */
    public boolean isSaved() {
        return isSaved;
    }
    public int getDisplayBlockId() {
        return displayBlockId;
    }
    void setDisplayBlockId(int id)  {
       displayBlockId = id;
    }

        public boolean isSponsored(){
        return isSponsored;
    }

    public boolean isPremium(){
        return isPremium;
    }

    public boolean isGallery(){
        return isGallery;
    }

    public boolean isWeb(){
        return isWeb;
    }


    /**
     * For highlighted items, get the position of the item in the block.
     * @return the highlight position of the item, -1 by default.
     */
    public int getHighlightPosition() {
        return highlightPosition;
    }

    public void setHighlightPosition(int highlightPosition) {
        this.highlightPosition = highlightPosition;
    }


    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }
    /**
     * Returns true if the item is a static highlight
     * @return
     */
    public boolean isStaticHighlight() {
         return isStaticHighlight;
    }
    public void setIsStaticHighlight(boolean staticHighlight) {
        isStaticHighlight = staticHighlight;
    }

    /**
     * All four flags are cleared first, so each call reflects only the current body, media and
     * annotate object. Gallery is also implied when there are media items and no visible text.
     */
    private void checkAdCelAnnotateBadges() {
        isSponsored = false;
        isPremium = false;
        isGallery = false;
        isWeb = false;
        if (mediaItems.size() > 0 && (plainBody == null || plainBody.trim().length() == 0)) {
            isGallery = true;
        }
        if (adCelAnnotateObject != null) {
            // scan properties for 'contentdisplay'
            for (Object obj: adCelAnnotateObject.getMembers()) {
                if (obj instanceof JsParam) {
                    JsParam param = (JsParam)obj;
                    if (param.getKey().equals("contentdisplay")) {
                        // scan values for special tags
                        String[] values = param.getValue().split("\\s*,\\s*");
                        for (String v : values) {
                            if (v.equals("vervetemplatesponsored")) {
                                isSponsored = true;
                            } else if (v.equals("vervetemplatepremium")) {
                                isPremium = true;
                            } else if (v.equals("vervetemplategallery")) {
                                isGallery = true;
                            } else if (v.equals("vervetemplateweb")){
                                isWeb = true;
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Returns AdCelAnnotate JsObject parsed from article body
     * @return
     */
    public JsObject getAdCelAnnotateObject() {
        return adCelAnnotateObject;
    }

    /**
     * Converts html body to plain text.
     * @param htmlBody The string which we need to convert to plain text.
     * @return The converted text.
     */
    private String extractPlainBody(String htmlBody)  {
        // The annotate object is cleared first so that a body without one drops any earlier value.
        // processScriptTags sets it again if found.
        adCelAnnotateObject = null;
        // Order matters. Style and script blocks are cut while still in raw HTML, with the
        // annotate object parsed from the scripts, then the HTML becomes text. Null or empty input
        // gives "".
        return TextUtils.isEmpty(htmlBody) ? "" : removeUnicodeSpecialCharacters(Html.fromHtml(processScriptTags(removeStyleTags(htmlBody))).toString()).trim();
    }

    private String removeUnicodeSpecialCharacters(String str) {
        StringBuilder strBuilder = new StringBuilder();
        int size = str.length();
        for(int i = 0; i < size; i++) {
            final char ch = str.charAt(i);
            // A non-breaking space becomes a plain space so that trim() and the empty-body check
            // treat it as whitespace.
            if(ch == '\u00A0') // non-breaking space
                strBuilder.append(' ');
            else if (ch != '\uFFF9' && ch != '\uFFFA' && ch != '\uFFFB' && ch != '\uFFFC' && ch != '\uFFFD')
                strBuilder.append(ch);
        }
        return strBuilder.toString();
    }

    /**
     * Removes style tags with their contents.
     * @param html html with style tags to remove.
     * @return html without style tag groups
     */
    private String removeStyleTags(String html) {
        // Cuts each "<style" ... "</style>" block, so "a<style>x</style>b" becomes "ab". The match
        // is case-sensitive. If any block is unterminated, the original html is returned
        // unchanged.
        StringBuilder retval = new StringBuilder();
        int idxstartold = 0;
        // The next search starts just after the last closing tag, so text between blocks is kept.
        for(int idxstart = html.indexOf("<style"); idxstart >= 0; idxstart = html.indexOf("<style", idxstartold)) {
            retval.append(html.substring(idxstartold, idxstart));
            int idxend = html.indexOf("</style>", idxstart + "<style".length());
            if(idxend < 0) {
                Logger.logDebug("html not valid!!! </style> tag not found!");
                return html;
            }
            idxstartold = idxend + "</style>".length();
        }
        retval.append(html.substring(idxstartold, html.length()));
        return retval.toString();
    }

    /**
     * Removes script tags with their contents.
     * If adcelannotate object is found, parses it and stores it.
     * @param html html with script tags to remove.
     * @return html without script tag groups
     */
    private String processScriptTags(String html) {
        // Like removeStyleTags, but each full script block is kept for annotate parsing. If a
        // block is unterminated, the blocks found so far are still parsed, and the original html,
        // scripts included, is returned.
        List<String> scriptTags = new ArrayList<String>();
        final String startTag = "<script";
        final String endTag = "</script>";
        StringBuilder retval = new StringBuilder();
        int idxstartold = 0;
        for(int idxstart = html.indexOf(startTag); idxstart >= 0; idxstart = html.indexOf(startTag, idxstartold)) {
            retval.append(html.substring(idxstartold, idxstart));
            int idxend = html.indexOf(endTag, idxstart + startTag.length());
            if(idxend >= 0) {
                scriptTags.add(html.substring(idxstart, idxend + endTag.length()));
            } else {
                if(scriptTags.size() > 0) {
                    parseAdcelannotate(scriptTags);
                }
                 return html;
            }
            idxstartold = idxend + endTag.length();
        }
        retval.append(html.substring(idxstartold, html.length()));
        if(scriptTags.size() > 0) {
            parseAdcelannotate(scriptTags);
        }
        return retval.toString();
    }

    /**
     * Parses script tags to find adcelannotate object and store it.
     * @param scripts javascript script tags
     */
    private void parseAdcelannotate(List<String> scripts) {
        // The first script that yields an "adcelannotate" object wins. If none does, the stored
        // object becomes null.
        JsObjectParser jsParser = new JsObjectParser();
        JsObject object = null;
        for(String script : scripts) {
            jsParser.setScript(script);
            object = jsParser.parseObject("adcelannotate");
            if(object != null)
                break;
        }
        this.adCelAnnotateObject = object;
    }
    /**
     * Parses string of comma separated categories.
     */
    private void parseCategoryKeywords(String categoryIn) {
        // Null or empty input leaves the list untouched. So does input made only of commas, such
        // as ",", since split then returns no elements.
        if (!TextUtils.isEmpty(categoryIn)) {
            String[] arr = categoryIn.split("\\s*,\\s*");
            if (arr.length > 0) {
                categoryKeywords.clear();
                for (String keyword : arr) {
                    // Empty entries are skipped, so "news, sports ,,local" gives news, sports and
                    // local.
                    if (!TextUtils.isEmpty(keyword)) {
                        categoryKeywords.add(new CategoryKeyword(keyword));
                    }
                }
            }
        }
    }
    /**
     * Creates a shallow copy of this item. The lists of category keywords and media items are shared with
     * the original item.
     * @return
     */
    public ContentItem duplicate() {
        try {
            return (ContentItem)super.clone();
        } catch (CloneNotSupportedException e) {
            // Not likely to happen...
            throw new IllegalStateException();
        }
    }
}
