/*
 * Maps layout names from configuration text to the InitLayout choices. Matching uses
 * String.equals, so it is exact and case-sensitive. Null and any unrecognised string both fall
 * back to ForceBasedAndLabelAdjustLayout, which has no name of its own in the switch.
 */
package graphview.layout;

public class Layout {
	
	
	public enum InitLayout {
		None,
		DirectedLayout,
		ForceBasedAndLabelAdjustLayout,
		ConceptMapLayout,
		ConceptMapCutLayout,
		MindMapLayout,
		MindMapCutLayout,
		Ontology2035Layout,
		Ontology2035CutLayout,
		Ontology2035LayoutA,
		Ontology2035LayoutBSkills,
		Ontology2035LayoutBInstruments,
		Ontology2035LayoutBKnowledge,
		Ontology2035LayoutBPositions,
		Ontology2035LayoutC
	}
	
	/**
	 * For example, "ontology2035b_k" yields Ontology2035LayoutBKnowledge, while "Mind_Map" yields
	 * the default.
	 */
	public static InitLayout parseInitLayout(String value) {
		if (value == null)
			return InitLayout.ForceBasedAndLabelAdjustLayout;
		switch (value) {
		case "none":
			return InitLayout.None;
		case "directed":
			return InitLayout.DirectedLayout;
		case "concept_map":
			return InitLayout.ConceptMapLayout;
		case "concept_map_cut":
			return InitLayout.ConceptMapCutLayout;
		case "mind_map":
			return InitLayout.MindMapLayout;
		case "mind_map_cut":
			return InitLayout.MindMapCutLayout;
		case "ontology2035":
			return InitLayout.Ontology2035Layout;
		case "ontology2035_cut":
			return InitLayout.Ontology2035CutLayout;
		case "ontology2035a":
			return InitLayout.Ontology2035LayoutA;
		case "ontology2035b_s":
			return InitLayout.Ontology2035LayoutBSkills;
		case "ontology2035b_i":
			return InitLayout.Ontology2035LayoutBInstruments;
		case "ontology2035b_k":
			return InitLayout.Ontology2035LayoutBKnowledge;
		case "ontology2035b_p":
			return InitLayout.Ontology2035LayoutBPositions;
		case "ontology2035c":
			return InitLayout.Ontology2035LayoutC;
		default:
			return InitLayout.ForceBasedAndLabelAdjustLayout;
		}
	}
	
	
	
}
