/*
 * Example list screen that asks the API for the content hierarchy on every start and shows each
 * block of the tree as one row, in depth-first order. When the hierarchy arrives it builds a list
 * of root-to-block paths and keeps the last block of each path for an ArrayAdapter. It also takes
 * media callbacks: a media result swaps in its own adapter, logs captions and fires a
 * full-image-path request and two isMediaSaved checks, whose answers are logged or swap the
 * adapter again.
 */
package com.garrotor.capi.example;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.HierarchyListener;
import com.garrotor.capi.IsMediaSavedListener;
import com.garrotor.capi.MediaItem;
import com.garrotor.capi.MediaListener;
import com.garrotor.capi.Verve;
import com.garrotor.capi.VerveError;
import com.garrotor.whitelabeldevel.R;

import java.util.ArrayList;
import java.util.List;

public class HierarchyActivity extends ListActivity implements
		HierarchyListener , MediaListener , IsMediaSavedListener{

	private Verve api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Taken from VerveTestApp, so this screen shares one API object with every other screen
		// that asks for it.
		this.api = VerveTestApp.getApi(this);
		super.onCreate(savedInstanceState);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Called on every start, so returning to the screen requests and rebuilds the whole list
		// again.
		api.getContetHierarchy(this);
	}

	@Override
	public void onHierarchyFailed(VerveError error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Error:" + error.toString()).setTitle("Cause: " + error.getCause());
		builder.show();
	}

	@Override
	public void onHierarchyRecieved(DisplayBlock result) {
		// Each inner list is a path from the root to one block, starting with the path [root]. A
		// root R with children A (holding A1) and B yields [R], [R,A], [R,A,A1], [R,B], and so
		// rows R, A, A1, B.
		ArrayList<ArrayList<DisplayBlock>> list = new ArrayList<ArrayList<DisplayBlock>>();
		ArrayList<DisplayBlock> root = new ArrayList<DisplayBlock>();
		root.add(result);
		list.add(root);//The root object
		this.buildList(list);
		List<DisplayBlock> blocks = new ArrayList<DisplayBlock>();
		for (ArrayList<DisplayBlock> line : list) {
			blocks.add(line.get(line.size() - 1));
		}
		this.setListAdapter(new ArrayAdapter<DisplayBlock>(this, R.layout.locale_list_item, blocks));
	}

	/**
	 * Expands the block at the end of the last path in list, appending one path per child; each
	 * new path is a copy of its parent path plus the child, so paths never share lists.
	 */
	private void buildList(ArrayList<ArrayList<DisplayBlock>> list) {
		ArrayList<DisplayBlock> lastLine = list.get(list.size() - 1);
		DisplayBlock parent = lastLine.get(lastLine.size() - 1);
		for (DisplayBlock dp : parent.getDisplayBlocks()) {
			ArrayList<DisplayBlock> line = new ArrayList<DisplayBlock>(lastLine.size() + 1);
			line.addAll(lastLine);
			line.add(dp);
			list.add(line);
			// The recursive call reads the last path in list, which is the one just added, so it
			// descends into dp; when it returns, the loop carries on with parent's next child
			// using the captured lastLine.
			if (!dp.getDisplayBlocks().isEmpty()) {
				//Dont expand on empty lists
				buildList(list);
			}
		}
	}
	
	/**
	 * Serves the media items by position; count and items come straight from the list it holds.
	 */
	private class DisplayBlockAdapter extends BaseAdapter {

		private List<MediaItem> mediaItem;

		public DisplayBlockAdapter(List<MediaItem> list) {
			this.mediaItem = list;
			
		}
		
		@Override
		public int getCount() {
			return mediaItem.size();
		}

		@Override
		public Object getItem(int position) {
			return mediaItem.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return convertView;
		}
		
	}

	/**
	 * Replaces the adapter with the media list and logs each caption under the tag "item", then
	 * sends one full-image-path request and two isMediaSaved checks; their answers arrive in
	 * onFullImagePathRecieved, onFullImagePathFailed and isMediaSaved below.
	 */
	@Override
	public void onMediaRecieved(List<MediaItem> result) {	
		this.setListAdapter(new DisplayBlockAdapter(result));
		for (MediaItem item : result) {
			Log.w("item", item.getCaption());
		}
		api.getFullImagePath(this, "http://img.media.example/media/render.htm?m=385328338", 360, 0);
		api.isMediaSaved(this, "http://img.media.example/media/render.htm?m=385328338");
		
		api.isMediaSaved(this, "http://img.media.example/5328338");
		
	}

	@Override
	public void onMediaFailed(VerveError e) {
		Log.w("item", "media Failed");
	}

	@Override
	public void onFullImagePathRecieved(String result) {
		// The returned path is not read; the list is swapped for a one-row adapter.
		this.setListAdapter(new DisplayFullImageAdapter());
	}

	@Override
	public void onFullImagePathFailed(Exception cause) {
		Log.w("item", "Image Failed");
	}

	@Override
	public void isMediaSaved(boolean saved) {
		Log.w("isSaved", "" + saved);
		
	}
	/**
	 * One row whose item and id are both its position.
	 */
	private class DisplayFullImageAdapter extends BaseAdapter {

		
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return convertView;
		}
		
	}

}
