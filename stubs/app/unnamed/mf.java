/* Stand-in: the load target of the image-loading library (see ez). */
package unnamed;

public interface mf<R> {
}
