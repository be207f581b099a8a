/*
 * Lays out the left graph of a two-graph model as a concept map. Both graphs are randomized and
 * sized by weight. Small left nodes whose label is not among the large right nodes are picked out
 * and, if requested, moved out. The left graph is then clustered and run through up to 500
 * force-based iterations. After that it is unclustered, sized again, and finished with up to 100
 * label-adjustment iterations. The cut variants then call cut with the configured number, and all
 * settings come from the "concept_map_layout" section.
 */
package graphview.layout;

import clusterer.DbscanClusterer;

import graphview.Configuration;
import graphview.MultipleGraphModel;
import graphview.graph.Graph;
import graphview.graph.Node;
import graphview.graph.Weighted;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ConceptMapLayout {

    Configuration configuration;
    
    public int leftMinSize = 5;
    public int leftMaxSize = 16;
    public double leftThreshold = 7;
    public int rightMinSize = 5;
    public int rightMaxSize =16;
    public double rightThreshold = 7;
    public int number = 20;

    /**
     * Thresholds are read as integers and widened to double, so the configured values can only be
     * whole numbers.
     */
    public ConceptMapLayout(Configuration configuration) {
        this.configuration = configuration;
        leftMinSize = configuration.getInt("concept_map_layout", "left_mix_size", leftMinSize);
        leftMaxSize = configuration.getInt("concept_map_layout", "left_max_size", leftMaxSize);
        leftThreshold = configuration.getInt("concept_map_layout", "left_threshold", (int) leftThreshold);                
        rightMinSize = configuration.getInt("concept_map_layout", "right_mix_size", rightMinSize);
        rightMaxSize = configuration.getInt("concept_map_layout", "right_max_size", rightMaxSize);
        rightThreshold = configuration.getInt("concept_map_layout", "right_threshold", (int) rightThreshold);                
        number = configuration.getInt("concept_map_layout", "number", number);        
    }

    public void doConceptMapLayout(MultipleGraphModel model, double centralGravitation, 
                                  double gravitation, LabelAdjustNodeDataProvider provider) {
        doConceptMapLayoutBase(model, centralGravitation, gravitation, provider, true);   
    }

    public void doNoMoveConceptMapLayout(MultipleGraphModel model, double centralGravitation, 
                                         double gravitation, LabelAdjustNodeDataProvider provider) {
        doConceptMapLayoutBase(model, centralGravitation, gravitation, provider, false);   
    }

        
    public void doConceptMapLayoutBase(MultipleGraphModel model, double centralGravitation, 
                                       double gravitation, LabelAdjustNodeDataProvider provider, boolean moveNodes) {
        
        model.graph1.random();      
        model.graph2.random();       
        // With factor 1.0, sizes scale weights linearly into [min,max], and the thresholds below
        // compare these sizes, not raw weights.
        Weighted.rankObjectsNonlinear(model.graph1.getAllNodes(), leftMinSize, leftMaxSize, 1.0);
        Weighted.rankObjectsNonlinear(model.graph2.getAllNodes(), rightMinSize, rightMaxSize, 1.0);
        
        // A left node that is small but shares its label with a right node of size at least
        // rightThreshold is kept.
        Set<String> labelsToStay = new HashSet<String>();
        for (Node node: model.graph2.getAllNodes()){
          if (node.size >= rightThreshold){
              labelsToStay.add(node.getLabel());
          }
        }
        
        Collection<Node> nodesToRemove = new ArrayList<Node>();
        for (Node node: model.graph1.getAllNodes()){
            if (node.size < leftThreshold && !labelsToStay.contains(node.getLabel())){
                nodesToRemove.add(node);
            }
        }
        // Without moving, the nodes picked above have no effect, so the no-move variants lay out
        // the full left graph.
        if (moveNodes){
            Graph.moveNodes(nodesToRemove, model.graph1, model.graph2, model.mainGraph);
        }
        
        // Clustering is in place only for the force-based pass and is cancelled right after it.
        model.graph1.doDbscanIterativeClustering(1, 0.5, DbscanClusterer.TabOrder.ACSENDING, 0);

        ForceBasedLayout fbLayout = new ForceBasedLayout(configuration, model.graph1, 
                                   ForceBasedLayout.AlgorithmFeature.None, centralGravitation, gravitation);          

        // Stops early once goAlgo reports that the total force has settled.
        for (int i = 0; i < 500 && fbLayout.goAlgo(); ++i);        

        model.graph1.cancelClustering();
        // Sizes are recomputed on the left graph after the force pass and cancelClustering, before
        // label adjustment runs.
        Weighted.rankObjectsNonlinear(model.graph1.getAllNodes(), leftMinSize, leftMaxSize, 1.0);
        
        LabelAdjustLayout laLayout = new LabelAdjustLayout(configuration, model.graph1, provider);
        for (int i = 0; i < 100 && laLayout.goAlgo(); ++i);        
    }        
    
    public void doConceptMapCutLayout(MultipleGraphModel model, double centralGravitation, 
                                  double gravitation, LabelAdjustNodeDataProvider provider) {
        doConceptMapLayout(model, centralGravitation, gravitation, provider);
        // The cut runs after the complete layout, so the remaining nodes keep the positions
        // computed above.
        model.graph1.cut(number);
    }

    public void doNoMoveConceptMapCutLayout(MultipleGraphModel model, double centralGravitation, 
            double gravitation, LabelAdjustNodeDataProvider provider) {
        doNoMoveConceptMapLayout(model, centralGravitation, gravitation, provider);
        model.graph1.cut(number);
    }
    
}
