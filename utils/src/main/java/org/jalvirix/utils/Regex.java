package org.jalvirix.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The capturing groups of a pattern's matches in a text. Group indexes count from 0 for the first
 * capturing group.
 */
public class Regex {
    private final String  text;
    private final Pattern pattern;

    public Regex(final String text, final String pattern) {
        this.text = text;
        this.pattern = Pattern.compile(pattern);
    }

    /**
     * Capturing group index+1 of the first match, or null if there is no match.
     */
    public String getMatch(final int group) {
        final Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(group + 1) : null;
    }

    /**
     * All capturing groups of the match with the given index, or null if there are fewer matches.
     */
    public String[] getRow(final int matchIndex) {
        final Matcher matcher = pattern.matcher(text);
        for (int i = 0; i <= matchIndex; i++) {
            if (!matcher.find()) {
                return null;
            }
        }
        final String[] ret = new String[matcher.groupCount()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = matcher.group(i + 1);
        }
        return ret;
    }
}
