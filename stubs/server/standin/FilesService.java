/*
 * Stand-in for the web servers that images, media and downloads come from: serves the files under
 * stubs/data/files, with ETag and byte ranges, and counts the requests for each file. A test may have it refuse
 * one file (403), as a server that forbids it to the player asking.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class FilesService implements StandInServer.Service {

    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
    private volatile String refused;

    @Override
    public String path() {
        return "/files/";
    }

    /** How often a file was asked for. */
    public int hits(String name) {
        AtomicInteger n = hits.get(name);
        return n == null ? 0 : n.get();
    }

    /** From now on answers 403 for the file (a path under stubs/data/files); null refuses none. A test's own call. */
    public void refuse(String name) {
        refused = name;
    }

    @Override
    public void handle(StandInServer.Request request) throws IOException {
        File file = StandInServer.data("files/" + request.path);
        if (request.path.contains("..") || !file.isFile()) {
            request.send(404, "text/plain", "not found");
            return;
        }
        hits.computeIfAbsent(request.path, k -> new AtomicInteger()).incrementAndGet();
        if (request.path.equals(refused)) {
            request.send(403, "text/plain", "forbidden");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(bytes)) + "\"";
        String type = Files.probeContentType(file.toPath());
        request.exchange.getResponseHeaders().set("ETag", etag);
        request.exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (etag.equals(request.header("If-None-Match"))) {
            request.send(304, type == null ? "application/octet-stream" : type, new byte[0]);
            return;
        }
        String range = request.header("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= bytes.length) {
                request.exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                request.send(416, "text/plain", "range not satisfiable");
                return;
            }
            request.exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            request.send(206, type == null ? "application/octet-stream" : type,
                    Arrays.copyOfRange(bytes, from, bytes.length));
            return;
        }
        request.send(200, type == null ? "application/octet-stream" : type, bytes);
    }
}
