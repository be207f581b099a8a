/*
 * Represents an object as a list of weighted features and keeps the Euclidean norm of the weights
 * alongside it.
 */
package clusterer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class VectorData {
	private Object object;
	private ArrayList<ObjectWeightStructure> vector;
	private double norm;
	
	/**
	 * Starts with no features and a norm of 0.
	 */
	public VectorData(Object object) {
		this.object = object;
		vector = new ArrayList<ObjectWeightStructure>();
	}
	
	/**
	 * Features are letter trigrams counted within each run of letters; for example "banana" gives
	 * ban 1, ana 2 and nan 1, with norm sqrt 6. Runs shorter than three letters add nothing, and
	 * case is kept.
	 */
	public VectorData(TextData data) {
		object = data.getObject();
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		String text = data.getText();
		// count letter trigrams of each word
		for (String s : text.split("[^\\p{L}]"))
			for (int i = 0; i + 3 <= s.length(); ++i)  {
				String ngram = s.substring(i, i + 3);
				Integer value = map.get(ngram);
				map.put(ngram, (value == null ? 1 : value + 1));
			}
		vector = new ArrayList<ObjectWeightStructure>();
		for (Map.Entry<String, Integer> entry : map.entrySet())
			vector.add(new ObjectWeightStructure(entry.getKey(), entry.getValue().intValue()));
		norm = computeNorm(vector);
	}

	public Object getObject()
	{ return object; }
	
	public void setObject(Object object)
	{ this.object = object; }
	
	/**
	 * The list is returned live, and editing it directly does not refresh the norm, unlike
	 * setVector.
	 */
	public ArrayList<ObjectWeightStructure> getVector()
	{ return vector; }
	
	public void setVector(ArrayList<ObjectWeightStructure> vector)
	{
		this.vector = vector;
		norm = computeNorm(vector);
	}
	
	public static double computeNorm(ArrayList<ObjectWeightStructure> vector) {
		double norm = 0;
		for (ObjectWeightStructure str : vector)
			norm += Math.pow(str.getWeight(), 2);
		return Math.sqrt(norm);
	}
	
	/**
	 * Divides each weight by the norm so the weights have length 1; an all-zero vector keeps its
	 * weights.
	 */
	public void normalize() {
		if (norm > 0)
			for (ObjectWeightStructure str : vector)
				str.setWeight(str.getWeight() / norm);
		norm = 1;
	}
	
	public double getNorm()
	{	return norm;
	}
}
