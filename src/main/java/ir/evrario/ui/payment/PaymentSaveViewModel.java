/*
 * Tracks one payment save through IDLE, SAVING, SAVED and FAILED so a second save can't start
 * during a save or after success. It also keeps the string resource of the last failure.
 */
package ir.evrario.ui.payment;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class PaymentSaveViewModel extends ViewModel {
    enum State { IDLE, SAVING, SAVED, FAILED }
    final MutableLiveData<State> state = new MutableLiveData<>(State.IDLE);
    private int errorResource;
    boolean begin() { synchronized (this) {
        State current = state.getValue();
        // A FAILED or IDLE state lets a retry begin. begin uses setValue, so it must run on the
        // main thread, while saved and failed post and may run on any thread.
        if (current == State.SAVING || current == State.SAVED) return false;
        errorResource = 0; state.setValue(State.SAVING); return true;
    } }
    void saved() { state.postValue(State.SAVED); }
    synchronized void failed(int resource) { errorResource = resource; state.postValue(State.FAILED); }
    synchronized int getErrorResource() { return errorResource; }
}
