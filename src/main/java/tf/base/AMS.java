package tf.base;

/**
 * Holds the application's messenger service, the one that UMH shows its messages through.
 */
public final class AMS {
	private static volatile ApplicationMessengerService service;

	private AMS() {
	}

	public static void setApplicationMessengerService(ApplicationMessengerService messengerService) {
		service = messengerService;
	}

	/** The messenger set last, or null while none is set. */
	public static ApplicationMessengerService getApplicationMessengerService() {
		return service;
	}
}
