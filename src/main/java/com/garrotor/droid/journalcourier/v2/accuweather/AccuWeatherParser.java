/*
 * Turns AccuWeather XML streams into model objects using an XmlPullParser in a single forward
 * pass. parseWeatherData walks nested sections (units, local, currentconditions, forecast with
 * day, daytime and nighttime), keeping boolean flags for the section it is in and copying leaf
 * text into an AccuWeatherData. parseWeatherCity collects one AccuWeatherCity per location element
 * from its attributes. Both methods wrap XML syntax errors in IllegalArgumentException and let
 * IOException through.
 */
package com.garrotor.droid.journalcourier.v2.accuweather;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AccuWeatherParser {

	/**
	 * Each flag is set on a section's start tag and cleared on its end tag. The if/else chain
	 * tests a section's opening tag before its flag, so a tag inside an open section is read as
	 * that section's child.
	 */
	public AccuWeatherData parseWeatherData(InputStream inputStream) throws IOException {
		AccuWeatherData data = null;

		AccuWeatherForecastDay forecastDay = null;
		AccuWeatherForecast forecastDayTime = null;
		AccuWeatherForecast forecastNightTime = null;

		// The flags act as a small state machine. Because units is tested first, any start tag
		// seen while inUnits is true is treated as a units child, even if it opens another
		// section.
		boolean inUnits = false;
		boolean inLocal = false;
		boolean inCurrentconditions = false;

		boolean inForecast = false;
		boolean inDayForecast = false;
		boolean inForecastDayTime = false;
		boolean inForecastNightTime = false;

		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(inputStream, "UTF-8");

			// After setInput the first event is START_DOCUMENT, so data is created before any
			// START_TAG needs it.
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();

					if (tagName.equalsIgnoreCase("units")) {
						inUnits = true;
					} else if (inUnits) {

						if (tagName.equalsIgnoreCase("temp")) {
							// nextText returns the element's text and leaves the parser on its end
							// tag, so the END_TAG branch never sees these leaf elements' end tags.
							data.setUnitsTemp(parser.nextText());
						} else if (tagName.equalsIgnoreCase("dist")) {
							data.setUnitsDist(parser.nextText());
						} else if (tagName.equalsIgnoreCase("speed")) {
							data.setUnitsSpeed(parser.nextText());
						} else if (tagName.equalsIgnoreCase("pres")) {
							data.setUnitsPres(parser.nextText());
						} else if (tagName.equalsIgnoreCase("prec")) {
							data.setUnitsPrec(parser.nextText());
						}

					} else if (tagName.equalsIgnoreCase("local")) {

						inLocal = true;
					} else if (inLocal) {

						if (tagName.equalsIgnoreCase("cityId")) {
							data.setLocalCityId(parser.nextText());
						} else if (tagName.equalsIgnoreCase("primaryCityId")) {
							data.setLocalCityId(parser.nextText());
						} else if (tagName.equalsIgnoreCase("city")) {
							data.setLocalCity(parser.nextText());
						} else if (tagName.equalsIgnoreCase("adminArea")) {
							data.setLocalAdminArea(parser.nextText());
						} else if (tagName.equalsIgnoreCase("country")) {
							// The code attribute must be read before nextText, because nextText
							// moves the parser off the start tag.
							data.setLocalCountryCode(parser.getAttributeValue(null, "code"));
							data.setLocalCountry(parser.nextText());
						} else if (tagName.equalsIgnoreCase("postalCode")) {
							data.setLocalPostalCode(parser.nextText());
						} else if (tagName.equalsIgnoreCase("lat")) {
							// Float.parseFloat and Integer.parseInt throw NumberFormatException on
							// empty or non-numeric text. It is not caught here and reaches the
							// caller.
							data.setLocalLat(Float.parseFloat(parser.nextText()));
						} else if (tagName.equalsIgnoreCase("lon")) {
							data.setLocalLon(Float.parseFloat(parser.nextText()));
						}

					} else if (tagName.equalsIgnoreCase("currentconditions")) {
						inCurrentconditions = true;

						// Boolean.parseBoolean gives false for a missing attribute (null) and for
						// any value other than "true", ignoring case.
						data.setCurrentCondDaylight(Boolean.parseBoolean(parser.getAttributeValue(null, "daylight")));

					} else if (inCurrentconditions) {

						if (tagName.equalsIgnoreCase("temperature")) {
							data.setCurrentCondTemperature(Integer.parseInt(parser.nextText()));
						} else if (tagName.equalsIgnoreCase("realfeel")) {
							data.setCurrentCondRealFeel(Integer.parseInt(parser.nextText()));
						} else if (tagName.equalsIgnoreCase("humidity")) {
							data.setCurrentCondHumidity(parser.nextText());
						} else if (tagName.equalsIgnoreCase("weathertext")) {
							data.setCurrentCondWeatherText(parser.nextText());
						} else if (tagName.equalsIgnoreCase("weathericon")) {
							data.setCurrentCondWeatherIcon(Integer.parseInt(parser.nextText()));
						} else if (tagName.equalsIgnoreCase("windspeed")) {
							data.setCurrentCondWindSpeed(Integer.parseInt(parser.nextText()));
						} else if (tagName.equalsIgnoreCase("winddirection")) {
							data.setCurrentCondWindDirection(parser.nextText());
						}

					} else if (tagName.equalsIgnoreCase("forecast")) {

						inForecast = true;

					} else if (inForecast) {

						if (tagName.equalsIgnoreCase("day")) {
							inDayForecast = true;

							// A fresh day object is filled by its child tags and only added to the
							// list when </day> is reached.
							forecastDay = new AccuWeatherForecastDay();
						} else if (inDayForecast) {

							if(tagName.equalsIgnoreCase("obsdate")){
								// new Date(String) parses the text itself and throws
								// IllegalArgumentException if it cannot.
								forecastDay.setObsDate(new Date(parser.nextText()));
							}else if (tagName.equalsIgnoreCase("daycode")) {
								forecastDay.setDayCode(parser.nextText());
							}else if (tagName.equalsIgnoreCase("daytime")) {
								inForecastDayTime = true;

								// The part object is attached to the current day only at its
								// </daytime> end tag.
								forecastDayTime = new AccuWeatherForecast();

							}else if (inForecastDayTime) {

								if (tagName.equalsIgnoreCase("txtshort")) {
									forecastDayTime.setTextShort(parser.nextText());
								} else if (tagName.equalsIgnoreCase("txtlong")) {
									forecastDayTime.setTextLong(parser.nextText());
								} else if (tagName.equalsIgnoreCase("weathericon")) {
									forecastDayTime.setWeatherIcon(Integer.parseInt(parser.nextText()));
								} else if (tagName.equalsIgnoreCase("hightemperature")) {
									forecastDayTime.setHighTemperature(Integer.parseInt(parser.nextText()));
								} else if (tagName.equalsIgnoreCase("lowtemperature")) {
									forecastDayTime.setLowTemperature(Integer.parseInt(parser.nextText()));
								} else if (tagName.equalsIgnoreCase("realfeelhigh")) {
									forecastDayTime.setRealFeelHigh(Integer.parseInt(parser.nextText()));
								} else if (tagName.equalsIgnoreCase("realfeellow")) {
									forecastDayTime.setRealFeelLow(Integer.parseInt(parser.nextText()));
								} else if (tagName.equalsIgnoreCase("windspeed")) {
									forecastDayTime.setWindSpeed(Integer.parseInt(parser.nextText()));
								} else if (tagName.equalsIgnoreCase("winddirection")) {
									forecastDayTime.setWindDirection(parser.nextText());
								}

							} else if (tagName.equalsIgnoreCase("nighttime")) {
								// This branch is reached only while inForecastDayTime is false, so
								// nighttime must come after </daytime> to be recognised.
								inForecastNightTime = true;

								forecastNightTime = new AccuWeatherForecast();

							}else if (inForecastNightTime) {
								
								if (tagName.equalsIgnoreCase("txtshort")) {
									forecastNightTime.setTextShort(parser.nextText());
								} else if (tagName.equalsIgnoreCase("txtlong")) {
									forecastNightTime.setTextLong(parser.nextText());
								} else if (tagName.equalsIgnoreCase("weathericon")) {
									forecastNightTime.setWeatherIcon(Integer.parseInt(parser.nextText()));
								} else if (tagName.equalsIgnoreCase("hightemperature")) {
									forecastNightTime.setHighTemperature(Integer.parseInt(parser.nextText()));
								} else if (tagName.equalsIgnoreCase("lowtemperature")) {
									forecastNightTime.setLowTemperature(Integer.parseInt(parser.nextText()));
								} else if (tagName.equalsIgnoreCase("realfeelhigh")) {
									forecastNightTime.setRealFeelHigh(Integer.parseInt(parser.nextText()));
								} else if (tagName.equalsIgnoreCase("realfeellow")) {
									forecastNightTime.setRealFeelLow(Integer.parseInt(parser.nextText()));
								} else if (tagName.equalsIgnoreCase("windspeed")) {
									forecastNightTime.setWindSpeed(Integer.parseInt(parser.nextText()));
								} else if (tagName.equalsIgnoreCase("winddirection")) {
									forecastNightTime.setWindDirection(parser.nextText());
								}

							}

						} 

					}

					break;
				case XmlPullParser.END_TAG:

					// Only section end tags matter here; leaf end tags were already consumed by
					// nextText.
					tagName = parser.getName();

					if (tagName.equalsIgnoreCase("units")) {
						inUnits = false;
					} else if (tagName.equalsIgnoreCase("local")) {
						inLocal = false;
					} else if (tagName.equalsIgnoreCase("currentconditions")) {
						inCurrentconditions = false;
					} else if (tagName.equalsIgnoreCase("forecast")) {
						inForecast = false;
					} else if (inForecast) {
						if (tagName.equalsIgnoreCase("day")) {
							inDayForecast = false;

							// Example:
							// <forecast><day><daytime><txtshort>Sunny</txtshort></daytime></day></forecast>
							// adds one day whose daytime forecast has the short text "Sunny".
							data.getForecastDays().add(forecastDay);
						} else if (inDayForecast) {

							if (tagName.equalsIgnoreCase("daytime")) {
								inForecastDayTime = false;

								forecastDay.setDayTimeForecast(forecastDayTime);
							} else if (tagName.equalsIgnoreCase("nighttime")) {
								inForecastNightTime = false;

								forecastDay.setNightTimeForecast(forecastNightTime);
							}
						}
					}

					break;
				case XmlPullParser.START_DOCUMENT:
					data = new AccuWeatherData();
					break;
				}
				eventType = parser.next();
			}
			
			
			
		} catch (XmlPullParserException e) {
			// Unchecked, so callers that only handle IOException still see malformed XML as a
			// runtime exception.
			throw new IllegalArgumentException("Invalid XML", e);
		}
		
		return data;
	}
	
	/**
	 * Reads only the attributes of location elements, at any depth, and ignores all other elements
	 * and text.
	 */
	public List<AccuWeatherCity> parseWeatherCity(InputStream inputStream) throws IOException {
		
		List<AccuWeatherCity> weatherCities = null;
		
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(inputStream, "UTF-8");

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:

					// The list exists from the first event, so a document without location
					// elements returns an empty list.
					weatherCities = new ArrayList<AccuWeatherCity>();

					break;

				case XmlPullParser.START_TAG:

					String tagName = parser.getName();

					if (tagName.equalsIgnoreCase("location")) {

						AccuWeatherCity currentCity = new AccuWeatherCity();

						// getAttributeValue returns null for an absent attribute, so a missing
						// field becomes null on the city instead of causing an error.
						currentCity.setCity(parser.getAttributeValue(null, "city"));
						currentCity.setAdminArea(parser.getAttributeValue(null, "adminArea"));
						currentCity.setCountryCode(parser.getAttributeValue(null, "countryCode"));
						currentCity.setCountry(parser.getAttributeValue(null, "country"));
						// The location id is taken from the attribute named "location" on the
						// element of the same name.
						currentCity.setLocationId(parser.getAttributeValue(null, "location"));

						weatherCities.add(currentCity);
					}
					
					break;
					
				}
				eventType = parser.next();
			}
			
		} catch (XmlPullParserException e) {
			throw new IllegalArgumentException("Invalid XML", e);
		}
		
		// Cities come back in document order, which is the order the activity passes to its
		// chooser.
		return weatherCities;
	}
}
