// Stand-in for android.arch.lifecycle:livedata's MutableLiveData, which no registry serves.
package android.arch.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {
    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
