// Stand-in for androidx.media's audio attributes wrapper: it only keeps the attributes it is given.
package androidx.media

import android.media.AudioAttributes

interface AudioAttributesImpl

class AudioAttributesImplApi21(val audioAttributes: AudioAttributes) : AudioAttributesImpl
