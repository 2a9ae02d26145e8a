package com.garrotor.advert.internal;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Given a body content, find a position (as an int, the number of characters from the beginning of the body)
 * where an ad can be injected into this content.
 */
public class InlineAdInjectionPosHandler {

    /**
     * Bodies shorter than this get -1 from getInjectionPositionForPercentage.
     */
    private final static int MIN_BODY_LENGTH = 250;

    private static class Range {
        public final int start, end, length;
        public Range(int rangeStart, int rangeEnd) {
            this.start = rangeStart;
            this.end = rangeEnd;
            this.length = (rangeEnd - rangeStart);
        }
    }

    private final String body;
    public InlineAdInjectionPosHandler(String body) {
        this.body = body;
    }

    /**
     * Returns a character range of maxPercentSpread percent, centred on percentage and clamped to
     * the body. For example, a 1000-char body with 50 and 20 gives 400-600. A spread of 0 gives an
     * empty range at the percentage point.
     */
    private Range rangeForPercentage(int percentage, int maxPercentSpread) {        
        int maxPercentage = 100, minPercentage = 0;
        
        int percentSpread = Math.min(maxPercentage, Math.max(minPercentage, maxPercentSpread));

        // Attempt to center the range selected on the desired position
        int startPercentage = Math.min(maxPercentage, Math.max(minPercentage, percentage - percentSpread / 2));

        int bodyLength = body.length();

        // Make sure to limit max length correctly
        int startPosition = Math.min((int)((float)startPercentage * bodyLength / 100.f), bodyLength);
        int spread = Math.min(bodyLength, (int)((float)percentSpread * bodyLength / 100.f));
        int endPosition = Math.min(spread + startPosition, bodyLength);

        return new Range(startPosition, endPosition);
    }

    /**
     * Given a possible index (an offset for injection at that MIGHT not be valid), revise as needed to put the inline ad at a "safe" place
     * 
     * For each of the checked tags, if the position lies inside such an element, it is moved past the element's closing tag.
     * @param body contains the html body in which ads are being injected
     * @param start an initially estimated value for the start of the injection
     * @return a "safe" value for injection, in which the start is NOT malformed
     */
    private int revisePosition(String body, int start) {
        // -1 means no position was computed and is passed through unchanged.
        int revisedStart = start;
        if (revisedStart == -1)
            return revisedStart;

        String openStr = "<a", closeStr = "</a>";
        List<String> tagsInfo = Arrays.asList(openStr, closeStr, 
            "<blockquote", "</blockquote>",
            "<script", "</script>",
            "<video", "</video>",
            "<p", "</p>",
            "<script", "</script>",
            "<div", "</div>");
        
        // Pairs are read as open/close at even/odd indices. Each pair is checked from the already
        // revised position, so a later pair can push it further.
        for(int i = 0; i < tagsInfo.size(); i+=2) {
            String tagOpen = tagsInfo.get(i), tagClose = tagsInfo.get(i+1);
            // check if inside the tag
            int foundStartIdx = body.indexOf(tagOpen, revisedStart);
            int foundEndIdx = body.indexOf(tagClose, revisedStart);
            // A closing tag found before the next opening tag means the position is inside that
            // element, so it moves just past the close.
            if(foundEndIdx != -1 && (foundEndIdx < foundStartIdx || foundStartIdx == -1)) {
                // if an ending index was found and is valid, mark it
                revisedStart = foundEndIdx + tagClose.length();
            }           

        }
        
        return revisedStart;
    }
    
    /**
     * Get the position of where to ad an inline ad
     * @param percentage the preferred position, in percent (0-100) of the body
     * @return the location of where the ad is to be injected, or -1 if the body is too short
     */
    public int getInjectionPositionForPercentage(int percentage) {
        int position = -1;

        if (body.length() < MIN_BODY_LENGTH)
            return position;

        position = computeInjectionPosition(percentage);

        // move the position out of any enclosing tag
        position = revisePosition(body, position);
        
        return position;
    }

    private int computeInjectionPosition(int percentage) {
        int length = body.length();
        
        // Below 5% the ad goes at the very start of the body.
        if (length < 10 || percentage < 5)
            return 0;

        // beyond 95% the ad goes at the end of the body
        if (percentage > 95)
            return length;
                
        int maxDelta = 50;
        int deltaIncrement = 10;

        // Look for end of paragraph close to percentage
        String paragraphCloseRegex = "<[/]p>";
        // Windows widen from 10% to 50%. The first window with a match wins, and findPattern takes
        // the first match in it, not the one nearest the centre.
        for (int delta = deltaIncrement; delta <= maxDelta; delta += deltaIncrement) {
            Range range = this.rangeForPercentage(percentage, delta);
            Range targetRange = this.findPattern(range, paragraphCloseRegex);
            if (targetRange != null) {
                return targetRange.start + targetRange.length;
            }
        }
       
        // Look for nearest paragraph
        String paragraphOpenRegex = "<p";
        for (int delta = deltaIncrement; delta <= maxDelta; delta += deltaIncrement) {
            Range range = this.rangeForPercentage(percentage, delta);
            Range targetRange = this.findPattern(range, paragraphOpenRegex);
            
            if (targetRange != null) {
                return targetRange.start;
            }
        }

        // look to find table in entire doc, see if it's close to user requested starting location, 
        // use this for insertion    
        int startPos = 0;
        
        int endPos = length;
        
        // Greedy and without DOTALL, so it matches from the first <table to the last </table> on a
        // single line.
        String tablePattern = "<table.*<[/]table>";
        Range tableRange = new Range(startPos, endPos);
        Range rangeFound = this.findPattern(tableRange, tablePattern);
        
        if (rangeFound != null) {
            // Compare distance from <table> start and from </table> end to preferred location,
            // use <table> end if <table> start is farther from percent starting location
            int percentStartDist = rangeForPercentage(percentage,0).start;
            int tableStartDist = Math.abs(percentStartDist - rangeFound.start);
            int tableEndDist = Math.abs(percentStartDist - rangeFound.end);
            
            // On a tie the position after the table is used.
            return tableStartDist >= tableEndDist ? rangeFound.end : rangeFound.start;                
        }

        // Look for nearest <br> to starting location
        String brRegex = "<br\\s*[/]?>";

        for (int delta = deltaIncrement; delta <= maxDelta; delta += deltaIncrement) {
            Range range = this.rangeForPercentage(percentage, delta);
            Range targetRange = this.findPattern(range, brRegex);
            
            if (targetRange != null) {
                return targetRange.start + targetRange.length;            
            }
        }

        // look for nearest space to starting location
        String spaceRegex = " ";

        for (int delta = deltaIncrement; delta <= maxDelta; delta += deltaIncrement) {
            Range range = this.rangeForPercentage(percentage, delta);
            Range targetRange = this.findPattern(range, spaceRegex);
            
            if (targetRange != null) {
                return targetRange.start + targetRange.length;            
            }
        }
       
        // nothing found (use base percentage location)
        Range targetRange = this.rangeForPercentage(percentage, 0);            
        return targetRange != null ? targetRange.start : body.length();         
    }
    
    // Find the first match of the pattern within the given range
    private Range findPattern(Range range, String pattern) {
         // Case-insensitive, so <P> and </P> match too.
         Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(body);
         
         Range foundRange = null;
         
         // The region end is exclusive, so a match must end at or before range.end.
         matcher = matcher.region(range.start, range.end);
            
           if (matcher.find()) {
               foundRange = new Range(matcher.start(), matcher.end());
           }
        
        return foundRange;        
    }
}
