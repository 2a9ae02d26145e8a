package com.valteno.android.googlemapslib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that loads tiles on three threads, reading the disk cache first and downloading on a
 * miss.
 */
final class TileLoader {

	private TileListener listener;
	private LinkedBlockingQueue<Runnable> queue = null;
	private ThreadPoolExecutor executor = null;

	private boolean useCache = true;

	private static TileLoader instance;

	/**
	 * Thread-safe singleton instantiation
	 * 
	 * @return the shared tile loader
	 */
	public static synchronized TileLoader getInstance(){
		if (instance == null){
			instance = new TileLoader();
		}
		return instance;
	}

	private TileLoader(){
		this.queue = new LinkedBlockingQueue<Runnable>();
		// Core and maximum are both 3 and the queue is unbounded, so extra tasks wait in the
		// queue. The 30-second keep-alive does not apply to core threads.
		this.executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, this.queue);
	}

	/**
	 * Sets the listener that gets called after each tile request has been handled.
	 * 
	 * @param listener receiver of tile notifications
	 */
	public final void setListener(TileListener listener) {
		this.listener = listener;
	}

	/**
	 * Updates the task lists: queued tasks for tiles not in the given collection are dropped,
	 * and tiles not yet queued are submitted for loading.
	 * 
	 * @param tiles The collection of tiles that comprise a view at a particular X/Y position
	 */
	public final void updateTasks(ArrayList<TileRequest> tiles) {
		// A null or empty list leaves queued tasks as they are.
		if (tiles != null && tiles.size() != 0){
			
			// Only waiting tasks can be dropped; running tasks finish and still notify the
			// listener.
			Iterator<Runnable> taskIterator = queue.iterator();
			while (taskIterator.hasNext()){
				LoadTask task = (LoadTask) taskIterator.next();
				if (!tiles.contains(task.getTile())){
					// LinkedBlockingQueue iterators are weakly consistent, so removing during
					// iteration does not throw.
					queue.remove(task);
				}
			}
			
			Iterator<TileRequest> tileIterator = tiles.iterator();
			while (tileIterator.hasNext()){
				TileRequest tile = tileIterator.next();
				
				LoadTask task = new LoadTask(tile);
				// contains relies on LoadTask.equals, which compares tiles. A tile that is already
				// running is not in the queue and gets submitted again.
				if (!queue.contains(task)){
					executor.execute(task);
				}
			}
		}
	}

	final class LoadTask implements Runnable {

		private TileRequest tile;

		public LoadTask(TileRequest tile) {
			this.tile = tile;
		}

		final TileRequest getTile(){
			return this.tile;
		}

		@Override
		public final void run() {
			byte[] result = TileCache.readTile(tile);
			if (result == null){
				final TileDownloader downloader = new TileDownloader(tile.getUrl());
				// This flag controls the HTTP connection cache, not TileCache.
				downloader.setUseCaches(useCache);				
				downloader.setTimeout(10000);
				result = downloader.download();

				if (result != null){
					// Only non-null downloads are written to disk; the listener is called either
					// way.
					TileCache.writeTile(tile, result);
				}
			}


			if (TileLoader.this.listener != null) {
				listener.onTileLoaded(tile);
			}
		}

		/**
		 * Tasks are equal when their tiles are equal; queue.contains and queue.remove depend on
		 * this.
		 */
		@Override
		public final boolean equals(Object other) {
			boolean isEqual = false;

			if (this == other) {
				isEqual = true;
			}
			if (other instanceof LoadTask) {
				LoadTask task = (LoadTask) other;
				
				isEqual = this.tile.equals(task.tile);
				
			}
			return isEqual;
		}
	}
}
