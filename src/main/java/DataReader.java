/*
 * Passes each big-endian read straight to the wrapped DataInputStream and returns the size held in
 * a field. None of these methods set the fields, and a read past the stream's end throws
 * EOFException.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads one archive entry (GameView.loadStream): a DataInputStream over the entry's bytes.
 */
public final class DataReader {

	boolean ownsStream;
	int size;
	DataInputStream stream;

	public final int size() {
		return size;
	}

	public final byte readByte() throws IOException {
		return stream.readByte();
	}

	public final int readUnsignedByte() throws IOException {
		return stream.readUnsignedByte();
	}

	public final boolean readBoolean() throws IOException {
		return stream.readBoolean();
	}

	public final short readShort() throws IOException {
		return stream.readShort();
	}

	public final int readUnsignedShort() throws IOException {
		return stream.readUnsignedShort();
	}

	public final int readInt() throws IOException {
		return stream.readInt();
	}
}
