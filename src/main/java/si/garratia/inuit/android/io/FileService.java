/*
 * Runs FileRequest downloads on the FileRequestHandler shared through the FileServiceManager
 * singleton, which also holds one service per context. The service uses the bound and pending
 * request lists from its superclass. It finds requests by their UUID attribute and cancels the
 * pending ones on destroy. Finished requests flagged for redownload are put back in the queue, so
 * they run once more before they finish.
 */
package si.garratia.inuit.android.io;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import si.garratia.inuit.android.util.Descriptor;

public class FileService extends BaseService<FileRequest, File> {
    private static final String LOG_TAG = "FileService";

    public FileService(FileServiceManager mng) {
        super(mng.getRequestHandler());

    }


    public synchronized static FileService get(Context context) {
        // The storage sits in the cache directory's "files" folder, with a limit counted in bytes
        // of file length. The manager keeps only the storage given when it was first created.
        FileServiceManager mng = FileServiceManager.getInstance(new FileStorage(new File(context.getCacheDir(), "files"), 104857600), context);

        FileService service = mng.get(context);
        // A new service is made and registered only when the manager returns none for this
        // context.
        if (service == null) {
            service = new FileService(mng);
            mng.add(context, service);
        }
        return service;
    }

    @Override
    protected int getMaxThreadCount() {
        return 6;
    }

    public synchronized List<FileRequest> getRequestsForId(String uid) {
        List<FileRequest> requests;
        if (uid == null) {
            // A null uid yields null rather than an empty list.
            requests = null;
        } else {
            requests = new ArrayList<FileRequest>();
            for (FileRequest request : boundRequests) {
                if (uid.equals(request.getAttribute(FileRequest.UUID))) {
                    requests.add(request);
                }
            }
        }
        return requests;
    }

    @Override
    protected FileRequest onCreateRequest(Object owner, String url) {
        return new FileRequest(this, owner, url);
    }


    @Override
    protected void onDestroy() {
        for (FileRequest request : this.pendingRequests) {
            request.cancel();
        }
    }

    @Override
    protected FinishedResponse<FileRequest, File> onProcessRequestFinished(FileRequest request, Descriptor<File> entity) {
        FinishedResponse<FileRequest, File> response;
        // Boolean.valueOf of a missing attribute is false, so only flagged requests take this
        // branch. The in-progress flag limits it to one retry.
        if (Boolean.valueOf(request.getAttribute(FileRequest.FILEREQUEST_REDOWNLOAD)) && !Boolean.valueOf(request.getAttribute(FileRequest.FILEREQUEST_REDOWNLOAD_IN_PROGRESS))) {
            request.setAttribute(FileRequest.FILEREQUEST_REDOWNLOAD_IN_PROGRESS, Boolean.TRUE.toString());
            synchronized (this) {
                // Index 0 puts the retry ahead of the other pending requests, and posting
                // notifyPending gets the queue processed.
                pendingRequests.add(0, request);
                handler.post(notifyPending);
                // No finished response is produced, because the request will run again.
                response = null;
            }
        } else {
            response = super.onProcessRequestFinished(request, entity);
        }

        return response;
    }
}
