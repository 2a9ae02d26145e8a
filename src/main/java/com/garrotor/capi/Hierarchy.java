/*
 * Parses hierarchy XML in one forward pass, acting on start tags only. A title tag gives the title
 * text, a hierarchy tag gives its attributes, and an apistatus tag gives an integer. Each outline
 * tag becomes a DisplayBlock that parses itself with this object passed in and is appended. Any
 * other tag is ignored. The first outline is treated as the root, and the live-streaming item is
 * only filled in through its setter.
 */
package com.garrotor.capi;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Data structure to hold hierachy information.
 * 
 */
public class Hierarchy {
	private List<DisplayBlock> outlines;
	private String title;
	private String type;
	private String name;
	private String id;
	private LiveStreamingItem liveStreamingItem;
	private int apiStatus = 0;

	public void parseFromXml(InputStream input) throws IOException,
			XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(input, null);
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			switch (event) {
			case XmlPullParser.START_TAG:
				processStartTag(parser);
				break;
			}
		}
	}

	private void processStartTag(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		String name = parser.getName();
		if (name.equals("title")) {
			title = parser.nextText();
		} else if (name.equals("hierarchy")) {
			type = parser.getAttributeValue(null, "type");
			this.name = parser.getAttributeValue(null, "name");
			id = parser.getAttributeValue(null, "id");
		} else if (name.equals("outline")) {
			DisplayBlock outline = new DisplayBlock();
			outline.parse(parser, this);
			addOutline(outline);
		}else if (name.equals("apistatus")) {
			// Non-numeric status text throws NumberFormatException, which aborts the whole parse.
			setApiStatus(Integer.parseInt(parser.nextText()));
		}
	}

	public void addOutline(DisplayBlock outline) {
		if (outlines == null) {
			outlines = new ArrayList<DisplayBlock>(5);
		}
		outlines.add(outline);
	}
	
	public int getApiStatus() {
		return apiStatus;
	}

	public void setApiStatus(int apiStatus) {
		this.apiStatus = apiStatus;
	}

	/**
	 * Returns a read-only view, or the shared empty list when no outline was parsed.
	 */
	public List<DisplayBlock> getOutlines() {
		return outlines != null && !outlines.isEmpty() ? Collections
				.unmodifiableList(outlines) : Collections
				.<DisplayBlock> emptyList();
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the first outline, or null when none was parsed. The assert expects exactly one
	 * top-level outline and is checked only when assertions are enabled.
	 */
	public DisplayBlock getRoot() {
		DisplayBlock displayBlock = null;
		if (outlines != null && !outlines.isEmpty()) {
			assert outlines.size() == 1;
			displayBlock = outlines.get(0);
		}
		return displayBlock;
	}

	public LiveStreamingItem getLiveStreamingItem() {
		return liveStreamingItem;
	}

	public void setLiveStreamingItem(LiveStreamingItem liveStreamingItem) {
		this.liveStreamingItem = liveStreamingItem;
	}

}
