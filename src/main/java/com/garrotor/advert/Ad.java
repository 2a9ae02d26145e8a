package com.garrotor.advert;

import com.garrotor.advert.internal.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Advertisement received from server.
 *
 */
public class Ad
{
	/**
	 * URL-ul pentru banner image.
	 */
	private URL bannerImageUrl;
	
	/**
	 * URL-ul pentru clickthrough.
	 */
	private URL clickthroughUrl;
	
	/**
	 * Continutul lead-in text field.
	 */
	private String leadInText;
	
	/**
	 * Continutul alternate text field.
	 */
	private String alternateText;
	
	/**
	 * Tracking URL.
	 */
	private URL trackingUrl;
	
	/**
	 * Adcel XML Response
	 */
	private String adcellXmlResponse;
	
	/**
	 * Raw response for Video Ads VAST response
	 */
	private String rawResponse;
	
	/**
	 * Flag which specifies if to parse Raw response for Video Ads VAST response
	 */
	private boolean useRawResponse;
	
	/**
	 * Creaza un ad fara elementele din XML.
	 */
	public Ad()
	{
		
	}

	/**
	 * @return the URL of the bannerImageUrl
	 */
	public URL getBannerImageUrl()
	{
		return bannerImageUrl;
	}

	/**
	 * @param url the URL of the bannerImageUrl to set
	 */
	public void setBannerImageUrl(URL url)
	{
		this.bannerImageUrl = url;
	}

	/**
	 * @return the clickthrough URL
	 */
	public URL getClickthroughUrl()
	{
		return clickthroughUrl;
	}

	/**
	 * @param clickthroughUrl the clickthroughUrl to set
	 */
	public void setClickthroughUrl(URL clickthroughUrl)
	{
		this.clickthroughUrl = clickthroughUrl;
	}

	/**
	 * @return the leadInText
	 */
	public String getLeadInText()
	{
		return leadInText;
	}

	/**
	 * @param leadInText the leadInText to set
	 */
	public void setLeadInText(String leadInText)
	{
		this.leadInText = leadInText;
	}

	/**
	 * @return the alternateText
	 */
	public String getAlternateText()
	{
		return alternateText;
	}

	/**
	 * @param alternateText the alternateText to set
	 */
	public void setAlternateText(String alternateText)
	{
		this.alternateText = alternateText;
	}

	/**
	 * @return the trackingUrl
	 */
	public URL getTrackingUrl()
	{
		return trackingUrl;
	}

	/**
	 * @param trackingUrl the trackingUrl to set
	 */
	public void setTrackingUrl(URL trackingUrl)
	{
		this.trackingUrl = trackingUrl;
	}
	
	/**
	 * @return the the response field
	 */
	public String getRawResponse()
	{
		return rawResponse;
	}

	/**
	 * @param rawResponse string to set
	 */
	public void setRawResponse(String rawResponse)
	{
		this.rawResponse = rawResponse;
	}
	
	/**
	 * @return useRawResponse flag
	 */
	public boolean useRawResponse()
	{
		return useRawResponse;
	}

	/**
	 * @param useRawResponse the flag to set
	 */
	public void setUseRawResponse(boolean useRawResponse)
	{
		this.useRawResponse = useRawResponse;
	}
	
	public String getAdcellXmlResponse() {
		return adcellXmlResponse;
	}
	
	
	 /**
     * Saves the response from AdCell Server and closes the given stream.
     * 
     * @param inputStream AdCell input stream
     * @return a new stream over the saved AdCell response
     * @exception  IOException  if an I/O error occurs
     */
    public InputStream saveAdcellXmlResponse(InputStream inputStream) throws IOException {
    	try {
	    	// Decodes with the platform default charset. The getBytes() call below uses the same
	    	// charset, so the returned stream carries the same bytes the reader decoded.
	    	BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
	        StringBuilder buff = new StringBuilder();
	    
	        String line = in.readLine();
	        while (line != null) {
	            // readLine strips line terminators, so every line is re-ended with CRLF. For
	            // example, "a\nb" is saved as "a\r\nb\r\n".
	            buff.append(line).append("\r\n");
	            line = in.readLine();
	        }
	        adcellXmlResponse = buff.toString();
	        
	        return new ByteArrayInputStream(buff.toString().getBytes());
    	} finally {
	        // The caller's stream is closed here even if reading fails. The returned stream is an
	        // in-memory copy and does not depend on it.
	        inputStream.close();
    	}
    }
    
    /**
     * Overwrites any response stored earlier by saveAdcellXmlResponse(InputStream).
     */
    public void saveAdCellXmlResponse(String adResponse) {
    	adcellXmlResponse = adResponse;
    }

	/**
	 * Parses a string into an URL. If any error occurs, returns null.
	 * @param u the string to parse.
	 * @return the parsed URL, or null
	 */
	private URL parseUrl(String u)
	{
		URL result = null;
		try
		{
			// Null or empty input gives null without logging. Only malformed text reaches the
			// debug log.
			if (u != null && u.length() != 0)
			{
				result = new URL(u);
			}
		}
		catch (MalformedURLException e)
		{
			Logger.logDebug("Malformed URL", e);
		}
		
		return result;
	}

	/**
	 * Parseaza elementul ad din XML raspuns de la server.
	 * @param parser the XML parser
	 */
	void parseAdXml(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// The parser must be on the <ad> start tag, or require throws XmlPullParserException.
		parser.require(XmlPullParser.START_TAG, null, "ad");
		int eventType = parser.next();
		
		// Stops only at an </ad> end tag, so end tags of the child elements do not end the loop.
		// Unknown child tags are skipped, but any elements nested inside them are still matched by
		// name.
		while (eventType != XmlPullParser.END_TAG || !parser.getName().equals("ad"))
		{
		
			// verifica doar tag-uri copil
			if (eventType == XmlPullParser.START_TAG)
			{
				// parseaza fiecare tag din xml
				String name = parser.getName();
				if ("image_url".equals(name))
				{
					// nextText consumes up to the child's end tag, so the next() below moves past
					// that element.
					setBannerImageUrl(parseUrl(parser.nextText()));
				}
				else if ("image_alt".equals(name))
				{
					setAlternateText(parser.nextText());
				}
				else if ("tracking_image_url".equals(name))
				{
					setTrackingUrl(parseUrl(parser.nextText()));
				}
				else if ("leadin".equals(name))
				{
					setLeadInText(parser.nextText());
				}
				else if ("url".equals(name))
				{
					setClickthroughUrl(parseUrl(parser.nextText()));
				}
				else if ("response".equals(name))
				{
					setRawResponse(parser.nextText());
				}
				else if ("useRawResponse".equals(name))
				{
					// Boolean.valueOf is true only for "true" in any letter case. Any other text,
					// including empty, sets false.
					setUseRawResponse(Boolean.valueOf(parser.nextText()));
				}
			}
			eventType = parser.next();
			
		}
	}
}
