package com.garrotor.droid.journalcourier.v2.flexibleui;

import com.garrotor.capi.DisplayBlock;

/**
 * Adapter that provides layout specs to {@link PatternViewsHandler}.
 */
public interface PatternViewsHandlerAdapter {

    /**
     * Provides layout specs for display block.
     *
     * @param block the display block
     * @return layout spec for block
     */
    LayoutSpecs getLayoutSpecs(DisplayBlock block);

    /**
     * Provides the default layout specs.
     *
     * @return default layout
     */
    LayoutSpecs getDefaultLayoutSpecs();

}
