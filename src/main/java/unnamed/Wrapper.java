package unnamed;

/**
 * cols and text are not stored anywhere.
 */
public final class Wrapper {
	private NavScreen owner;

	public Wrapper(int cols, String text) {

		// assigns the field to itself, so owner stays null
		this.owner = owner;
	}
	
}
