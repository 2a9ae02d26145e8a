/*
 * Process-wide singleton that owns the FileRequestHandler shared by the file services. The storage
 * and context passed to getInstance matter only on the first call; later calls return the existing
 * instance.
 */
package si.garratia.inuit.android.io;

import android.content.Context;

public class FileServiceManager extends BaseServiceManager<FileService, FileRequestHandler> {


    private static FileServiceManager SHARED_INSTANCE;


    public synchronized static FileServiceManager getInstance(FileStorage fs, Context context) {
        if (SHARED_INSTANCE == null) {
            SHARED_INSTANCE = new FileServiceManager(fs, context.getApplicationContext());
        }
        return SHARED_INSTANCE;
    }

    public static void onContextDestroyed(FileStorage fs, Context context) {
        // May create the singleton if none exists yet, and then tells it the context is gone.
        FileServiceManager mng = FileServiceManager.getInstance(fs, context);
        mng.contextDestroyed(context);
    }

    private FileServiceManager(FileStorage fs, Context context) {
        setRequestHandler(new FileRequestHandler(fs));
    }


}
