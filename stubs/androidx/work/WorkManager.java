/*
 * Stand-in for androidx.work's WorkManager: keeps a queue for each unique work name and runs its
 * requests one after another, in the order they came, on the main looper.
 */
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public final class WorkManager {

    private static WorkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, ArrayDeque<OneTimeWorkRequest>> queues = new HashMap<>();

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        // A different application context here makes a fresh, empty manager; androidx.work keeps
        // one instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WorkManager(context.getApplicationContext());
        }
        return instance;
    }

    public void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        ArrayDeque<OneTimeWorkRequest> queue = queues.computeIfAbsent(uniqueWorkName, name -> new ArrayDeque<>());
        queue.add(request);
        if (queue.size() == 1) {
            handler.post(() -> runNext(queue));
        }
    }

    private void runNext(ArrayDeque<OneTimeWorkRequest> queue) {
        try {
            // Work runs on the main thread here; androidx.work uses a background executor.
            queue.peek().newWorker().doWork();
        } catch (ReflectiveOperationException e) {
            Log.e("WorkManager", "Cannot create worker", e);
        }
        queue.poll();
        if (!queue.isEmpty()) {
            handler.post(() -> runNext(queue));
        }
    }
}
