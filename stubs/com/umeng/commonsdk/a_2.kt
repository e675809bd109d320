// Stand-in for a helper of the Umeng common SDK: gives a track output the format a builder describes.
package com.umeng.commonsdk

import common.FormatBuilder
import extractor.TrackOutput

object a_2 {
    fun q(builder: FormatBuilder, output: TrackOutput) {
        output.format(builder.copy())
    }
}
