/*
 * Holds one shared record of 41 ints and one flag per script table entry, written and read in a
 * fixed order: all ints, then all flags. The flag count comes from GameData.scriptTable when
 * getInstance first builds the instance.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveData {

    private int[]       values = new int[41];
    private boolean[]   flags;          // one per script table entry

    // Singleton pattern
    private static SaveData instance = null;

    protected SaveData() {
        int i;
        // Reset all values
        for (i = 0; i < 41; i++) values[i] = 0;
        // Reset all flags
        flags = new boolean[ GameData.scriptTable.length ];
        for (i = 0; i < GameData.scriptTable.length; i++)
        {
            flags[i] = false;
        }
    }

    public static SaveData getInstance() {
        if (instance == null) {
            instance = new SaveData();
        }
        return instance;
    }

    /**
     * Any exception stops reading without notice, so entries after the failure keep their earlier
     * values.
     */
    public final void read(DataInputStream input) {
        try {
            for (int i = 0; i < 41; i++)
            {
                values[i] = input.readInt();
            }
            for (int i = 0; i < GameData.scriptTable.length; i++)
            {
                flags[i] = input.readBoolean();
            }
        } catch (Exception e) { }
    }

    /**
     * Write errors are likewise ignored.
     */
    public final void write(DataOutputStream output) {
        try {
            for (int i = 0; i < 41; i++)
            {
                output.writeInt( values[i] );
            }
            for (int i = 0; i < GameData.scriptTable.length; i++)
            {
                output.writeBoolean( flags[i] );
            }
        } catch (Exception e) { }
    }
}
