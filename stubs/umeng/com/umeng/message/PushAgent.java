// Stand-in for the Umeng push SDK, which no registry here serves: it only logs the call Grade makes.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
    private final Context context;

    private PushAgent(Context context) {
        this.context = context;
    }

    public static PushAgent getInstance(Context context) {
        return new PushAgent(context);
    }

    /**
     * Only logs, whereas the Umeng push SDK's onAppStart records the app start for its push
     * statistics.
     */
    public void onAppStart() {
        Log.i("PushAgent", "onAppStart " + context.getClass().getSimpleName());
    }
}
