/*
 * Node of a tree of purge statistics that only code in this package can build, since the setters
 * are package-private. addChild does not set the child's parent, so callers must also call
 * setParent on the child for qualified names to come out right. getQualifiedName walks up the
 * parent chain, and getProcessedItemsCount adds up the whole subtree recursively.
 */
package com.vmware.o11n.service.purge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Statistics of a named task with child tasks. The item count is the task's own count plus its
 * children's; the time is the task's own.
 */
public class CompositeStatistics implements IStatistics {
    private final String name;
    private IStatistics parent;
    private final List<IStatistics> children = new ArrayList<IStatistics>();
    private long timeInMilis;
    private int processedItemsCount;

    public CompositeStatistics(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getQualifiedName() {
        // A new list is built on each call, so callers may change it. For example, parent "purge"
        // and this node "logs" give ["purge", "logs"].
        List<String> names = parent == null ? new ArrayList<String>() : new ArrayList<String>(parent.getQualifiedName());
        names.add(name);
        return names;
    }

    void setParent(IStatistics parent) {
        this.parent = parent;
    }

    /**
     * Does not link back; the child needs its own setParent call.
     */
    void addChild(IStatistics child) {
        children.add(child);
    }

    List<IStatistics> getChildren() {
        // A read-only view; children added later still appear in it.
        return Collections.unmodifiableList(children);
    }

    void setTimeInMilis(long timeInMilis) {
        this.timeInMilis = timeInMilis;
    }

    void incProcessedItemsCount(int count) {
        processedItemsCount += count;
    }

    @Override
    public long getTimeInMilis() {
        return timeInMilis;
    }

    @Override
    public int getProcessedItemsCount() {
        // Sums recursively. For example, an own count of 3 plus children with 2 and 5 gives 10.
        // Time is not summed.
        int count = processedItemsCount;
        for (IStatistics child : children) {
            count += child.getProcessedItemsCount();
        }
        return count;
    }

    @Override
    public IStatistics getChildTask(String childName) {
        for (IStatistics child : children) {
            // Only direct children are searched, and the first one with the name wins.
            if (child.getName().equals(childName)) {
                return child;
            }
        }
        return null;
    }
}
