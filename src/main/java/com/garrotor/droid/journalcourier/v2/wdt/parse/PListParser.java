/*
 * Parses an XML property list into nested HashMaps, ArrayLists and boxed values rooted at
 * mPlistHashMap, then answers dotted key-path lookups against that tree. The constructor runs
 * parse, so every getter reads a map that is already filled. The typed getters cast whatever
 * getObject or getArrayObject returns. Their default-taking overloads use the default only when
 * that result is null.
 */
package com.garrotor.droid.journalcourier.v2.wdt.parse;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PListParser {
	private final String TAG = "PListParser";
	private static final String INTEGER_TAG = "integer";
	private static final String REAL_TAG = "real";
	private static final String STRING_TAG = "string";
	private static final String DICT_TAG = "dict";
	private static final String KEY_TAG = "key";
	private static final String ARRAY_TAG = "array";
	private static final String PLIST_TAG = "plist";
	protected HashMap<String, Object> mPlistHashMap = new HashMap<String, Object>();

	public PListParser(InputStream inputStream) {
		parse(inputStream);
	}

	public String getString(String keyPath) {
		// A value stored as another type, such as an integer element, makes this cast throw
		// ClassCastException.
		return (String) getObject(keyPath);
	}

	public String getString(String keyPath, String defaultValue) {
		String value = getString(keyPath);
		if (value == null) {
			value = defaultValue;
		}

		return value;
	}

	public Integer getInteger(String keyPath) {
		return (Integer) getObject(keyPath);
	}

	public Integer getInteger(String keyPath, Integer defaultValue) {
		Integer value = getInteger(keyPath);
		if (value == null) {
			value = defaultValue;
		}

		return value;
	}

	public Double getDouble(String keyPath) {
		return (Double) getObject(keyPath);
	}

	public Double getDouble(String keyPath, Double defaultValue) {
		Double value = getDouble(keyPath);
		if (value == null) {
			value = defaultValue;
		}

		return value;
	}

	public String getArrayString(String keyPath, int index, String dataKey) {
		return (String) getArrayObject(keyPath, index, dataKey);		
	}

	public Integer getArrayInteger(String keyPath, int index, String dataKey) {
		return (Integer) getArrayObject(keyPath, index, dataKey);
				
	}

	public Integer getArrayInteger(String keyPath, int index, String dataKey,
			Integer defaultValue) {
		Integer value = getArrayInteger(keyPath, index, dataKey);
		if (value == null) {
			value = defaultValue;
		}

		return value;
	}

	/**
	 * Walks the parser events with cur as the map being filled, stack holding its enclosing maps,
	 * and currentKey as the last key text read; each value tag is stored under currentKey in cur.
	 * For a root dict whose key hourly holds an array of one dict with key temp_F and integer 70,
	 * the tree becomes {hourly=[{temp_F=70}]}. On an IO or XML error the trace is printed, and the
	 * entries stored so far remain.
	 */
	public void parse(InputStream inputStream) {
		XmlPullParser parser = Xml.newPullParser();

		try {
			parser.setInput(inputStream, null);
			int currentEvent = parser.getEventType();
			boolean doneParsing = false;
			boolean parsingArray = false;
			String currentKey = null;
			Stack<HashMap<String, Object>> stack = new Stack<HashMap<String, Object>>();
			HashMap<String, Object> cur = null;
			ArrayList<Object> curArray = null;
			
			while (currentEvent != XmlPullParser.END_DOCUMENT && !doneParsing) {
				switch (currentEvent) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();

					if (tag.equalsIgnoreCase(DICT_TAG)) {
						// No key has been read yet, so this is the outermost dict, which becomes
						// the emptied root map.
						if (currentKey == null) {
							mPlistHashMap.clear();
							cur = mPlistHashMap;
						} else {
							// A dict inside an array becomes a list element, and the enclosing map
							// is pushed so the matching end tag restores it.
							if (parsingArray) {
								HashMap<String, Object> m = new HashMap<String, Object>();
								curArray.add(m);
								stack.push(cur);
								cur = m;
							} else {
								HashMap<String, Object> m = new HashMap<String, Object>();
								if (cur != null) {
									cur.put(currentKey, m);
								}
								stack.push(cur);
								cur = m;
							}
						}
					} else if (tag.equalsIgnoreCase(KEY_TAG)) {
						// nextText reads through the closing tag, so that end event never reaches
						// the END_TAG branch.
						currentKey = parser.nextText();
					} else if (tag.equalsIgnoreCase(INTEGER_TAG)) {
						if (cur != null) {
							cur.put(currentKey,
									Integer.valueOf(parser.nextText()));
						}
					} else if (tag.equalsIgnoreCase(REAL_TAG)) {
						if (cur != null) {
							cur.put(currentKey,
									Double.valueOf(parser.nextText()));
						}
					} else if (tag.equalsIgnoreCase(STRING_TAG)) {
						if (cur != null) {
							cur.put(currentKey, parser.nextText());
						}
					} else if (tag.equalsIgnoreCase(ARRAY_TAG)) {
						if (cur != null) {
							parsingArray = true;
							curArray = new ArrayList<Object>();
							cur.put(currentKey, curArray);
						}
					}

					break;

				case XmlPullParser.END_TAG:
					String endTag = parser.getName();
					// The root dict pushed nothing, so at its end the stack is empty and cur stays
					// on the root.
					if (endTag.equalsIgnoreCase(DICT_TAG)) {
						if (!stack.empty() && cur != null) {
							cur = stack.pop();
						}
					} else if (endTag.equalsIgnoreCase(ARRAY_TAG)) {
						parsingArray = false;
					} else if (endTag.equalsIgnoreCase(PLIST_TAG)) {
						doneParsing = true;
					}
					break;
				}

				currentEvent = parser.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves keyPath like getObject and returns the size of the list found there, or -1 when
	 * nothing or a non-list is there; hourly holding 24 entries gives 24. Unlike getObject, the
	 * walk does not stop early, so r keeps the last non-map value met.
	 */
	public int getArraySize(String keyPath) {
		String[] tokens = keyPath.split("\\.");
		Object r = null;

		if (tokens.length > 1) {
			HashMap<String, Object> map = mPlistHashMap;
			for (String token : tokens) {
				Object value = map.get(token);
				if (value instanceof HashMap<?, ?>) {
					map = (HashMap<String, Object>) value;
				} else {
					r = value;
				}
			}
		}

		// not a nested key
		if (r == null) {
			r = mPlistHashMap.get(keyPath);
		}
		
		if (r != null && r instanceof ArrayList<?>) {
			return ((ArrayList<?>) r).size();
		} else {
			return -1;
		}
	}
	
	/**
	 * Takes element index of the list at keyPath and returns that element's dataKey value if the
	 * element is a map, else null. An index past the list's end makes ArrayList.get throw
	 * IndexOutOfBoundsException.
	 */
	public Object getArrayObject(String keyPath, int index, String dataKey) {
		String[] tokens = keyPath.split("\\.");
		Object r = null;

		if (tokens.length > 1) {
			HashMap<String, Object> map = mPlistHashMap;
			for (String token : tokens) {
				Object value = map.get(token);
				if (value instanceof HashMap<?, ?>) {
					map = (HashMap<String, Object>) value;
				} else {
					r = value;
				}
			}
		}

		// not a nested key
		if (r == null) {
			r = mPlistHashMap.get(keyPath);
		}
		
		Object a = null;

		if (r != null && r instanceof ArrayList<?>) {
			a = ((ArrayList<?>) r).get(index);
			if (a instanceof HashMap<?, ?>) {
				return ((HashMap<?, ?>) a).get(dataKey);
			}
		}
		
		return null;
	}
	
	public Object getObject(String keyPath) {
		String[] tokens = keyPath.split("\\.");
		Object r = null;

		if (tokens.length > 1) {
			HashMap<String, Object> map = mPlistHashMap;
			// A dotted path returns the first non-map value it meets, even with tokens left:
			// location.city gives the city string, and units.us gives the units value itself when
			// units is a string.
			for (String token : tokens) {
				r = map.get(token);
				if (r instanceof HashMap<?, ?>) {
					map = (HashMap<String, Object>) r;
				} else {
					return r;
				}
			}
		}

		// Single-token paths end up here. So do dotted paths whose every token was a map, which
		// are retried as one literal root key.
		r = mPlistHashMap.get(keyPath);

		return r;
	}
}
