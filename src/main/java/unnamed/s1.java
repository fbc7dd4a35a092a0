package unnamed;

import android.content.Intent;

// An activity result: its code and data.
public final class s1 {
    public final int d;
    public final Intent e;

    public s1(int code, Intent data) {
        this.d = code;
        this.e = data;
    }
}
