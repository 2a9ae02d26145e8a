/*
 * The story page's side of the ad in its text (DetailsContentHandler, MiddleAdDetailsHandler): tells the app where
 * the inline fragment is (MiddleAdAndroidBridge.onImageSizeKnown, CSS pixels) and, for a native place, opens it to
 * the size of the ad the app lays over it once that ad has loaded.
 */
function inlineFragment() {
    return document.getElementById('inline_fragment');
}

function bodyOnLoad(isNative) {
    var fragment = inlineFragment();
    if (fragment && isNative) {
        fragment.style.width = '300px';
    }
    getInlineFragmentOffset();
}

function getInlineFragmentOffset() {
    var fragment = inlineFragment();
    if (!fragment || !window.MiddleAdAndroidBridge) {
        return;
    }
    var rect = fragment.getBoundingClientRect();
    var top = Math.round(rect.top + window.pageYOffset);
    var left = Math.round(rect.left + window.pageXOffset);
    MiddleAdAndroidBridge.onImageSizeKnown(JSON.stringify({
        top: top, bottom: top + Math.round(rect.height), left: left, right: left + Math.round(rect.width)
    }));
}

function canShowAd() {
    getInlineFragmentOffset();
}

function setMiddleMraidAdLoadedSize(dump) {
    var fragment = inlineFragment();
    if (fragment) {
        fragment.style.height = '250px';
    }
    getInlineFragmentOffset();
}
