// Stand-in for AndroidX lifecycle's MutableLiveData: values posted from any thread reach the observers on the main thread.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public class MutableLiveData<T> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Observer<? super T>> observers = new CopyOnWriteArrayList<>();

    public void observeForever(Observer<? super T> observer) {
        observers.addIfAbsent(observer);
    }

    public void removeObserver(Observer<? super T> observer) {
        observers.remove(observer);
    }

    public void postValue(T value) {
        mainHandler.post(() -> {
            for (Observer<? super T> observer : observers) {
                observer.onChanged(value);
            }
        });
    }
}
