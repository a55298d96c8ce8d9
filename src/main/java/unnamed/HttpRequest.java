package unnamed;

/**
 * The request a ResponseHandler returns to send next, if any.
 */
public class HttpRequest {
}
