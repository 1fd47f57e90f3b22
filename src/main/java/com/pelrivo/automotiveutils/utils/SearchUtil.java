package com.pelrivo.automotiveutils.utils;

import com.pelrivo.automotiveutils.models.ChannelModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Util class to provide search feature.
 */
public class SearchUtil {

    /**
     * Matches possible Channelmodel entry from query via several factors (entrypoint, levenshtein distance, etc..).
     *
     * @param items Channels to be filtered.
     * @param query Query to be matched or translated.
     * @return Returns possible channel from query.
     */
    public static ChannelModel getChannelFromQuery(final List<ChannelModel> items, final String query) {
        if (items == null || items.size() <= 0) return null;

        // An empty query resolves only when exactly one channel exists.
        if (StringUtils.isBlank(query)) {
            if (items.size() == 1) {
                return items.get(0);
            } else {
                return null;
            }
        }

        String normalizedQuery = query.trim().toLowerCase();

        List<Integer> finalScores = new ArrayList<>();

        //use a very simple score
        for (ChannelModel channel : items) {
            int score = 0;

            // Every channel must have a non-null name.
            String channelName = channel.name.trim().toLowerCase();
            String channelShortDesc = channel.shortDesc != null ? channel.shortDesc.trim().toLowerCase() : "";

            //strictly check if the channelname starts or ends with any query word
            if (StringUtils.startsWithAny(channelName, normalizedQuery.split("\\s+"))) {
                score++;
            }

            if (StringUtils.endsWithAny(channelName, normalizedQuery.split("\\s+"))) {
                score++;
            }

            //with a single channel, also check the shortdesc
            if (items.size() == 1 && StringUtils.startsWithAny(channelShortDesc, normalizedQuery.split("\\s+"))) {
                score++;
            }

            if (items.size() == 1 && StringUtils.endsWithAny(channelShortDesc, normalizedQuery.split("\\s+"))) {
                score++;
            }

            String[] queryArray = normalizedQuery.split("\\s+");

            if (queryArray.length > 0) {
                for (String part : normalizedQuery.split("\\s+")) {
                    String container, toBeContained;
                    // The shorter string becomes the container; on equal length, the query word
                    // does. Example: query "rock" and channel "rock fm" give 1×4 matches plus 7−3
                    // edit-distance credit, which is 8. Adding the starts-with point makes 9.
                    if (channelName.length() < part.length()) {
                        container = channelName;
                        toBeContained = part;
                    } else {
                        container = part;
                        toBeContained = channelName;
                    }
                    score = score + (StringUtils.countMatches(toBeContained, container) * container.length());
                    // The Levenshtein distance never exceeds the longer length, so this term is
                    // never negative.
                    score = score + ((toBeContained.length()) - StringUtils.getLevenshteinDistance(toBeContained, container));
                }
            }

            finalScores.add(score);
        }

        int maxScore = Collections.max(finalScores);

        // A best score of zero means no channel matched.
        if (maxScore <= 0) {
            return null;
        } else {
            // On ties, the first channel with the top score wins.
            int indexOfMax = finalScores.indexOf(maxScore);

            if (indexOfMax < 0) {
                return null;
            } else {
                return items.get(indexOfMax);
            }
        }
    }
}
