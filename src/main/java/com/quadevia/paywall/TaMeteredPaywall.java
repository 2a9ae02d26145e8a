/*
 * Implements a metered paywall client for Android that keeps per-app_id state in memory maps and
 * mirrors most of it to SharedPreferences under keys built as prefix plus app_id. The state covers
 * config, products-left counters, accessed content ids, user logins, statuses and caller callback
 * arguments. ta_initPaywall restores that state and asynchronously requests the server config.
 * When the reply reaches ta_receiveConfigJSON, ta_setupPaywall reads the feature flags, validates
 * or auto-logs the user and seeds the counters. ta_validateContent either answers locally or sends
 * a request signed with md5(md5(query) + sessionString), and ta_receiveValidation applies the
 * server answer, updating counters, opening popup activities and firing callbacks. Callbacks must
 * be set before the config reply arrives.
 */
package com.quadevia.paywall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.garrotor.droid.journalcourier.R;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaMeteredPaywall {

	/**
	 * Null until setCallbacks. Most call sites test it together with enablePaywall, but the init
	 * success path and ta_intentPaywallPopup dereference it directly.
	 */
	public TaMeteredPaywallCallbacks callbacks;
	
	/**
	 * Every request and popup URL is built as String.format(SERVER_BASE_URL, app_id) +
	 * INCLUDE_PAGE + "?service=...". The value is read once from a string resource in the
	 * constructor.
	 */
	private final String SERVER_BASE_URL; // the service of an app_id: a format with %s for the app_id
	private final String INCLUDE_PAGE = "include_android4.php";
		
	/**
	 * Each prefix is concatenated with an app_id to form a preference key. ta_initPaywall recovers
	 * the app_id by removing the prefix from the key. Two pairs overlap as substrings
	 * ("ta_products_left_" inside "ta_products_left_expire_date_", and likewise for the accessed
	 * keys), which dictates the test order in the loading loop.
	 */
	static final String TA_PREF_CONFIG= "ta_paywall_config_";
	static final String TA_PREF_USER_LOGIN = "ta_user_login_";
	static final String TA_PREF_PROD_LEFT = "ta_products_left_";
	static final String TA_PREF_PROD_LEFT_EXPIRE_DATE = "ta_products_left_expire_date_";
	static final String TA_PREF_ACCESSED_PROD = "ta_accessed_products_";
	static final String TA_PREF_ACCESSED_EXPIRE_DATE = "ta_accessed_products_expire_date_";
	/**
	 * The machine id key is global rather than per app_id, so all app_ids share one id.
	 */
	static final String TA_PREF_MACHINE_ID = "ta_MACHINE_ID";
	
	/**
	 * Popup kinds accepted by ta_intentPaywallPopup. KILL and the two test kinds launch the popup
	 * activity with a URL that has no query string. Any value missing from that method's switch
	 * returns without launching anything.
	 */
	static final int TA_POPUP_TYPE_KILL = -1;
	static final int TA_POPUP_TYPE_PAYMENT_ALERT = 0; 
	static final int TA_POPUP_TYPE_PAYWALL = 1;
	static final int TA_POPUP_TYPE_PRODUCTS_LEFT = 2;
	static final int TA_POPUP_TYPE_USER_PROFILE = 3;
	static final int TA_POPUP_TYPE_LOGIN_FORM = 4;
	static final int TA_POPUP_TYPE_TIMEOUT_TEST = -2;
	static final int TA_POPUP_TYPE_BAD_URL_TEST = -3;			
	
	/**
	 * Holds the app_id of the most recent ta_initPaywall call. Error paths in
	 * ta_receiveConfigJSON, the popup base URL and killPaywallPopup all use this field, so with
	 * several app_ids the latest one wins.
	 */
	private String app_id = "";
	
	/**
	 * These flags are shared by all app_ids and are overwritten by ta_setupPaywall from each
	 * config it processes. disablePaywall changes only when the config carries "disable_paywall",
	 * so an absent field keeps the previous value (false at start).
	 */
	private boolean disablePaywall = false;
	private boolean showWelcomePopup = true;
	private boolean showFirstProductsLeftPopup = true;
	private boolean showLatestProductsLeftPopup = true;
	private boolean showPaywall = true;
	
	private boolean debugMode = false;
	/**
	 * Gates popups and callbacks at most call sites. When it is false, state is still updated and
	 * requests are still sent, but the caller is not told.
	 */
	private boolean enablePaywall = true;
	 
	/**
	 * Process-wide singleton, created by initInstance and read through getInstance.
	 */
	protected static TaMeteredPaywall instance = null;
	
	/**
	 * Keyed by app_id. Holds WAITING_FOR_SERVER_RESPONSE while the config request is in flight,
	 * and SUCCESS or an error code once ta_receiveConfigJSON has run.
	 */
	private Map<String, Integer> initStatuses;
	private LinkedHashMap<String, Integer> logoutStatuses;
	/**
	 * Outer key is app_id, inner key is the URL-decoded ACI. Each entry holds strict_mode,
	 * login_screen and status, so a later reply can recover the flags the request was made with.
	 */
	private Map<String, Map<String, JSONObject> > validateStatuses;
	
	/**
	 * configJSONs holds the "outcome" object of the config reply. productsLeftCounters maps
	 * subscription type to an object of product type to remaining count. accessedProductsLists
	 * holds the ACIs already granted. userLogins holds user, password and subscription.
	 */
	private Map<String, JSONObject> configJSONs;
	private Map<String, JSONObject> productsLeftCounters;
	private Map<String, JSONArray> accessedProductsLists;
	private Map<String, JSONObject> userLogins;
	
	/**
	 * Arrays supplied by the caller, kept only so that they can be handed back unchanged in the
	 * matching asynchronous callbacks.
	 */
	private Map<String, String[]> initCallbackParameters;
	private Map<String, Map<String, String[]> > validateCallbackParameters;
	private Map<String, String[]> logoutCallbackParameters;
	
	private SharedPreferences paywallSharedPreferences;
	/**
	 * A single editor shared by every store method. Each store ends with commit(), which writes
	 * synchronously on the calling thread.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * All expiry strings are written and parsed with this one pattern, so stored dates always
	 * round-trip through the same format.
	 */
	private SimpleDateFormat dateFormat = null;
	
	/**
	 * UUID.randomUUID().toString() is 36 characters including 4 dashes. With the dashes removed
	 * the id is 32 hex characters, and it is sent with every request and covered by every MAC.
	 */
	private String MACHINE_ID;
	
	private Context context;
	
	//constructor
	public TaMeteredPaywall(Context c, SharedPreferences p) {
		// The editor is taken first because ta_createMACHINE_ID, called a few lines below, commits
		// through it.
		this.paywallSharedPreferences = p;
		editor = p.edit();
		this.initStatuses = new LinkedHashMap<String, Integer>();
		this.logoutStatuses = new LinkedHashMap<String, Integer>();
		this.validateStatuses = new LinkedHashMap<String, Map<String, JSONObject> >();
		this.configJSONs = new LinkedHashMap<String, JSONObject>();
		this.productsLeftCounters = new LinkedHashMap<String, JSONObject>();
		this.accessedProductsLists = new LinkedHashMap<String, JSONArray>();
		this.userLogins = new LinkedHashMap<String, JSONObject>();
		
		this.initCallbackParameters = new LinkedHashMap<String, String[] >();
		this.validateCallbackParameters = new LinkedHashMap<String, Map<String, String[]> >();
		this.logoutCallbackParameters = new LinkedHashMap<String, String[] >();
		
		dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

		// An empty default means no id is stored yet. A new id is then generated and persisted, so
		// it stays stable across launches.
		String mac_id = paywallSharedPreferences.getString(TA_PREF_MACHINE_ID, "");
		if(!mac_id.equals(""))
		{
			this.MACHINE_ID = mac_id;
		}
		else
		{
			ta_createMACHINE_ID();
		}
		
		// Keeps the application context, which lives as long as the process, rather than the
		// context that was passed in.
		this.context = c.getApplicationContext();
		SERVER_BASE_URL = c.getString(R.string.quadevia_server_url);
		
		this.callbacks = null;
	}
	
	/**
	 * Returns null until initInstance has run.
	 */
	public static TaMeteredPaywall getInstance() {
		return instance;
	}
	
	/**
	 * Only the first call creates the instance. Later calls ignore their arguments, including a
	 * different SharedPreferences.
	 */
	public static void initInstance(Context c, SharedPreferences p) {
		if (TaMeteredPaywall.instance == null) {
			TaMeteredPaywall.instance = new TaMeteredPaywall(c, p);
		}
	}
	
	public Context getContext()
	{
		return this.context;
	}
	
	public void updateContext(Context c)
	{
	}
	
	/**
	 * After this call ta_intentPaywallPopup returns early, so no popup can open until a context is
	 * set again.
	 */
	public void clearContext()
	{
		this.context = null;
	}
	
	public void setCallbacks(TaMeteredPaywallCallbacks callb)
	{
		this.callbacks = callb;
	}
	
	public boolean getEnablePaywall()
	{
		return this.enablePaywall;
	}
	
	/**
	 * A null argument is treated as true, so the paywall is enabled unless false is passed
	 * explicitly.
	 */
	public void setEnablePaywall(Boolean enable)
	{
		if(enable==null)
		{
			this.enablePaywall = true;
		}
		else
		{
			this.enablePaywall = enable;
		}
	}
	
	public TaMeteredPaywallCallbacks getCallbacks()
	{
		return this.callbacks;
	}
	
	public SharedPreferences getPaywallSharedPreferences()
	{
		return this.paywallSharedPreferences;
	}

	public boolean getDebugMode()
	{
		return this.debugMode;
	}
	
	public void setDebugMode(boolean b)
	{
		this.debugMode = b;
	}
	
	/**
	 * The Integer is unboxed on return, so calling this for an app_id that ta_initPaywall never
	 * saw throws NullPointerException.
	 */
	public int getInitStatus(String app_id)
	{
		return initStatuses.get(app_id);
	}
	
	/**
	 * The Integer is unboxed on return. The entry appears only after ta_logout, ta_autoLogout or a
	 * logout reply, so calling this earlier throws NullPointerException.
	 */
	public int getLogoutStatus(String app_id)
	{
		return logoutStatuses.get(app_id);
	}
	
	/**
	 * Restores persisted state, sends the config request and returns the stored
	 * WAITING_FOR_SERVER_RESPONSE status, which is 0. The real outcome arrives later through
	 * ta_receiveConfigJSON and the init callbacks.
	 */
	public int ta_initPaywall(String app_id, boolean debugMode, String[] callbackParameters)
	{
		this.app_id = app_id;
		this.debugMode = debugMode;
		
		// Stored before the request goes out so that ta_receiveConfigJSON can find the arguments
		// when the reply arrives.
		initCallbackParameters.put(app_id, callbackParameters);
		
		debugLog("TAPaywall ta_initPaywall 0");
		// READ PERSISTENT DATA
		Map<String, ?> prefMap = paywallSharedPreferences.getAll();
		
		Set<String> keys = prefMap.keySet();
		for(String k : keys)
		{
			String key = k.toString();
			debugLog("TAPaywallDebug TaMeteredPaywall constructor preference key=" + key);
			// The expiry keys must be tested before the plain prefixes. For example
			// "ta_products_left_expire_date_x" also contains "ta_products_left_", and reaching
			// that branch would try to parse a date string as JSON.
			if(key.contains(TA_PREF_PROD_LEFT_EXPIRE_DATE))
			{
				debugLog("TAPaywall TaMeteredPaywallConstructor TA_PREF_PROD_LEFT_EXPIRE_DATE key=" + key);
			}
			else if(key.contains(TA_PREF_ACCESSED_EXPIRE_DATE))
			{
				debugLog("TAPaywall TaMeteredPaywallConstructor TA_PREF_ACCESSED_EXPIRE_DATE key=" + key);
			}
			else
			{
				if(key.contains(TA_PREF_CONFIG))
				{
					debugLog("TAPaywallDebug TaMeteredPaywall constructor TA_PREF_CONFIG key");
					try {
						JSONObject configJSON = new JSONObject(paywallSharedPreferences.getString(key, ""));
						configJSONs.put((key.replace(TA_PREF_CONFIG, "")), configJSON);
					} catch (JSONException e) {
						debugLog("TAPaywallDebug exception when loading sharedpref key=" +key);
						e.printStackTrace();
					}
				}
				else if(key.contains(TA_PREF_ACCESSED_PROD))
				{
					debugLog("TAPaywallDebug TaMeteredPaywall constructor TA_PREF_ACCESSED_PROD key");
					try {
						String keyval = paywallSharedPreferences.getString(key, "");
						debugLog("TAPaywallDebug TaMeteredPaywall constructor keyval=" + keyval);
						// A stored empty string yields a null list for that app_id rather than an
						// exception.
						JSONArray accessedProducts = null;
						if(!keyval.equals(""))
						{
							debugLog("TAPaywallDebug TaMeteredPaywall constructor trying to create new jsonarray");
							accessedProducts = new JSONArray(keyval);
						}
						accessedProductsLists.put((key.replace(TA_PREF_ACCESSED_PROD, "")), accessedProducts);
					} catch (JSONException e) {
						debugLog("TAPaywallDebug exception when loading sharedpref key=" +key);
						e.printStackTrace();
					}
				}
				else if(key.contains(TA_PREF_PROD_LEFT))
				{
					debugLog("TAPaywallDebug TaMeteredPaywall constructor TA_PREF_PROD_LEFT key");
					try 
					{
						JSONObject prodLeft = new JSONObject(paywallSharedPreferences.getString(key, ""));
						debugLog("TAPaywallDebug prodLeft=" + prodLeft.toString() + "key=" + key.replace("TA_PREF_PROD_LEFT", ""));
						productsLeftCounters.put((key.replace(TA_PREF_PROD_LEFT, "")), prodLeft);
					} catch (JSONException e) 
					{
						debugLog("TAPaywallDebug exception when loading sharedpref key=" +key);
						e.printStackTrace();
					}
				}
				else if(key.contains(TA_PREF_USER_LOGIN))
				{
					debugLog("TAPaywallDebug TaMeteredPaywall constructor TA_PREF_USER_LOGIN key");
					try
					{
						JSONObject userLogin = new JSONObject(paywallSharedPreferences.getString(key, ""));
						userLogins.put((key.replace(TA_PREF_USER_LOGIN, "")), userLogin);
					}
					catch (JSONException e)
					{
						debugLog("TAPaywallDebug exception when loading sharedpref key=" +key);
						e.printStackTrace();
					}
				}
			}
			
		}//end of preferences keys loop
		
		//If the products_left counter and expire date exist in SharedPreferences, and if expire
		//date is not expired, store it into HashMap
		if(paywallSharedPreferences.contains(TA_PREF_PROD_LEFT + app_id) &&
				paywallSharedPreferences.contains(TA_PREF_PROD_LEFT_EXPIRE_DATE + app_id))
		{
			// Both keys are present, so the entry loaded by the loop is replaced. A non-empty
			// counter whose expiry lies after now is kept. Otherwise the entry becomes null, which
			// later makes ta_setupPaywall rebuild the counters from the config.
			debugLog("TAPaywall ta_initPaywall 1");
			String productsLeftRaw = paywallSharedPreferences.getString(TA_PREF_PROD_LEFT+app_id, "");
			String productsLeftExpireDateRaw = paywallSharedPreferences.getString(TA_PREF_PROD_LEFT_EXPIRE_DATE+app_id, "");
			
			if(!productsLeftExpireDateRaw.equals(""))
			{
				debugLog("TAPaywall ta_initPaywall 2");
				Date productsLeftExpireDate;
				
				try
				{
					debugLog("TAPaywall ta_initPaywall 3");
					productsLeftExpireDate = dateFormat.parse(productsLeftExpireDateRaw);
				}
				catch(Exception e)
				{
					debugLog("TAPaywall ta_initPaywall 4");
					productsLeftExpireDate = new Date(1970, 1, 1, 0, 0, 0);
				}
				
				debugLog("TAPaywall ta_initPaywall 5");
				if(!productsLeftRaw.equals("") && 
						productsLeftExpireDate.after(new Date()))
				{
					try 
					{
						debugLog("TAPaywall ta_initPaywall 6");
						productsLeftCounters.put(app_id, new JSONObject(productsLeftRaw));
					} catch (JSONException e) {
						debugLog("TAPaywall ta_initPaywall 7");
						e.printStackTrace();
					}
				}
				else
				{
					debugLog("TAPaywall ta_initPaywall 8");
					productsLeftCounters.put(app_id, null);
				}
			}
			else
			{
				debugLog("TAPaywall ta_initPaywall 9");
				productsLeftCounters.put(app_id, null);
			}
		}
		else
		{
			debugLog("TAPaywall ta_initPaywall 9.1");
			// In SharedPreferences, putting a null string removes the key, so both keys are
			// cleared together. Any in-memory entry already loaded by the loop is left as it was.
			editor.putString(TA_PREF_PROD_LEFT + app_id, null);
			editor.putString(TA_PREF_PROD_LEFT_EXPIRE_DATE + app_id, null);
			editor.commit();
		}
		
		
		//If the accessed_products counter and expire date exist in SharedPreferences, and if expire
		//date is not expired, store it into HashMap
		if(paywallSharedPreferences.contains(TA_PREF_ACCESSED_PROD + app_id) &&
				paywallSharedPreferences.contains(TA_PREF_ACCESSED_EXPIRE_DATE + app_id))
		{
			debugLog("TAPaywall ta_initPaywall 10");
			String accessedProductsRaw = paywallSharedPreferences.getString(TA_PREF_ACCESSED_PROD+app_id, "");
			String accessedProductsExpireDateRaw = paywallSharedPreferences.getString(TA_PREF_ACCESSED_EXPIRE_DATE+app_id, "");
			
			if(!accessedProductsExpireDateRaw.equals(""))
			{
				debugLog("TAPaywall ta_initPaywall 11");
				Date accessedProductsExpireDate;
				try
				{
					debugLog("TAPaywall ta_initPaywall 12");
					accessedProductsExpireDate = dateFormat.parse(accessedProductsExpireDateRaw);
				}
				catch(Exception e)
				{
					debugLog("TAPaywall ta_initPaywall 13");
					accessedProductsExpireDate = new Date(1970, 1, 1, 0, 0, 0);
				}
				
				if(!accessedProductsRaw.equals("") &&
						accessedProductsExpireDate.after(new Date()))
				{
					try 
					{
						debugLog("TAPaywall ta_initPaywall 14");
						accessedProductsLists.put(app_id, new JSONArray(accessedProductsRaw));
					} catch (JSONException e) 
					{
						debugLog("TAPaywall ta_initPaywall 15");
						e.printStackTrace();
					}
				}
				else
				{
					debugLog("TAPaywall ta_initPaywall 16");
					accessedProductsLists.put(app_id, null);
				}
				debugLog("TAPaywall ta_initPaywall 17");
			}
			else
			{
				debugLog("TAPaywall ta_initPaywall 18");
				accessedProductsLists.put(app_id, null);
			}
		}
		else
		{
			debugLog("TAPaywall ta_initPaywall 22");
			// Removing both keys makes the next ta_storeAccessedProducts see no stored list, so it
			// writes a fresh expiry date.
			editor.putString(TA_PREF_ACCESSED_PROD + app_id, null);
			editor.putString(TA_PREF_ACCESSED_EXPIRE_DATE + app_id, null);
			editor.commit();
		}
		
		debugLog("TAPaywall ta_initPaywall 19");
		//If the login is stored in shared preferences, store it also in HashMap. No check on expire date.
		String userLoginRaw = paywallSharedPreferences.getString(TA_PREF_USER_LOGIN+app_id, "");
		try 
		{
			debugLog("TAPaywall ta_initPaywall 20 userLoginRaw="+userLoginRaw);
			userLogins.put(app_id, new JSONObject(userLoginRaw));
		} catch (JSONException e) 
		{
			debugLog("TAPaywall ta_initPaywall 21");
			userLogins.put(app_id, null);
		}
		
		debugLog("TAPaywall ta_initPaywall 23");
		// The cached config is dropped so that stale values are not used while the new config is
		// awaited. Meanwhile ta_validateContent takes its WAITING branch, which does not read the
		// config.
		if(configJSONs != null)
		{
			debugLog("TAPaywall ta_initPaywall 38");
			if(configJSONs.get(app_id)!=null)
			{
				configJSONs.remove(app_id);
			}
		}
		
		debugLog("TAPaywall ta_initPaywall 39");
		// The constructor argument differs per service: 0 for get_config, 1 for validate, 2 for
		// user_validate and 3 for logout.
		final TaMeteredPaywallHttpRequest configJSONRequest = new TaMeteredPaywallHttpRequest(0);
		// No mac is added here. The sessionString used to sign later requests comes from the
		// config that this request fetches.
		String url = String.format(SERVER_BASE_URL, app_id) + INCLUDE_PAGE 
				+ "?service=get_config"
				+ "&ta_MACHINE_ID=" + MACHINE_ID;
		configJSONRequest.getJSONAsynchronouslyFromUrl(url);
		initStatuses.put(app_id, Status.WAITING_FOR_SERVER_RESPONSE);
		
		debugLog("TAPaywall ta_initPaywall 44");
		return initStatuses.get(app_id);
	}
	
	
	/**
	 * Takes the config reply. A null reply reports INTERNAL_ERROR for the field app_id and leaves
	 * initStatuses at WAITING. Otherwise error.status decides: 0 stores and applies the config,
	 * and any other code records an error status and reports it.
	 */
	void ta_receiveConfigJSON(JSONObject config)
	{
		String[] callbackParams;
		if(config==null)
		{
			debugLog("TAPaywallDebug ta_receiveConfigJSON reached config=null");
			try
			{
				callbackParams = initCallbackParameters.get(app_id);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				callbackParams = null;
			}
			if(callbacks!=null && enablePaywall){callbacks.ta_onInitPaywallError(Status.INTERNAL_ERROR, this.app_id, callbackParams);}
			
		}
		else
		{
			debugLog("TAPaywallDebug ta_receiveConfigJSON reached config!=null");
			int status = Status.INTERNAL_ERROR;
			try
			{ 
				debugLog("TAPaywallDebug ta_receiveConfigJSON -1");
				// A reply without error.status is treated as INTERNAL_ERROR, which sends it down
				// the error branch.
				JSONObject error = config.getJSONObject("error");
				status = error.getInt("status");
				debugLog("TAPaywallDebug ta_receiveConfigJSON -1.1");
			}
			catch(JSONException e)
			{
				debugLog("TAPaywallDebug ta_receiveConfigJSON -1.2");
				status = Status.INTERNAL_ERROR;
				e.printStackTrace();
			}
			switch(status)
			{
			case 0:
				debugLog("TAPaywallDebug ta_receiveConfigJSON 1");
				try 
				{
					// This local app_id comes from the reply and shadows the field, so the success
					// path updates the app_id named by the server. The error paths below use the
					// field.
					String app_id = config.getString("app_id");
					JSONObject configJSON = config.getJSONObject("outcome");
					// The order matters: ta_setupPaywall reads configJSONs, so the config must be
					// stored first. The status becomes SUCCESS only after setup has returned.
					configJSONs.put(app_id, configJSON);
					debugLog("TAPaywallDebug ta_receiveConfigJSON 2");
					ta_storeConfigJSON(app_id, configJSON);
					ta_setupPaywall(app_id);
					debugLog("TAPaywallDebug ta_receiveConfigJSON 3");
					initStatuses.put(app_id, Status.SUCCESS);
					try
					{
						callbackParams = initCallbackParameters.get(app_id);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						callbackParams = null;
					}
					// Not guarded by a null check, unlike the error paths. Callbacks must
					// therefore be set before a successful config reply arrives.
					callbacks.ta_onInitPaywallSuccess(app_id, callbackParams);
					debugLog("TAPaywallDebug ta_receiveConfigJSON 4");
				}
				catch (JSONException e) 
				{
					debugLog("TAPaywallDebug ta_receiveConfigJSON 5");
					initStatuses.put(this.app_id, Status.INTERNAL_ERROR);
					e.printStackTrace();
				}
				break;
			default:
				
				// Server code -2 maps to WRONG_APP_ID, -1 to CONNECTION_ERROR and any other code
				// to INTERNAL_ERROR. The callback still receives the raw server code: a reply with
				// status -7 stores -5 but reports -7.
				switch(status)
				{
				case -2:
					debugLog("TAPaywallDebug ta_receiveConfigJSON 10");
					initStatuses.put(this.app_id, Status.WRONG_APP_ID);
					break;
				case -1:
					debugLog("TAPaywallDebug ta_receiveConfigJSON 9");
					initStatuses.put(this.app_id, Status.CONNECTION_ERROR);
					break;
				default:
					debugLog("TAPaywallDebug ta_receiveConfigJSON 11");
					initStatuses.put(this.app_id, Status.INTERNAL_ERROR);
					break;
				}
				debugLog("TAPaywallDebug ta_receiveConfigJSON 12");
				try
				{
					callbackParams = initCallbackParameters.get(app_id);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					callbackParams = null;
				}
				if(callbacks!=null && enablePaywall)
				{
					callbacks.ta_onInitPaywallError(status, this.app_id, callbackParams);
				}
			}	
		}
	}

	/**
	 * Applies the config flags, makes sure a login exists, then either validates it or attempts
	 * auto-login. When no products-left counters exist it shows the welcome popup and seeds the
	 * counters. A disabled paywall returns before any of the login or counter work.
	 */
	private void ta_setupPaywall(String app_id)
	{
		JSONObject productsLeft = null;
		try
		{
			JSONObject configJSON = configJSONs.get(app_id);
			productsLeft = productsLeftCounters.get(app_id);
			
			//If this field is missing, the system is not disabled
			if(configJSON.has("disable_paywall"))
			{
				int disPw = configJSON.getInt("disable_paywall");
				this.disablePaywall = (disPw > 0 ? true : false);
			}
			
			if(this.disablePaywall)
			{
				return;
			}
			
			// getInt throws if a key is absent. The catch then leaves the flags read so far
			// updated and the rest unchanged; for example, a missing
			// show_first_products_left_popup keeps the new welcome flag but the old values of the
			// other three.
			int showWelcPopupInt = configJSON.getInt("show_welcome_popup");
			this.showWelcomePopup = showWelcPopupInt > 0 ? true : false;
			int showFirstPLPopupInt = configJSON.getInt("show_first_products_left_popup");
			this.showFirstProductsLeftPopup = (showFirstPLPopupInt > 0 ? true : false);
			int showLatestPLPopupInt = configJSON.getInt("show_latest_products_left_popup");
			this.showLatestProductsLeftPopup = (showLatestPLPopupInt > 0 ? true : false);
			int showPwInt = configJSON.getInt("show_paywall");
			this.showPaywall = (showPwInt > 0 ? true : false);
			
		} catch (JSONException e)
		{	
			e.printStackTrace();
		}
		
		debugLog("TAPaywall ta_setupPaywall 1");
		JSONObject userLogin = null;
		if(userLogins != null)
		{
			debugLog("TAPaywall ta_setupPaywall 2");
			userLogin = userLogins.get(app_id);
		}
		
		debugLog("TAPaywall ta_setupPaywall 3");
		// With no stored login, the user is treated as UNREGISTERED and that login is persisted,
		// so later code can read "subscription" from it.
		if(userLogin == null)
		{	
			debugLog("TAPaywall ta_setupPaywall 4");
			//there is no stored profile, assume unregistered
			String subscription = "UNREGISTERED";
			userLogin = new JSONObject();
			try 
			{
				debugLog("TAPaywall ta_setupPaywall 5");
				userLogin.put("subscription", subscription);
				userLogins.put(app_id, userLogin);
				ta_storeUserLogin(app_id, userLogin);
			} catch (JSONException e) 
			{
				debugLog("TAPaywall ta_setupPaywall 6");
				e.printStackTrace();
				ta_storeUserLogin(app_id, null);
			}
		}
		else
		{
			//there is a stored profile, validate user
			debugLog("TAPaywall ta_setupPaywall 7");
			String subs = "";
			try {
				subs = userLogin.getString("subscription");
			} catch (JSONException e) {
				debugLog("TAPaywall ta_setupPaywall 7.1");
				subs = "UNREGISTERED";
			}
			// A registered subscription is checked with the server asynchronously. An UNREGISTERED
			// one only opens the login form, and only when a user and password are stored.
			if(!subs.equals("UNREGISTERED"))
			{
				ta_validateUser(app_id, userLogin);
			}
			else
			{
				ta_autoLogin(app_id);
			}
		}
		
		debugLog("TAPaywall ta_setupPaywall 8");
		
		//build products_left json
		if(productsLeft == null)
		{
			// Counters are null on first use or after their 30-day expiry. Those are the only
			// cases in which the welcome popup is offered and the counters are rebuilt from the
			// config thresholds.
			if(showWelcomePopup)
			{
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("app_id", app_id);
				// userLogin is non-null here because both branches above either found one or
				// created one.
				if(userLogin.has("user"))
				{
					try 
					{
						params.put("user", userLogin.getString("user"));
					} catch (JSONException e) {}
				}
				if(enablePaywall) {ta_intentPaywallPopup(TA_POPUP_TYPE_PAYMENT_ALERT, params);}
			}
			ta_setProductsLeft(app_id);
		}
	}
	
	/* When the session has expired, this method requests the config JSON again from the server
	 * and processes it as a new config. */
	private void ta_resetPaywall(String app_id)
	{
		debugLog("TAPaywall ta_resetPaywall 0 app_id=" + app_id);
		configJSONs.remove(TA_PREF_CONFIG + app_id);
		// Removes the persisted config. ta_storeConfigJSON writes the new one if the reply
		// succeeds.
		editor.remove(TA_PREF_CONFIG + app_id);
		editor.commit();
		final TaMeteredPaywallHttpRequest  configJSONRequest = new TaMeteredPaywallHttpRequest(0);
		String url = String.format(SERVER_BASE_URL, app_id) + INCLUDE_PAGE
				+ "?service=get_config"
				+ "&ta_MACHINE_ID=" + MACHINE_ID;
		debugLog("TAPaywallDebug ta_resetPaywall requesting new Config JSON from url="+url);
		// A blocking request on the calling thread. The reply then goes through
		// ta_receiveConfigJSON exactly like an asynchronous config reply, which re-runs
		// ta_setupPaywall.
		JSONObject configJSON = configJSONRequest.getJSONSynchronouslyFromUrl(url);
		debugLog("TAPaywall ta_resetPaywall rxed configJSON=" + (configJSON == null? "null":configJSON.toString()));
		ta_receiveConfigJSON(configJSON);
	}
	
	/**
	 * Sends a user_validate request for any subscription other than UNREGISTERED. An empty or
	 * missing subscription counts as UNREGISTERED, so no request is sent for it. The reply is
	 * handled by ta_receiveUserValidationJSON.
	 */
	private void ta_validateUser(String app_id, JSONObject userLogin)
	{
		debugLog("TAPaywall ta_initPaywall 30");
		String userSubscription = "UNREGISTERED";
		try 
		{
			debugLog("TAPaywall ta_initPaywall 31 userLogin=" + userLogin.toString());
			userSubscription = userLogin.getString("subscription");
		} catch (JSONException e) 
		{	
			debugLog("TAPaywall ta_initPaywall 32");
			e.printStackTrace();
			userSubscription = "UNREGISTERED";
		}

		if(userSubscription == null || userSubscription.equals("")) {userSubscription = "UNREGISTERED";}
		if(!userSubscription.equals("UNREGISTERED"))
		{
			debugLog("TAPaywall ta_initPaywall 33");
			String user = "";
			try 
			{
				debugLog("TAPaywall ta_initPaywall 34 userLogin=" + (userLogin == null?"null":userLogin.toString()));
				user = userLogin.getString("user");
			} catch (JSONException e) 
			{
				debugLog("TAPaywall ta_initPaywall 35");
				e.printStackTrace();
			}
			
			debugLog("TAPaywall ta_initPaywall 36");
			String param = "ta_MACHINE_ID="+MACHINE_ID+"&user="+user;
			String mac = "";
			try
			{
				// The MAC is md5 of the hex md5 of the query concatenated with the config's
				// sessionString. With a query of "ta_MACHINE_ID=<id>&user=u1", it hashes
				// "ta_MACHINE_ID=<id>&user=u1" first and then its 32-character hex digest followed
				// by the session string. A missing sessionString leaves mac empty.
				mac = md5(md5(param) + configJSONs.get(app_id).get("sessionString"));
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			
			param += "&mac="+mac;
			
			String url = String.format(SERVER_BASE_URL, app_id) + INCLUDE_PAGE
					+ "?service=user_validate"
					+ "&"+param;
			final TaMeteredPaywallHttpRequest  userValidationRequest = new TaMeteredPaywallHttpRequest(2);
			userValidationRequest.getJSONAsynchronouslyFromUrl(url);
		}
	}
	
	/**
	 * Builds the starting counters from the config. For each name in subscription_types it copies
	 * the config object of that name; for example, types ["UNREGISTERED"] with config
	 * "UNREGISTERED":{"article":5} give {"UNREGISTERED":{"article":5}}. The copy is stored in
	 * memory and persisted.
	 */
	private void ta_setProductsLeft(String app_id)
	{
		JSONObject productsLeft = new JSONObject();
		debugLog("TAPaywallDebug ta_setProductsLeft() app_id = " + app_id);
		try
		{
			JSONObject configJSON = configJSONs.get(app_id);
			JSONArray subscriptionTypes = configJSON.getJSONArray("subscription_types");
			debugLog("TAPaywall ta_setProductsLeft configJSON" + (configJSON == null ? "==" : "!=") + "null" +
					" subscriptionTypes" + (subscriptionTypes == null ? "==" : "!=") +"null");
			if(subscriptionTypes!=null)
			{
				for(int i=0; i<subscriptionTypes.length(); i++)
				{
					String currentSubscriptionType = subscriptionTypes.getString(i);
					JSONObject productTypeThresholds = configJSON.getJSONObject(currentSubscriptionType);
					// The toString and parse round-trip makes an independent copy. Later counter
					// updates therefore never change the config objects that ta_receiveValidation
					// reads as maximum thresholds.
					JSONObject productTypeThresholdsCopy = new JSONObject(productTypeThresholds.toString());
					debugLog("TAPaywallDebug ta_setProductsLeft i="+i+" currentSubscriptionType="+currentSubscriptionType+
							" productTypeThresholds="+(productTypeThresholdsCopy == null ? "null" : productTypeThresholdsCopy.toString()));
					productsLeft.put(currentSubscriptionType, productTypeThresholdsCopy);
				}
				
				//Store in local storage
				debugLog("TAPaywallDebug ta_setProductsLeft storing products left json="+productsLeft.toString());
				productsLeftCounters.put(app_id, productsLeft);
				// The 30-day expiry is written only when no counter is already stored, so
				// rebuilding the counters does not extend an existing window.
				ta_storeProductsLeft(app_id, productsLeft);
			}
			else
			{
				debugLog("TAPaywall ta_setProductsLeft could not read subscriptionTypes, returning without setting anything");
			}
		} catch (JSONException e) 
		{
			debugLog("TAPaywall ta_setProductsLeft exception");
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles a user_validate reply. Status 0 with isLogged false tries auto-login and, failing
	 * that, marks the stored login UNREGISTERED. Status -4 reloads the config. Other codes change
	 * nothing. Afterwards, missing counters are rebuilt just as in ta_setupPaywall.
	 */
	void ta_receiveUserValidationJSON(JSONObject userValidation)
	{
		debugLog("TAPaywall ta_receiveUserValidationJSON userValidation=" + (userValidation == null ? "null" : userValidation.toString()));
		if(userValidation==null)
		{
			debugLog("TAPaywall ta_receiveUserValidationJSON reached with null JSON");
		}
		else
		{
			//retrieve status, outcome and error from JSON file
			String app_id = "";
			try
			{
				debugLog("TAPaywall ta_receiveUserValidationJSON 1");
				app_id = userValidation.getString("app_id");
			}
			catch(JSONException e)
			{
				debugLog("TAPaywall ta_receiveUserValidationJSON 2");
				e.printStackTrace();
			}
			Integer userStatus = Status.INTERNAL_ERROR;
			try
			{
				debugLog("TAPaywall ta_receiveUserValidationJSON 3");
				JSONObject error = userValidation.getJSONObject("error");
				userStatus = error.getInt("status");
			}
			catch(JSONException e)
			{
				debugLog("TAPaywall ta_receiveUserValidationJSON 4");
				userStatus = Status.INTERNAL_ERROR;
			}
			boolean isUserLoggedIn = false;
			
			switch(userStatus)
			{
			case 0:
				try
				{
					debugLog("TAPaywall ta_receiveUserValidationJSON 5");
					//get in outcome
					JSONObject outcome = userValidation.getJSONObject("outcome");
					//get isLogged boolean
					isUserLoggedIn = outcome.getBoolean("isLogged");
				}
				catch(Exception e)
				{
					debugLog("TAPaywall ta_receiveUserValidationJSON 6");
					isUserLoggedIn = false;
					e.printStackTrace();
				}
				if(!isUserLoggedIn)
				{
					debugLog("TAPaywall ta_receiveUserValidationJSON 7");
					//mark the stored user login as unregistered
					if(!ta_autoLogin(app_id))
					{
						// Auto-login returned false, meaning no stored user and password pair, so
						// the stored login is downgraded to UNREGISTERED in memory and in
						// preferences.
						JSONObject userLogin = userLogins.get(app_id);
						try 
						{
							userLogin.put("subscription", "UNREGISTERED");
						} catch (JSONException e) 
						{
							debugLog("TaMeteredPaywall: error while updating the user login!");
							e.printStackTrace();
						}
						userLogins.put(app_id, userLogin);
						ta_storeUserLogin(app_id, userLogin);
						debugLog("TaMeteredPaywall: user login updated! " + userLogin);
					}
				}
				break;
			case -4:
				debugLog("TAPaywall ta_receiveUserValidationJSON 11");
				//session id expired, ask for a new config json
				ta_resetPaywall(app_id);
				break;
			}

			debugLog("TAPaywall ta_receiveUserValidationJSON 12");
			//build products left json, if it was not setup before
			JSONObject productsLeft = productsLeftCounters.get(app_id);
			
			if(productsLeft==null)
			{
				debugLog("TAPaywall ta_receiveUserValidationJSON 13");
				if(showWelcomePopup)
				{
					debugLog("TAPaywall ta_receiveUserValidationJSON 14");
					Hashtable<String, String> params = new Hashtable<String, String>();
					params.put("app_id", app_id);
					JSONObject userLogin = userLogins.get(app_id);
					if(userLogin.has("user"))
					{
						try 
						{
							params.put("user", userLogin.getString("user"));
						} catch (JSONException e) {}
					}
					if(enablePaywall) {ta_intentPaywallPopup(TA_POPUP_TYPE_PAYMENT_ALERT, params);}
					logoutStatuses.put(app_id, Status.WAITING_FOR_SERVER_RESPONSE);
				}
				debugLog("TAPaywall ta_receiveUserValidationJSON 15");
				ta_setProductsLeft(app_id);
			}
			debugLog("TAPaywall ta_receiveUserValidationJSON 16");
		}
	}
	
	/**
	 * Decides access to one ACI. Without counters it returns INTERNAL_ERROR. Once init is no
	 * longer waiting, a disabled paywall, an already accessed ACI or the free product type succeed
	 * locally, and anything else goes to the server. While init is waiting, non-strict calls
	 * succeed and strict calls fail. The return value is the status stored for the ACI.
	 */
	public int ta_validateContent(String app_id, String ACI, boolean strictMode, boolean eventuallyLoginScreen, String[] parameters) throws JSONException
	{
		JSONObject ACIEntry = new JSONObject();
		
		JSONObject configJSON = configJSONs.get(app_id);
		JSONArray accessedProducts = accessedProductsLists.get(app_id);
		JSONObject productsLeft = productsLeftCounters.get(app_id);
		debugLog("TAPaywall ta_validateContent ACI before URL Decode="+ACI);
		// The ACI is decoded once here, and every map keyed by ACI uses this decoded form. For
		// example "a%2Fb" becomes "a/b", and a "+" becomes a space.
		ACI = URLDecoder.decode(ACI);
		debugLog("TAPaywall ta_validateContent ACI after URL Decode="+ACI);
			ACIEntry.put("strict_mode", strictMode);
			ACIEntry.put("login_screen", eventuallyLoginScreen);
			
			// Callback arguments are stored only when non-null. A later call with null, such as
			// the retry after a session expiry, keeps the arguments from the earlier call.
			if(parameters!=null)
			{
				Map<String, String[]> validateCallbackParams;
				try
				{
					validateCallbackParams = validateCallbackParameters.get(app_id);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					validateCallbackParams = new HashMap<String, String[]>(); 
				}
				if(validateCallbackParams==null)
				{
					validateCallbackParams = new HashMap<String, String[]>(); 
				}
				
				validateCallbackParams.put(ACI, parameters);
				validateCallbackParameters.put(app_id, validateCallbackParams);
			}
			
			String[] validationCallbackParams = parameters;
			if(productsLeft==null)
			{
				debugLog("TAPaywallDebug ta_validateContent productsLeft == null so returning failed validation");
				//You are trying to validate content before you got products left info
				
				ACIEntry.put("status", Status.INTERNAL_ERROR);
				
				Map<String, JSONObject> valStatus = validateStatuses.get(app_id);
				if(valStatus == null){valStatus = new HashMap<String, JSONObject>();}
				valStatus.put(ACI, ACIEntry);
				validateStatuses.put(app_id, valStatus);
				
				if(callbacks!=null && enablePaywall) {callbacks.ta_onValidationError(Status.INTERNAL_ERROR, app_id, ACI, validationCallbackParams);}
				return Status.INTERNAL_ERROR;
			}
			else if(initStatuses.get(app_id)!=Status.WAITING_FOR_SERVER_RESPONSE)
			{
				debugLog("TAPaywallDebug ta_validateContent 1");
				//check if disabled
				if(disablePaywall)
				{
					debugLog("TAPaywallDebug ta_validateContent 3");
					ACIEntry.put("status", Status.VALIDATION_SUCCESS);
					
					Map<String, JSONObject> valStatus = validateStatuses.get(app_id);
					if(valStatus == null){valStatus = new HashMap<String, JSONObject>();}
					valStatus.put(ACI, ACIEntry);
					validateStatuses.put(app_id, valStatus);
					
					if(callbacks!=null && enablePaywall) {callbacks.ta_onValidationSuccess(app_id, ACI, validationCallbackParams);}
					
					return Status.VALIDATION_SUCCESS;
				}
				else
				{
					//if not disabled and product not accessed
					//check if accessed recently, then accept
					if(accessedProducts!=null)
					{	
						debugLog("TAPaywallDebug ta_validateContent 2 ACI="+ACI);
						boolean accessed = false;
						for(int i = 0; i < accessedProducts.length(); i++)
						{
							debugLog("TAPaywallDebug ta_validateContent 2.1 product="+accessedProducts.get(i)+" ACI="+ACI);
							// Compares each stored element with the decoded ACI by string
							// equality. A match grants access without a server request and without
							// consuming a counter.
							if(accessedProducts.get(i).equals(ACI))
							{
								debugLog("TAPaywallDebug ta_validateContent 2.2 product is already accessed");
								accessed=true;
								break;
							}
						}
						if(accessed)
						{
							debugLog("TAPaywallDebug ta_validateContent 3");
							ACIEntry.put("status", Status.VALIDATION_SUCCESS);
							
							Map<String, JSONObject> valStatus = validateStatuses.get(app_id);
							if(valStatus == null){valStatus = new HashMap<String, JSONObject>();}
							valStatus.put(ACI, ACIEntry);
							validateStatuses.put(app_id, valStatus);
							
							if(callbacks!=null && enablePaywall) {callbacks.ta_onValidationSuccess(app_id, ACI, validationCallbackParams);}
							
							return Status.VALIDATION_SUCCESS;
						}
					}
					else
					{
						//If a null accessedProductsList is found, create a new one
						accessedProducts = new JSONArray();
						accessedProductsLists.put(app_id, accessedProducts);
						debugLog("TAPaywallDebug ta_validateContent 4");
					}
					debugLog("TAPaywallDebug ta_validateContent 5");
					// Reads the rules list from products_rules. A missing key throws JSONException
					// out of this method, which declares it.
					JSONObject tmpJ = configJSON.getJSONObject("products_rules");;
					JSONArray rules = tmpJ.getJSONArray("rules");
					String productType = ta_getProductType(ACI, rules, app_id);
					productType = (productType == null ? "" : productType);
					debugLog("TAPaywallDebug ta_validateContent 6 productType="+(productType==null ? "null" : productType));
					//check product type against subscription type
					if(productType.equals(configJSON.getString("free_product_type")))
					{
						debugLog("TAPaywallDebug ta_validateContent 14");
						//if product type is 'free', return accept
						
						ACIEntry.put("status", Status.VALIDATION_SUCCESS);
						
						Map<String, JSONObject> valStatus = validateStatuses.get(app_id);
						if(valStatus == null){valStatus = new HashMap<String, JSONObject>();}
						valStatus.put(ACI, ACIEntry);
						validateStatuses.put(app_id, valStatus);
						
						if(callbacks!=null && enablePaywall) {callbacks.ta_onValidationSuccess(app_id, ACI, validationCallbackParams);}
					}
					else{
						//send a validate request
						debugLog("TAPaywallDebug ta_validateContent 7");
						debugLog("TAPaywallDebug ta_validateContent8 productsLeft="+ productsLeft.toString()+
								" userLogin="+( userLogins.get(app_id) == null? "null" : userLogins.get(app_id).toString()));
						
						// The ACI is URL-encoded inside the query, and the MAC covers that encoded
						// text. The server must therefore hash exactly the string as sent, before
						// appending "&mac=".
						String param = "ta_MACHINE_ID="+MACHINE_ID+"&ACI="+URLEncoder.encode(ACI)+"&productType="+productType;
						String mac = md5(md5(param) + configJSONs.get(app_id).get("sessionString"));
						param += "&mac="+mac;
						String url = String.format(SERVER_BASE_URL, app_id) + INCLUDE_PAGE + "?service=validate&"+param;
						
						debugLog("TAPaywallDebug ta_validateContent 9 url="+url);
						
						// The WAITING entry, with its strict_mode and login_screen flags, is
						// stored before the request so that ta_receiveValidation can recover those
						// flags from it.
						ACIEntry.put("status", Status.WAITING_FOR_SERVER_RESPONSE);
						
						Map<String, JSONObject> valStatus = validateStatuses.get(app_id);
						if(valStatus == null){valStatus = new HashMap<String, JSONObject>();}
						valStatus.put(ACI, ACIEntry);
						validateStatuses.put(app_id, valStatus);
						
						// Non-strict mode returns 0 (WAITING) at once and the result arrives
						// through callbacks. Strict mode blocks until the reply has been applied,
						// so the value returned below is the final status.
						if(!strictMode)
						{
							//if strictMode=false call the asynchronous request
							debugLog("TAPaywallDebug ta_validateContent 10");
							final TaMeteredPaywallHttpRequest  validationJSONRequest = new TaMeteredPaywallHttpRequest(1);
							validationJSONRequest.getJSONAsynchronouslyFromUrl(url);
						}
						else
						{
							//if strictMode=true call the synchronous request
							debugLog("TAPaywallDebug ta_validateContent 13");
							final TaMeteredPaywallHttpRequest  validationJSONRequest = new TaMeteredPaywallHttpRequest(1);
							JSONObject validationJSON = validationJSONRequest.getJSONSynchronouslyFromUrl(url);
							ta_receiveValidation(validationJSON);
						}
					}
				}
			}
			else
			{
				debugLog("TAPaywallDebug ta_validateContent 14");
				
				//wait for server response, if not strict mode you can grant the access
				if(!strictMode)
				{
					debugLog("TAPaywallDebug ta_validateContent 15");
					ACIEntry.put("status", Status.VALIDATION_SUCCESS);
					
					Map<String, JSONObject> valStatus = validateStatuses.get(app_id);
					if(valStatus == null){valStatus = new HashMap<String, JSONObject>();}
					valStatus.put(ACI, ACIEntry);
					validateStatuses.put(app_id, valStatus);
					
					if(callbacks!=null && enablePaywall) {callbacks.ta_onValidationSuccess(app_id, ACI, validationCallbackParams);}
					
				}
				else
				{
					debugLog("TAPaywallDebug ta_validateContent 16");
					ACIEntry.put("status", Status.INTERNAL_ERROR);
					
					Map<String, JSONObject> valStatus = validateStatuses.get(app_id);
					if(valStatus == null){valStatus = new HashMap<String, JSONObject>();}
					valStatus.put(ACI, ACIEntry);
					validateStatuses.put(app_id, valStatus);
					
					if(callbacks!=null && enablePaywall) {callbacks.ta_onValidationError(Status.INTERNAL_ERROR, app_id, ACI, validationCallbackParams);}
				}
				
			}
		// Every branch above stores an entry for this ACI before reaching this point, so the
		// lookup finds the status written last, which may have been written by
		// ta_receiveValidation.
		debugLog("TAPaywallDebug ta_validateContent 17 returning "+validateStatuses.get(app_id).get(ACI).getInt("status"));
		return validateStatuses.get(app_id).get(ACI).getInt("status");
	}
	
	/**
	 * Applies a validate reply. It restores the strict and login-screen flags from the stored
	 * entry, defaulting to false and true. Status 0 either grants access and updates counters and
	 * popups, or denies access and may show the paywall. Status -4 reloads the config and
	 * validates again. Other codes are reported as errors.
	 */
	void ta_receiveValidation(JSONObject validation) throws JSONException
	{
		debugLog("TAPaywallDebug ta_receiveValidation 0 validation="+(validation==null?"null":validation.toString()));
		// getString throws rather than returning null, so a reply without an ACI ends the method
		// with a JSONException.
		if(validation!=null && !(validation.getString("ACI")==null))
		{
			String app_id = validation.getString("app_id");
			String ACI = URLDecoder.decode(validation.getString("ACI"));
			
			JSONObject configJSON = configJSONs.get(app_id);
			JSONArray accessedProducts = accessedProductsLists.get(app_id);
			JSONObject productsLeft = productsLeftCounters.get(app_id);
			JSONObject userLogin = userLogins.get(app_id);
			
			String productType;
			boolean eventuallyLoginScreen = true;
			boolean strictMode = false;
			try
			{
				if(validateStatuses.containsKey(app_id))
				{
					if(validateStatuses.get(app_id).containsKey(ACI))
					{
						debugLog("TAPaywallDebug ta_receiveValidation 6.1 ACI="+validateStatuses.get(app_id).get(ACI).toString());
						if(validateStatuses.get(app_id).get(ACI).has("login_screen"))
						{
							debugLog("TAPaywallDebug ta_receiveValidation 6.2");
							eventuallyLoginScreen = validateStatuses.get(app_id).get(ACI).getBoolean("login_screen");
						}
						if(validateStatuses.get(app_id).get(ACI).has("strict_mode"))
						{
							debugLog("TAPaywallDebug ta_receiveValidation 6.2");
							strictMode = validateStatuses.get(app_id).get(ACI).getBoolean("strict_mode");
						}
					}
				}
				
			}
			catch(Exception e)
			{
				debugLog("TAPaywallDebug ta_receiveValidation 6.3 exception when checking login screen");
			}
			
			// This assumes ta_validateContent has already stored an entry map for the app_id. The
			// three defaults below cover an app_id that has no list or counters yet.
			JSONObject ACIEntry = validateStatuses.get(app_id).get(ACI);
			
			if(ACIEntry==null){ACIEntry = new JSONObject();}
			if(accessedProducts==null){accessedProducts = new JSONArray();}
			if(productsLeft==null){productsLeft = new JSONObject();}
			
			int status = Status.INTERNAL_ERROR;
			try
			{	
				debugLog("TAPaywallDebug ta_receiveValidation 1");
				JSONObject error = validation.getJSONObject("error");
				status = error.getInt("status");
				debugLog("TAPaywallDebug ta_receiveValidation 1.1");
			}
			catch(JSONException e)
			{
				debugLog("TAPaywallDebug ta_receiveValidation 1.2");
				status = Status.INTERNAL_ERROR;
				e.printStackTrace();
			}

			switch(status)
			{
			case 0:
				//This is the success status
				debugLog("TAPaywallDebug ta_receiveValidation 2");
				productType = validation.getJSONObject("outcome").getString("productType");
				String prodsLeft = validation.getJSONObject("outcome").getString("productsLeft");
				int left = -1;
				// "unlimited" grants access and records the ACI without touching any counter or
				// showing a products-left popup.
				if(prodsLeft.equals("unlimited"))
				{
					accessedProducts.put(ACI);
					accessedProductsLists.put(app_id, accessedProducts);
					//store in local storage
					ta_storeAccessedProducts(app_id, accessedProducts);
					ACIEntry.put("status", Status.VALIDATION_SUCCESS);
					
					String[] validationCallbackParams = null;
					try
					{
						if(validateCallbackParameters.containsKey(app_id))
						{
							validationCallbackParams = (validateCallbackParameters.get(app_id)).get(ACI);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						validationCallbackParams = null;
					}
					if(callbacks!=null && enablePaywall)
					{
						callbacks.ta_onValidationSuccess(app_id, ACI, validationCallbackParams);
					}
					Map<String, JSONObject> valStatus = validateStatuses.get(app_id);
					if(valStatus == null){valStatus = new HashMap<String, JSONObject>();}
					valStatus.put(ACI, ACIEntry);
					validateStatuses.put(app_id, valStatus);
				}
				else{
					String tmpProdsLeft = validation.getJSONObject("outcome").getString("productsLeft");
					// A numeric count replaces the default of -1. The literal "null" keeps -1,
					// which leads to the denial branch.
					if(!tmpProdsLeft.equals("null"))
					{
						debugLog("TAPaywallDebug ta_receiveValidation 2.99");
						left = validation.getJSONObject("outcome").getInt("productsLeft");
					}
					//replaceCountersAndShowPopups
					if(left>=0)
					{
						debugLog("TAPaywallDebug ta_receiveValidation 3");
						//GRANT ACCESS: 
						//update field
						accessedProducts.put(ACI);
						accessedProductsLists.put(app_id, accessedProducts);
						//store in local storage
						ta_storeAccessedProducts(app_id, accessedProducts);
	
						String userSubscription = "UNREGISTERED";
						try
						{
							debugLog("TAPaywallDebug ta_receiveValidation 3.1 userLogin=" + (userLogin == null ? "null" : userLogin.toString()));
							if(userLogin!=null)
							{
								userSubscription = userLogin.getString("subscription");
							}
						} catch(Exception e)
						{
							debugLog("TAPaywallDebug ta_receiveValidation 3.2");
							e.printStackTrace();
							userSubscription = "UNREGISTERED";
						}
							
						if(userSubscription == null || userSubscription.equals("")) 
						{
							debugLog("TAPaywallDebug ta_receiveValidation 3.3");
							userSubscription = "UNREGISTERED";
						}
						
						JSONObject prodLeft;
						try
						{
							debugLog("TAPaywallDebug ta_receiveValidation 3.4 userSubscription="+userSubscription);
							// Looks up the counters of the user's subscription, falling back first
							// to the UNREGISTERED counters and then to an empty object.
							prodLeft = productsLeft.getJSONObject(userSubscription);
						}
						catch(JSONException e)
						{
							debugLog("TAPaywallDebug ta_receiveValidation 3.5");
							e.printStackTrace();
							try
							{
								debugLog("TAPaywallDebug ta_receiveValidation 3.6");
								prodLeft = productsLeft.getJSONObject("UNREGISTERED");
							}
							catch(JSONException j)
							{
								j.printStackTrace();
								debugLog("TAPaywallDebug ta_receiveValidation 3.7");
								prodLeft = new JSONObject();
							}
						}
						if(prodLeft==null)
						{
							debugLog("TAPaywall ta_receiveValidation 3.8");
							prodLeft = new JSONObject();
						}
						debugLog("TAPaywall ta_receiveValidation 3.9");
						// Stores the server's count as the new local value; for example, with left
						// 4 for type "article" the entry becomes "article":4.
						prodLeft.put(productType, left);
						productsLeft.put(userSubscription, prodLeft);
						productsLeftCounters.put(app_id, productsLeft);
						
						ta_storeProductsLeft(app_id, productsLeft);
						
						// The maximum comes from config[subscription][productType] and the minimum
						// from config[productType].min_threshold. A missing value throws out of
						// the method before the success status or callback.
						int maxThresholdPerType = configJSON.getJSONObject(userSubscription).getInt(productType);
						JSONObject productTypeThresholds = configJSON.getJSONObject(productType);
						int minThresholdPerType = productTypeThresholds.getInt("min_threshold");
						
						// The first popup appears when left + 1 equals the maximum, that is after
						// the first use; with a maximum of 5 and left 4 it opens. Otherwise the
						// latest popup opens below the minimum; with a minimum of 2 it opens at
						// left 1 or 0.
						if(showFirstProductsLeftPopup && (left+1)==maxThresholdPerType)
						{
							debugLog("TAPaywallDebug ta_receiveValidation 4");
							Hashtable<String, String> params = new Hashtable<String, String>();
							params.put("app_id", app_id);
							params.put("ACI", ACI);
							params.put("productsLeft", Integer.toString(left));
							if(userLogin!=null && userLogin.has("user"))
							{
								params.put("user", userLogin.getString("user"));
							}
							if(enablePaywall) {ta_intentPaywallPopup(TA_POPUP_TYPE_PRODUCTS_LEFT, params);}
						}
						else if(showLatestProductsLeftPopup && left < minThresholdPerType)
						{
							debugLog("TAPaywallDebug ta_receiveValidation 5");
							Hashtable<String, String> params = new Hashtable<String, String>();
							params.put("app_id", app_id);
							params.put("ACI", ACI);
							params.put("productsLeft", Integer.toString(left));
							if(userLogin!=null && userLogin.has("user"))
							{
								params.put("user", userLogin.getString("user"));
							}
							if(enablePaywall) {ta_intentPaywallPopup(TA_POPUP_TYPE_PRODUCTS_LEFT, params);}
						}
						
						ACIEntry.put("status", Status.VALIDATION_SUCCESS);
						String[] validationCallbackParams = null;
						try
						{
							if(validateCallbackParameters.containsKey(app_id))
							{
								validationCallbackParams = (validateCallbackParameters.get(app_id)).get(ACI);
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							validationCallbackParams = null;
						}
						if(callbacks!=null && enablePaywall)
						{
							callbacks.ta_onValidationSuccess(app_id, ACI, validationCallbackParams);
						}
						
						Map<String, JSONObject> valStatus = validateStatuses.get(app_id);
						if(valStatus == null){valStatus = new HashMap<String, JSONObject>();}
						valStatus.put(ACI, ACIEntry);
						validateStatuses.put(app_id, valStatus);
					}
					else
					{
						debugLog("TAPaywallDebug ta_receiveValidation 6");
						//DENY ACCESS
						if(eventuallyLoginScreen)
						{
							debugLog("TAPaywallDebug ta_receiveValidation 7");
							if(showPaywall)
							{
								debugLog("TAPaywallDebug ta_receiveValidation 8");
								Hashtable<String, String> params = new Hashtable<String, String>();
								params.put("app_id", app_id);
								params.put("ACI", ACI);
								if(userLogin.has("user"))
								{
									params.put("user", userLogin.getString("user"));
								}
								if(enablePaywall) {ta_intentPaywallPopup(TA_POPUP_TYPE_PAYWALL, params);}
							}
						}
	
						debugLog("TAPaywallDebug ta_receiveValidation 9");
						ACIEntry.put("status", Status.VALIDATION_FAIL);
						Map<String, JSONObject> valStatus = validateStatuses.get(app_id);
						if(valStatus == null){valStatus = new HashMap<String, JSONObject>();}
						valStatus.put(ACI, ACIEntry);
						validateStatuses.put(app_id, valStatus);
						
						String[] validationCallbackParams = null;
						try
						{
							if(validateCallbackParameters.containsKey(app_id))
							{
								validationCallbackParams = (validateCallbackParameters.get(app_id)).get(ACI);
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							validationCallbackParams = null;
						}
						if(callbacks!=null && enablePaywall)
						{
							callbacks.ta_onValidationFail(app_id, ACI, validationCallbackParams);
						}
						
						debugLog("TAPaywallDebug ta_receiveValidation 10");
					}
				}
				
				break;
			default:
				debugLog("TAPaywallDebug ta_receiveValidation 11 status="+status);
				int convertedStatus = Status.INTERNAL_ERROR;
				
				// Server codes -4 to -1 map onto the Status constants of the same value, and
				// anything else stays INTERNAL_ERROR.
				switch(status)
				{
				case -4:
					convertedStatus = Status.SESSION_EXPIRED;
					break;
				case -3:
					convertedStatus = Status.WRONG_ACI;
					break;
				case -2:
					convertedStatus = Status.WRONG_APP_ID;
					break;
				case -1:
					convertedStatus = Status.CONNECTION_ERROR;
					break;
				default:
					break;
				}
				
				if(convertedStatus==Status.SESSION_EXPIRED)
				{
					debugLog("TAPaywall ta_receiveValidation 12");
					
					//session id expired, ask for a new config json
					ta_resetPaywall(app_id);
					ta_validateContent(app_id, ACI, strictMode, eventuallyLoginScreen, null);
					debugLog("TAPaywall ta_receiveValidation 12.1");
				}
				else
				{
					debugLog("TAPaywall ta_receiveValidation 13");
					ACIEntry.put("status", convertedStatus);
					
					Map<String, JSONObject> valStatus = validateStatuses.get(app_id);
					if(valStatus == null){valStatus = new HashMap<String, JSONObject>();}
					valStatus.put(ACI, ACIEntry);
					validateStatuses.put(app_id, valStatus);
					
					String[] validationCallbackParams = null;
					try
					{
						// There is no containsKey guard here. A missing app_id map throws
						// NullPointerException inside the try, which leaves the arguments null.
						validationCallbackParams = (validateCallbackParameters.get(app_id)).get(ACI);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						validationCallbackParams = null;
					}
					if(callbacks!=null && enablePaywall)
					{
						callbacks.ta_onValidationError(convertedStatus, app_id, ACI, validationCallbackParams);
					}
					
					debugLog("TAPaywall ta_receiveValidation 14");
				}
				debugLog("TAPaywallDebug ta_receiveValidation 15");
			}
			debugLog("TAPaywallDebug ta_receiveValidation 16");
		}
		else
		{
			debugLog("TAPaywallDebug ta_receiveValidation 0.1 validation==null, returning with no action");
		}
		
	}
	

	/**
	 * Ends a login. An UNREGISTERED login or a missing user gives USER_NOT_LOGGED. A disabled
	 * paywall returns WAITING and reports it through onLogoutError. Otherwise verbose mode opens
	 * the profile popup and quiet mode sends the logout request at once.
	 */
	public int ta_logout(String app_id, boolean verboseLogout, String[] callbackArgs)
	{
		debugLog("TAPaywall ta_logout app_id=" + app_id +" verboseLogout=" + verboseLogout);
		if(callbackArgs!=null)
		{
			logoutCallbackParameters.put(app_id, callbackArgs);
		}
		JSONObject userLogin;
		try
		{
			// A login without "subscription" throws JSONException, which is caught, and the method
			// continues with the user check below.
			userLogin = userLogins.get(app_id);
			String subs = userLogin.getString("subscription");
			if(subs!=null && subs.equals("UNREGISTERED"))
			{
				logoutStatuses.put(app_id, Status.USER_NOT_LOGGED);
				
				String[] logoutCallbackParams;
				try
				{
					logoutCallbackParams = logoutCallbackParameters.get(app_id);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					logoutCallbackParams = null;
				}
				
				if(callbacks!=null && enablePaywall)
				{
					callbacks.ta_onLogoutError(Status.USER_NOT_LOGGED, app_id, logoutCallbackParams);
				}
				return Status.USER_NOT_LOGGED;
			}
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		// A login without "user" leaves user null. That gives USER_NOT_LOGGED, returned through
		// the final lookup of logoutStatuses.
		String user = null;
		try
		{
			userLogin = userLogins.get(app_id);
			user = userLogin.getString("user");
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		if(user==null)
		{
			logoutStatuses.put(app_id, Status.USER_NOT_LOGGED);
			String[] logoutCallbackParams;
			try
			{
				logoutCallbackParams = logoutCallbackParameters.get(app_id);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				logoutCallbackParams = null;
			}
			if(callbacks!=null && enablePaywall)
			{
				callbacks.ta_onLogoutError(Status.USER_NOT_LOGGED, app_id, logoutCallbackParams);
			}
		}
		
		else if(disablePaywall)
		{
			//with the paywall disabled no logout request is sent
			logoutStatuses.put(app_id, Status.WAITING_FOR_SERVER_RESPONSE);
			
			String[] logoutCallbackParams;
			try
			{
				logoutCallbackParams = logoutCallbackParameters.get(app_id);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				logoutCallbackParams = null;
			}
			if(callbacks!=null && enablePaywall)
			{
				callbacks.ta_onLogoutError(Status.WAITING_FOR_SERVER_RESPONSE, app_id, logoutCallbackParams);
			}
			return Status.WAITING_FOR_SERVER_RESPONSE;
		}
		
		else
		{
			if(verboseLogout)
			{
				//we want the logout popup to be opened
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("user", user);
				params.put("app_id", app_id);
				if(enablePaywall) {ta_intentPaywallPopup(TA_POPUP_TYPE_USER_PROFILE, params);}
				logoutStatuses.put(app_id, Status.WAITING_FOR_SERVER_RESPONSE);
			}
			else
			{
				//we want to do the logout without any popup opened
				Hashtable<String, String> params = new Hashtable<String, String>();
				params.put("app_id", app_id);
				params.put("user", user);
				ta_autoLogout(params);
			}
		}
		return logoutStatuses.get(app_id);
	}
	
	/**
	 * Returns true only when both a user and a password are stored, and in that case opens the
	 * login form popup. It still returns true when enablePaywall suppresses the popup.
	 */
	private boolean ta_autoLogin(String app_id)
	{
		boolean returnValue = false;
		JSONObject userLogin = userLogins.get(app_id);
		String user = null;
		String pwd = null;
		if(userLogin != null)
		{
			try 
			{
				user = (userLogin.has("user") ? userLogin.getString("user") : null);
				pwd = (userLogin.has("password") ? userLogin.getString("password") : null);
				
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}			
		}
		if(user!=null&&pwd!=null)
		{
			if(enablePaywall) {ta_intentPaywallPopup(TA_POPUP_TYPE_LOGIN_FORM, null);}
			returnValue = true;
		}
		return returnValue;
	}
	
	/* Sends a logout request for the app_id and user entries of params,
	 * adding the ACI entry to the request when present. */
	public void ta_autoLogout(Hashtable<String, String> params)
	{
		// Missing entries become empty strings. The query is signed with the same double-md5
		// scheme as the other requests, and the reply is handled by ta_receiveLogoutConfirmation.
		String app_id = params.get("app_id");
		String user = params.get("user");
		String ACI = params.get("ACI");
		app_id = (app_id==null ? "" : app_id);
		user = (user==null ? "" : user);
		String param = "ta_MACHINE_ID="+MACHINE_ID+"&user="+user;
		
		if(ACI!=null)
		{
			param += "&ACI="+ACI;
		}
		
		String mac = "";
		try
		{
			// A missing sessionString throws JSONException, which leaves mac empty; the request is
			// still sent.
			mac = md5(md5(param)+configJSONs.get(app_id).get("sessionString"));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		param += "&mac="+mac;
		
		String url = String.format(SERVER_BASE_URL, app_id) + INCLUDE_PAGE
				+ "?service=logout"
				+ "&"+param;
		final TaMeteredPaywallHttpRequest  logoutJSONRequest = new TaMeteredPaywallHttpRequest(3);
		logoutJSONRequest.getJSONAsynchronouslyFromUrl(url);
		logoutStatuses.put(app_id, Status.WAITING_FOR_SERVER_RESPONSE);
	}
	
	
	/**
	 * Applies a logout reply. getString("app_id") throws when the key is absent, which ends the
	 * method. Status 0 resets the login, closes the popup and re-validates a pending ACI. Status
	 * -4 renews the session and retries the logout verbosely. Every non-zero code is reported
	 * through onLogoutError with the raw server code.
	 */
	void ta_receiveLogoutConfirmation(JSONObject logout) throws JSONException
	{
		String app_id = logout.getString("app_id");
		int status = Status.INTERNAL_ERROR;
		try
		{
			debugLog("TAPaywallDebug ta_receiveLogoutConfirmation 0");
			JSONObject error = logout.getJSONObject("error");
			status = error.getInt("status");
			debugLog("TAPaywallDebug ta_receiveLogoutConfirmation 0.1");
		}
		catch(JSONException e)
		{
			debugLog("TAPaywallDebug ta_receiveLogoutConfirmation 0.2");
			status = Status.INTERNAL_ERROR;
			e.printStackTrace();
		}
		
		switch(status)
		{
		case 0:
			debugLog("TAPaywallDebug ta_receiveLogoutConfirmation 1");
			//replace the user login in local storage with an unregistered one
			JSONObject userLogin = new JSONObject();
			// The new login carries "profile" rather than "subscription". A later ta_logout
			// therefore finds neither subscription nor user and returns USER_NOT_LOGGED, and
			// ta_setupPaywall treats it as UNREGISTERED.
			userLogin.put("profile", "UNREGISTERED");
			userLogins.put(app_id, userLogin);
			ta_storeUserLogin(app_id, userLogin);
			
			logoutStatuses.put(app_id, Status.SUCCESS);
			String[] logoutCallbackParams;
			try
			{
				logoutCallbackParams = logoutCallbackParameters.get(app_id);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				logoutCallbackParams = null;
			}
			if(callbacks!=null && enablePaywall)
			{
				callbacks.ta_onLogoutSuccess(app_id, logoutCallbackParams);
			}
			killPaywallPopup();
			
			if(logout.has("ACI"))
			{
				String ACI = logout.getString("ACI");
				if(ACI!=null)
				{
					ACI = URLDecoder.decode(ACI);
					
					JSONArray accessedProducts = accessedProductsLists.get(app_id);
					// This is a substring test on the list's JSON text rather than a per-element
					// comparison. A not-yet-granted ACI is validated again under the flags stored
					// for it.
					if(!accessedProducts.toString().contains(ACI))
					{
						boolean strictMode = false;
						boolean eventuallyLoginScreen = true;
						try
						{
							if(validateStatuses.containsKey(app_id))
							{
								if(validateStatuses.get(app_id).containsKey(ACI))
								{
									debugLog("TAPaywallDebug ta_userLoggedIn 3.1 ACI="+validateStatuses.get(app_id).get(ACI).toString());
									if(validateStatuses.get(app_id).get(ACI).has("login_screen"))
									{
										debugLog("TAPaywallDebug ta_userLoggedIn 3.2");
										eventuallyLoginScreen = validateStatuses.get(app_id).get(ACI).getBoolean("login_screen");
									}
									if(validateStatuses.get(app_id).get(ACI).has("strict_mode"))
									{
										debugLog("TAPaywallDebug ta_userLoggedIn 3.3");
										strictMode = validateStatuses.get(app_id).get(ACI).getBoolean("strict_mode");
									}
								}
							}
						}
						catch(Exception e)
						{
							debugLog("TAPaywallDebug ta_userLoggedIn 3.4 exception when checking login screen and strict mode");
						}
						String[] validationCallbackParams = null;
						try
						{
							if(validateCallbackParameters.containsKey(app_id))
							{
								validationCallbackParams = (validateCallbackParameters.get(app_id)).get(ACI);
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						
						try
						{
							ta_validateContent(app_id, ACI, strictMode, eventuallyLoginScreen, validationCallbackParams);
						}
						catch (JSONException e) 
						{
							e.printStackTrace();
						}
					}
				}
			}
			break;
		default:
			debugLog("TAPaywallDebug ta_receiveLogoutConfirmation 2 status="+status);
			
			switch(status)
			{
			case -4:
				logoutStatuses.put(app_id, Status.SESSION_EXPIRED);
				//session id expired, ask for a new config json
				ta_resetPaywall(app_id);
				
				// The retry always uses verbose mode, so it opens the profile popup, and it reuses
				// the caller's stored callback arguments.
				ta_logout(app_id, true, logoutCallbackParameters.get(app_id));
				break;
			case -3:
				logoutStatuses.put(app_id, Status.WRONG_ACI);
				break;
			case -2:
				logoutStatuses.put(app_id, Status.WRONG_APP_ID);
				break;
			case -1:
				logoutStatuses.put(app_id, Status.CONNECTION_ERROR);
				break;
			default:
				logoutStatuses.put(app_id, Status.INTERNAL_ERROR);
				break;
			}
			
			try
			{
				// This variable was declared in the case 0 branch and is visible here because all
				// cases share one switch scope.
				logoutCallbackParams = logoutCallbackParameters.get(app_id);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				logoutCallbackParams = null;
			}
			
			if(callbacks!=null && enablePaywall)
			{
				callbacks.ta_onLogoutError(status, app_id, logoutCallbackParams);
			}
			
			break;
		}
	}
	
	
	/**
	 * Merges user and password, the password read from the "pwd" entry, into the existing login
	 * object. Other fields such as subscription are kept. The result is persisted as JSON in
	 * preferences.
	 */
	public void ta_rememberUser(Hashtable<String, String> params)
	{
		String app_id = null;
		try
		{
			app_id = params.get("app_id");
			String user = params.get("user");
			String password = params.get("pwd");
			app_id = (app_id==null ? "" : app_id);
			user = (user==null ? "" : user);
			password = (password==null ? "" : password);
			debugLog("TAPaywallDebug ta_rememberUser 0 user=" + user + " app_id=" + app_id);
			JSONObject userLogin = userLogins.get(app_id);
			if(userLogin == null){userLogin = new JSONObject();}
			userLogin.put("user", user);
			userLogin.put("password",  password);
			
			debugLog("TAPaywallDebug ta_rememberUser 1 user=" + user);
			userLogins.put(app_id, userLogin);
			ta_storeUserLogin(app_id, userLogin);
			debugLog("TAPaywallDebug ta_rememberUser 2");
		}
		catch (JSONException e)
		{
			debugLog("TAPaywall exception in ta_rememberUser");
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a javascript: URL that calls ta_getUserInfo with the stored user and password, or ""
	 * unless both are stored and non-empty. With user u1 and password p'1 it returns "javascript:
	 * ta_getUserInfo('u1','p\'1');".
	 */
	public String ta_getLoginInfo(String app_id)
	{
		debugLog("TAPaywalLDebug ta_getLoginInfo app_id=" + app_id);
		String user="", pwd="";
		String callbackScript = "";
		try
		{
			debugLog("TAPaywallDebug ta_getLoginInfo 1");
			if(app_id!=null&&app_id!="")
			{
				debugLog("TAPaywallDebug ta_getLoginInfo 2");
				JSONObject userLogin = userLogins.get(app_id);
				debugLog("TAPaywallDebug ta_getLoginInfo 2 userLogin=" + (userLogin == null ? "null" : userLogin.toString()));
				if(userLogin != null)
				{
					if(userLogin.has("user")&&userLogin.has("password"))
					{
						user = userLogin.getString("user");
						pwd = userLogin.getString("password");
					}
				}
				if(user==null){user="";}
				if(pwd==null){pwd="";}
				debugLog("TAPaywallDebug ta_getLoginInfo 3");
			}
		}
		catch (JSONException e) 
		{
			debugLog("TAPaywallDebug ta_getLoginInfo JSONException");
			user = "";
			pwd = "";
			e.printStackTrace();
		}
		if(!user.equals("")&&!pwd.equals(""))
		{
			callbackScript = "javascript: ta_getUserInfo('"+escapeJs(user)+"','"+escapeJs(pwd)+"');";
		}
		return callbackScript;
	}
	
	//escapes a value for use inside a single-quoted JS string literal
	private static String escapeJs(String s)
	{
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again. For example a\'b becomes a\\\'b, a literal backslash followed by
		// an escaped quote.
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/**
	 * Records a successful login from the popup, persists it and closes the popup. If an ACI was
	 * pending and is not in the accessed list, it validates that ACI again with the flags and
	 * arguments stored for it. A missing subscription is stored as "", which later code reads as
	 * UNREGISTERED.
	 */
	public void ta_userLoggedIn(Hashtable<String, String> params) //params: app_id, user, user_subscription, ACI
	{
		debugLog("TAPaywallDebug ta_userLoggedIn 0");
		String user = params.get("user");
		String user_subscription = params.get("user_subscription");
		String ACI = params.get("ACI");
		if(ACI!=null)
		{
			ACI=URLDecoder.decode(ACI);
		}
		String app_id = params.get("app_id");
		user = (user==null ? "" : user);
		
		user_subscription = (user_subscription==null ? "" : user_subscription);
		app_id = (app_id==null ? "" : app_id);
		debugLog("TAPaywallDebug ta_userLoggedIn 1");
		JSONObject userLogin = userLogins.get(app_id);
		if(userLogin == null){userLogin = new JSONObject();}
		try
		{
			userLogin.put("user", user);
			userLogin.put("subscription",  user_subscription);
			userLogins.put(app_id, userLogin);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		debugLog("TAPaywallDebug ta_userLoggedIn 2 userLogin=" + (userLogin == null ? "null" : userLogin.toString()));
		ta_storeUserLogin(app_id, userLogin);
		killPaywallPopup();
		if(ACI!=null)
		{
			JSONArray accessedProducts = accessedProductsLists.get(app_id);
			boolean accessed = false;
			try
			{
				for(int i = 0; i < accessedProducts.length(); i++)
				{
					debugLog("TAPaywallDebug ta_userLoggedIn 2.1 product="+accessedProducts.get(i)+" ACI="+ACI);
					if(accessedProducts.get(i).equals(ACI))
					{
						debugLog("TAPaywallDebug ta_userLoggedIn 2.2 product is already accessed");
						accessed=true;
						break;
					}
				}
			}
			catch(JSONException e){}
			if(!accessed)
			{
				boolean strictMode = false;
				boolean eventuallyLoginScreen = true;
				try
				{
					if(validateStatuses.containsKey(app_id))
					{
						if(validateStatuses.get(app_id).containsKey(ACI))
						{
							debugLog("TAPaywallDebug ta_userLoggedIn 3.1 ACI="+validateStatuses.get(app_id).get(ACI).toString());
							if(validateStatuses.get(app_id).get(ACI).has("login_screen"))
							{
								debugLog("TAPaywallDebug ta_userLoggedIn 3.2");
								eventuallyLoginScreen = validateStatuses.get(app_id).get(ACI).getBoolean("login_screen");
							}
							if(validateStatuses.get(app_id).get(ACI).has("strict_mode"))
							{
								debugLog("TAPaywallDebug ta_userLoggedIn 3.3");
								strictMode = validateStatuses.get(app_id).get(ACI).getBoolean("strict_mode");
							}
						}
					}
				}
				catch(Exception e)
				{
					debugLog("TAPaywallDebug ta_userLoggedIn 3.4 exception when checking login screen and strict mode");
				}
				String[] validationCallbackParams = null;
				try
				{
					if(validateCallbackParameters.containsKey(app_id))
					{
						validationCallbackParams = (validateCallbackParameters.get(app_id)).get(ACI);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					validationCallbackParams = null;
				}
				try
				{
					ta_validateContent(app_id, ACI, strictMode, eventuallyLoginScreen, validationCallbackParams);
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			
		}

	}
	
	public void ta_userGiveUp(Hashtable<String, String> params)
	{
		debugLog("TAPaywallDebug ta_userGiveUp()");
		String ACI = params.get("ACI");
		if(ACI!=null)
		{
			ACI=URLDecoder.decode(ACI);
		}
		if(callbacks!=null && enablePaywall)
		{
			// The only effect is the kill callback. The decoded ACI above is not used further.
			callbacks.ta_killAppFromPaywall();
		}
		
	}
	
	/**
	 * Starts from default_product_type, or "" when there is no config or no such value. It then
	 * returns the type of the first rule whose condition matches the ACI. Each rule is
	 * "condition:type"; only the first two colon-separated parts are used, and rules that fail to
	 * read are skipped.
	 */
	private String ta_getProductType(String ACI, JSONArray rules, String app_id)
	{
		String productType = "";
		debugLog("TAPaywallDebug ta_getProductType 1 productType="+productType);
		JSONObject configJSON = configJSONs.get(app_id);
		try
		{
			debugLog("TAPaywallDebug ta_getProductType 2 productType="+productType);
			if(configJSON!=null)
			{
				debugLog("TAPaywallDebug ta_getProductType 3 productType="+productType);
				productType = configJSON.getString("default_product_type");
				debugLog("TAPaywallDebug ta_getProductType 4 productType="+productType);
			}
		}
		catch(JSONException e)
		{
			debugLog("TAPaywallDebug ta_getProductType 5 productType="+productType);
			productType = "";
			e.printStackTrace();
		}
		
		debugLog("TAPaywallDebug ta_getProductType 6 productType="+productType);
		for(int i = 0; i<rules.length(); i++)
		{
			try
			{
				String rule = rules.getString(i);
				debugLog("TAPaywallDebug ta_getProductType 7 i="+i+" Rule text:" + rule + " productType="+productType);
				String ruleSplit[] = rule.split(":");
				//A rule has the form condition:productType
				if(ruleSplit.length>= 2)
				{
					String condition = ruleSplit[0];
					String currentProductType = ruleSplit[1];
					currentProductType = currentProductType.replaceAll(" ", "");
					String conditionORSplit[] = condition.split(" OR ");
					String categoriesOR[] = null;
					
					if(conditionORSplit.length != 0)
					{
						categoriesOR = new String[conditionORSplit.length];
						String categoryOR = "";
						debugLog("TAPaywallDebug ta_getProductType 8 condition="+condition+" currentProductType="+currentProductType+" conditionORSplit.length="+conditionORSplit.length);
						for(int j = 0; j<conditionORSplit.length; j++)
						{
							debugLog("TAPaywallDebug ta_getProductType 9 j="+j);
							categoryOR = conditionORSplit[j];
							// Each OR alternative has "NOT " turned into "!" and all spaces
							// removed. For example "sport OR NOT news" gives ["sport","!news"].
							categoryOR = categoryOR.replaceAll("NOT ", "!");
							categoryOR = categoryOR.replaceAll(" ", "");
							debugLog("TAPaywallDebug ta_getProductType 10 categoryOR="+categoryOR);
							categoriesOR[j] = categoryOR;
						}
						debugLog("TAPaywallDebug ta_getProductType 13");
						boolean respecting = false;
						String[] conditionsANDSplit = null;
						String pageURL = ACI;
						int k = 0;
						for(int j = 0; j<categoriesOR.length; j++)
						{
							debugLog("TAPaywallDebug ta_getProductType 14 j="+j+" categoriesOR[j]="+categoriesOR[j]);
							if(categoriesOR[j].contains(" AND "))
							{
								debugLog("TAPaywallDebug ta_getProductType 20");
								conditionsANDSplit = categoriesOR[j].split(" AND ");
								respecting = true;
								if(conditionsANDSplit.length != 0)
								{
									for(k = 0; k<conditionsANDSplit.length; k++)
									{
										conditionsANDSplit[k] = conditionsANDSplit[k].replace("NOT ", "!");
										debugLog("TAPaywallDebug ta_getProductType 21 k="+k+" conditionsANDSplit[k]="+conditionsANDSplit[k]);
										if(!conditionsANDSplit[k].contains("!"))
										{
											debugLog("TAPaywallDebug ta_getProductType 22 respecting="+respecting);
											if(!pageURL.contains(conditionsANDSplit[k]))
											{
												//not respect rule
												respecting = false;
												debugLog("TAPaywallDebug ta_getProductType 23 respecting="+respecting);
											}
										}
										else
										{
											debugLog("TAPaywallDebug ta_getProductType 24 respecting="+respecting);
											if(pageURL.contains(conditionsANDSplit[k].replace("!", "")))
											{
												//not respect rule
												respecting = false;
												debugLog("TAPaywallDebug ta_getProductType 25 respecting="+respecting);
											}
										}
									}
								}
							}
							else//if here there is no AND between conditions
							{
								// An alternative without "!" matches when the ACI contains it, and
								// one with "!" matches when the ACI lacks the text after it.
								// respecting is never reset here, so any single match decides:
								// "/sport/1" matches "sport", and so does "/tech/1" through
								// "!news".
								debugLog("TAPaywallDebug ta_getProductType 15 respecting?"+respecting);
								if(!categoriesOR[j].contains("!"))
								{
									debugLog("TAPaywallDebug ta_getProductType 16 respecting?"+respecting);
									if(pageURL.contains(categoriesOR[j]))
									{
										//respect rule
										respecting = true;
										debugLog("TAPaywallDebug ta_getProductType 17 respecting?"+respecting);
									}
								}
								else
								{
									debugLog("TAPaywallDebug ta_getProductType 18 respecting?"+respecting);
									if(!pageURL.contains(categoriesOR[j].replace("!", "")))
									{
										//respect rule
										respecting = true;
										debugLog("TAPaywallDebug ta_getProductType 19 respecting?"+respecting);
									}
								}
							}
						}
						// The first matching rule wins, so the order of rules in the config sets
						// priority.
						if(respecting)
						{
							//retrieve productType
							productType = currentProductType;
							debugLog("TAPaywallDebug ta_getProductType 26 respecting="+respecting+" productType="+productType);
							break;
						}
					}
				}
			}
			catch(JSONException e)
			{
				debugLog("TAPaywallDebug ta_getProductType 7.1 i="+i+" productType="+productType);
				e.printStackTrace();
			}
		}
		debugLog("TAPaywallDebug ta_getProductType 27 returning productType="+productType);
		return productType;
	}
	
	private void ta_createMACHINE_ID()
	{
		MACHINE_ID = UUID.randomUUID().toString();
		MACHINE_ID = MACHINE_ID.replace("-", "");
		ta_storeMACHINE_ID();
	}
	
	private void ta_storeMACHINE_ID()
	{
		editor.putString(TA_PREF_MACHINE_ID, MACHINE_ID);
		editor.commit();
	}
	
	/**
	 * Always overwrites the stored config. The earlier read only feeds the debug log.
	 */
	private void ta_storeConfigJSON(String app_id, JSONObject configJSON)
	{
		debugLog("TAPaywall ta_storeConfigJSON reached");
		if(paywallSharedPreferences.contains(TA_PREF_CONFIG+app_id))
		{
			String configJSONFromStorage = paywallSharedPreferences.getString(TA_PREF_CONFIG+app_id, "");
			debugLog("TAPaywall ta_storeConfigJSON shared preferences contains config JSON=" + (configJSONFromStorage == null ? "null" : configJSONFromStorage));
		}
		else
		{
			debugLog("TAPaywall ta_storeConfigJSON shared preferences does not contain config JSON for this app_id");
		}
		editor.putString(TA_PREF_CONFIG+app_id, configJSON.toString());
		editor.commit();
	}
	
	/**
	 * Persists the accessed list and sets its expiry to one day ahead, but only when no list was
	 * stored before. The window therefore runs from the first grant and is not extended by later
	 * ones; ta_initPaywall drops the list once it has expired.
	 */
	private void ta_storeAccessedProducts(String app_id, JSONArray accessedProducts)
	{
		debugLog("TAPaywallDebug ta_storeAccessedProducts()");
		String accessedFromStorage = "";
		if(paywallSharedPreferences.contains(TA_PREF_ACCESSED_PROD+app_id))
		{
			accessedFromStorage = paywallSharedPreferences.getString(TA_PREF_ACCESSED_PROD+app_id, "");
			debugLog("TAPaywall ta_storeAccessedProducts shared preferences contains=" + (accessedFromStorage == null ? "null" : accessedFromStorage));
		}
		else
		{
			debugLog("TAPaywall ta_storeAccessedProducts shared preferences does not contain accessed products for this app_id");
		}
		
		if( (accessedFromStorage == null) || (accessedFromStorage.equals("")) ) 
		{
			//Create expiration date value (tomorrow)
			Calendar c = new GregorianCalendar();
			debugLog("TAPaywallDebug ta_storeAccessedProducts original c="+c.getTime());
			c.add(Calendar.DATE, 1);
			debugLog("TAPaywallDebug ta_storeAccessedProducts modified c="+c.getTime());
			debugLog("TAPaywallDebug ta_storeAccessedProducts storing date as "+ dateFormat.format(c.getTime()));
			editor.putString(TA_PREF_ACCESSED_EXPIRE_DATE+app_id, dateFormat.format(c.getTime()));
		}
		editor.putString(TA_PREF_ACCESSED_PROD+app_id, accessedProducts.toString());
		editor.commit();
	}
	
	/**
	 * Same pattern as the accessed list, with a 30-day window set only when no counter was stored
	 * before. A null argument is stored as "{}".
	 */
	private void ta_storeProductsLeft(String app_id, JSONObject productsLeft)
	{
		debugLog("TAPaywallDebug ta_storeProductsLeft()");
		String leftFromStorage = "";
		if(paywallSharedPreferences.contains(TA_PREF_PROD_LEFT+app_id))
		{
			leftFromStorage = paywallSharedPreferences.getString(TA_PREF_PROD_LEFT+app_id, "");
			debugLog("TAPaywall ta_storeProductsLeft shared preferences contains=" + (leftFromStorage == null ? "null" : leftFromStorage));
		}
		else
		{
			debugLog("TAPaywall ta_storeProductsLeft shared preferences does not contain products left for this app_id");
		}
		
		if( (leftFromStorage == null) || (leftFromStorage.equals("")) ) 
		{
			//Create expiration date value (in 30 days)
			Calendar c = new GregorianCalendar();
			debugLog("TAPaywallDebug ta_storeProductsLeft original c="+c.getTime());
			c.add(Calendar.DATE, 30);
			debugLog("TAPaywallDebug ta_storeProductsLeft modified c="+c.getTime());
			debugLog("TAPaywallDebug ta_storeProductsLeft storing date as "+ dateFormat.format(c.getTime()));
			editor.putString(TA_PREF_PROD_LEFT_EXPIRE_DATE+app_id, dateFormat.format(c.getTime()));
		}
		if(productsLeft == null)
		{
			productsLeft = new JSONObject();
		}
		debugLog("TAPaywallDebug ta_storeProductsLeft storing to shared prefs app_id="+app_id+" key="+TA_PREF_PROD_LEFT +
				app_id + " productsLeft=" + (productsLeft == null?"null":productsLeft.toString()));
		editor.putString(TA_PREF_PROD_LEFT+app_id, productsLeft.toString());
		editor.commit();
	}
	
	private void ta_storeUserLogin(String app_id, JSONObject userLogin)
	{
		editor.putString(TA_PREF_USER_LOGIN+app_id, userLogin.toString());
		editor.commit();
	}
	
	/**
	 * Launches the popup activity, a class named "<name>.TaMeteredPaywallPopups" where the name
	 * comes from the callbacks, passing the URL, closeEnabled and killPopup as extras. Without a
	 * context, or when the class cannot be loaded, it returns silently.
	 */
	private void ta_intentPaywallPopup(int popupType, Hashtable<String, String> parameters)
	{
		String packageName = callbacks.ta_paywallCallbackActivityName();
		String app_id = null;
		String ACI = null;
		String productsLeft = null;
		String user = null;
		boolean killPopup = false;
		debugLog("TaPaywall ta_intentPaywallPopup reached");
		String popupToOpen;
		Intent intentToLaunch;
		try {
			
			debugLog("TaPaywall ta_intentPaywallPopup 0");
			if(context == null)
			{
				debugLog("TaPaywall ta_intentPaywallPopup 2");
				return;
			}
			debugLog("TaPaywall ta_intentPaywallPopup 1");
			intentToLaunch = new Intent(this.context, Class.forName(packageName + ".TaMeteredPaywallPopups"));
		} catch (Exception e) {
			debugLog("TaPaywall ta_intentPaywallPopup 3");
			e.printStackTrace();
			return;
		}
		
		
		debugLog("TaPaywall ta_intentPaywallPopup 4");
		
		// The base URL uses the field app_id, not the app_id in parameters. The query part is
		// added per popup kind below.
		popupToOpen = String.format(SERVER_BASE_URL, this.app_id) + INCLUDE_PAGE;
		if(popupType == TA_POPUP_TYPE_TIMEOUT_TEST)
		{
			debugLog("TAPaywall ta_intentPaywallPopup 4.1");
			popupToOpen = "http://test.paywall-service.example/timeout_test.php";
		}
		else if(popupType == TA_POPUP_TYPE_BAD_URL_TEST)
		{
			debugLog("TAPaywall ta_intentPaywallPopup 4.2");
			popupToOpen = "http://mybadurlthatshouldneverwork.example";
		}
		
		boolean closeEnabled = true;
		if(parameters!=null)
		{
			debugLog("TaPaywall ta_intentPaywallPopup 5");
			app_id = parameters.get("app_id");
			try
			{
				if(parameters.get("ACI")!=null)
				{
					// Only the ACI is URL-encoded. The user and productsLeft values are appended
					// as given.
					ACI = URLEncoder.encode(parameters.get("ACI"));
				}
				else
				{
					ACI = "";
				}
			}
			catch(Exception e)
			{
				debugLog("TaPaywall ta_intentPaywallPopup exception URL encoding ACI");
				e.printStackTrace();
			}
			productsLeft = parameters.get("productsLeft");
			user = parameters.get("user");
			debugLog("TaPaywall ta_intentPaywallPopup 6");
			if(parameters.get("killPopup") != null)
			{
				if(parameters.get("killPopup").equals("true"))
				{
					debugLog("TaPaywall ta_intentPaywallPopup 7");
					killPopup = true;
				}
			}
			debugLog("TaPaywall ta_intentPaywallPopup 8");
		}
		
		debugLog("TaPaywall ta_intentPaywallPopup 9");
		if(ACI==null){ACI="";}
		if(productsLeft==null){productsLeft="";}
		if(user==null){user="";}
		
		switch(popupType)
		{
		case(TA_POPUP_TYPE_PAYMENT_ALERT):
			popupToOpen += "?service=popups" +
					"&popup=paymentAlert" +
					"&ta_MACHINE_ID="+MACHINE_ID;
			popupToOpen += "&user="+user;
			closeEnabled = true;
			break;
		case(TA_POPUP_TYPE_PAYWALL):
			popupToOpen += "?service=popups" +
					"&popup=paywall" +
					"&ta_MACHINE_ID="+MACHINE_ID+
					"&ACI=" + ACI;
			popupToOpen += "&user="+user;
			// The paywall popup is the only one that cannot be closed, since it stands in for
			// content that was refused.
			closeEnabled = false;
			break;
		case(TA_POPUP_TYPE_PRODUCTS_LEFT):
			
			popupToOpen += "?service=popups" +
					"&popup=productsLeft" +
					"&ta_MACHINE_ID="+MACHINE_ID+
					"&ACI=" + ACI+ 
					"&productsLeft=" + productsLeft;
			popupToOpen += "&user="+user;
			closeEnabled = true;
			break;
			
		case(TA_POPUP_TYPE_USER_PROFILE):
			popupToOpen += "?service=popups" +
			"&popup=userProfile"+
			"&ta_MACHINE_ID="+MACHINE_ID;
			popupToOpen += "&user="+user;
			closeEnabled = true;
			break;
		case(TA_POPUP_TYPE_LOGIN_FORM):
			popupToOpen += "?service=popups" +
					"&popup=loginForm"+
					"&ta_MACHINE_ID="+MACHINE_ID;
			closeEnabled = true;
			break;
		// These kinds pass only their base URL. KILL relies on the killPopup extra that
		// killPaywallPopup sets.
		case(TA_POPUP_TYPE_KILL):
		case(TA_POPUP_TYPE_TIMEOUT_TEST):
		case(TA_POPUP_TYPE_BAD_URL_TEST):
			//the URL is used as set above
			break;
		default:
			return;
		}
		debugLog("TaPaywall ta_intentPaywallPopup 10");
		intentToLaunch.putExtra("URL", popupToOpen);
		intentToLaunch.putExtra("closeEnabled", closeEnabled);
		intentToLaunch.putExtra("killPopup", killPopup);
		// Starting an activity from a non-activity context, such as the application context kept
		// here, requires FLAG_ACTIVITY_NEW_TASK.
		intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		debugLog("TAPaywall ta_intentPaywalPopup launching activity url=" + popupToOpen);
		context.startActivity(intentToLaunch);
		debugLog("TaPaywall ta_intentPaywallPopup 11");
	}
	
	/* Resets the paywall after the session has expired and opens the paywall
	 * or the login form popup. */
	public void ta_sessionExpired(Hashtable<String, String> params)
	{
		// The whole params table, including any ACI and user, is passed on to the popup. The
		// session is renewed synchronously before the popup opens.
		String app_id = params.get("app_id");
		String paywall = params.get("paywall");
		debugLog("TAPaywall ta_sessionExpired 1 app_id="+app_id+" paywall="+paywall);
		//reload the config JSON to update the session id.
		if(app_id!=null && !app_id.equals(""))
		{
			debugLog("TAPaywall ta_sessionExpired 2");
			ta_resetPaywall(app_id);
			
			if(paywall!=null && paywall.equals("1"))
			{
				debugLog("TAPaywall ta_sessionExpired 3");
				if(enablePaywall){ta_intentPaywallPopup(TA_POPUP_TYPE_PAYWALL, params);}
			}
			else
			{
				debugLog("TAPaywall ta_sessionExpired 4");
				if(enablePaywall){ta_intentPaywallPopup(TA_POPUP_TYPE_LOGIN_FORM, params);}
			}
		}
	}
	
	
	 /**
	  * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, always
	  * 32 characters. An empty input or any failure gives "".
	  */
	 private static String md5(String s)
	 {
		 try 
		 {
	        // Create MD5 Hash
			 if(s.length()== 0) { return ""; }
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++)
	        {
	        	String h;
	        	h = Integer.toHexString(0xFF & messageDigest[i]);
	        	// Pads single-digit bytes; for example, 0x0A gives "a", which becomes "0a",
	        	// keeping every byte at two characters.
	        	while (h.length() < 2){ h = "0" + h;}
	        	hexString.append(h);
	        }
	        
	        return hexString.toString();
	        
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
		catch (Exception e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	 
	 private void debugLog(String m)
	 {
		 // Logs only when debugMode is set, as changed by ta_initPaywall or setDebugMode.
		 if(debugMode&&(m!=null))
		 {
			 Log.d("D", m);
		 }
	 }
	 
	 /**
	  * Values shared by the status maps, return values and callbacks. Server codes 0 and -1 to -4
	  * are translated onto these constants by the receive methods.
	  */
	 public class Status 
	 {
		 static final int SUCCESS = 1; 
		 static final int VALIDATION_SUCCESS = 2;
		 static final int VALIDATION_FAIL = 1;
		 static final int WAITING_FOR_SERVER_RESPONSE = 0;
		 static final int CONNECTION_ERROR = -1;
		 static final int WRONG_APP_ID = -2;
		 static final int WRONG_ACI = -3;
		 static final int USER_NOT_LOGGED = -3;
		 static final int SESSION_EXPIRED = -4;
		 static final int INTERNAL_ERROR = -5;
		 static final int USER_GIVE_UP = -6;
	 }
	 
	 /**
	  * Sends the KILL popup with killPopup=true for the field app_id. Unlike the other popups it
	  * is not gated by enablePaywall.
	  */
	 public void killPaywallPopup()
	 {
		debugLog("TAPaywall killPaywallPopup 1");
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("app_id", app_id);
		params.put("killPopup", "true");
		debugLog("TAPaywall killPaywallPopup 2");
		ta_intentPaywallPopup(TA_POPUP_TYPE_KILL, params);
		debugLog("TAPaywall killPaywallPopup 3");
	 }
	 
}
