/*
 * Keeps a list of single edges together with a symmetric adjacency map from each node id to the
 * ids it links to, so existence checks need no scan of the list. Each mutator updates both
 * structures together.
 */
package graphview.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SingleEdgeCollection {

    private List<SingleEdge> edges=new ArrayList<SingleEdge>();
    private Map<String, Set<String>> idLinkMap=new HashMap<String, Set<String>>();
    
    private void updateEdge(SingleEdge edge) {
        Set<String> set=idLinkMap.get(edge.source.id);
        if (set==null) {
            idLinkMap.put(edge.source.id,set=new HashSet<String>());
        }
        // Both directions are recorded, so edgeExists(a, b) and edgeExists(b, a) agree, and
        // duplicate edges add nothing to the sets.
        set.add(edge.target.id);
        
        set=idLinkMap.get(edge.target.id);
        if (set==null) {
            idLinkMap.put(edge.target.id,set=new HashSet<String>());
        }
        set.add(edge.source.id);
    }
        
    public void addEdge(SingleEdge edge) {
        edges.add(edge);
        updateEdge(edge);
    }
    
    public List<SingleEdge> getEdges() {
        return edges;
    }

    public void setEdges(List<SingleEdge> edges) {
        // The passed list itself is kept, so later clear or deleteEdge calls change the caller's
        // list.
        this.edges=edges;
        idLinkMap.clear();
        for (SingleEdge edge:edges)
            updateEdge(edge);
    }

    public void clear() {
        this.edges.clear();
        this.idLinkMap.clear();
    }

    public Set<String> getLinkedIds(String id) {
        // Returns the live set, or null for an id with no links.
        return idLinkMap.get(id);
    }
    
    public boolean edgeExists(String id1,String id2) {
        Set<String> set=idLinkMap.get(id1);
        return set!=null && set.contains(id2);
    }
    
    public void deleteEdge(String id1,String id2) {
        if (edgeExists(id1,id2)) {
            Set<String> set=idLinkMap.get(id1);
            if (set!=null) {
                set.remove(id2);
                // Emptied sets are dropped, so getLinkedIds returns null rather than an empty set.
                if (set.isEmpty())
                    idLinkMap.remove(id1);
            }
            set=idLinkMap.get(id2);
            if (set!=null) {
                set.remove(id1);
                if (set.isEmpty())
                    idLinkMap.remove(id2);
            }
            // Removes every listed edge joining the pair, in either direction.
            for (Iterator<SingleEdge> it=edges.iterator();it.hasNext();) {
                SingleEdge edge=it.next();
                if (edge.source.id.equals(id1) && edge.target.id.equals(id2) || edge.source.id.equals(id2) && edge.target.id.equals(id1)) 
                    it.remove();
            }
        }
    }

}
