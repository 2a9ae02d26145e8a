package com.garrotor.advert;

/**
 * The opaque variant of {@link AdActivity} (interstitial and splash ads); the manifest gives it a non-transparent,
 * fullscreen theme.
 */
public class FullscreenAdActivity extends AdActivity {
}
