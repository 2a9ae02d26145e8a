package com.garrotor.droid.journalcourier.v2.detailshandling;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Behaviour:
 * - 1. Uses percent as default.
 * - 2. Jumps behind the closing tag if the position lies inside an a, blockquote or script tag (-> tag always fully included)
 * - 3. Does not inject in text blocks that are fewer than BODY_LENGTH_LIMIT characters.
 * Preferences (in this order):
 * 1. place below </p> tags. Widens the search window from 10% to 50% and returns the first position found.
 * 2. place before <p> tags. Widens the search window from 10% to 50% and returns the first position found.
 * 3. place before or after a table, whichever is closer to the percentage position
 * 4. plcae below <br tags
 * 5. place behind first space close to percentage position
 * 6. place at percentage position
 */
public class MiddleAdInjectionPosHandler {

    /**
     * Bodies shorter than this get -1 and no ad.
     */
    private static final int BODY_LENGTH_LIMIT = 250;
    private String body;

    public MiddleAdInjectionPosHandler(String body) {
        this.body = body;
    }

    /**
     * Will return the injection position towards a % of the body position
     *
     * @param percentKey the preferred position as a percentage of the body length
     * @return the injection position as an interger until the html, or -1 for too short bodies
     */
    public int getInjectionPositionForPercentage(int percentKey) {
        int injectionPosition = -1;

        int shortestTextBlockLength = BODY_LENGTH_LIMIT;
        if (body.length() >= shortestTextBlockLength) {
            int suggestedInjectionPosition = getInjectionPositionForPercentageInternal(percentKey);
            // Adjustments run in order a, blockquote, script. Each starts from the position left
            // by the previous one.
            suggestedInjectionPosition = getSpecificTagPosition("<a", "</a>", suggestedInjectionPosition);
            suggestedInjectionPosition = getSpecificTagPosition("<blockquote", "</blockquote>", suggestedInjectionPosition);
            suggestedInjectionPosition = getSpecificTagPosition("<script", "</script>", suggestedInjectionPosition);
            injectionPosition = suggestedInjectionPosition;
        }
        return injectionPosition;
    }

    private int getInjectionPositionForPercentageInternal(int percentKey) {
        int injectionPosition = 0;
        int bodyLength = body.length();
        // percentKey 5 to 95 runs the search. Above 95 the ad goes at the end. Below 5, or with
        // fewer than 10 characters, the result is 0.
        if (bodyLength >= 10 && percentKey >= 5 && percentKey <= 95) {
            StringRange searchRange;
            StringRange stringRange;
            int range;

            // The window widens from 10 to 50 percent, centred on percentKey. Example: body 1000,
            // percent 50, range 10 gives 450 to 550; range 50 gives 250 to 750.
            for (range = 10; range <= 50; range += 10) {
                //1. search for </p>
                searchRange = rangeForPercentage(percentKey, range);
                // "<[/]p>" matches only "</p>", and the ad goes right after it.
                stringRange = getRangeOfString(searchRange, "<[/]p>");
                if (stringRange != null) {
                    injectionPosition = stringRange.location + stringRange.length;
                    return injectionPosition;
                }
            }

            for (range = 10; range <= 50; range += 10) {
                //2. search for <p
                searchRange = rangeForPercentage(percentKey, range);
                stringRange = getRangeOfString(searchRange, "<p");
                if (stringRange != null) {
                    injectionPosition = stringRange.location;
                    return injectionPosition;
                }
            }

            //3. search first table</table
            searchRange = new StringRange(0, bodyLength);
            // The greedy match spans from the first <table to the last </table>. Without DOTALL,
            // tags on different lines do not match.
            stringRange = getRangeOfString(searchRange, "<table.*<[/]table>");
            if (stringRange != null) {
                int tableLocationAtPercentage = rangeForPercentage(percentKey, 0).location;

                int tablePositionBeforeTable = stringRange.location;
                int tablePositionAfterTable = stringRange.end;

                int distanceBeforeTable = Math.abs(tableLocationAtPercentage - tablePositionBeforeTable);
                int distanceAfterTable = Math.abs(tableLocationAtPercentage - tablePositionAfterTable);

                // The distances are measured to the exact percentage point. Ties go after the
                // table.
                injectionPosition = distanceBeforeTable < distanceAfterTable ? tablePositionBeforeTable : tablePositionAfterTable;
                return injectionPosition;
            }

            for (range = 10; range <= 50; range += 10) {
                //4. search for <br tags
                searchRange = rangeForPercentage(percentKey, range);
                stringRange = getRangeOfString(searchRange, "<br\\s*[/]?>");
                if (stringRange != null) {
                    injectionPosition = stringRange.location + stringRange.length;
                    return injectionPosition;
                }
            }

            for (range = 10; range <= 50; range += 10) {
                //5. search the first space
                searchRange = rangeForPercentage(percentKey, range);
                stringRange = getRangeOfString(searchRange, " ");
                if (stringRange != null) {
                    injectionPosition = stringRange.location + stringRange.length;
                    return injectionPosition;
                }
            }

            //6. return exact percentage position
            stringRange = rangeForPercentage(percentKey, 0);
            if (stringRange != null) {
                injectionPosition = stringRange.location;
                return injectionPosition;
            }


            //other somesthing went wrong -> we are going to inject at the end of the text block
            injectionPosition = body.length();
        } else if (bodyLength >= 10 && percentKey >= 5) {
            // above 95% the injection goes to the end of the text block
            injectionPosition = bodyLength;
        }
        return injectionPosition;
    }

    private int getSpecificTagPosition(String insideBodyStartTag, String insideBodyEndTag, int suggestedInjectionPosition) {
        // #2 Jump to end of tag if the suggested position lies inside a tag.

        if (suggestedInjectionPosition != -1) {
            // check for tags that surround the suggested position
            int beforeBodyTagPosition = body.indexOf(insideBodyStartTag, suggestedInjectionPosition);
            // The position is inside a tag when the next closing tag comes before the next opening
            // one, or when no opening tag follows. In that case it jumps past the closing tag.
            int afterBodyTagPosition = body.indexOf(insideBodyEndTag, suggestedInjectionPosition);

            if (afterBodyTagPosition != -1 && ((afterBodyTagPosition < beforeBodyTagPosition) || (beforeBodyTagPosition == -1))) {
                //the suggested position lies inside tag [1]
                suggestedInjectionPosition = afterBodyTagPosition + insideBodyEndTag.length();
            }
        }

        return suggestedInjectionPosition;
    }

    private StringRange rangeForPercentage(int percentKey, int generousRange) {
        generousRange = Math.min(100, Math.max(0, generousRange));
        // percentKey is shifted left by half the window so the window is centred. Truncation to
        // int rounds locations down.
        percentKey = Math.min(100, Math.max(0, percentKey - generousRange / 2));

        int length = body.length();

        int location = (int) ((float) length * (float) percentKey / 100.f);
        int searchLength = (int) ((float) length * (float) generousRange / 100.f);

        location = Math.min(location, length);
        // Clips the window at the body end.
        searchLength = Math.min(length - location, searchLength);
        return new StringRange(location, location + searchLength);
    }

    private StringRange getRangeOfString(StringRange searchRange, String searchOperation) {
        StringRange resultRange = null;

        Pattern pattern = Pattern.compile(searchOperation, Pattern.CASE_INSENSITIVE);
        Matcher tmpMatcher = pattern.matcher(body);

        // The region bounds the match, so a tag crossing the window edge is not found.
        tmpMatcher = tmpMatcher.region(searchRange.location, searchRange.end);

        boolean found = tmpMatcher.find();

        if (found) {
            resultRange = new StringRange(tmpMatcher.start(), tmpMatcher.end());
        }

        return resultRange;
    }

    private static class StringRange {

        public int location;

        public int length;

        private int end;

        /**
         * end is exclusive, and length is derived from it.
         */
        public StringRange(int location, int end) {
            this.location = location;
            this.end = end;
            this.length = end - location;
        }

    }

}
