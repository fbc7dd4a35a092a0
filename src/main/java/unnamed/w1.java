package unnamed;

import android.app.Activity;

// A launcher registered on a dc; its result goes to the callback given there.
public final class w1 {
    private final Activity activity;
    private final v1 contract;
    private final int request;

    w1(Activity activity, v1 contract, int request) {
        this.activity = activity;
        this.contract = contract;
        this.request = request;
    }

    public void a(Object input) {
        contract.a(activity, input, request);
    }
}
