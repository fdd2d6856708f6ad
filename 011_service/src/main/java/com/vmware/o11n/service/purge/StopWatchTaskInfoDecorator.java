/*
 * Times and counts one step of a purge run and links such steps into a tree. start() marks the
 * wall-clock time, stop() writes the elapsed milliseconds into the wrapped CompositeStatistics,
 * and incProcessedItemsCount forwards item counts to it. addChildTask hangs another decorator
 * under this one, and prettyPrint walks the resulting tree depth first from this node. The
 * IStatistics getters read straight through to the wrapped statistics.
 */
package com.vmware.o11n.service.purge;

import java.util.List;

/**
 * Times a purge task: the time between start() and stop() becomes the task's time.
 */
public class StopWatchTaskInfoDecorator implements IStatistics {
    private final CompositeStatistics statistics;
    /**
     * -1 marks the watch as stopped; stop() puts it back to -1, so a second stop() keeps the time
     * already recorded.
     */
    private long startTime = -1;

    public StopWatchTaskInfoDecorator(CompositeStatistics statistics) {
        this.statistics = statistics;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Without a prior start() the time stays unchanged.
     */
    public void stop() {
        if (startTime >= 0) {
            // The time is set, not added: started at 1000 and stopped at 1450 records 450 ms, and
            // a later start/stop pair replaces it rather than summing.
            statistics.setTimeInMilis(System.currentTimeMillis() - startTime);
            startTime = -1;
        }
    }

    public void addChildTask(StopWatchTaskInfoDecorator child) {
        child.statistics.setParent(this);
        statistics.addChild(child);
    }

    public void incProcessedItemsCount(int count) {
        statistics.incProcessedItemsCount(count);
    }

    /**
     * One line per task, indented by depth: "name: time ms, items".
     */
    public String prettyPrint() {
        StringBuilder sb = new StringBuilder();
        print(this, 0, sb);
        return sb.toString();
    }

    private static void print(IStatistics task, int depth, StringBuilder sb) {
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(task.getName()).append(": ").append(task.getTimeInMilis()).append(" ms, ")
                .append(task.getProcessedItemsCount()).append(" items\n");
        if (task instanceof StopWatchTaskInfoDecorator) {
            for (IStatistics child : ((StopWatchTaskInfoDecorator) task).statistics.getChildren()) {
                print(child, depth + 1, sb);
            }
        }
    }

    @Override
    public String getName() {
        return statistics.getName();
    }

    @Override
    public List<String> getQualifiedName() {
        return statistics.getQualifiedName();
    }

    @Override
    public long getTimeInMilis() {
        return statistics.getTimeInMilis();
    }

    @Override
    public int getProcessedItemsCount() {
        return statistics.getProcessedItemsCount();
    }

    @Override
    public IStatistics getChildTask(String name) {
        return statistics.getChildTask(name);
    }
}
