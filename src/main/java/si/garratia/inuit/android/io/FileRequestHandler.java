/*
 * Downloads a request's URL into FileStorage and resumes partial files with an HTTP Range request.
 * processRequest first checks the cached descriptor. If the file's length matches the recorded
 * total, the cached file is returned at once. If the file is shorter, rangeBytes and its ETag are
 * set in the options. The options then drive the two download hooks below: one adds the Range
 * header, and the other checks that the server honoured the range before appending the body
 * through FileStorage. A rejected resume deletes the partial file and flags the request, so
 * FileService retries it once from scratch.
 */
package si.garratia.inuit.android.io;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import si.garratia.inuit.android.util.Descriptor;
import si.garratia.inuit.android.util.DescriptorBuilder;
import si.garratia.inuit.android.util.RequestUtil;

public class FileRequestHandler extends BaseRequestHandler<FileRequest, FileProcessingOptions, File> {
    protected static final String LOG_TAG = "FileRequestHandler";

    public FileRequestHandler(FileStorage fileStorage) {
        super(fileStorage);
    }

    @Override
    protected FileProcessingOptions onProcessRequestCreateOptions() {
        return new FileProcessingOptions();
    }

    @Override
    protected Descriptor<File> processRequest(FileRequest request, FileProcessingOptions option) throws Exception {
        String name = request.getUrl();
        Descriptor<File> cached = getLocalCache(name);
        if (cached != null && cached.getValue().exists()) {
            // On a partial response the total size is the part after the last slash: "bytes
            // 400-999/1000" gives 1000. A "*" total or a missing slash leaves 0.
            String lengthHeader = cached.getHeader("Content-Range");
            long contentLength = 0;
            if (!TextUtils.isEmpty(lengthHeader)) {
                int idx = lengthHeader.lastIndexOf("/") + 1;
                // idx is 0 when there is no slash, and equals the length when nothing follows the
                // slash.
                if (idx > 0 && idx < lengthHeader.length()) {
                    String allContentLengthStr = lengthHeader.substring(idx);
                    if (TextUtils.isDigitsOnly(allContentLengthStr)) {
                        contentLength = Long.parseLong(allContentLengthStr);
                    }
                }
            } else {
                // Without Content-Range, the Content-Length header is looked up ignoring case.
                String fullLengthHeader = header(cached, "Content-Length");
                if (!TextUtils.isEmpty(fullLengthHeader) && TextUtils.isDigitsOnly(fullLengthHeader)) {
                    contentLength = Long.parseLong(fullLengthHeader);
                }
            }


            long existingFileLength = cached.getValue().length();
            // Equal lengths mean the download is complete, so no network request is made; this
            // also holds when both are 0.
            if (contentLength == existingFileLength) {
                return cached;
            } else if (existingFileLength > 0) {
                // Example: a 400 byte file with a total of 1000 resumes from byte 400. An empty
                // file is downloaded whole.
                option.rangeBytes = existingFileLength;
            }

            // Kept so handleDownload can tell whether the server's file changed since the partial
            // copy was written.
            option.ETag = cached.getHeader("ETag");
        }
        cached = download(request, option);
        return cached;
    }

    /**
     * Searches the stored headers ignoring case and returns null when the name is absent.
     */
    private static String header(Descriptor<File> descriptor, String name) {
        for (Map.Entry<String, String> header : descriptor.getHeaders().entrySet()) {
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }

    /**
     * Returns the first value of the header, or null when the map or the key's list is missing or
     * the list is empty.
     */
    private String getServerHeader(Map<String, List<String>> headerFields, String key) {
        String serverHeader = null;
        if (headerFields != null) {
            List<String> serverHeaders = headerFields.get(key);
            if (serverHeaders != null && serverHeaders.size() > 0) {
                serverHeader = serverHeaders.get(0);
            }
        }
        return serverHeader;
    }

    private boolean isResponseValid(Map<String, List<String>> headerFields, FileProcessingOptions option) {
        boolean valid = false;
        // A full download has nothing to match against, so any response is accepted.
        if (option.rangeBytes <= 0) {
            valid = true;
        } else {
            if (option.ETag != null) {
                String serverETag = getServerHeader(headerFields, "ETag");
                // A changed ETag means the partial bytes belong to a different file. When the
                // server sends no ETag, this check is skipped.
                if (serverETag != null && !option.ETag.equals(serverETag)) {
                    return valid;
                }
            }
            String serverBytesRange = getServerHeader(headerFields, "Content-Range");
            // Without Content-Range the server sent no partial content, so appending its body
            // would mix two copies; the response is rejected.
            if (serverBytesRange != null) {
                valid = RequestUtil.isValidContentRange(option.rangeBytes, serverBytesRange);
            }
        }
        return valid;
    }

    @Override
    protected Descriptor<File> handleDownload(FileRequest request, FileProcessingOptions option, InputStream in, Map<String, List<String>> headerFields) throws IOException {
        Descriptor<File> ret;
        if (!isResponseValid(headerFields, option)) {
            // Dropping the partial file makes the retry start from zero, because processRequest
            // then finds no cached file.
            fileStorage.remove(request.getUrl());
            // FileService.onProcessRequestFinished reads this flag and queues the retry.
            request.setAttribute(FileRequest.FILEREQUEST_REDOWNLOAD, Boolean.TRUE.toString());
            ret = null;
        } else {
            DescriptorBuilder<File> builder = new DescriptorBuilder<File>();
            File file = null;
            if (fileStorage != null) {
                DescriptorBuilder<InputStream> db = new DescriptorBuilder<InputStream>();
                db.addHttpHeaders(headerFields);
                db.setValue(in);
                // Passing false as atomicFiles appends the body after the existing partial bytes.
                // The request receives progress as the FileProgressListener.
                Descriptor<File> stored = fileStorage.put(request.getUrl(), db.build(), false, request);
                builder.addHeaders(stored);
                file = stored.getValue();
            }
            builder.setValue(file);
            // The response headers are added after the stored ones.
            builder.addHttpHeaders(headerFields);

            ret = builder.build();
            // A null result also comes back when the owner went away during the download.
            if (ret.getValue() == null || !request.isValid()) {
                ret = null;
            }
        }
        return ret;
    }

    @Override
    protected void downloadInitConnectionAndOptions(HttpURLConnection conn, FileProcessingOptions option) {
        if (option.rangeBytes > 0) {
            // The range is open-ended: "bytes=400-" asks for byte 400 through the end.
            conn.setRequestProperty("Range", "bytes=" + option.rangeBytes + "-");
        }
        super.downloadInitConnectionAndOptions(conn, option);
    }

    @Override
    protected boolean isRequestValid(FileRequest request) {
        // Both the owner and the cancel state are checked.
        return request.isValid() && !request.wasCanceled();
    }

}
