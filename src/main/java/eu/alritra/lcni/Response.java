/*
 * Parses a paywall server's XML reply once into a DOM and reads named elements from it on demand.
 * Each getter takes the text of the first element with its tag anywhere in the document. An
 * unparsable body leaves the document null, so getCode returns -1 and the string getters return
 * null. The static _mock fields, when set, override the code and text for every instance.
 */
package eu.alritra.lcni;

import android.annotation.SuppressLint;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Response {

    /**
     * Values matched against the code element; DefaultCallback dispatches on them and treats
     * anything it doesn't list as an error.
     */
    public static final class Code {
        public static final int SHOW_UPGRADE_HIDE_CONTENT = 22;
        public static final int LOGIN_SUCCESS_SHOW_CONTENT = 10;
        public static final int LOGOUT_SUCCESS_HIDE_CONTENT = 11;
        public static final int SHOW_LOGIN_HIDE_CONTENT = 20;
        public static final int LOGIN_SUCCESS_MISSING_ARTICLE_ID = 14;
        public static final int SHOW_LOGIN_SHOW_CONTENT = 21;
        public static final int SHOW_CONTENT = 12;

        public static final int ERROR_USER_PASSWORD = 30;
        public static final int ERROR_MISSING_MOBILE_ID = 31;
        public static final int ERROR_MISSING_ARTICLE_ID = 32;
        public static final int ERROR_INVALID_REQUESTOR_ID = 33;
        public static final int ERROR_MALFORMED_REQUEST = 34;
        public static final int ERROR_MALFORMED_ARTICLE_ID = 35;
    }

    /**
     * -1 and null mean no override; because the fields are static, a set value applies to all
     * responses until it is reset.
     */
    public static int _mockStatusCode = -1;
    public static String _mockStatusText = null;

    private Document mDocument;

    public Response(String text) {
        mDocument = getDocumentFromString(text);
    }

    public int getCode() {
        if (_mockStatusCode != -1) {
            return _mockStatusCode;
        }
        return optInteger("code");
    }

    public String getText() {
        if (_mockStatusText != null) {
            return _mockStatusText;
        }
        return optString("responceText");
    }

    public String getMobileId() {
        String mobileId = optString("mobile_id");
        // Removes all whitespace, so a padded or wrapped id like " ab\n c " becomes "abc".
        mobileId = (mobileId != null) ? mobileId.replaceAll("\\s+","") : null;
        return mobileId;
    }

    private int optInteger(String name) {
        if (mDocument != null) {
            String value = getString(mDocument, name);
            if (value != null) {
                // Keeps only the digits, so " 20\n" yields 20 and "-5" yields 5.
                return Integer.parseInt(value.replaceAll("[^0-9]+", ""));
            }
        }
        return -1;
    }

    private String optString(String name) {
        return mDocument != null ? getString(mDocument, name) : null;
    }

    private static Document getDocumentFromString(final String response) {
        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refuse DOCTYPE declarations where the parser supports it, so no external entities get resolved
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputStream is = new ByteArrayInputStream(response.getBytes("UTF-8"));
            // Any failure, including a null body or a rejected DOCTYPE, is swallowed and leaves
            // doc null.
            doc = db.parse(is);
        } catch (Exception e) {
        }
        return doc;
    }

    @SuppressLint("NewApi")
    private static String getString(Document dom, String tag) {
        String result = null;
        NodeList nl = dom.getElementsByTagName(tag);
        if (nl != null && nl.getLength() > 0) {
            result = nl.item(0).getTextContent();
        }
        return result;
    }


}
