package unnamed;

/**
 * Handles a request. NULL_HANDLER is a handler that always returns null.
 */
public interface ResponseHandler {

	/**
	 * Shared instance whose handle always returns null for any request and config.
	 */
	public static final ResponseHandler NULL_HANDLER = new ResponseHandler() {

		@Override
		public HttpRequest handle(Request currentRequest, Config config) {
			return null;
		}

	};

	HttpRequest handle(Request currentRequest, Config testConfig);

}
