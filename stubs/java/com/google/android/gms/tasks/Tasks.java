// Stand-in for Google Play services tasks (not served): waits for a task's result.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {}

    /**
     * Never blocks, unlike Play services, which waits for completion.
     */
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        if (!task.isSuccessful()) throw new ExecutionException(new Exception("Task failed"));
        return task.getResult();
    }
}
