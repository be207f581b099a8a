/*
 * Holds a square matrix of pairwise values between objects, with encode mapping index to object
 * and decode mapping object back to index. Indices are handed out in first-seen order and may not
 * exceed the size fixed at construction. Values are built from co-occurrence of weighted objects,
 * set or added by object pair, rewritten by a filterer, or scaled so the largest becomes 1.
 */
package clusterer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class Matrix {
	private int size;
	public double[][] values;
	public ArrayList<Object> encode;
	public HashMap<Object, Integer> decode;
	
	/**
	 * Returns the index of o, giving a new object the next free index; an object seen again keeps
	 * its first index, so duplicates do not use up a slot.
	 */
	private int decode(Object o) {
		Integer p = decode.get(o);
		if (p == null) {
			p = encode.size();
			encode.add(o);
			decode.put(o, p);
		}
		// An object beyond the fixed size throws, e.g. a fourth distinct object in a matrix of
		// size 3.
		if (p >= getSize())
			throw new RuntimeException("matrix error: object position = " + p + " while matrix size = " + getSize());
		return p;
	}
	
	public Matrix(Object[] data) {
		size = data.length;
		values = new double[size][size];
		encode = new ArrayList<Object>();
		decode = new HashMap<Object, Integer>();
		for (Object object : data)
			decode(object);
	}

	/**
	 * Size comes from directVectors; an object found only in reverseVectors takes a new index and
	 * throws once the size is used up.
	 */
	public Matrix(Collection<VectorData> directVectors, Collection<VectorData> reverseVectors) {
		size = directVectors.size();
		values = new double[size][size];
		encode = new ArrayList<Object>();
		decode = new HashMap<Object, Integer>();
		for (VectorData vector : directVectors)
			decode(vector.getObject());
		for (VectorData vector : reverseVectors)
			for (ObjectWeightStructure elem1 : vector.getVector()) {
				int p1 = decode(elem1.getObject());
				// Each ordered pair is visited and each visit adds w to both mirrored cells, so
				// weights 2 and 3 in one vector leave 12 off the diagonal and 4 and 9 on it.
				for (ObjectWeightStructure elem2 : vector.getVector()) {
					int p2 = decode(elem2.getObject());
					double w = elem1.getWeight() * elem2.getWeight();
					values[p1][p2] = values[p2][p1] = values[p1][p2] + w;
				}
			}
	}
	
	@SuppressWarnings("unchecked")
	public Matrix(Matrix m) {
		size = m.size;
		// clone copies the list and map shallowly; the values array is copied cell by cell, so
		// edits to either matrix's values leave the other untouched.
		encode = (ArrayList<Object>)m.encode.clone();
		decode = (HashMap<Object, Integer>)m.decode.clone();
		values = new double[size][size];
		for (int x = 0; x < size; ++x)
			for (int y = 0; y < size; ++y)
				values[x][y] = m.values[x][y];
	}
	
	public int getSize()
	{ return size; }
	
	/**
	 * A null filterer leaves the matrix unchanged; each cell, the diagonal included, is replaced
	 * by the filterer's result on its own.
	 */
	public void filter(MatrixFilterer matrixFilterer) {
		if (matrixFilterer != null) {
			for (int x = 0; x < size; ++x) {
				Object ox = encode.get(x);
				for (int y = 0; y < size; ++y) {
					Object oy = encode.get(y);
					values[x][y] = matrixFilterer.filter(ox, oy, values[x][y]);
				}
			}
		}
	}
	
	/**
	 * Unknown objects read as 0.
	 */
	public double getValue(Object o1, Object o2) {
		Integer i1 = decode.get(o1);
		Integer i2 = decode.get(o2);
		return (i1 != null && i2 != null ? values[i1][i2] : 0);
	}
	
	/**
	 * Unknown objects are ignored; both mirrored cells are set so the matrix stays symmetric.
	 */
	public void setValue(Object o1, Object o2, double v) {
		Integer i1 = decode.get(o1);
		Integer i2 = decode.get(o2);
		if (i1 != null && i2 != null) {
			values[i1][i2] = v;
			values[i2][i1] = v;
		}
	}

	/**
	 * Both mirrored cells receive v, so with o1 equal to o2 the diagonal cell grows by 2v.
	 */
	public void incValue(Object o1, Object o2, double v) {
		Integer i1 = decode.get(o1);
		Integer i2 = decode.get(o2);
		if (i1 != null && i2 != null) {
			values[i1][i2] += v;
			values[i2][i1] += v;
		}
	}

	/**
	 * Divides every cell by the largest value, diagonal included; nothing changes when that max is
	 * zero or below.
	 */
	public void norm() {
		Double max = null;
		for (int x = 0; x < size; ++x)
			for (int y = 0; y < size; ++y)
				if (max == null || values[x][y] > max)
					max = values[x][y];
		if (max != null && max > 0)
			for (int x = 0; x < size; ++x)
				for (int y = 0; y < size; ++y)
					values[x][y] /= max;
	}

	public void debugOutput() {
		for (int x = 0; x < size; ++x) {
			System.out.print(encode.get(x));
			for (int y = 0; y < size; ++y)
				System.out.print(" " + values[x][y]);
			System.out.println();
		}
	}
}
