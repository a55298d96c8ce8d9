/* Stand-in: the request listener of the image-loading library (see ez). */
package unnamed;

public interface lm<T, R> {
    boolean a(Exception e, T model, mf<R> target, boolean isFirstResource);

    boolean a(R resource, T model, mf<R> target, boolean isFromMemoryCache, boolean isFirstResource);
}
