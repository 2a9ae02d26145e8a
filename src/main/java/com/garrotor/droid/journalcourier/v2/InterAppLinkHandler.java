/*
 * Resolves an article link opened inside the app to stored content and shows it in
 * DetailsActivity, or reports through InterAppLinkingInterface that it cannot. findArticle first
 * rejects some links at once. Otherwise it asks the content API for a local match, falls back to
 * exactly one online lookup after a failure or an empty result, and reports not-found if that also
 * fails. The activity and listener are held weakly, and each lookup callback checks that the
 * activity is still alive and not finishing before it acts.
 */
package com.garrotor.droid.journalcourier.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.ContentListener;
import com.garrotor.capi.ContentLookupListener;
import com.garrotor.capi.ContentLookupRequest;
import com.garrotor.capi.ContentLookupResponse;
import com.garrotor.capi.ContentRequest;
import com.garrotor.capi.ContentResponse;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.VerveError;
import com.garrotor.droid.journalcourier.common.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class InterAppLinkHandler {

    private String articleUrl;
    private String currentUrl;
    /**
     * Held weakly so a pending lookup does not keep the activity alive; getActivity returns null
     * once the activity has been collected.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Set only when a lookup actually starts; the early not-found branches call the listener that
     * was passed in directly.
     */
    private WeakReference<InterAppLinkingInterface> listenerRef;

    public InterAppLinkHandler(String currentUrl, String articleUrl, Activity activity) {
        this.currentUrl = currentUrl;
        this.articleUrl = articleUrl;
        this.activityRef = new WeakReference<Activity>(activity);
    }

    private Activity getActivity() {
        if (this.activityRef != null && this.activityRef.get() != null)
            return this.activityRef.get();

        return null;
    }

    private InterAppLinkingInterface getListener() {
        if (this.listenerRef != null && this.listenerRef.get() != null)
            return this.listenerRef.get();

        return null;
    }

    public void findArticle(final InterAppLinkingInterface listener) {

        final boolean extIdSuffixActive = VerveUtils.isExternalIdSuffixActive();

        Uri articleUri = Uri.parse(articleUrl);

        Uri currentUri = Uri.parse(currentUrl);

        if (URLUtil.isValidUrl(currentUrl) && URLUtil.isValidUrl(articleUrl)
                && (!currentUri.getHost().equals(articleUri.getHost()) || currentUrl.equals(articleUrl))){
            listener.onArticleNotFound(articleUrl);
        }else if(extIdSuffixActive && (articleUri.getPath().equals(articleUri.getHost()) || articleUri.getPath().equals(articleUri.getHost() + "/"))){
            listener.onArticleNotFound(articleUrl);
        }else {
            this.listenerRef = new WeakReference<>(listener);

            // The local search runs first. The same listener object below is reused for the online
            // search, and its flag records which stage is running.
            final ContentLookupRequest offlineRequest = new ContentLookupRequest(null, articleUrl);
            offlineRequest.setSearchOffline(true);

            VerveApplication.getInstance().getCAPI().contentLookup(offlineRequest, new ContentLookupListener() {

                // False during the local search and set true by doOnlineLookup, so a second
                // failure ends the search instead of starting another online lookup.
                private boolean onlineLookup = false;

                @Override
                public void onContentLookupFinished(ContentLookupResponse contentLookupResponse) {
                    final Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        List<ContentItem> responseItems = contentLookupResponse.getItems();
                        // An empty result goes through onContentLookupFailed, so it also moves on
                        // to the online stage, or ends the search if that stage has already run.
                        if (responseItems.size() > 0) {
                            onArticleFound(responseItems.get(0), onlineLookup);
                        } else {
                            onContentLookupFailed(null);
                        }
                    } else {
                        Logger.logDebug("Content lookup finished - too late!");
                    }
                }

                @Override
                public void onContentLookupFailed(VerveError verveError) {
                    final Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        if (!onlineLookup) {
                            doOnlineLookup();
                        } else {
                            InterAppLinkingInterface listener = getListener();
                            if (listener != null) {
                                listener.onArticleNotFound(articleUrl);
                            }
                        }
                    } else {
                        Logger.logDebug("Content lookup finished - too late!");
                    }
                }

                // Starts the second stage with this same listener, scoped to the root of the menu
                // hierarchy. With the suffix setting on, the URL's last path segment is replaced
                // first.
                private void doOnlineLookup() {

                    onlineLookup = true;
                    String lookupUrl = articleUrl;
                    if (extIdSuffixActive) {
                        lookupUrl = reformatForRaycom(articleUrl);
                    }

                    DisplayBlock rootBlock = VerveApplication.getInstance().getCAPI().getMenuHierarchy();

                    ContentLookupRequest onlineRequest = new ContentLookupRequest(rootBlock, lookupUrl);

                    onlineRequest.setSearchOffline(false);

                    VerveApplication.getInstance().getCAPI().contentLookup(onlineRequest, this);
                }

                // Opens the item alone inside a synthetic display block that reuses the root
                // block's id and takes the item's partner module, with type "contentlookup". The
                // name falls back to "" when the item has no partner module name.
                private void showOnlyOneArticle(ContentItem contentItem) {
                    String itemPartnerModuleName = contentItem.getPartnerModuleName();

                    DisplayBlock rootDisplayBlock = VerveApplication.getInstance().getCAPI().getMenuHierarchy();

                    DisplayBlock newBlock = new DisplayBlock();
                    newBlock.setId(rootDisplayBlock.getId());
                    newBlock.setAdCategoryId(999);
                    newBlock.setName((itemPartnerModuleName != null) ? itemPartnerModuleName : "");
                    newBlock.setPartnerModuleId(contentItem.getPartnerModuleId());
                    newBlock.setParentId(0);
                    newBlock.setType("contentlookup");
                    newBlock.setContentType("");
                    newBlock.setIconStyle("Search.png");
                    newBlock.setDisplayOrder(0);

                    List<ContentItem> shortItemList = new ArrayList<ContentItem>(1);
                    shortItemList.add(contentItem);

                    Intent detailIntent = DetailsActivity.createIntent(newBlock, shortItemList, 0, activityRef.get());
                    startActivityFromLookup(detailIntent);
                }

                // Two items count as the same article when title, external id and plain body all
                // match, where two nulls are equal.
                private boolean matchItem(final ContentItem current, final ContentItem next) {
                    return current != null && next != null &&
                            matchString(current.getTitle(), next.getTitle()) &&
                            matchString(current.getExternalId(), next.getExternalId()) &&
                            matchString(current.getPlainBody(), next.getPlainBody());
                }

                private boolean matchString(final String current, final String next) {
                    // && binds tighter than ||, so this reads as: both non-null and equal, or both
                    // null.
                    return current != null && current.equals(next) || current == null && next == null;
                }

                private void startActivityFromLookup(Intent detailIntent) {
                    // Asks the details screen to open without a transition animation, for both the
                    // single-article path and the list path.
                    detailIntent.putExtra("FragmentActivity.ApplayTransitionAnimation", VerveFragmentActivity.TransitionAnimationStates.ANIMATION_NO_TRANSITION.name());
                    activityRef.get().startActivity(detailIntent);
                }

                // A local hit loads its display block so the article opens among its siblings. An
                // online hit opens alone, and so does a local hit whose block fails to load or
                // returns one item or fewer.
                private void onArticleFound(ContentItem articleContent, boolean onlineLookup) {
                    if (onlineLookup) {
                        showOnlyOneArticle(articleContent);
                    } else {
                        DisplayBlock displayBlock = VerveApplication.getInstance().getCAPI().findBlockById(articleContent.getDisplayBlockId());
                        VerveApplication.getInstance().getCAPI().getContent(new ContentRequest(displayBlock, 21, 0), new ContentListener() {

                            @Override
                            public void onContentRecieved(ContentResponse body) {
                                List<ContentItem> items = body.getItems();
                                int itemsSize = items.size();
                                if (itemsSize > 1) {
                                    // Stays 0 when no item matches, so the details screen then
                                    // opens at the block's first item.
                                    int matchingItemPosition = 0;
                                    for (int i = 0; i < itemsSize; i++) {
                                        ContentItem item = items.get(i);
                                        if (matchItem(articleContent, item)) {
                                            matchingItemPosition = i;
                                            break;
                                        }
                                    }
                                    Intent detailIntent = DetailsActivity.createIntent(displayBlock, items, matchingItemPosition, activityRef.get());
                                    startActivityFromLookup(detailIntent);
                                } else {
                                    showOnlyOneArticle(articleContent);
                                }
                            }

                            @Override
                            public void onContentFailed(VerveError verveError) {
                                showOnlyOneArticle(articleContent);
                            }
                        });
                    }
                }
            });
        }
    }

    private String reformatForRaycom(String originalArticleUrl) {

        if(!TextUtils.isEmpty(originalArticleUrl)) {
            if (originalArticleUrl.endsWith("/"))
                originalArticleUrl = originalArticleUrl.substring(0, originalArticleUrl.length() - 2);

            String[] splitArticleURL = originalArticleUrl.split("/");

            if (splitArticleURL.length > 1) {
                originalArticleUrl = originalArticleUrl.substring(0, originalArticleUrl.length() - splitArticleURL[splitArticleURL.length - 1].length());
                originalArticleUrl += VerveUtils.getExternalIdSuffix();
                return originalArticleUrl;
            }
        }

        return "";
    }
}
