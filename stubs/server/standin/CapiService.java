/*
 * Stand-in for the content API server (com.garrotor.capi): registers devices for an edition, issuing an API id
 * and token with the base and ad URLs pointing at this server and the user preferences of
 * stubs/data/capi/preferences.properties; lists the editions; answers the signed requests from the data under
 * stubs/data/capi: the edition's hierarchy, a section's stories paged by itemCount/pageNum, several sections at
 * once (multilist), search and lookup under a block, the postal code nearest a location or of a code, preference
 * updates; keeps the uploaded page views. A request whose vdigest does not match the token answers 403.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class CapiService implements StandInServer.Service {

    private static final String MEDIA = "http://search.yahoo.com/mrss/";
    private static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";
    private static final String DC = "http://purl.org/dc/elements/1.1/";
    private static final String PAGE_VIEWS = "http://www.garrotor.com/xsd/capi/pageViewHistory";

    /** A registration as the service issued it. */
    private static final class Registration {
        final String token;
        final String locale;
        final Map<String, String> preferences;

        Registration(String token, String locale, Map<String, String> preferences) {
            this.token = token;
            this.locale = locale;
            this.preferences = preferences;
        }
    }

    private final Map<String, Registration> registrations = new ConcurrentHashMap<String, Registration>();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<String, AtomicInteger>();
    private final List<String> pageViews = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final SecureRandom random = new SecureRandom();
    private volatile List<String> listed;
    private volatile Map<String, String> addedPreferences = Collections.emptyMap();

    @Override
    public String path() {
        return "/capi/";
    }

    /** How often a path (below /capi/, e.g. "api/contentlist/db_1001") was asked for. */
    public int requests(String path) {
        AtomicInteger n = requests.get(path);
        return n == null ? 0 : n.get();
    }

    /** The page views uploaded so far, each as "guid,blockId,partnerModuleId,time". */
    public List<String> pageViews() {
        synchronized (pageViews) {
            return new ArrayList<String>(pageViews);
        }
    }

    /**
     * From now on lists, and registers for, only the editions of locales.xml with these keys (an empty list: none at
     * all); null lists them all again. A test's own call.
     */
    public void listEditions(List<String> keys) {
        listed = keys;
    }

    /**
     * From now on each registration starts with these user preferences too, over those of preferences.properties
     * (an empty map: none added). A test's own call, as for a device the publisher configured before its start.
     */
    public void addPreferences(Map<String, String> preferences) {
        addedPreferences = preferences;
    }

    /** Forgets every registration, as a server that was restarted: their tokens are refused from now on. */
    public void forgetRegistrations() {
        registrations.clear();
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        requests.computeIfAbsent(request.path, k -> new AtomicInteger()).incrementAndGet();
        if (request.path.equals("registration") && request.method().equals("POST")) {
            register(request);
        } else if (request.path.equals("registration/locales")) {
            send(request, editions());
        } else if (request.path.startsWith("api/")) {
            Registration registration = verify(request);
            if (registration == null) {
                request.send(403, "text/plain", "bad signature");
            } else {
                api(request, registration, request.path.substring(4));
            }
        } else {
            request.send(404, "text/plain", "not found");
        }
    }

    private void register(StandInServer.Request request) throws IOException {
        Map<String, String> form = StandInServer.parseForm(request.bodyText());
        String locale = form.get("locale");
        if (form.get("appId") == null || form.get("appId").isEmpty()) {
            request.send(400, "text/plain", "no appId");
            return;
        }
        if (locale == null || elements(editions(), "locale", "key", locale).isEmpty()) {
            request.send(404, "text/plain", "unknown edition");
            return;
        }
        byte[] token = new byte[16];
        random.nextBytes(token);
        String apiId = "api-" + nextId.getAndIncrement();
        Registration registration = new Registration(hex(token), locale, properties("capi/preferences.properties"));
        registration.preferences.putAll(addedPreferences);
        registrations.put(apiId, registration);

        Map<String, String> settings = properties("capi/registration.properties");
        Document doc = newDocument();
        Element root = (Element) doc.appendChild(doc.createElement("registration"));
        root.setAttribute("apiId", apiId);
        root.setAttribute("authToken", registration.token);
        root.setAttribute("baseUrl", StandInServer.url(settings.get("baseUrl")));
        root.setAttribute("hierarchyPage", settings.get("hierarchyPage"));
        root.setAttribute("adBaseUrl", StandInServer.url(settings.get("adBaseUrl")));
        appendPreferences(root, registration.preferences);
        send(request, doc);
    }

    /** The editions of locales.xml the server lists. */
    private Document editions() throws IOException {
        Document doc = parse(StandInServer.data("capi/locales.xml"));
        List<String> keys = listed;
        NodeList all = doc.getElementsByTagName("locale");
        for (int i = all.getLength() - 1; keys != null && i >= 0; i--) {
            Element locale = (Element) all.item(i);
            if (!keys.contains(locale.getAttribute("key"))) {
                locale.getParentNode().removeChild(locale);
            }
        }
        return doc;
    }

    /** The registration whose token signed the request (vid, vnonce, vdigest), null if none did. */
    private Registration verify(StandInServer.Request request) {
        String apiId = request.query.get("vid");
        Registration registration = apiId == null ? null : registrations.get(apiId);
        if (registration == null || request.query.get("vnonce") == null) {
            return null;
        }
        String url = "http://" + request.header("Host") + request.exchange.getRequestURI().getRawPath();
        String signed = apiId + ":" + request.method() + ":" + url + ":" + registration.token + ":"
                + request.query.get("vnonce");
        try {
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signed.getBytes(StandardCharsets.UTF_8));
            return hex(digest).equals(request.query.get("vdigest")) ? registration : null;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void api(StandInServer.Request request, Registration registration, String call) throws IOException {
        File hierarchyFile = StandInServer.data("capi/hierarchy/" + registration.locale + ".xml");
        Document hierarchy = parse(hierarchyFile);
        String block = call.contains("/db_") ? call.substring(call.indexOf("/db_") + 4) : null;
        if (call.equals("hierarchy")) {
            boolean page = elements(hierarchy, "hierarchy", "name", request.query.get("pageName")).size() == 1;
            if (page) {
                request.send(200, "application/xml; charset=UTF-8", Files.readAllBytes(hierarchyFile.toPath()));
            } else {
                request.send(404, "text/plain", "unknown page");
            }
        } else if (call.startsWith("contentlist/")) {
            int count = number(request.query.get("itemCount"), 20);
            int page = number(request.query.get("pageNum"), 0);
            Document doc = channel();
            addItems(doc, block, page(items(block), count, page), count * page);
            send(request, doc);
        } else if (call.equals("multilist") && request.method().equals("POST")) {
            Document doc = channel();
            NodeList feeds = parse(request.body()).getElementsByTagName("feedCategory");
            for (int i = 0; i < feeds.getLength(); i++) {
                Element feed = (Element) feeds.item(i);
                String id = feed.getAttribute("id");
                addItems(doc, id, page(items(id), number(feed.getAttribute("itemCount"), 20), 0), 0);
            }
            send(request, doc);
        } else if (call.startsWith("search/")) {
            String terms = request.query.get("searchTerms");
            send(request, find(hierarchy, block, item -> terms != null && !terms.isEmpty()
                    && (text(item, null, "title") + " " + text(item, CONTENT, "encoded") + " "
                    + text(item, null, "category")).toLowerCase(Locale.ROOT).contains(terms.toLowerCase(Locale.ROOT))));
        } else if (call.startsWith("contentlookup/")) {
            String target = request.query.get("target");
            send(request, find(hierarchy, block, item -> text(item, null, "externalId").equals(target)
                    || text(item, null, "link").equals(target)));
        } else if (call.equals("queryloc") || call.equals("querypostal")) {
            queryLocation(request, call.equals("queryloc"));
        } else if (call.equals("preferences") && request.method().equals("POST")) {
            NodeList sent = parse(request.body()).getElementsByTagName("preference");
            for (int i = 0; i < sent.getLength(); i++) {
                Element preference = (Element) sent.item(i);
                registration.preferences.put(preference.getAttribute("name"), preference.getAttribute("value"));
            }
            Document doc = newDocument();
            appendPreferences((Element) doc.appendChild(doc.createElement("preferences")), registration.preferences);
            send(request, doc);
        } else if (call.equals("pageviews") && request.method().equals("POST")) {
            NodeList views = parse(request.body()).getElementsByTagNameNS(PAGE_VIEWS, "pageview");
            for (int i = 0; i < views.getLength(); i++) {
                pageViews.add(((Element) views.item(i)).getAttribute("cbmt_id"));
            }
            request.send(200, "application/xml", "<pageViewHistory xmlns=\"" + PAGE_VIEWS + "\"/>");
        } else {
            request.send(404, "text/plain", "not found");
        }
    }

    /** The items of the sections at and under a block of the hierarchy that match, each once. */
    private Document find(Document hierarchy, String block, Predicate<Element> match) throws IOException {
        Document doc = channel();
        List<String> guids = new ArrayList<String>();
        List<Element> under = elements(hierarchy, "outline", "id", block);
        if (!under.isEmpty()) {
            List<Element> blocks = new ArrayList<Element>(under);
            NodeList nested = under.get(0).getElementsByTagName("outline");
            for (int i = 0; i < nested.getLength(); i++) {
                blocks.add((Element) nested.item(i));
            }
            for (Element outline : blocks) {
                List<Element> found = new ArrayList<Element>();
                for (Element item : items(outline.getAttribute("id"))) {
                    if (match.test(item) && !guids.contains(text(item, null, "guid"))) {
                        guids.add(text(item, null, "guid"));
                        found.add(item);
                    }
                }
                addItems(doc, outline.getAttribute("id"), found, 0);
            }
        }
        return doc;
    }

    private void queryLocation(StandInServer.Request request, boolean nearest) throws IOException {
        Element best = null;
        double bestDistance = Double.MAX_VALUE;
        NodeList codes = parse(StandInServer.data("capi/postal_codes.xml")).getElementsByTagName("postal_code");
        for (int i = 0; i < codes.getLength(); i++) {
            Element code = (Element) codes.item(i);
            if (nearest) {
                double dLat = Double.parseDouble(code.getAttribute("lat")) - number(request.query.get("lat"));
                double dLong = (Double.parseDouble(code.getAttribute("long")) - number(request.query.get("long")))
                        * Math.cos(Math.toRadians(number(request.query.get("lat"))));
                double distance = dLat * dLat + dLong * dLong;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = code;
                }
            } else if (code.getAttribute("postal_code").equals(request.query.get("postal_code"))) {
                best = code;
            }
        }
        Document doc = newDocument();
        Element root = (Element) doc.appendChild(doc.createElement("postal_codes"));
        if (best != null) {
            root.appendChild(doc.importNode(best, false));
        }
        send(request, doc);
    }

    /** The items of a section (stubs/data/capi/sections/ID.xml), none for a block without stories. */
    private static List<Element> items(String block) throws IOException {
        List<Element> items = new ArrayList<Element>();
        File file = StandInServer.data("capi/sections/" + block + ".xml");
        if (block != null && block.matches("\\d+") && file.isFile()) {
            NodeList list = parse(file).getElementsByTagName("item");
            for (int i = 0; i < list.getLength(); i++) {
                items.add((Element) list.item(i));
            }
        }
        return items;
    }

    private static List<Element> page(List<Element> items, int count, int page) {
        int from = Math.min(items.size(), count * page);
        return items.subList(from, Math.min(items.size(), from + count));
    }

    /** An empty channel answer: rss/channel with the API status. */
    private static Document channel() {
        Document doc = newDocument();
        Element rss = (Element) doc.appendChild(doc.createElement("rss"));
        rss.setAttribute("version", "2.0");
        rss.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:media", MEDIA);
        rss.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:content", CONTENT);
        rss.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dc", DC);
        Element channel = (Element) rss.appendChild(doc.createElement("channel"));
        channel.appendChild(doc.createElement("apistatus")).setTextContent("0");
        return doc;
    }

    /** Adds copies of the items to the channel, marked with their block and display order. */
    private static void addItems(Document doc, String block, List<Element> items, int firstOrder) {
        Element channel = (Element) doc.getElementsByTagName("channel").item(0);
        int order = firstOrder;
        for (Element item : items) {
            Element copy = (Element) channel.appendChild(doc.importNode(item, true));
            copy.appendChild(doc.createElement("displayBlockId")).setTextContent(block);
            copy.appendChild(doc.createElement("displayOrder")).setTextContent(String.valueOf(++order));
        }
    }

    private static void appendPreferences(Element parent, Map<String, String> preferences) {
        for (Map.Entry<String, String> entry : preferences.entrySet()) {
            Element preference = (Element) parent.appendChild(parent.getOwnerDocument().createElement("preference"));
            preference.setAttribute("name", entry.getKey());
            preference.setAttribute("value", entry.getValue());
        }
    }

    /** The elements of a tag whose attribute has the value. */
    private static List<Element> elements(Document doc, String tag, String attribute, String value) {
        List<Element> found = new ArrayList<Element>();
        NodeList list = doc.getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++) {
            if (((Element) list.item(i)).getAttribute(attribute).equals(value)) {
                found.add((Element) list.item(i));
            }
        }
        return found;
    }

    private static String text(Element item, String namespace, String tag) {
        NodeList list = namespace == null ? item.getElementsByTagName(tag) : item.getElementsByTagNameNS(namespace, tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    private static int number(String value, int defaultValue) {
        return value == null || !value.matches("\\d+") ? defaultValue : Integer.parseInt(value);
    }

    private static double number(String value) {
        try {
            return Double.parseDouble(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, String> properties(String name) throws IOException {
        Properties properties = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(StandInServer.data(name)),
                StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        return map;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Document parse(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return parse(in);
        }
    }

    private static Document parse(byte[] bytes) throws IOException {
        return parse(new ByteArrayInputStream(bytes));
    }

    private static Document parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(in);
        } catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
            throw new IOException("not XML: " + e.getMessage(), e);
        }
    }

    private static void send(StandInServer.Request request, Document doc) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            request.send(200, "application/xml; charset=UTF-8", out.toString());
        } catch (javax.xml.transform.TransformerException e) {
            throw new IOException(e);
        }
    }
}
