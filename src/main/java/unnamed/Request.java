package unnamed;

/**
 * A request handed to a ResponseHandler.
 */
public class Request {
}
