/*
 * Serves cached HTTP responses from a FileCache in the cache directory's "httpCache" folder.
 * getCachedResponse hashes the request URI and uses isValidCache to check that the cached file
 * exists and is within the given expiration. If so, it wraps the file in a synthetic 200 OK
 * response; otherwise it returns null, so the caller goes to the network.
 */
package si.garratia.inuit.android.io;

import android.content.Context;

import java.io.File;

import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.protocol.HTTP;

import si.garratia.inuit.android.ui.Utils;

public class HttpCache {

    private static HttpCache sharedInstance;

    public static HttpCache getInstance(Context ctx) {
        HttpCache ret;
        // The shared instance is built on first use, from the first context given.
        if (sharedInstance != null) {
            ret = sharedInstance;
        } else {
            File f = ctx.getCacheDir();
            FileCache fc = new FileCache(new File(f, "httpCache"), 10485760L);
            sharedInstance = new HttpCache(fc);
            ret = sharedInstance;
        }
        return ret;
    }

    private FileCache fileCache;

    public HttpCache(FileCache fileCache) {
        this.fileCache = fileCache;
    }

    public boolean isValidCache(String uri, long expirationTimeInMiliseconds) {
        File file = fileCache.getFile(uri);
        boolean isValid = false;
        if (file != null && file.exists()) {
            long modified = file.lastModified();
            // The file is valid while its last-modified time plus the expiration is at least the
            // current time. A file written at 1000 ms with a 500 ms expiration stays valid until
            // 1500 ms, inclusive.
            if (modified + expirationTimeInMiliseconds >= System.currentTimeMillis()) {
                isValid = true;

            }
        }
        return isValid;
    }

    public BasicHttpResponse getCachedResponse(HttpRequestBase request, long expirationTimeInMiliseconds) {

        // The hashed URI is the key used with FileCache.
        String uri = Utils.createHash(request.getURI().toString());

        BasicHttpResponse response = null;
        if (isValidCache(uri, expirationTimeInMiliseconds)) {
            // The response uses the request's protocol version and a fixed 200 OK status.
            StatusLine statusLine = new BasicStatusLine(request.getProtocolVersion(), HttpStatus.SC_OK, "OK");
            response = new BasicHttpResponse(statusLine);
            File file = fileCache.getFile(uri);
            // The content type is text/plain with charset UTF-8, whatever was stored.
            response.setEntity(new FileEntity(file, HTTP.PLAIN_TEXT_TYPE + HTTP.CHARSET_PARAM + HTTP.UTF_8));
            // Copies the entity's Content-Type onto the response headers.
            response.setHeader(response.getEntity().getContentType());
        }
        return response;
    }


    public FileCache getFileCache() {
        return fileCache;
    }

    public void invalidate(String name) {
        // The name is passed to FileCache unchanged.
        fileCache.remove(name);
    }

}
