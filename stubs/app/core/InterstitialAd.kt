// Stand-in for an ad network's interstitial ad: it is ready at once and only records being shown.
package app.core

class InterstitialAd(val adapter: AppAdapter) : FormatCallback {
    var shownCount = 0

    override fun isReady() = true

    override fun deliver() {
        shownCount++
    }
}
