package ida.core;

import tf.base.Trans;

/**
 * Ordering information shown by the setup.
 */
public final class OrderService {

	/**
	 * The general business terms (AGB), linked from the install page. Placeholder address: the real
	 * address of the terms is not part of this repository.
	 */
	public static final Trans GENERAL_BUSINESS_TERMS_URL = new Trans("GENERAL_BUSINESS_TERMS_URL", "https://www.example.com/agb", false);

	private OrderService() {
	}
}
