package eu.alritra.lcni;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * A cookie store that outlives the process: cookies are kept in memory and in shared preferences ("cookies"),
 * each as its URI, name and Set-Cookie form, and read back when the store is made. Expired cookies are dropped.
 */
public class PersistantCookieStore implements CookieStore {

    private static final String PREFS = "cookies";
    private static final String SEPARATOR = "|";

    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences preferences;

    public PersistantCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            String key = entry.getKey();
            int at = key.indexOf(SEPARATOR);
            try {
                URI uri = at < 0 ? null : new URI(key.substring(0, at));
                for (HttpCookie cookie : HttpCookie.parse(String.valueOf(entry.getValue()))) {
                    if (!cookie.hasExpired()) {
                        store.add(uri, cookie);
                    }
                }
            } catch (Exception e) {
                preferences.edit().remove(key).apply();
            }
        }
    }

    private static String key(URI uri, HttpCookie cookie) {
        return (uri == null ? "" : uri.toString()) + SEPARATOR + cookie.getDomain() + SEPARATOR + cookie.getName();
    }

    private static String toSetCookie(HttpCookie cookie) {
        StringBuilder header = new StringBuilder("set-cookie2:").append(cookie.getName()).append("=\"")
                .append(cookie.getValue()).append("\";Version=1");
        if (cookie.getDomain() != null) {
            header.append(";Domain=").append(cookie.getDomain());
        }
        if (cookie.getPath() != null) {
            header.append(";Path=").append(cookie.getPath());
        }
        if (cookie.getMaxAge() >= 0) {
            header.append(";Max-Age=").append(cookie.getMaxAge());
        }
        if (cookie.getSecure()) {
            header.append(";Secure");
        }
        return header.toString();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        if (cookie.hasExpired()) {
            preferences.edit().remove(key(uri, cookie)).apply();
        } else {
            preferences.edit().putString(key(uri, cookie), toSetCookie(cookie)).apply();
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        preferences.edit().remove(key(uri, cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public synchronized boolean removeAll() {
        preferences.edit().clear().apply();
        return store.removeAll();
    }
}
