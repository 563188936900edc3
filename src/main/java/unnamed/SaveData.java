/*
 * Keeps game data in record stores, each store holding one record that is rewritten whole on every
 * change. Settings, stage results and conquest flags are static and go through the static load,
 * save and record methods. A save slot records the running game from context and
 * ChessCanvas/ChessGame statics, and loadSlots reads the slots back into the public slot arrays.
 * Each reader reads fields in exactly the order its writer wrote them, so the two must change
 * together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

/**
 * What the game keeps in record stores: the settings, each stage's wins and losses, the conquest
 * flags and three save slots, read into the slot arrays by loadSlots.
 */
public final class SaveData {
    /**
     * [stage][0] counts wins and [stage][1] losses; the array is shared by every instance and is
     * only filled by load.
     */
    private static int[][] stageRecords = new int[9][2];
    /**
     * Only saveSlot uses context, reading the board from it; loadSlots and the static methods do
     * not need it.
     */
    private GameContext context;
    public boolean[] slotUsed = new boolean[3];
    // year, month, day, hour and minute of each save
    public int[][] slotTimes = new int[3][5];
    /**
     * The slot arrays below are indexed 0..2 for stores slot1..slot3, and each holds one field in
     * the order saveSlot writes them.
     */
    public int[] slotStageIndex = new int[3];
    public boolean[] slotDuelMode = new boolean[3];
    public int[] slotSelected = new int[3];
    public byte[][] slotBoard = new byte[3][];
    /**
     * Holds the level byte that saveSlot writes.
     */
    public byte[] slotRole = new byte[3];
    public int[] slotBlack = new int[3];
    public byte[] slotUndo = new byte[3];
    public boolean[] slotFlip = new boolean[3];
    public int[] slotBoardDepth = new int[3];
    public int[] slotSide = new int[3];

    public SaveData() {
    }

    public SaveData(GameContext context) {
        this.context = context;
    }

    /** Reads the stage records and ChessGame.capturedFlags. */
    public static void load() {
        // Both stores are read in one try, so an exception while reading stages also skips the
        // flags.
        try {
            DataInputStream in = read("stages");
            if (in != null) {
                // A shorter stored record throws EOFException partway, which leaves the later
                // stages at their old values.
                for (int i = 0; i < 9; ++i) {
                    stageRecords[i][0] = in.readInt();
                    stageRecords[i][1] = in.readInt();
                }
            }
            in = read("flags");
            if (in != null) {
                // The flags are stored interleaved, capturedFlags[0][i] then capturedFlags[1][i],
                // 27 pairs in all.
                for (int i = 0; i < 27; ++i) {
                    ChessGame.capturedFlags[0][i] = in.readBoolean();
                    ChessGame.capturedFlags[1][i] = in.readBoolean();
                }
            }
        } catch (IOException e) {
            ResourceLoader.logError(e);
        }
    }

    /** {first move, handicap mode, level, music (0 on, 1 off)}; all 0 when none are stored. */
    public static int[] loadSettings() {
        int[] values = new int[4];
        try {
            DataInputStream in = read("settings");
            // When in is null the loop is skipped and all four values stay 0.
            for (int i = 0; in != null && i < 4; ++i) {
                values[i] = in.readInt();
            }
        } catch (IOException e) {
            ResourceLoader.logError(e);
        }
        return values;
    }

    public static void saveSettings(int[] values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < 4; ++i) {
                // values needs at least four entries.
                out.writeInt(values[i]);
            }
        } catch (IOException e) {
            ResourceLoader.logError(e);
        }
        write("settings", bytes.toByteArray());
    }

    /** One more win or loss for stage 0..8, stored. */
    public static void recordResult(int stage, boolean won) {
        // The count changes in memory first, then the whole table is written again; a stage
        // outside 0..8 throws before anything is stored.
        ++stageRecords[stage][won ? 0 : 1];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < 9; ++i) {
                out.writeInt(stageRecords[i][0]);
                out.writeInt(stageRecords[i][1]);
            }
        } catch (IOException e) {
            ResourceLoader.logError(e);
        }
        write("stages", bytes.toByteArray());
    }

    /** {wins, losses} of stage 0..8. */
    public static int[] stageScores(int stage) {
        // Returns the stored row itself, not a copy, so changes through it alter the counts.
        return stageRecords[stage];
    }

    public static void saveFlags() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < 27; ++i) {
                out.writeBoolean(ChessGame.capturedFlags[0][i]);
                out.writeBoolean(ChessGame.capturedFlags[1][i]);
            }
        } catch (IOException e) {
            ResourceLoader.logError(e);
        }
        write("flags", bytes.toByteArray());
    }

    /** Stores the running game in slot 1..3 with the level and opponent it is given. */
    public void saveSlot(int slot, int level, int blackSlot) {
        Calendar now = Calendar.getInstance();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(now.get(Calendar.YEAR));
            // Calendar.MONTH starts at 0, so 1 is added to store months 1..12.
            out.writeInt(now.get(Calendar.MONTH) + 1);
            out.writeInt(now.get(Calendar.DAY_OF_MONTH));
            out.writeInt(now.get(Calendar.HOUR_OF_DAY));
            out.writeInt(now.get(Calendar.MINUTE));
            // loadSlots reads this back into ChessGame.conquestFlags.
            out.writeBoolean(ChessCanvas.selectedStage != -1);
            out.writeBoolean(ChessCanvas.conquestNewGame);
            out.writeInt(ChessCanvas.pendingStage);
            out.writeBoolean(ChessCanvas.duelMode);
            out.writeInt(ChessCanvas.selectedStage);
            // Writes all 256 board bytes, which loadSlots reads back with readFully into a new
            // 256-byte array.
            out.write(this.context.board.squares);
            out.writeByte(level);
            out.writeInt(blackSlot);
            out.writeByte(ChessGame.undoCount);
            out.writeBoolean(ChessGame.flipBoard);
            out.writeInt(this.context.board.depth);
            out.writeInt(this.context.board.side);
        } catch (IOException e) {
            ResourceLoader.logError(e);
        }
        // Slot 1 is kept in store "slot1"; loadSlots maps array index i to slot i + 1.
        write("slot" + slot, bytes.toByteArray());
    }

    /** Reads the three slots into the slot arrays, ChessGame.conquestFlags and isNewGame. */
    public void loadSlots() {
        for (int i = 0; i < 3; ++i) {
            try {
                DataInputStream in = read("slot" + (i + 1));
                // A store with no record marks the slot unused and is skipped.
                this.slotUsed[i] = in != null;
                if (in == null) {
                    continue;
                }
                for (int j = 0; j < 5; ++j) {
                    this.slotTimes[i][j] = in.readInt();
                }
                ChessGame.conquestFlags[i] = in.readBoolean();
                ChessGame.isNewGame[i] = in.readBoolean();
                this.slotStageIndex[i] = in.readInt();
                this.slotDuelMode[i] = in.readBoolean();
                this.slotSelected[i] = in.readInt();
                this.slotBoard[i] = new byte[256];
                in.readFully(this.slotBoard[i]);
                this.slotRole[i] = in.readByte();
                this.slotBlack[i] = in.readInt();
                this.slotUndo[i] = in.readByte();
                this.slotFlip[i] = in.readBoolean();
                this.slotBoardDepth[i] = in.readInt();
                this.slotSide[i] = in.readInt();
            } catch (IOException e) {
                // A record that ends early marks the slot unused, but fields already read,
                // including the ChessGame flags, keep their new values.
                this.slotUsed[i] = false;
                ResourceLoader.logError(e);
            }
        }
    }

    /** The first record of a store, or null when there is none. */
    private static DataInputStream read(String name) {
        try {
            // Passing true creates the store if it is missing, so a first run reads an empty store
            // rather than failing.
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Only record 1 is read; write keeps the data in that single record, the first id the
            // store gives.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            // The whole record is already in memory, so the store can be closed before the caller
            // parses it.
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            ResourceLoader.logError(e);
            return null;
        }
    }

    /** Puts data into the first record of a store. */
    private static void write(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // setRecord replaces record 1 whole, so an older, longer record leaves nothing behind.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            ResourceLoader.logError(e);
        }
    }
}
