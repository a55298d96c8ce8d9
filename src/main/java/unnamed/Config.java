package unnamed;

/**
 * The settings a ResponseHandler answers with.
 */
public class Config {
}
