/*
 * Builds a Google ad unit path "/account/slug" from a configured slug template, the current
 * block's parent chain and an optional content item. generateAdUnitId checks its inputs, may swap
 * the block for a menu block, and walks parent ids to build a root-first hierarchy. It then
 * expands ###module###, ###catN### and ###cat(start,delim[,end])### in that order. The slug is cut
 * at the first "//", lowercased and rewritten by replaceCharsInName before the account id is
 * prefixed.
 */
package com.garrotor.droid.journalcourier.ads;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.v2.VerveAppConfig;
import com.garrotor.droid.journalcourier.v2.VerveApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleAdUtils {
    public static String generateAdUnitId(String account_id, DisplayBlock block, ContentItem contentItem)
    {
        if (account_id == null || account_id.length() == 0) throw new IllegalArgumentException("Invalid Account ID.");
        if (block == null) throw new IllegalArgumentException("Invalid DisplayBlock.");

        // The template comes from app config, and an empty one throws before anything is logged.
        String template = VerveAppConfig.getString("gad_slug_template","");
        if (template.length() == 0) throw new IllegalArgumentException("Slug template not set.");

        EventLogger eventLogger = VerveApplication.getInstance().getEventLogger();

        eventLogger.logDebugConfig("GoogleAdUtils-generateAdUnitId", "[Google ads] Generating AdUnitID from slug template: " + template);

        String gad_char_replace = VerveAppConfig.getString("gad_char_replace", "");
        // Rules are comma separated, each a regex and its replacement split by one space; the
        // default maps characters outside a-z, 0-9 and slash to underscores, then whitespace runs
        // to hyphens.
        if (gad_char_replace.length() == 0)
            gad_char_replace = "[^a-z0-9/] _, [\\t\\n\\s]+ -";

        // If this is a search or content lookup block, replace it with the actual category
        Map<Integer, DisplayBlock> allBlocks = VerveApplication.getInstance().getCAPI().getMenuBlocks();

        if (contentItem != null &&
                (block.getType().equals("search") || block.getType().equals("contentlookup"))) {

            for (DisplayBlock b : allBlocks.values()) {
                // The first menu block with the item's module id wins; if none matches, the search
                // or lookup block is kept.
                if (b.getPartnerModuleId() == contentItem.getPartnerModuleId()) {
                    block = b;
                    break;
                }
            }
        }

        List<DisplayBlock> hier = new ArrayList<>();
        DisplayBlock curBlock = block;

        // Inserting at index 0 puts the root first, and the walk ends when a parent id has no
        // entry in the menu map; for Sports under News this gives [News, Sports].
        while (curBlock != null)
        {
            hier.add(0, curBlock);
            curBlock = allBlocks.get(curBlock.getParentId());
        }

        int moduleID;
        if (contentItem != null)
            moduleID = contentItem.getPartnerModuleId();
        else
            moduleID = block.getPartnerModuleId();

        // The item's module id takes precedence over the block's, and (?i) makes the placeholder
        // case-insensitive.
        String slug =  template.replaceAll("(?i)###module###", String.valueOf(moduleID));

        Pattern p = Pattern.compile("###cat([0-9]+)###", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(slug);

        StringBuffer stringBuffer = new StringBuffer();
        // Each ###catN### becomes the name at hierarchy index N, with 0 as the root; with [News,
        // Sports], ###cat1### gives "Sports", and an index out of range gives an empty string plus
        // a warning.
        while (m.find())
        {
            if (m.groupCount() == 0)
                throw new IllegalArgumentException("Invalit slug template. Not enough ranges in current match: " + m.group());

            int level;
            try
            {
                level = Integer.parseInt(m.group(1));
            } catch (NumberFormatException e)
            {
                throw new IllegalArgumentException("Invalit slug template. Invalid value in current match: " + m.group());
            }

            String replacement = "";
            if (level >= 0 && level < hier.size())
            {
                replacement = hier.get(level).getName();
            } else
            {
                eventLogger.logWarningConfig("GoogleAdUtils-generateAdUnitId", "[Google ads] Category level exceeds hierarchy size in current match: " + m.group());
            }
            m.appendReplacement(stringBuffer, replacement);
        }
        m.appendTail(stringBuffer);

        slug = stringBuffer.toString();

        // Matches ###cat(start, 'delim', end)###, where the quotes and the end level are optional
        // and the delimiter may not contain quotes or commas.
        p = Pattern.compile("###cat\\(\\s*([0-9]+)\\s*,\\s*['\"]?([^'\",]*)['\"]?\\s*(?:,\\s*([0-9]*)\\s*)?\\)###", Pattern.CASE_INSENSITIVE);
        m = p.matcher(slug);

        stringBuffer = new StringBuffer();
        while (m.find())
        {
            if (m.groupCount() < 2)
                throw new IllegalArgumentException("Invalit slug template. Not enough ranges in current match: " + m.group());

            int endLevel = -1;
            String delimiter = m.group(2);
            int startLevel;
            try
            {
                startLevel = Integer.parseInt(m.group(1));
            } catch (NumberFormatException e)
            {
                throw new IllegalArgumentException("Invalit slug template. Invalid value in current match: " + m.group());
            }

            // An omitted end level makes group 3 null or empty, so parseInt fails and endLevel
            // stays -1, later widened to the last index; ###cat(0,'/')### over [News, Sports]
            // gives "News/Sports", while ###cat(1,'-',1)### gives "Sports".
            if (m.groupCount() >= 3)
            {
                try
                {
                    endLevel = Integer.parseInt(m.group(3));
                } catch (NumberFormatException ignored)
                {
                }
            }

            String replacement = "";
            if (startLevel >= 0 && startLevel < hier.size())
            {
                if (endLevel < 0 || endLevel >= hier.size())
                    endLevel = hier.size() - 1;

                StringBuilder sb = new StringBuilder();

                for (int i = startLevel; i <= endLevel; i++)
                {
                    String category = hier.get(i).getName();
                    sb.append(category);
                    if (i != endLevel)
                        sb.append(delimiter);
                }

                replacement = sb.toString();
            } else
            {
                eventLogger.logWarningConfig("GoogleAdUtils-generateAdUnitId", "[Google ads] Category start level exceeds hierarchy size in current match: " + m.group());

            }
            m.appendReplacement(stringBuffer, replacement);
        }
        m.appendTail(stringBuffer);

        slug = stringBuffer.toString();

        // Truncate anything after "//" if found
        int truncate = slug.indexOf("//");
        // An empty category expansion can leave "//" in the slug, so "a/###cat5###/b" becomes
        // "a//b" and is cut to "a".
        if (truncate >= 0) slug = slug.substring(0, truncate);

        slug = replaceCharsInName(slug, gad_char_replace);
        // For account 1234 and slug "news/sports", this yields "/1234/news/sports".
        String adUnitId = String.format("/%s/%s", account_id, slug);

        eventLogger.logDebugConfig("GoogleAdUtils-generateAdUnitId", "[Google ads] AdUnitID: " + adUnitId);

        return adUnitId;
    }

    /**
     * Rules run in order, each on the previous output, after lowercasing. A rule without exactly
     * one space, or one whose regex or replacement is rejected by replaceAll, raises
     * IllegalArgumentException quoting the whole rule string.
     */
    private static String replaceCharsInName(String name, String charReplaceRules) {
        String ret = name.toLowerCase();
        String[] rules_array = charReplaceRules.split("\\s*,\\s*");

        for (String rule : rules_array)
        {
            String [] separ = rule.split(" ");
            if (separ.length != 2) throw new IllegalArgumentException("Invalid character replace rule: " + charReplaceRules);
            try
            {
                ret = ret.replaceAll(separ[0], separ[1]);
            } catch (Exception e)
            {
                throw new IllegalArgumentException("Invalid character replace rule: " + charReplaceRules);
            }
        }

        return ret;
    }
}
