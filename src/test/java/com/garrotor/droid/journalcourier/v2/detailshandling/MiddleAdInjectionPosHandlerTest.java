package com.garrotor.droid.journalcourier.v2.detailshandling;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Where the middle ad of a story goes: the position in the story's body HTML for the inline fragment's percentage. */
public class MiddleAdInjectionPosHandlerTest {

    @Test
    public void aPositionNearTheEndOfABodyWithoutClosingParagraphTagsLiesInTheBody() {
        StringBuilder body = new StringBuilder("<p>");
        while (body.length() < 300) {
            body.append("The bridge reopens today. ");
        }

        int position = new MiddleAdInjectionPosHandler(body.toString()).getInjectionPositionForPercentage(90);
        assertTrue(String.valueOf(position), position > body.length() / 2 && position <= body.length());
    }
}
