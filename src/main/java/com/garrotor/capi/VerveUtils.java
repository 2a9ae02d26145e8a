/*
 * Static helpers used across the API: hex encoding of bytes, GMT ISO-8601 formatting and parsing,
 * joining collections into strings, advancing an XML pull parser to a tag, rewriting a query
 * parameter, releasing an HTTP response body, ordering content items and checking whether a media
 * item can be added. The only state is one SimpleDateFormat that toISO and fromIso share and set
 * to GMT before each use; everything else works on its arguments alone.
 */
package com.garrotor.capi;

import android.text.TextUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class VerveUtils {

    static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
    /**
     * Video media types canAddMediaItem accepts, matched case-insensitively.
     */
    static final String MEDIA_TYPE_APPLE_MPEG = "application/vnd.apple.mpegurl";
    static final String MEDIA_TYPE_M3U8_VARIANT = "video/m3u8-variant";
    static final String MEDIA_TYPE_M3U8 = "application/x-mpegurl";
    static final String MEDIA_TYPE_3GPP = "video/3gpp";
    static final String MEDIA_TYPE_MP4 = "video/mp4";    
    private static final String ISO_8601_FRM = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Shared by toISO and fromIso, which set its zone to GMT on every call; the pattern has no
     * zone designator and no fractional seconds.
     */
    private static final SimpleDateFormat ISO_8601 = new SimpleDateFormat(
            ISO_8601_FRM);
    
    static String PAGE_VIEW_HISTORY_NS = "http://www.garrotor.com/xsd/capi/pageViewHistory";

    private VerveUtils() {}

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; the & 0x0F after >>> 4 drops
     * the sign-extension bits, so byte -1 gives "ff" and byte 10 gives "0a". An empty array gives
     * "".
     */
    public static String toHexString(byte[] in) {
        StringBuilder hash = new StringBuilder(in.length * 2);
        for (int i = 0; i < in.length; i++) {
            hash.append(Integer.toHexString((in[i] >>> 4) & 0x0F));
            hash.append(Integer.toHexString(((in[i]) & 0x0F)));
        }
        return hash.toString();
    }

    public static String toISO(Date d) {
        ISO_8601.setTimeZone(TimeZone.getTimeZone("GMT"));
        return ISO_8601.format(d);
    }

    /**
     * Reads text in the same GMT pattern; a ParseException becomes an unchecked
     * IllegalArgumentException holding the text, and DateFormat.parse ignores characters after the
     * seconds.
     */
    public static Date fromIso(String text) {
        ISO_8601.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return ISO_8601.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(
                    "Not in ISO 8601 format:" + text, e);
        }
    }

    /**
     * Wraps each element's toString in quote and puts the separator between elements, e.g. [a, b]
     * with ", " and "'" gives "'a', 'b'"; an empty collection gives "".
     */
    public static <T> String join(Collection<T> set,
            String seperator, String quote) {
        StringBuilder sb = new StringBuilder();
        for (T s : set) {
            if (sb.length() > 0) {
                sb.append(seperator);
            }
            sb.append(quote).append(s).append(quote);
        }
        return sb.toString();
    }

    public static <T> String join(Collection<T> list,
            String sep) {
        return join(list, sep, "");
    }

    /**
     * next() is called before the first check, so a parser already on a matching start tag moves
     * to the following one. On return the parser sits on the START_TAG; names are compared without
     * namespace, and reaching END_DOCUMENT throws IllegalArgumentException.
     */
    public static void skipToTag(XmlPullParser xpp,
            String tag) throws XmlPullParserException, IOException {
        int event = xpp.next();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if (xpp.getName().equals(tag)) {
                    return;
                }
            }
            event = xpp.next();
        }
        throw new IllegalArgumentException("No such tag:" + tag);
    }

    /**
     * Whitespace-only strings count as valid; only null and "" do not.
     */
    public static boolean isValid(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * Every occurrence of the parameter after a ? or & gets its value replaced up to the next ? or
     * &, e.g. "a?x=1&y=2" with x and 9 gives "a?x=9&y=2". A URL without the parameter is returned
     * unchanged; nothing is appended.
     */
    public static String replaceQueryParameter(String url, String parameter,
            String value) {
        // Parameter and value are taken literally, not as regex syntax
        return url.replaceAll("([?&]"+Pattern.quote(parameter)+"=)[^?&]*", "$1"+Matcher.quoteReplacement(value));
    }
    
    /**
     * Consuming the entity lets HttpClient release the connection; a null response or entity does
     * nothing and an IOException is only logged.
     */
    public static void finished(HttpResponse response) {
        if (response != null) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    Logger.logWarning("Failed to consume entity", e);
                }
            }
        }
    }
    
	/**
	 * Sorts in place by ascending display order, breaking ties by newest pubDate first; a null
	 * list is ignored. Orders 2, 1, 1 put the two order-1 items first, the more recent of them
	 * ahead. Collections.sort is stable, so items equal on both keys keep their input order.
	 */
	public static void sortContentItems(List<ContentItem> items) {
		if (items != null) {
			Collections.sort(items, new Comparator<ContentItem>() {

				@Override
				public int compare(ContentItem lhs, ContentItem rhs) {
					int order1 = lhs.getDisplayOrder();
					int order2 = rhs.getDisplayOrder();
					if (order1 < order2) {
						return -1;
					} else if (order1 == order2) {						
						return comparePubDate(lhs, rhs);
					} else {
						return 1;
					}
				}
				
				// Descending by time: the later date returns -1. A null pubDate counts as 0, so
				// undated items follow items with positive timestamps.
				private int comparePubDate(ContentItem lhs, ContentItem rhs) {
					long date1 = 0;
					long date2 = 0;
					if (lhs.getPubDate() != null) {
						date1 = lhs.getPubDate().getTime();
					}
					if (rhs.getPubDate() != null) {
						date2 = rhs.getPubDate().getTime();
					}
					if (date1 > date2) {
						return -1;
					} else if (date1 == date2) {
						return 0;
					} else {
						return 1;
					}
				}
			});
		}
	}
	
    /**
     * A null item or an empty type or URL gives false, and any type starting with "image/"
     * (case-sensitive) gives true. Other types pass if they are one of the five listed types, or
     * else only if the URL ends in .mpd or .ism: "video/webm" with "a.mpd" gives true, with
     * "a.webm" false.
     */
    public static boolean canAddMediaItem(MediaItem item) {
        boolean result = true;
        if (item != null && !TextUtils.isEmpty(item.getMediaType()) && !TextUtils.isEmpty(item.getUrl())) {
            boolean isVideo = !item.getMediaType().startsWith("image/");
            
            if (isVideo) {
                String mediaType = item.getMediaType();
                boolean mediaTypeSupported = mediaType.equalsIgnoreCase(VerveUtils.MEDIA_TYPE_MP4) ||
                                             mediaType.equalsIgnoreCase(VerveUtils.MEDIA_TYPE_M3U8) ||
                                             mediaType.equalsIgnoreCase(VerveUtils.MEDIA_TYPE_M3U8_VARIANT) ||
                                             mediaType.equalsIgnoreCase(VerveUtils.MEDIA_TYPE_APPLE_MPEG) ||
                                             mediaType.equalsIgnoreCase(VerveUtils.MEDIA_TYPE_3GPP);
                
                if (!mediaTypeSupported) {
                    String url = item.getUrl();
                    boolean smoothStreamSupportFlag = url.endsWith(".mpd") || url.endsWith(".ism");
                    result = smoothStreamSupportFlag;
                }
            }
        } else {
        	result = false;
        }
        
        return result;
    }
}
