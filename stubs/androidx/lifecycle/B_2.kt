// Stand-in for a live data class of androidx.lifecycle: a plain MutableLiveData.
package androidx.lifecycle

class B_2<T> : MutableLiveData<T>()
