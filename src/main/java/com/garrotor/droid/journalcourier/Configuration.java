/*
 * Loads config.properties from the classpath and turns its entries into objects. Each value under
 * a key starting with "pageviewhandler.", "videoplayhandler." or "publisher." is treated as a
 * class name, instantiated by reflection and stored in the matching list or as the single
 * Publisher. Call load before the getters; until then the lists are empty and the publisher is
 * null. Classes that cannot be resolved or instantiated are skipped, and if no publisher results,
 * DefaultPublisher is used.
 */
package com.garrotor.droid.journalcourier;

import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.PageviewHandler;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.videoplayer.VideoPlayHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * This class reads the config.properties file
 */
public class Configuration {
	/**
	 * Holds the raw pairs read by load; the handler lists and the publisher are derived from it.
	 */
	private Properties properties;
	private List<PageviewHandler> pageviewHandlers;
	private List<VideoPlayHandler> videoPlayHandlers;
  private Publisher publisher;
  private EventLogger eventLogger;

	public Configuration() {
		properties = new Properties();
		pageviewHandlers = new ArrayList<PageviewHandler>();
		videoPlayHandlers = new ArrayList<VideoPlayHandler>();
    // The application singleton must already exist when a Configuration is built, because its
    // event logger is fetched here.
    eventLogger = VerveApplication.getInstance().getEventLogger();
	}

	/**
	 * Get the config properties
	 * 
	 * @return The config properties
	 */
	public Properties getProperties() {
		return properties;
	}

	public List<PageviewHandler> getPageviewHandlers() {
		return pageviewHandlers;
	}

	public List<VideoPlayHandler> getVideoPlayHandlers() {
		return videoPlayHandlers;
	}

  /**
   * @return The publisher
   */
	public Publisher getPublisher()  {
	  return publisher;
  }

	/**
	 * Load the configuration
	 *
	 * @throws java.io.IOException Thrown if the config file cannot be read
	 */
	public void load() throws IOException {
		// Properties.load throws on a null stream, so a missing config.properties fails here
		// instead of giving an empty configuration.
		properties.load(Configuration.class.getClassLoader().getResourceAsStream("config.properties"));
		Set<Object> keys = properties.keySet();
		// Properties is a Hashtable, so keys come back in no fixed order: handlers are added in
		// that order, and with several publisher keys the last one seen wins.
		for(Object foo : keys) {
			String key = foo.toString();
			String value = properties.getProperty(key);

      eventLogger.logDebugConfig("Configuration", "Config[" +  key + "] = '" + properties.getProperty(key) + "'");
			if(key.startsWith("pageviewhandler.")) {
				loadPageviewHandler(value);
			} else if(key.startsWith("videoplayhandler.")) {
				loadVideoPlayHandler(value);
      } else if(key.startsWith("publisher.")) {
				loadPublisher(value);
			}
		}

    // Also covers a publisher class that was found but could not be instantiated, since
    // loadPublisher then stores null.
    if(publisher == null) {
      // In the event that the publisher key is absent or invalid
      publisher = new DefaultPublisher();
    }

  }

	/**
	 * Unknown class names are dropped silently; only instantiation failures are logged.
	 */
	public void loadPageviewHandler(String className) {
		Class<?> clazz = null;
		try {
			clazz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			return;
		}

		PageviewHandler handler = null;
		try {
			handler = (PageviewHandler)clazz.newInstance();
		} catch (IllegalAccessException | InstantiationException e) {
      eventLogger.logWarningConfig("Configuration", "Cannot create an instance of: " + className);
      return;
    }
		pageviewHandlers.add(handler);
	}

	private void loadVideoPlayHandler(String className) {
		Class<?> clazz = null;
		try {
			clazz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			return;
		}

		VideoPlayHandler handler = null;
		try {
			handler = (VideoPlayHandler)clazz.newInstance();
		} catch (IllegalAccessException | InstantiationException e) {
      eventLogger.logWarningConfig("Configuration", "Cannot create an instance o: " + className);
      return;
    }
		videoPlayHandlers.add(handler);
	}

	/**
	 * Overwrites any publisher set by an earlier key, and stores null if instantiation fails.
	 */
	public void loadPublisher(String className) {
		Class<?> clazz = null;
		try {
			clazz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			Logger.logWarning("Failed to load publisher with classname: " + className);
			return;
		}

		Publisher p = null;
		try {
			p = (Publisher)clazz.newInstance();
		} catch (IllegalAccessException | InstantiationException e) {
      eventLogger.logDebugConfig("Configuration", "Cannot create an instance of: " + className);
    }
		publisher = p;
	}
}
