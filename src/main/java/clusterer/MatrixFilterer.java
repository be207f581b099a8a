/*
 * Maps a matrix cell's value, given its two objects, to a new value.
 */
package clusterer;

public interface MatrixFilterer
{
	double filter(Object o1, Object o2, double v);
}
