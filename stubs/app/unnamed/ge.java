/* Stand-in: the disk cache strategy of the image-loading library (see ez). */
package unnamed;

public enum ge {
    ALL, NONE
}
