package subtitle

import collection.ImmutableList

/**
 * Cues shown from [startTimeUs] until [endTimeUs], which may be the open-ended marker.
 */
class TimedCues(val cueList: ImmutableList, val startTimeUs: Long, val endTimeUs: Long)
