package graphview.graph;

// an ordered pair of node ids, the key of Graph.buildEdges' edge map
record SourceAndTarget(String sourceId, String targetId) {
}
