package app.range;

import fuel.calc.IntervalSample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class implements the logic of creating and querying the Segment Tree. The
 * implementation takes as input list of IntervalSample objects and splits them
 * into non overlapping intervals according to their start and end times. It then creates
 * the Segment Tree and for each interval which can be found it selects its maximum sensor
 * values.
 */
public final class SegmentTree {

    private List<IntervalSample.IntervalSampleBuilder> nodes;
    private IntervalSample[] ranges;

    /**
     * The startRangeTime and endRangeTime arguments are not passed on; the split window is always
     * 0 to Long.MAX_VALUE, so every range whose bounds fall in that window contributes split
     * points.
     */
    public SegmentTree(IntervalSample[] ranges, long startRangeTime, long endRangeTime) {
        this.ranges = ranges;
        splitRanges(ranges, 0, Long.MAX_VALUE);
    }

    /**
     * Builds a balanced tree over the split intervals, in time order, with all leaves on the
     * bottom two levels. Example: 5 intervals give maxNodeCount 8 and height 3. The first 2
     * intervals become bottom-level leaves and are paired. The other 3 sit one level up, and two
     * merge rounds then reach the root.
     */
    private IntervalNode buildTree(int nodesCount) {
        if (nodesCount == 1) {
            IntervalSample.IntervalSampleBuilder node = nodes.get(0);
            return new IntervalNode(node.getStartTime(), node.getEndTime(), null, null, 0);
        }
        int maxNodeCount = 1;
        int treeHeight = 0;
        while (maxNodeCount < nodesCount) {
            maxNodeCount <<= 1;
            treeHeight++;
        }
        // This local array shadows the builder list, so this.nodes is used for the builders. Slots
        // are reused in place, and each level is written over the one below it.
        IntervalNode[] nodes = new IntervalNode[maxNodeCount];
        // For nodesCount of 2 or more, this is always even, so the pairing below never leaves a
        // leaf unpaired.
        int nodesLeftOnLastLevel = 2 * nodesCount - maxNodeCount;
        for (int i = 0; i < nodesLeftOnLastLevel; i++) {
            IntervalSample.IntervalSampleBuilder builder = this.nodes.get(i);
            nodes[i] = new IntervalNode(builder.getStartTime(), builder.getEndTime(), null, null, i);
        }
        for (int i = 0; i < nodesLeftOnLastLevel / 2; i++) {
            IntervalNode lNode = nodes[i * 2];
            IntervalNode rNode = nodes[i * 2 + 1];
            nodes[i] = new IntervalNode(lNode.start, rNode.end, lNode, rNode, -1);
        }

        // After this step exactly maxNodeCount / 2 nodes sit at the front of the array, still in
        // time order, which is what the level-by-level merge assumes.
        int newNodePos = nodesLeftOnLastLevel / 2;
        for (int i = nodesLeftOnLastLevel; i < nodesCount; i++, newNodePos++) {
            IntervalSample.IntervalSampleBuilder node = this.nodes.get(i);
            nodes[newNodePos] = new IntervalNode(node.getStartTime(), node.getEndTime(), null, null, i);
        }
        // merge pairs level by level until the root is at position 0
        int nodesOnLevelCount = maxNodeCount / 4;
        for (int treeNonLeafHeight = treeHeight - 2; treeNonLeafHeight >= 0; treeNonLeafHeight--) {
            for (int i = 0; i < nodesOnLevelCount; i++) {
                IntervalNode lNode = nodes[i * 2];
                IntervalNode rNode = nodes[i * 2 + 1];
                nodes[i] = new IntervalNode(lNode.start, rNode.end, lNode, rNode, -1);
            }
            nodesOnLevelCount /= 2;
        }
        return nodes[0];
    }

    /**
     * Walks right children in the loop and recurses only on the left. Only leaves (nodeIndex >= 0)
     * are recorded and updated. The caller must pass a Map of builder to positions when useIndex
     * is true and a Set of builders when it is false, or the cast fails.
     */
    private <T> void collect(IntervalNode node, int rangePosition, IntervalSample range, T collectedRanges, boolean useIndex) {
        do {
            if (node.start >= range.startTime && node.end <= range.endTime) {
                if (node.nodeIndex >= 0) {
                    IntervalSample.IntervalSampleBuilder n = nodes.get(node.nodeIndex);
                    if (useIndex) {
                        Map<IntervalSample.IntervalSampleBuilder, Set<Integer>> map = (Map<IntervalSample.IntervalSampleBuilder, Set<Integer>>) collectedRanges;
                        Set<Integer> set = map.get(n);
                        if (set == null) {
                            set = new TreeSet<>();
                            map.put(n, set);
                        }
                        map.get(n).add(rangePosition);
                    } else {
                        if (!((Set<IntervalSample.IntervalSampleBuilder>) collectedRanges).contains(n))
                            ((Set<IntervalSample.IntervalSampleBuilder>) collectedRanges).add(n);
                    }
                    // Each field keeps the maximum over all covering ranges. NaN, and -1 for heart
                    // rate, count as absent and never replace a value.
                    if (!Double.isNaN(range.calorieRate) && range.calorieRate > n.getCalorieRate())
                        n.setCalorieRate(range.calorieRate);
                    if (!Double.isNaN(range.grade) && range.grade > n.getGrade())
                        n.setGrade(range.grade);
                    if (-1 != range.heartRate && range.heartRate > n.getHeartRate())
                        n.setHeartRate(range.heartRate);
                    if (!Double.isNaN(range.mets) && range.mets > n.getMets()) n.setMets(range.mets);
                    if (!Double.isNaN(range.speed) && range.speed > n.getSpeed())
                        n.setSpeed(range.speed);
                    if (!Double.isNaN(range.vo2) && range.vo2 > n.getVo2()) n.setVo2(range.vo2);
                    if (!Double.isNaN(range.watts) && range.watts > n.getWatts())
                        n.setWatts(range.watts);
                }
            }
            if (node.left != null && (node.left.start <= range.endTime && node.left.end >= range.startTime))
                collect(node.left, rangePosition, range, collectedRanges, useIndex);
            if (node.right == null || (node.right.end < range.startTime || node.right.start > range.endTime))
                break;
            node = node.right;
        } while (true);
    }

    /**
     * Point flags: 1 marks a start, 2 an end, and 3 both, merged with bitwise OR. Example: ranges
     * [10,20] and [15,30] in window [0,100] give intervals [0,10], [10,15], [15,20], [20,30] and
     * [30,100]. Neighbouring intervals share their endpoint.
     */
    private void splitRanges(IntervalSample[] ranges, long startRangeTime, long endRangeTime) {
        Map<Long, Integer> splitPoints = new HashMap<>();
        // split at specified datetime range
        splitPoints.put(startRangeTime, 1);
        splitPoints.put(endRangeTime, 2);
        // if the entire range is inside given DateTime range then add its split points
        for (IntervalSample range : ranges) {
            if (!isOutside(startRangeTime, endRangeTime, range)) {
                if (splitPoints.get(range.startTime) == null) {
                    // point to split on left
                    splitPoints.put(range.startTime, 1);
                } else {
                    // by default in HashMap the value must be set again
                    splitPoints.put(range.startTime, splitPoints.get(range.startTime) | 1);
                }
                if (splitPoints.get(range.endTime) == null) {
                    // point to split on right
                    splitPoints.put(range.endTime, 2);
                } else {
                    // by default in HashMap the value must be set again
                    splitPoints.put(range.endTime, splitPoints.get(range.endTime) | 2);
                }
            }
        }

        List<Long> sortedSplitTimes = new ArrayList<>(splitPoints.keySet());
        Collections.sort(sortedSplitTimes);
        this.nodes = new ArrayList<>();
        // add first point
        long lastStartTime = sortedSplitTimes.get(0);
        // A zero-length interval is only created for the first point. Later points flagged 3 close
        // the interval from the previous point.
        if (splitPoints.get(lastStartTime) == 3) {
            // if it is both start and an end add node with same start and stop time
            nodes.add(IntervalSample.intervalBuilder().setStartTime(lastStartTime).setEndTime(lastStartTime));
        }
        // create a node between each pair of consecutive split points
        for (int i = 1; i < sortedSplitTimes.size(); i++) {
            long pointTime = sortedSplitTimes.get(i);
            int type = splitPoints.get(pointTime);
            // the point is both a start and an end
            if (type == 3) nodes.add(IntervalSample.intervalBuilder().setStartTime(lastStartTime).setEndTime(pointTime));
                // add only if the node is not empty
            else if (type == 1) {
                if (pointTime > lastStartTime)
                    nodes.add(IntervalSample.intervalBuilder().setStartTime(lastStartTime).setEndTime(pointTime));
            }
            // if the point type is end create a new node from last start point
            else {
                // not expected
                assert type == 2;
                nodes.add(IntervalSample.intervalBuilder().setStartTime(lastStartTime).setEndTime(pointTime));
            }
            // the current point becomes the start of the next node
            lastStartTime = pointTime;
        }
    }

    /**
     * Bounds are inclusive. A range starting exactly at startRangeTime or ending exactly at
     * endRangeTime is inside.
     */
    private static boolean isOutside(long startRangeTime, long endRangeTime, IntervalSample range) {
        return CalorieDispatcher.hasInvalidTimes(range) || range.startTime < startRangeTime || range.endTime > endRangeTime;
    }

    /**
     * The query method which computes and return the maximum values for each interval which has a
     * unique stat.
     *
     * @return Queried result.
     */
    public final IntervalSample[] query() {
        int nodesCount = nodes.size();
        // A TreeSet with no comparator requires the builders to be Comparable. The result array
        // follows that ordering, and each builder appears once.
        Set<IntervalSample.IntervalSampleBuilder> sums = new TreeSet<>();

        System.currentTimeMillis();
        IntervalNode root = buildTree(nodesCount);
        System.currentTimeMillis();

        // Builders keep their maxima between calls. Because taking a maximum is repeatable,
        // calling query again gives the same values.
        for (int i = 0; i < ranges.length; i++) {
            IntervalSample range = ranges[i];
            if (!isOutside(0, Long.MAX_VALUE, range)) {
                collect(root, i, range, sums, false);
            }
        }
        System.currentTimeMillis();
        IntervalSample[] result = new IntervalSample[sums.size()];
        int i = 0;
        for (IntervalSample.IntervalSampleBuilder sum : sums) result[i++] = sum.build();
        System.currentTimeMillis();
        return result;
    }

}
