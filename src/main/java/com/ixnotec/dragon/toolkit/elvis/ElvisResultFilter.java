package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.recognizer.ResultFilter;

/** Turns a recognition result into a filtered one, or null when no choice is left. */
public interface ElvisResultFilter extends ResultFilter
{
    ElvisResult applyFilter(ElvisResult result);
}
