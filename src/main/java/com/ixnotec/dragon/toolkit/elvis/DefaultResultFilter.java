package com.ixnotec.dragon.toolkit.elvis;

import java.util.ArrayList;
import java.util.List;

/** A recognition result filter which removes any choice that has the same constraint and the same words as an earlier choice. */
public class DefaultResultFilter implements ElvisResultFilter
{

    /**
     * Returns null when there are no choices. Otherwise the top choice is always kept and later
     * duplicates are dropped, so the surviving choices keep their original ranking.
     */
    public ElvisResult applyFilter(ElvisResult result)
    {
        if (result.getChoiceCount() <= 0)
            return null;

        ElvisNbestList list = result.getChoiceList();
        ArrayList<ElvisNbestList.Entry> resultList = new ArrayList<ElvisNbestList.Entry>(list.size());

        resultList.add(list.get(0)); // always keep the top choice
        for (int i = 1; i < list.size(); i++)
        {
            ElvisNbestList.Entry newChoice = list.get(i);
            // Each candidate is compared with every choice kept so far, so the earliest occurrence
            // of a duplicate wins.
            for (int j = 0; j < resultList.size(); j++)
            {
                if (isSameChoice(resultList.get(j), newChoice))
                {
                    newChoice = null; // this indicates a choice in the resulting list was found to be the same as the original new choice
                    break;
                }
            }
            if (newChoice != null) // this indicates a new choice was found to not have duplicates
                resultList.add(newChoice);
        }

        ElvisNbestList filteredList = new ElvisNbestList(resultList);

        if(filteredList.size() > 0)
        {
            // Only the choice list changes; confidence, wakeup timestamps, wakeup status and misc
            // logging are copied from the input result.
            return new ElvisResult(filteredList, result.getGateConfidence(), result.getWakeupStartTimestamp(), result.getWakeupEndTimestamp(), result.getWakeupCommandStartTimestamp(), result.getWakeupCommandEndTimestamp(), result.getWakeupStatus(), result.getMiscLogging());
        }
        else
        {
            return null;
        }
    }

    /**
     * Two choices match when their constraints are equal, with null matching only null, and their
     * word lists have the same length and equal words in the same order.
     */
    private static boolean isSameChoice(ElvisNbestList.Entry one, ElvisNbestList.Entry two)
    {
        String oneConstraint = one.getConstraint();
        String twoConstraint = two.getConstraint();
        
        if (oneConstraint == null && twoConstraint != null
                || oneConstraint != null && twoConstraint == null
                || oneConstraint != null && twoConstraint != null && !twoConstraint.equals(oneConstraint))
            return false;

        List<ElvisNbestList.Entry.Word> oneWords = one.getWords();
        List<ElvisNbestList.Entry.Word> twoWords = two.getWords();

        int len = oneWords.size();
        if (len == twoWords.size())
        {
            for (int i = 0; i < len; i++)
            {
                if (!(oneWords.get(i).equals(twoWords.get(i))))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
