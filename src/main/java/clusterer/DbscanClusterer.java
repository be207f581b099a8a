/*
 * Groups the indices of a similarity matrix into DBSCAN-style clusters. A point is dense when at
 * least minPoints other live points reach the threshold, and a cluster grows level by level from
 * dense points, taking in their above-threshold neighbours. Points are visited in an order set by
 * each row's sum of similarities. A shared Status array marks each index as unassigned, assigned
 * in this pass, or disabled by an earlier pass. The iterative variant repeats passes, disabling
 * placed points, rescaling the threshold to what remains and lowering minPoints each time.
 */
package clusterer;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DbscanClusterer
{	
	/**
	 * Orders queue entries by row sum, smallest first.
	 */
	static final Comparator<OrderStruct> acsendingComparator = new Comparator<OrderStruct>(){
		@Override
		public int compare(OrderStruct o1, OrderStruct o2)
		{ return Double.compare(o1.val, o2.val); }
	};
	/**
	 * Orders queue entries by row sum, largest first.
	 */
	static final Comparator<OrderStruct> descendingComparator = new Comparator<OrderStruct>(){
		@Override
		public int compare(OrderStruct o1, OrderStruct o2)
		{ return Double.compare(o2.val, o1.val); }
	};
	
	public enum Status {
		ALIGNED, UNALIGNED, DISABLED
	}
	public enum TabOrder {
		ACSENDING, DESCENDING, DEFAULT
	}
	
	/**
	 * Pairs a matrix index with its row sum, so the visiting order can be sorted without losing
	 * the index.
	 */
	static class OrderStruct
	{
		int pos;
		double val;
		OrderStruct(int pos, double val)
		{ this.pos = pos; this.val = val; }
	}
	
	/**
	 * Counts neighbours y other than x that are not disabled and whose similarity to x is at least
	 * threshold, returning as soon as the count reaches minPoints; points already assigned still
	 * count. Example: minPoints 2, threshold 0.5 and live row values 0.9, 0.2, 0.7 give two
	 * neighbours, so x is dense.
	 */
	static boolean isDense(int x, Matrix matrix, int minPoints, double threshold, Status[] statusArray)
	{
        int closePoints = 0;
        for (int y = 0; y < matrix.getSize(); ++y)
            if (x != y && statusArray[y] != Status.DISABLED && matrix.values[x][y] >= threshold)
                if (++closePoints >= minPoints)
                    return true;
        return false;
	}

	
	/**
	 * Runs a single pass over all points and returns the clusters largest first.
	 */
	public static Collection<Cluster> doDbscanClustering(Matrix matrix, int minPoints, double threshold, TabOrder tabOrder)
	{
        LinkedList<Cluster> res = new LinkedList<>();
        Status[] statusArray = new Status[matrix.getSize()];
        for (int x = 0; x < matrix.getSize(); ++x)
        	statusArray[x] = Status.UNALIGNED;
        // Every status starts unassigned, so every index enters the queue, keyed by the sum of its
        // row without the diagonal.
        List<OrderStruct> queue = new LinkedList<>();
        for (int x = 0; x < matrix.getSize(); ++x)
        	if (statusArray[x] != Status.DISABLED) {
	        	double sum = 0;
	        	for (int y = 0; y < matrix.getSize(); ++y)
	        		if (x != y)
	        			sum += matrix.values[x][y];
	        	queue.add(new OrderStruct(x, sum));
        	}
        // A null tabOrder makes the switch throw NullPointerException; DEFAULT keeps index order.
        switch (tabOrder) {
			case ACSENDING:
				Collections.sort(queue, acsendingComparator);
				break;
	        case DESCENDING:
	        	Collections.sort(queue, descendingComparator);
	        	break;
	        case DEFAULT:
		        break;
	        default:
	        	throw new AssertionError(tabOrder.name());
        }
		for (OrderStruct s : queue) {
        	int x = s.pos;
            // Only an unassigned dense point seeds a new cluster; points taken by an earlier
            // cluster are skipped.
            if (statusArray[x] == Status.UNALIGNED && isDense(x, matrix, minPoints, threshold, statusArray))
            {
                Cluster cluster = new Cluster();
                Set<Integer> workItems = new HashSet<>();
                workItems.add(x);
                // expand the cluster breadth-first from dense points
                while (!workItems.isEmpty()) {
                    Set<Integer> newWorkItems = new HashSet<>();
                    for (Integer i : workItems)
                    {
                    	// Every work item joins the cluster, but only a dense one pulls in further
                    	// neighbours, so a non-dense neighbour sits on the cluster's edge without
                    	// extending it.
                    	if (DbscanClusterer.isDense(i, matrix, minPoints, threshold, statusArray))
	                        for (int y = 0; y < matrix.getSize(); ++y)
	                            if (i != y && matrix.values[i][y] >= threshold && statusArray[y] == Status.UNALIGNED && !workItems.contains(y))
	                                newWorkItems.add(y);
	                    cluster.getItems().add(new ClusterItem(matrix.encode.get(i)));
	                    // Marking happens as each item is handled, so later levels and later seeds
	                    // never revisit it.
	                    statusArray[i] = Status.ALIGNED;
                    }
                    workItems = newWorkItems;
                }
                res.add(cluster);
            }
        }
        
        // Collections.sort is stable, so clusters of equal size keep the order in which they were
        // found.
        Collections.sort(res, new Comparator(){
			@Override
			public int compare(Object o1, Object o2)
			{
				Cluster c1 = (Cluster)o1;
				Cluster c2 = (Cluster)o2;
				return Integer.compare(c2.getItems().size(), c1.getItems().size());
			}
        });
        
        return res;
	}

	
	/**
	 * Starts a fresh run with every point unassigned.
	 */
	public static List<Cluster> doIterativeDbscanClustering(Matrix matrix, int minPoints, double baseThreshold, TabOrder tabOrder, int iterations) {
		return doIterativeDbscanClustering(matrix, minPoints, baseThreshold, tabOrder, iterations, null);
	}
	
	/**
	 * Runs one pass on the points not yet disabled, then recurses for the remaining iterations,
	 * writing into statusArray, which is the caller's own array when one is passed in. The list
	 * holds this pass's clusters followed by those of deeper passes, not sorted by size.
	 */
	public static List<Cluster> doIterativeDbscanClustering(Matrix matrix, int minPoints, double baseThreshold, TabOrder tabOrder, int iterations, Status[] statusArray)
	{
        LinkedList<Cluster> res = new LinkedList<>();
        double threshold = baseThreshold;
        // On the first pass the threshold is used as given.
        if (statusArray == null) {
        	statusArray = new Status[matrix.getSize()];
            for (int x = 0; x < matrix.getSize(); ++x)
            	statusArray[x] = Status.UNALIGNED;
        } else {
        	// scale the threshold by the largest value among the remaining points
        	Double max = null;
        	for (int x = 0; x < matrix.getSize(); ++x)
        		if (statusArray[x] != Status.DISABLED)
            		for (int y = 0; y < matrix.getSize(); ++y)
            			if (statusArray[y] != Status.DISABLED && (max == null || matrix.values[x][y] > max))
            				max = matrix.values[x][y];
            // Example: baseThreshold 0.5 and a largest remaining value of 0.4 give threshold 0.2;
            // the max includes the diagonal, and a max of zero or below keeps the base threshold.
            if (max != null && max > 0)
            	threshold = baseThreshold * max;
        }
        List<OrderStruct> queue = new LinkedList<>();
        for (int x = 0; x < matrix.getSize(); ++x)
        	if (statusArray[x] != Status.DISABLED) {
	        	double sum = 0;
	        	for (int y = 0; y < matrix.getSize(); ++y)
	        		if (x != y && statusArray[y] != Status.DISABLED)
	        			sum += matrix.values[x][y];
	        	queue.add(new OrderStruct(x, sum));
        	}
        switch (tabOrder) {
			case ACSENDING:
				Collections.sort(queue, acsendingComparator);
				break;
	        case DESCENDING:
	        	Collections.sort(queue, descendingComparator);
	        	break;
	        case DEFAULT:
		        break;
	        default:
	        	throw new AssertionError(tabOrder.name());
        }
		for (OrderStruct s : queue) {
        	int x = s.pos;
            if (statusArray[x] == Status.UNALIGNED && isDense(x, matrix, minPoints, threshold, statusArray))
            {
                Cluster cluster = new Cluster();
                Set<Integer> workItems = new HashSet<>();
                workItems.add(x);
                while (!workItems.isEmpty()) {
                    Set<Integer> newWorkItems = new HashSet<>();
                    for (Integer i : workItems)
                    {
                    	if (DbscanClusterer.isDense(i, matrix, minPoints, threshold, statusArray))
	                        for (int y = 0; y < matrix.getSize(); ++y)
	                            if (i != y && matrix.values[i][y] >= threshold && statusArray[y] == Status.UNALIGNED && !workItems.contains(y))
	                                newWorkItems.add(y);
	                    cluster.getItems().add(new ClusterItem(matrix.encode.get(i)));
	                    statusArray[i] = Status.ALIGNED;
                    }
                    workItems = newWorkItems;
                }
                res.add(cluster);
            }
        }
        // no dense point found: take the point with the largest sum as a single cluster
        if (res.isEmpty() && !queue.isEmpty()) {
        	// Re-sorting descending, whatever tabOrder was used, puts the largest row sum first.
        	Collections.sort(queue, descendingComparator);
        	int p = queue.get(0).pos;
        	Cluster cluster = new Cluster();
            cluster.getItems().add(new ClusterItem(matrix.encode.get(p)));
            statusArray[p] = Status.ALIGNED;
            res.add(cluster);
        }
        // Turning this pass's points into disabled ones removes them from density counts, row sums
        // and the threshold scale in the next pass.
        for (int x = 0; x < matrix.getSize(); ++x)
        	if (statusArray[x] == Status.ALIGNED)
            	statusArray[x] = Status.DISABLED;
        if (iterations > 1) {
        	// minPoints drops by one each pass down to 1; for example, 3 with three iterations
        	// runs passes at 3, 2 and 1.
        	Collection<Cluster> clusters = doIterativeDbscanClustering(matrix, Math.max(minPoints - 1, 1), baseThreshold, tabOrder, iterations - 1, statusArray);
        	res.addAll(clusters);
        }
        return res;
	}
}
