/*
 * Holds two browser-side JavaScript programs as string constants, meant to be run inside a web
 * page. Each program defines a constructor and ends by creating one global instance, mraid or
 * vrvsdk. Page calls go through that instance to a global host object, inova_android_mraid or
 * inova_android_vrvsdk, which must already exist when the methods run. Objects are sent to the
 * host as JSON text and JSON text is parsed on the way back. The host pushes events back by
 * calling the instance's notify or execute functions, which fan out to listeners that the page
 * registered earlier.
 */
package com.garrotor.advert.resources;

/**
 * Only static constants live here, so the class is used by reading the strings and never needs an
 * instance.
 */
public class JsControllers {

  /**
   * The script uses CRLF line breaks. eventListeners is an Array used as a map from event name to
   * a listener array, and eventListenersLength counts the names that have one: it goes up when a
   * name gets its first listener and down when removeAllEventListeners deletes a name. expand('')
   * or expand(undefined) calls the host's expand with no argument, and three arguments raise an
   * "error" event. Host notifications wrap their arguments in an object whose call(ref) runs each
   * listener, so notifySizeChangeEventListeners(320, 50) calls every sizeChange listener as
   * ref(320, 50).
   */
  public static final String MRAID_CONTROLLER_JS = "function MRAIDController() {\r\n"
      + "\tvar thisInstance = this;\r\n"
      + "\t\r\n"
      + "\tthis.eventListeners = new Array(); // ['event'] = Array(listener1, listener2, ...)\r\n"
      + "\tthis.eventListenersLength = 0;\r\n"
      + "\t\r\n"
      + "\t/**** MRAID methods ****/\r\n"
      + "\tthis.getState = function() {\r\n" 
      + "\t\treturn inova_android_mraid.getState();\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.getVersion = function() {\r\n"
      + "\t\treturn inova_android_mraid.getVersion();\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.getPlacementType = function() {\r\n"
      + "\t\treturn inova_android_mraid.getPlacementType();\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.isViewable = function() {\r\n"
      + "\t\treturn inova_android_mraid.isViewable();\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.open = function(url) {\r\n"
      + "\t\tinova_android_mraid.open(url);\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.close = function() {\r\n"
      + "\t\tinova_android_mraid.close();\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.useCustomClose = function(useCustom) {\r\n"
      + "\t\tinova_android_mraid.useCustomClose(useCustom);\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.expand = function() {\r\n"
      + "\t\tvar countArgs = arguments.length;\r\n"
      + "\t\tif (countArgs == 0) {\r\n"
      + "\t\t\tinova_android_mraid.expand();\r\n"
      + "\t\t} else if (countArgs == 1) {\r\n"
      + "\t\t\tif (arguments[0] == undefined || arguments[0].length == 0) {\r\n"
      + "\t\t\t\tinova_android_mraid.expand();\r\n"
      + "\t\t\t} else {\r\n"
      + "\t\t\t\tinova_android_mraid.expand(arguments[0]);\r\n"
      + "\t\t\t}\r\n"
      + "\t\t} else {\r\n"
      + "\t\t\tthisInstance.notifyErrorEventListeners(\"Invalid number of arguments\", \"expand\");\r\n"
      + "\t\t}\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.resize = function() {\r\n"
      + "\t\tinova_android_mraid.resize();\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.getDefaultPosition = function() {\r\n"
      + "\t\treturn JSON.parse(inova_android_mraid.getDefaultPosition());\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.getCurrentPosition = function() {\r\n"
      + "\t\treturn JSON.parse(inova_android_mraid.getCurrentPosition());\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.getMaxSize = function() {\r\n"
      + "\t\treturn JSON.parse(inova_android_mraid.getMaxSize());\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.getScreenSize = function() {\r\n"
      + "\t\treturn JSON.parse(inova_android_mraid.getScreenSize());\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.getExpandProperties = function() {\r\n"
      + "\t\treturn JSON.parse(inova_android_mraid.getExpandProperties());\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.setExpandProperties = function(properties) {\r\n"
      + "\t\tinova_android_mraid.setExpandProperties(JSON.stringify(properties));\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.getResizeProperties = function() {\r\n"
      + "\t\treturn JSON.parse(inova_android_mraid.getResizeProperties());\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.setResizeProperties = function(properties) {\r\n"
      + "\t\tinova_android_mraid.setResizeProperties(JSON.stringify(properties));\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.getOrientationProperties = function() {\r\n"
      + "\t\treturn JSON.parse(inova_android_mraid.getOrientationProperties());\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.setOrientationProperties = function(properties) {\r\n"
      + "\t\tinova_android_mraid.setOrientationProperties(JSON.stringify(properties));\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.supports = function(value) {\r\n"
      + "\t\treturn inova_android_mraid.supports(value);\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.storePicture = function(uri) {\r\n"
      + "\t\tinova_android_mraid.storePicture(uri);\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.createCalendarEvent = function(parameters) {\r\n"
      + "\t\tinova_android_mraid.createCalendarEvent(JSON.stringify(parameters));\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.playVideo = function(uri) {\r\n"
      + "\t\tinova_android_mraid.playVideo(uri);\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\t/**\r\n"
      + "\t *  @param1 event - string, name of event to listen for\r\n"
      + "\t *  @param2 listener - function to execute\r\n"
      + "\t */\r\n"
      + "\tthis.addEventListener = function(event, listener) {\r\n"
      + "\t\tif (thisInstance.listenerExists(event, listener)) {\r\n"
      + "\t\t\tthisInstance.notifyErrorEventListeners(\"Listener is already registered. Ignoring call.\", \"addEventListener\");\r\n"
      + "\t\t\tinova_android_mraid.onAddEventListener();\r\n" + "\t\t\treturn;\r\n"
      + "\t\t}\r\n"
      + "\t\t\r\n"
      + "\t\tif (thisInstance.eventListeners[event] == undefined) {\r\n"
      + "\t\t\tthisInstance.eventListeners[event] = new Array();\r\n"
      + "\t\t\tthisInstance.eventListenersLength++;\r\n"
      + "\t\t}\r\n"
      + "\t\t\r\n"
      + "\t\tthisInstance.eventListeners[event].push(listener);\r\n"
      + "\t\tinova_android_mraid.onAddEventListener();\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\t/**\r\n"
      + "\t * If no listener function is specified, then all functions listening to the event will be removed. \r\n"
      + "\t */\r\n"
      + "\tthis.removeEventListener = function(event, listener) {\r\n"
      + "\t\tif (listener == undefined) {\r\n"
      + "\t\t\tthisInstance.removeAllEventListeners(event);\r\n"
      + "\t\t\tinova_android_mraid.onRemoveEventListener();\r\n" + "\t\t\treturn;\r\n"
      + "\t\t}\r\n"
      + "\t\t\r\n"
      + "\t\tvar arr = thisInstance.eventListeners[event];\r\n"
      + "\t\tif (arr == undefined) {\r\n"
      + "\t\t\tinova_android_mraid.onRemoveEventListener();\r\n" + "\t\t\treturn;\r\n"
      + "\t\t}\r\n"
      + "\t\t\r\n"
      + "\t\tvar removed = false;\r\n"
      + "\t\tfor (var i = 0; i < arr.length; i++) {\r\n"
      + "\t\t\tif (arr[i] === listener) {\r\n"
      + "\t\t\t\tif (arr.length == 1) {\r\n"
      + "\t\t\t\t\tthisInstance.removeAllEventListeners(event);\r\n"
      + "\t\t\t\t} else {\r\n"
      + "\t\t\t\t\tarr.splice(i, 1);\r\n"
      + "\t\t\t\t}\r\n"
      + "\t\t\t\tremoved = true;\r\n"
      + "\t\t\t\tbreak;\r\n"
      + "\t\t\t}\r\n"
      + "\t\t}\r\n"
      + "\t\t\r\n"
      + "\t\tinova_android_mraid.onRemoveEventListener();\r\n" + "\t};\r\n"
      + "\t\r\n"
      + "\t/**** end of MRAID methods ****/\r\n"
      + "\t\r\n"
      + "\tthis.removeAllEventListeners = function(event) {\r\n"
      + "\t\tif (thisInstance.eventListeners.hasOwnProperty(event)) {\r\n"
      + "\t\t\tdelete this.eventListeners[event];\r\n"
      + "\t\t\tthisInstance.eventListenersLength--;\r\n"
      + "\t\t}\r\n" + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.listenerExists = function(event, listener) {\r\n"
      + "\t\tvar arr = thisInstance.eventListeners[event];\r\n"
      + "\t\tif (arr === undefined || arr.length == 0) {\r\n"
      + "\t\t\treturn false;\r\n" + "\t\t}\r\n" + "\t\t\r\n"
      + "\t\tfor (var i = 0; i < arr.length; i++) {\r\n"
      + "\t\t\tif (arr[i] === listener) {\r\n"
      + "\t\t\t\treturn true;\r\n" + "\t\t\t}\r\n"
      + "\t\t}\r\n" + "\t};\r\n"
      + "\t\t\r\n"
      + "\tthis.notifyEventListeners = function(event, callObject) {\r\n"
      + "\t\tvar arr = thisInstance.eventListeners[event];\r\n"
      + "\t\tif (arr === undefined) {\r\n" + "\t\t\treturn;\r\n"
      + "\t\t}\r\n" + "\t\t\r\n"
      + "\t\tfor (var i = 0; i < arr.length; i++) {\r\n"
      + "\t\t\tcallObject.call(arr[i]);\r\n" + "\t\t}\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.notifyReadyEventListeners = function() {\r\n"
      + "\t\tthisInstance.notifyEventListeners(\"ready\", new function() {\r\n"
      + "\t\t\tthis.call = function(ref) {\r\n"
      + "\t\t\t\tref();\r\n"
      + "\t\t\t};\r\n"
      + "\t\t});\r\n"
      + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.notifyErrorEventListeners = function(message, error) {\r\n"
      + "\t\tthisInstance.notifyEventListeners(\"error\", new function() {\r\n"
      + "\t\t\tthis.call = function(ref) {\r\n"
      + "\t\t\t\tref(message, error);\r\n" + "\t\t\t};\r\n"
      + "\t\t});\r\n" + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.notifyStateChangeEventListeners = function(state) {\r\n"
      + "\t\tthisInstance.notifyEventListeners(\"stateChange\", new function() {\r\n"
      + "\t\t\tthis.call = function(ref) {\r\n" + "\t\t\t\tref(state);\r\n"
      + "\t\t\t};\r\n" + "\t\t});\r\n" + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.notifyViewableChangeEventListeners = function(onScreen) {\r\n"
      + "\t\tthisInstance.notifyEventListeners(\"viewableChange\", new function() {\r\n"
      + "\t\t\tthis.call = function(ref) {\r\n" + "\t\t\t\tref(onScreen);\r\n"
      + "\t\t\t};\r\n" + "\t\t});\r\n" + "\t};\r\n"
      + "\t\r\n"
      + "\tthis.notifySizeChangeEventListeners = function(width, height) {\r\n"
      + "\t\tthisInstance.notifyEventListeners(\"sizeChange\", new function() {\r\n"
      + "\t\t\tthis.call = function(ref) {\r\n" + "\t\t\t\tref(width, height);\r\n"
      + "\t\t\t};\r\n" + "\t\t});\r\n" + "\t};\r\n" + "}\r\n"
      + "var mraid = new MRAIDController();";

  /**
   * The page passes callbacks to the host as keys: registerCallback uses the function's source
   * text as the key, so two functions with the same text share one entry and the later one wins.
   * Entries are never removed. If executeCallback gets a key that is not registered, it compiles
   * the key string with the Function constructor and calls the result with the parsed JSON. When
   * no callback is given, the empty string is sent to the host. Scroll and device-attribute
   * listeners are kept in separate arrays. Unsubscribing removes only the first matching listener,
   * and the host is told even when nothing matched. date must be a Date.
   */
  public static final String VRVSDK_CONTROLLER_JS = "function VRVSDKController() {\n\n" +
      "var thisInstance = this;\n" +
      "    this.eventListeners = new Array();\n" +
      "    this.deviceAttributesListeners = new Array();\n" +
      "    this.callbacks = {};\n\n" +
      "this.registerCallback = function(callback) {\n" +
      "var sCallback = callback.toString();\n" +
      "if (typeof callback === 'function') thisInstance.callbacks[sCallback] = callback;\n" +
      "return sCallback;\n" +
      "};\n\n" +
      "this.executeCallback = function(sJson, sCallback) {\n" +
      "var json = JSON.parse(sJson);\n" +
      "var callback = thisInstance.callbacks.hasOwnProperty(sCallback) ? thisInstance.callbacks[sCallback] : new Function('return ' + sCallback + ';')();\n" +
      "callback(json);\n" +
      "};\n\n" +
      "this.executeListener = function(sJson) {\n" +
      "    var json = JSON.parse(sJson);\n" +
      "    for(var i = 0; i < thisInstance.eventListeners.length; i++) {\n" +
      "    thisInstance.eventListeners[i](json);\n" +
      "    }\n" +
      "    };\n\n" +
      "    this.executeDeviceAttributesListener = function(sJson) {\n" +
      "        var json = JSON.parse(sJson);\n" +
      "       for(var i = 0; i < thisInstance.deviceAttributesListeners.length; i++) {\n" +
      "            thisInstance.deviceAttributesListeners[i](json);\n" +
      "        }\n" +
      "    }\n\n" +
      "this.canOpen = function(url, callback) {\n" +
      "if (callback == undefined) {\n" +
      "inova_android_vrvsdk.canOpen(url, '');\n" +
      "} else {\n" +
      "inova_android_vrvsdk.canOpen(url, thisInstance.registerCallback(callback));\n" +
      "}\n" +
      "};\n\n" +
      "this.share = function(service, text, url, imageUrl, callback) {\n" +
      "if (callback == undefined) {\n" +
      "inova_android_vrvsdk.share(service, text, url, imageUrl, '');\n" +
      "} else {\n" +
      "inova_android_vrvsdk.share(service, text, url, imageUrl, thisInstance.registerCallback(callback));\n" +
      "}\n" +
      "};\n\n" +
      "this.scheduleLocalNotification = function(text, date, callback) {\n" +
      "if (callback == undefined) {\n" +
      "inova_android_vrvsdk.scheduleLocalNotification(text, date.toUTCString(), '');\n" +
      "} else {\n" +
      "inova_android_vrvsdk.scheduleLocalNotification(text, date.toUTCString(), thisInstance.registerCallback(callback));\n" +
      "}\n" +
      "};\n\n" +
      "this.setWindowTransparent = function(callback) {\n" +
      "if (callback == undefined) {\n" +
      "inova_android_vrvsdk.setWindowTransparent('');\n" +
      "} else {\n" +
      "inova_android_vrvsdk.setWindowTransparent(thisInstance.registerCallback(callback));\n" +
      "}\n" +
      "};\n\n" +
      "    this.sendScrollDataEvent = function(jsonObject) {\n" +
      "        inova_android_vrvsdk.sendScrollDataEvent(jsonObject);\n" +
      "    };\n\n" +
      "    this.subscribeDeviceAttributesListener = function(listener, callback) {\n" +
      "    if (listener == undefined) {\n" +
      "            return;\n" +
      "        }\n\n" +
      "    if (thisInstance.deviceAttributesListenerExists(listener)) {\n" +
      "            return;\n" +
      "        }\n\n" +
      "        thisInstance.deviceAttributesListeners.push(listener);\n" +
      "        if(callback != undefined) {\n" +
      "        inova_android_vrvsdk.subscribeDeviceAttributesListener(thisInstance.registerCallback(callback));\n" +
      "    } else {\n" +
      "    inova_android_vrvsdk.subscribeDeviceAttributesListener('');\n" +
      "    }\n" +
      "    };\n\n" +
      "    this.unsubscribeDeviceAttributesListener = function(listener, callback) {\n" +
      "        if (listener == undefined) {\n" +
      "            return;\n" +
      "        }\n\n" +
      "        var arr = thisInstance.deviceAttributesListeners;\n" +
      "        if (arr == undefined) {\n" +
      "            return;\n" +
      "        }\n\n" +
      "        for (var i = 0; i < arr.length; i++) {\n" +
      "            if (arr[i] === listener) {\n" +
      "                arr.splice(i, 1);\n" +
      "                break;\n" +
      "            }\n" +
      "        }\n\n" +
      "        thisInstance.deviceAttributesListeners = arr;\n" +
      "        if(callback != undefined) {\n" +
      "            inova_android_vrvsdk.unsubscribeDeviceAttributesListener(thisInstance.registerCallback(callback));\n" +
      "        } else {\n" +
      "            inova_android_vrvsdk.unsubscribeDeviceAttributesListener('');\n" +
      "        }\n" +
      "    };\n\n" +
      "    this.subscribeScrollDataListener = function(listener, callback) {\n" +
      "        if (listener == undefined) {\n" +
      "            return;\n" +
      "        }\n\n" +
      "        if (thisInstance.listenerExists(listener)) {\n" +
      "            thisInstance.notifyErrorEventListeners(\"Listener is already registered. Ignoring call.\", \"addEventListener\");\n" +
      "        return;\n" +
      "        }\n\n" +
      "        thisInstance.eventListeners.push(listener);\n" +
      "        if(callback != undefined) {\n" +
      "            inova_android_vrvsdk.onSubscribeScrollDataListener(thisInstance.registerCallback(callback));\n" +
      "        } else {\n" +
      "            inova_android_vrvsdk.onSubscribeScrollDataListener('');\n" +
      "        }\n" +
      "    };\n\n" +
      "    this.unsubscribeScrollDataListener = function(listener, callback) {\n" +
      "    if (listener == undefined) {\n" +
      "    return;\n" +
      "    }\n\n" +
      "    var arr = thisInstance.eventListeners;\n" +
      "    if (arr == undefined) {\n" +
      "    return;\n" +
      "    }\n\n" +
      "    for (var i = 0; i < arr.length; i++) {\n" +
      "    if (arr[i] === listener) {\n" +
      "    arr.splice(i, 1);\n" +
      "    break;\n" +
      "    }\n" +
      "    }\n\n" +
      "        thisInstance.eventListeners = arr;\n" +
      "        if(callback != undefined) {\n" +
      "            inova_android_vrvsdk.onUnsubscribeScrollDataListener(thisInstance.registerCallback(callback));\n" +
      "    } else {\n" +
      "        inova_android_vrvsdk.onUnsubscribeScrollDataListener('');\n" +
      "    }\n" +
      "    };\n\n" +
      "    this.listenerExists = function(listener) {\n" +
      "        var arr = thisInstance.eventListeners;\n" +
      "        if (arr === undefined || arr.length == 0) {\n" +
      "            return false;\n" +
      "        }\n\n" +
      "        for (var i = 0; i < arr.length; i++) {\n" +
      "            if (arr[i] === listener) {\n" +
      "            return true;\n" +
      "        }\n" +
      "    }\n" +
      "        return false;\n" +
      "    };\n\n" +
      "    this.deviceAttributesListenerExists = function(listener) {\n" +
      "        var arr = thisInstance.deviceAttributesListeners;\n" +
      "        if (arr === undefined || arr.length == 0) {\n" +
      "            return false;\n" +
      "        }\n\n" +
      "        for (var i = 0; i < arr.length; i++) {\n" +
      "            if (arr[i] === listener) {\n" +
      "                return true;\n" +
      "            }\n" +
      "        }\n" +
      "        return false;\n" +
      "    };\n\n" +
      "    this.getMediaPlaybackRequiresUserAction = function(callback) {\n" +
      "        if(callback == undefined) {\n" +
      "            inova_android_vrvsdk.getMediaPlaybackRequiresUserAction('');\n" +
      "        } else {\n" +
      "            inova_android_vrvsdk.getMediaPlaybackRequiresUserAction(thisInstance.registerCallback(callback));\n" +
      "        }\n" +
      "    };\n\n" +
      "    this.setTouchIgnoreZones = function(zones, callback) {\n" +
      "        if(callback == undefined) {\n" +
      "            inova_android_vrvsdk.setTouchIgnoreZones(JSON.stringify(zones), '');\n" +
      "        } else {\n" +
      "            inova_android_vrvsdk.setTouchIgnoreZones(JSON.stringify(zones), thisInstance.registerCallback(callback));\n" +
      "        }\n" +
      "    };\n\n" +
      "    this.getDeviceAttributes = function(callback) {\n" +
      "        if(callback == undefined) {\n" +
      "            inova_android_vrvsdk.getDeviceAttributes('');\n" +
      "        } else {\n" +
      "            inova_android_vrvsdk.getDeviceAttributes(thisInstance.registerCallback(callback));\n" +
      "        }\n" +
      "    };\n" +
      "}\n" +
      "var vrvsdk = new VRVSDKController();\n";
}
