package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// The base activity: back callbacks, and launchers whose results come back to their callbacks.
public class dc extends Activity {
    private final BackDispatcher back = new BackDispatcher();

    // A launcher's request code is its place here.
    private final List<Function1<Object, Unit>> results = new ArrayList<>();

    public final BackDispatcher getOnBackPressedDispatcher() {
        return back;
    }

    public final w1 registerForActivityResult(v1 contract, Function1<Object, Unit> callback) {
        results.add(callback);
        return new w1(this, contract, results.size() - 1);
    }

    @Override
    public void onBackPressed() {
        if (!back.run()) super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int request, int code, Intent data) {
        results.get(request).invoke(new s1(code, data));
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] granted) {
        results.get(request).invoke(granted.length > 0
                && granted[0] == PackageManager.PERMISSION_GRANTED);
    }

    public static final class BackDispatcher {
        private final List<hw> callbacks = new ArrayList<>();

        public void a(dc owner, hw callback) {
            callbacks.add(callback);
        }

        // Runs the newest enabled callback; false when there is none.
        boolean run() {
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                if (callbacks.get(i).enabled) {
                    callbacks.get(i).a();
                    return true;
                }
            }
            return false;
        }
    }
}
