/*
 * Wraps a source stream so every chunk read from it is also written to a temporary file in the
 * file cache, named as the target filename plus "_temp". A copy failure is logged, closes the
 * temporary output and sets a flag, while reads from the source keep working. After reading, the
 * caller invokes saveCache, which renames the temporary file to the final name only if no failure
 * occurred.
 */
package si.garratia.inuit.android.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import si.garratia.inuit.android.log.Logger;

public class HttpCacheInputStream extends InputStream {

	private InputStream sourceStream;
	
	private OutputStream outputStream;

	private File tmpFile;

	private String filename;
	
	private FileCache fileCache;

	/**
	 * Set once the copy to the temporary file fails; it is never cleared, and saveCache then skips
	 * the rename.
	 */
	private boolean failed;
	
	public HttpCacheInputStream(InputStream stream, FileCache fileCache, String filename) throws FileNotFoundException {
		this.sourceStream = stream;
		this.fileCache = fileCache;
		this.filename = filename;
		tmpFile = fileCache.getFile(filename+"_temp");
		outputStream = new FileOutputStream(tmpFile);
	}

	@Override
	public int read() throws IOException {
		int ch = sourceStream.read();
		if (ch >= 0) {
			try {
				outputStream.write(ch);
			} catch (Exception e) {
				Logger.w("Copy stream failed", e);
				failed = true;
				IOUtil.close(outputStream);
			}
		}
		return ch;
	}
	
	@Override
	public void close() throws IOException {
		try {
			IOUtil.close(sourceStream);
			IOUtil.close(outputStream);
		} finally {
			super.close();
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = sourceStream.read(b, off, len);
		if (count > 0) {
			if (!failed) {
				try {
					outputStream.write(b, off, count);
				} catch (Exception ex) {
					failed = true;
					Logger.w("Copy stream failed", ex);
					IOUtil.close(outputStream);
				}
			}
		}
		return count;
	}
	
	public boolean hasFailed() {
		return failed;
	}

	public void saveCache() {
		if (!failed) {
			File f = fileCache.getFile(filename);
			if (!tmpFile.renameTo(f)) {
				Logger.w("Could not rename cache file: " + filename);
			}
		}
		IOUtil.close(outputStream);
	}

}
