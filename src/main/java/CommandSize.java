/**
 * Word counts of the display-cycle commands scanned by AnimationCache.
 */
public final class CommandSize {

	/** Opcode 0 names an animation in its next word; the others stand alone. */
	public static int sizeOf(int opcode) {
		// A scan over opcodes 0, 3, 0 steps 2 + 1 + 2 = 5 words.
		return opcode == 0 ? 2 : 1;
	}
}
