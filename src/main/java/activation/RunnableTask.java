/*
 * Wraps a Runnable as a TimerTask so it can be scheduled on a Timer. run simply delegates to it.
 */
package activation;

import java.util.TimerTask;

public final class RunnableTask extends TimerTask {

    private Runnable task;

    RunnableTask(Runnable r) {
        this.task = r;
    }

    /**
     * Runs the wrapped task.
     */
    public final void run() {
        this.task.run();
    }
}
