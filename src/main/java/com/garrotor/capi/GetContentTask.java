/*
 * Fetches content for a set of display-block requests. Each block is served from the content model
 * while its cached copy is fresh, and the remaining blocks are fetched from the server: a plain
 * GET for a lone block, or one XML POST naming several blocks. Parsed network results are stored
 * per block through the content model and merged with the cached responses. They are either joined
 * into one deduplicated item list or attached as highlights to the main block, which is the first
 * request's block. When the network fails, requests that allow offline use fall back to the cache;
 * the listener then gets the result or a VerveError.
 */
package com.garrotor.capi;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class GetContentTask extends AbstractVerveTask<ContentResponse> {

	private static final int CACHE_TIMEOUT = 1000 * 60; // ms, 1 min

	private final ContentListener listener;

	private final ContentRequest [] requests;

	/**
	 * Age limit in ms for reusing a cached page 0; both constructors overwrite the -1, with 60000
	 * by default.
	 */
	private long timeout = -1;

	/**
	 * Must be set through setHandleHighlight before call(). It forces the multi-feed POST even for
	 * one network block and selects joinWithHighlightedContent over join.
	 */
	private boolean handleHighlight;

	private String baseUrl;

	public GetContentTask(ContentListener listener, String baseUrl, ContentRequest [] requests) {
		this.listener = listener;
		this.requests = requests;
		this.baseUrl = baseUrl;
		timeout = CACHE_TIMEOUT;
	}

	public GetContentTask(ContentListener listener, String baseUrl, long timeout, ContentRequest [] requests) {
		this(listener, baseUrl, requests);
		this.timeout = timeout;
	}

	@Override
	public void finishedSuccessfully(ContentResponse result) {
		listener.onContentRecieved(result);
	}

	@Override
	public void failed(Exception cause) {
		listener.onContentFailed(VerveError.createFromException(cause));
	}

	@Override
	public ContentResponse call() throws Exception {
		if (Logger.isDebugEnabled()) {
			StringBuilder names = new StringBuilder("Getting content for ");
			for (ContentRequest req : requests) {
				names.append(req.getDisplayBlock().getName()).
				append(" [").append(req.getDisplayBlock().getId())
				.append(" ][max: ").append(req.getItemCount()).append("]");
			}

			Logger.logDebug(names.toString());
		}

		// Requests split by processRequest: a non-null result means the cache answered, and null
		// means the block needs the network.
		List<ContentResponse> cachedData = new ArrayList<ContentResponse>();
		List<ContentRequest> networkRequests = new ArrayList<ContentRequest>();
		for (ContentRequest request : requests) {
			ContentResponse response = processRequest(request);
			if (response != null) {
				cachedData.add(response);
			} else {
				networkRequests.add(request);
			}
		}

		boolean isSingleRequest = false;
		// The single GET is used only for exactly one network block without highlight merging;
		// with highlights even one block goes through the POST.
		if (networkRequests.size() == 1 && !handleHighlight) {
			isSingleRequest =true;
		}

		ContentResponse response;
		// With no network requests isSingleRequest is already false, so this branch means every
		// block came from the cache.
		if (!isSingleRequest && networkRequests.isEmpty()) {
			if (handleHighlight) {
				response = joinWithHighlightedContent(cachedData);
			} else {
				response = join(cachedData);
			}
			Logger.logDebug("All in cache " + response.getItemCount());
		} else {
			List<ContentResponse> ret;
			try {
				if (isSingleRequest) {
					ContentRequest request = networkRequests.get(0);
					ret = parse(createSingleRequest(request), networkRequests);
				} else {
					ret = parse(multipleFeedContentListing(networkRequests), networkRequests);
				}
			} catch (IOException ex) {
				// if network fails try to produce response from cache
				boolean throwEx = false;
				// Only an IOException reaches this fallback, and a non-200 status counts because
				// parse throws one. Requests without isAllowOffline add nothing, and an offline
				// request with an empty cache sets throwEx.
				ret = new ArrayList<ContentResponse>();
				for (ContentRequest request : networkRequests) {
					if (request.isAllowOffline()) {
						Logger.logDebug("Requesting data from cache");
						ContentResponse cached = getContentModel().getContentItems(
								api.getLocale(), request.getDisplayBlock(), request.getPageNum());
						if (cached.getItemCount() == 0) {
							throwEx |= true;
						} else {
							ret.add(cached);
						}
					}
				}

				int mainId = requests[0].getDisplayBlock().getId();
				// The original exception is rethrown if nothing was recovered, if any offline
				// cache was empty, or if in highlight mode neither list holds the main block that
				// joinWithHighlightedContent looks up.
				if (ret.isEmpty() || throwEx || (handleHighlight && getMainResponse(ret, mainId) == null
						&& getMainResponse(cachedData, mainId) == null)){
					throw ex;
				}
			}

			if (!cachedData.isEmpty()) {
				// Cached responses go after the network ones, so in join a network item wins over
				// a cached item with the same title.
				ret.addAll(cachedData);
			}

			if (isSingleRequest) {
				// In single mode the first entry is the lone network block's response, or its
				// offline substitute.
				response = ret.get(0);
			} else if (handleHighlight) {
				response = joinWithHighlightedContent(ret);
			} else {
				response = join(ret);
			}
		}
		return response;
	}

	/**
	 * Returns a cached response or null. Saved-story and saved-video blocks always read the
	 * database. Other blocks reuse the cache only for page 0 and only while the last request is
	 * younger than timeout. Every other page returns null and goes to the network.
	 */
	private ContentResponse processRequest(ContentRequest request) {
		ContentModel model = getContentModel();
		DisplayBlock block = request.getDisplayBlock();
		Locale locale = api.getLocale();
		int pageNum = request.getPageNum();
		ContentResponse response;

		if (block.getId() == DisplayBlock.SAVED_STORIES_ID ||
				block.getId() == DisplayBlock.SAVED_VIDEOS_ID) {
			//Force load from db rather that go though cache validity
			response = model.getContentItems(locale, block, pageNum);
		} else {
			if (pageNum == 0) {
				long now = System.currentTimeMillis();
				Date lastUpdate = model.getLastContentRequest(locale, block);
				// Example with timeout 60000: a last request 45000 ms ago is reused, while one
				// 75000 ms ago is refetched. A null date means the block was never fetched.
				if (lastUpdate != null && (now - lastUpdate.getTime() < timeout)) {
					Logger.logDebug("Cache not yet expired, ttl:" + (now - lastUpdate.getTime()) + " ms");
					response = model.getContentItems(locale, block, pageNum);
					return response;
				}
				// An expired page 0 is marked so that the store replaces the block's old items
				// instead of adding to them.
				request.setClearCache(true);
			}
			response = null;
		}

		return response;
	}

	/**
	 * Joins multiple contents response to a single ContentResponse.
	 * Items are added into list in order of requests.
	 * For items with duplicate titles whichever is added first is kept.
	 *
	 * Compares the last updates and provides the max.
	 */
	private ContentResponse join(Collection<ContentResponse> responses) {
		Date lastUpdate = null;
		ContentRequest lead = requests[0];
		Set<String> duplicatesCheck = new TreeSet<String>();
		List<ContentItem> items = new ArrayList<ContentItem>();
		for (ContentResponse cr : responses) {
			Date update = cr.getLastUpdate();
			// A null running date is replaced by the next response's date, even if that date is
			// also null.
			if (lastUpdate == null || (update != null && lastUpdate.before(update))) {
				lastUpdate = update;
			}
			// Recording where this response's items start lets the sort reorder only this block's
			// items, so blocks stay in request order. Example: A(x,y) then B(y,z) gives x,y,z, and
			// B's y is dropped as a duplicate title.
			int startIndex = items.size();
			for (ContentItem item : cr.getItems()) {
				if (duplicatesCheck.add(item.getTitle())) {
					items.add(item);
				}
			}

			//sort by publish date
			if (!cr.getDisplayBlock().isHeadline()) {
				Collections.sort(items.subList(startIndex, items.size()), new PublishDateComparator()); 
			}
		}

		// The merged response is labelled with the first request's block.
		return new ContentResponse(lead.getDisplayBlock(), items, lastUpdate);
	}

	void setHandleHighlight(boolean handleHighlight) {
		this.handleHighlight = handleHighlight;
	}

	/**
	 * The main response carries the highlight list. Every other block adds its first item, passed
	 * through duplicate() and restyled. An empty static-link block gets a synthetic item with an
	 * empty body, and an empty non-static block adds nothing.
	 */
	private ContentResponse joinWithHighlightedContent(List<ContentResponse> responses) {
		int mainBlockId = requests[0].getDisplayBlock().getId();

		//Find main block response
		ContentResponse mainResponse = getMainResponse(responses, mainBlockId);

		//Add highlight items
		List<ContentItem> highlightedItems = new ArrayList<ContentItem>();
		DisplayBlock block;
		for (ContentResponse response : responses) {
			block = response.getDisplayBlock();

			if (block.getId() != mainBlockId) {
				ContentItem highlightedItem;
				if (response.getItemCount() > 0) {
					//Use first item from this block
					highlightedItem = response.getItemAt(0).duplicate();
					updateHighlightItem(highlightedItem, block);
					highlightedItems.add(highlightedItem);
				} else if (isStaticLink(block)) {
					//If no content block is static link create fake highlight content item
					highlightedItem = new ContentItem();
					highlightedItem.setDisplayBlockId(block.getId());
					highlightedItem.setPartnerModuleName(block.getName());
					highlightedItem.setBody("");
					updateHighlightItem(highlightedItem, block);
					highlightedItems.add(highlightedItem);
				}
			}
		}
		// The highlight list is left untouched when there are no highlights.
		if (highlightedItems.size() > 0) {
			mainResponse.setHighlightedItems(highlightedItems);
		}
		return mainResponse;
	}

	/**
	 * The image comes from the block's image URL if it is non-empty and valid, otherwise
	 * "app_icon" for static links. The title comes from the block's title, otherwise its name for
	 * static links. In any other case the item keeps its own image and title.
	 */
	private void updateHighlightItem(ContentItem highlightedItem, DisplayBlock block) {
		boolean isStatic = isStaticLink(block);
		highlightedItem.setIsStaticHighlight(isStatic);

		//Add media item with image url to highlight item
		String imageUrl = block.getImageUrl();
		if (!TextUtils.isEmpty(imageUrl) && URLUtil.isValidUrl(imageUrl)) {
			handleHighlightMediaItem(highlightedItem, imageUrl);
		}
		else if (isStatic) {
			handleHighlightMediaItem(highlightedItem, "app_icon");
		}
		
		//Set title from display block
		String title = block.getTitle();
		if (!TextUtils.isEmpty(title)) {
			highlightedItem.setTitle(title);
		} else if (isStatic) {
			highlightedItem.setTitle(block.getName());
		}
		if (highlightedItem.getBody() == null) {
			highlightedItem.setBody("");
		}
		
		highlightedItem.setHighlightPosition(block.getHighlightPosition());
	}

	/**
	 * Reuses the item's first media item, switching it to an image type if needed and pointing
	 * both its URL and thumbnail at imageUrl; a new media item is inserted at index 0 only when
	 * the list is empty.
	 */
	private void handleHighlightMediaItem(ContentItem highlightedItem, String imageUrl) {
		MediaItem mediaItem = null;
		boolean add = false;

		if (highlightedItem.getMediaItems().size() > 0) {
			//may have older non-highlight image -- replace
			mediaItem = highlightedItem.getMediaItems().get(0);
		}
		if (mediaItem == null) {
			mediaItem = new MediaItem();
			add = true;
		}
		if (mediaItem.getMediaType() == null || !mediaItem.getMediaType().startsWith("image")) {
			mediaItem.setMediaType("image/*");
		}
		mediaItem.setUrl(imageUrl);
		mediaItem.setThumbUrl(imageUrl);
		if (add) {
			highlightedItem.getMediaItems().add(0, mediaItem);
		}
	}

	private boolean isStaticLink(DisplayBlock block) {
		// This is a substring test, so any type containing "staticLink" counts.
		return block.getType().contains("staticLink");
	}

	private ContentResponse getMainResponse(List<ContentResponse> responses, int id) {
		for (ContentResponse response : responses) {
			if (response.getDisplayBlock().getId() == id) {
				return response;
			}
		}
		return null;
	}

	/**
	 * Example: block 42 with count 10 and page 0 gives contentlist/db_42?itemCount=10&pageNum=0
	 * under baseUrl. A negative count or page leaves out that parameter.
	 */
	private HttpResponse createSingleRequest(ContentRequest request) throws IOException, XmlPullParserException {
		DisplayBlock block = request.getDisplayBlock();
		Uri.Builder urlBuilder = Uri.parse(baseUrl).buildUpon();
		urlBuilder.appendEncodedPath("contentlist/");
		urlBuilder.appendPath("db_" + block.getId());

		if (request.getItemCount() >= 0) {
			urlBuilder.appendQueryParameter("itemCount", String.valueOf(request.getItemCount()));
		}
		if (request.getPageNum() >= 0) {
			urlBuilder.appendQueryParameter("pageNum", String.valueOf(request.getPageNum()));
		}

		// postal_code is sent only for local-news blocks with a valid postal code.
		if ("localNewsModule".equals(block.getType()) && VerveUtils.isValid(request.getPostalCode())) {
			Logger.logDebug("Requesting local news for postal code:" + request.getPostalCode());
			urlBuilder.appendQueryParameter("postal_code", request.getPostalCode());
		}

		return getRequestDisptacher().doGet(urlBuilder.toString(), request.getConnectionTimeout());
	}

	/**
	 * Posts an XML body to baseUrl/multilist: a version 1.0 root with one feedCategory per request
	 * giving type displayBlock, its id and, when non-negative, itemCount. No page number is sent,
	 * and the timeout comes from the first request.
	 */
	public HttpResponse multipleFeedContentListing(List<ContentRequest> requests) throws IOException {
		XmlSerializer requestBuilder = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		requestBuilder.setOutput(writer);
		requestBuilder.startDocument(null, true);
		String namespace = null;

		requestBuilder.startTag(namespace, "multipleFeedRequest")
				.attribute(namespace, "version", "1.0");

		requestBuilder.startTag(namespace, "feedCategories");

		for (ContentRequest cr : requests) {
			DisplayBlock dp = cr.getDisplayBlock();
			int count = cr.getItemCount();

			requestBuilder.startTag(namespace, "feedCategory");
			requestBuilder.attribute(namespace, "type", "displayBlock");
			requestBuilder.attribute(namespace, "id", String.valueOf(dp.getId()));
			if (count >= 0) {
				requestBuilder.attribute(namespace, "itemCount", String.valueOf(count));
			}
			requestBuilder.endTag(namespace, "feedCategory");
		}

		requestBuilder.endTag(namespace, "feedCategories");
		requestBuilder.endTag(namespace, "multipleFeedRequest");

		requestBuilder.endDocument();
		requestBuilder.flush();

		Uri.Builder urlBuilder = Uri.parse(baseUrl).buildUpon();
		urlBuilder.appendPath("multilist");
		VerveHttpPost request = new VerveHttpPost(urlBuilder.build().toString());
		request.setTimeout(requests.get(0).getConnectionTimeout());
		request.setEntity(new StringEntity(writer.toString()));
		request.setHeader("Content-Type","application/xml");
		return getRequestDisptacher().doPost(request);
	}

	private List<ContentResponse> parse(HttpResponse response, List<ContentRequest> networkRequests) throws IOException, XmlPullParserException {
		ContentModel model = getContentModel();
		List<ContentResponse> responses = new ArrayList<ContentResponse>(networkRequests.size());
		try {
			StatusLine status = response.getStatusLine();
			// The failed body is dumped for debugging before the IOException that call() turns
			// into the cache fallback.
			if (status.getStatusCode() != 200) {
				Logger.debugDump("Failed", getStream(response));
				throw new IOException("Request failed with " + status.getStatusCode());
			}

			InputStream stream = Logger.debugDump("Content response ", getStream(response));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stream, null);

			VerveUtils.skipToTag(parser, "channel");
			Channel channel = new Channel();
			channel.parse(parser);
			List<ContentItem> items = channel.getItems();
			// All network requests share one page number, taken from the first request and stamped
			// on every matched item.
			int pageNum = networkRequests.get(0).getPageNum();
			for (ContentRequest request : networkRequests) {

				// A negative itemCount means no limit, and clamping to 0 avoids ArrayList's
				// IllegalArgumentException for a negative capacity.
				List<ContentItem> contentItems = new ArrayList<ContentItem>(Math.max(0, request.getItemCount()));
				for (ContentItem item : items) {
					// Each channel item goes to the request whose block id it carries. Items for
					// blocks that were not requested are dropped.
					if (item.getDisplayBlockId() == request.getDisplayBlock().getId()) {
						contentItems.add(item);
						item.setPageNum(pageNum);
					}
				}

				model.checkSavedContentItems(contentItems);
				// One stored response per request, added in request order, which call() relies on
				// in single mode.
				responses.add(model.updateContentItems(getApi().getLocale(),request, contentItems));
			}
			
			reportApiStatus(channel.getApiStatus());
		} finally {
			// The HTTP response is released even when the status check or parsing throws.
			VerveUtils.finished(response);
		}
		return responses;
	}
}
