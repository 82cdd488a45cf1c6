/*
 * Orders tasks so later-declared TaskPriority constants come first and, within one priority, older
 * tasks come first by their System.nanoTime creation stamp.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import com.pf.common.network.NetworkTaskManager;

public abstract class PrioritizedTask implements Comparable<PrioritizedTask>
{
    private final NetworkTaskManager.TaskPriority priority;
    private final long createdNanos;

    PrioritizedTask(NetworkTaskManager.TaskPriority priority)
    {
        this.priority = priority;
        createdNanos = System.nanoTime();
    }

    public int compareTo(PrioritizedTask other)
    {
        if (priority == other.priority)
        {
            // Same priority: the earlier created task sorts first.
            if (createdNanos == other.createdNanos)
            {
                return 0;
            }
            return createdNanos > other.createdNanos ? 1 : -1;
        }
        // Reverses the enum order, so a priority declared later sorts ahead of one declared
        // earlier.
        return other.priority.compareTo(priority);
    }
}
