/*
 * A page's side of the ad SDK's inline ad (VerveWebViewInternal, InlineAdHandler): tells the SDK where the inline
 * fragment is (MiddleAdAndroidBridge.onImageSizeKnown, CSS pixels), opens the place to the ad's height once the ad
 * has loaded (at once, or step by step with onAnimationTick) and closes it for the next ad.
 */
var INLINE_AD_HEIGHT = 250;
var INLINE_AD_STEP = 25;
var inlineAdCanShow = false;

function inlineFragment() {
    return document.getElementById('inline_fragment');
}

function bodyOnLoad(track) {
    var fragment = inlineFragment();
    if (fragment) {
        fragment.style.width = '300px';
    }
    if (track) {
        getInlineFragmentOffset();
    }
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
    inlineAdCanShow = true;
    getInlineFragmentOffset();
}

function setMiddleMraidAdLoadedSize(animate, dump) {
    var fragment = inlineFragment();
    if (!fragment || !inlineAdCanShow) {
        return;
    }
    if (!animate) {
        fragment.style.height = INLINE_AD_HEIGHT + 'px';
        MiddleAdAndroidBridge.onExpand();
        getInlineFragmentOffset();
        return;
    }
    var height = 0;
    var timer = setInterval(function () {
        height = Math.min(INLINE_AD_HEIGHT, height + INLINE_AD_STEP);
        fragment.style.height = height + 'px';
        MiddleAdAndroidBridge.onAnimationTick(height, true);
        if (height == INLINE_AD_HEIGHT) {
            clearInterval(timer);
            getInlineFragmentOffset();
        }
    }, 20);
}

function resetForNewAd() {
    var fragment = inlineFragment();
    inlineAdCanShow = false;
    if (fragment) {
        fragment.style.height = '0px';
        MiddleAdAndroidBridge.onAnimationTick(0, false);
    }
}
