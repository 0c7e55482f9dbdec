/*
 * Holds one vector frame read from a DataReader: a list of placements tagged by id and a list of
 * draw commands for sprites, filled rectangles and lines. draw replays those commands through the
 * shared ImageRenderer. Sprite commands reserve an image slot through Sprite.allocSlot while
 * reading and are drawn by slot number. Built with false, both arrays stay null until readFrom
 * fills them.
 */
import java.io.IOException;

public final class VectorAnimation {
	private Placement[] placements;
	private int[][] drawCommands;

	private static final Placement[] EMPTY_PLACEMENTS = new Placement[0];
	private static final int[][] EMPTY_COMMANDS = new int[0][];
	private static int[] decodeOut = new int[2];

	public VectorAnimation(boolean empty) {
		if (empty) {
			placements = EMPTY_PLACEMENTS;
			drawCommands = EMPTY_COMMANDS;
		}
	}

	/**
	 * Skips two header bytes, then reads a byte count of 5-byte placements and a short count of
	 * commands. Each command array starts with its type. A sprite stores x, y and the two values
	 * from allocSlot; other types store color, x and y, then a signed end point for lines or an
	 * unsigned width and height of 0 to 255 for rectangles.
	 */
	public final void readFrom(DataReader reader, boolean flag) throws IOException {
		reader.readUnsignedByte();
		reader.readUnsignedByte();
		int placementCount = reader.readUnsignedByte();
		if (placementCount == 0) {
			placements = EMPTY_PLACEMENTS;
		} else {
			placements = new Placement[placementCount];
		}
		for (int f = 0; f < placementCount; f++) {
			int id = reader.readUnsignedByte();
			byte ox = reader.readByte();
			byte oy = reader.readByte();
			int w = reader.readUnsignedByte();
			int h = reader.readUnsignedByte();
			placements[f] = new Placement(ox, oy, w, h, id);
		}
		int cmdCount = reader.readShort();
		if (cmdCount == 0) {
			drawCommands = EMPTY_COMMANDS;
		} else {
			drawCommands = new int[cmdCount][];
		}
		// type 1: sprite, type 2: filled rectangle, type 4: line
		for (int c = 0; c < cmdCount; c++) {
			int[] cmd = null;
			int type = reader.readUnsignedByte();
			int data;
			if (type == 1) {
				cmd = new int[5];
				cmd[1] = reader.readByte();
				cmd[2] = reader.readByte();
				data = reader.readUnsignedByte();
				int streamId = reader.readInt();
				int imageType = reader.readUnsignedByte();
				int flip = data & 0xF;
				// The packed value holds the flip in the low 4 bits and the scale minus 1 in the
				// rest. For example, 0x12 means flip 2 at scale 2.
				int scale = (data >> 4) + 1;
				Sprite.allocSlot(streamId, imageType, flip, scale, false, decodeOut);
				cmd[3] = decodeOut[0];
				cmd[4] = decodeOut[1];
			} else {
				data = reader.readInt();
				cmd = new int[6];
				cmd[2] = reader.readByte();
				cmd[3] = reader.readByte();
				if (type == 4) {
					cmd[4] = reader.readByte();
					cmd[5] = reader.readByte();
				} else {
					cmd[4] = reader.readUnsignedByte();
					cmd[5] = reader.readUnsignedByte();
				}
				cmd[1] = data;
			}
			cmd[0] = type;
			drawCommands[c] = cmd;
		}
	}

	/**
	 * Sets the renderer offset for this frame and restores the previous one afterwards, so callers
	 * keep their own offset. Lines and rectangles go straight to the Graphics and add the offset
	 * themselves; types other than 1, 2 and 4 only change the color.
	 */
	public final void draw(int offsetX, int offsetY) {
		ImageRenderer r = GameView.getRenderer();
		int savedX = r.offsetX, savedY = r.offsetY;
		r.setOffset(offsetX, offsetY);
		int count = drawCommands.length;
		int i = 0;
		while (i < count) {
			int[] cmd = drawCommands[i];
			int type = cmd[0];
			if (type == 1) {
				int x = cmd[1];
				int y = cmd[2];
				int spriteId = cmd[3];
				r.draw(Sprite.getSlotImage(spriteId), x, y, 0);
			} else {
				int color = cmd[1];
				r.graphics.setColor(color);
				if (type == 4) {
					int x1 = cmd[2];
					int y1 = cmd[3];
					int x2 = cmd[4];
					int y2 = cmd[5];
					int screenX1 = x1 + r.offsetX;
					int screenX2 = x2 + r.offsetX;
					int screenY1 = y1 + r.offsetY;
					int screenY2 = y2 + r.offsetY;
					r.graphics.drawLine(screenX1, screenY1, screenX2, screenY2);
				} else if (type == 2) {
					int x = cmd[2];
					int y = cmd[3];
					int width = cmd[4];
					int height = cmd[5];
					int screenX = x + r.offsetX;
					int screenY = y + r.offsetY;
					r.graphics.fillRect(screenX, screenY, width, height);
				}
			}
			i++;
		}
		r.setOffset(savedX, savedY);
	}

	public final Placement findPlacement(int id) {
		int i = placements.length;
		--i;
		while (i >= 0) {
			// Matches on the id, searching from the last placement back; returns null when
			// nothing matches.
			if (placements[i].id == id) {
				return placements[i];
			}
			i--;
		}
		return null;
	}

	/**
	 * Returns the live array, so changes the caller makes affect later draws.
	 */
	public final int[][] getCommands() {
		return drawCommands;
	}
}
