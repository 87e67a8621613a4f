/*
 * Holds one player's profile, settings and progress, and moves it to and from a data stream byte
 * for byte. writeTo and readFrom walk the same fixed field order, so both must be given the same
 * seenEntry count, and stars and visited always take 25 bytes each. hasEntitlement turns the
 * stored counters into yes/no answers for condition numbers 0 to 9, asking a GameClock for the
 * level groups that condition 1 needs. Flag bits live in one private byte reached through hasFlag
 * and setFlag, and that byte is saved with the rest.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveData {

    public String playerName;

    public byte icon;
    public byte soundOn;
    public byte musicOn;
    public byte vibrate;
    /**
     * speed starts at 1 and rank at 2 rather than zero; readFrom replaces both with the stored
     * values.
     */
    public byte speed = 1;
    public byte controlScheme;

    public byte paused;
    public byte tutorialDone;

    public byte mode;
    public short score;
    public byte health;
    public byte bestWorld;
    public byte lives;
    public byte rank = 2;
    public short livesLost;

    /**
     * Starts at the constructor's seenEntry; condition 0 compares it with GameClock.itemCount()
     * and condition 6 asks for it to reach zero.
     */
    public short uncaught;

    // World and stage inside it of the current level, the furthest level reached, and a status
    // byte that makes the level screen leave the music alone when non-zero. Saved after flags.
    public byte world;
    public byte stage;
    public byte maxWorld;
    public byte maxStage;
    public byte status;

    public byte[] seen;
    public byte[] stars;
    // Counted as unlocked where the entry is 1
    public byte[] visited;

    // Bit flags, see hasFlag/setFlag
    private byte flags;

    /**
     * Two fixed runs of values, 0 to 4 and 5 to 9, the same range as the condition numbers
     * hasEntitlement answers.
     */
    public static final int[] noviceGroup = {0, 1, 2, 3, 4};
    public static final int[] proGroup = {5, 6, 7, 8, 9};

    /**
     * seenEntry sizes seen and also becomes the initial uncaught count.
     */
    public SaveData(int seenEntry) {
        playerName = "New";
        health = 5;
        lives = 3;
        uncaught = (short) seenEntry;
        // Starting at -1 keeps conditions 4 and 9 (bestWorld of at least 1 or 5) false until
        // bestWorld is raised.
        bestWorld = -1;
        seen = new byte[seenEntry];
        // Fixed at 25 entries to match the 25-byte loops in readFrom and writeTo, which index
        // these arrays without checking their length.
        stars = new byte[25];
        visited = new byte[25];
    }

    public final boolean isNovice() {
        return mode == 0;
    }

    // True while none of the given flag bits is set
    public final boolean hasFlag(byte flag) {
        return 0 == (flags & flag);
    }

    public final void setFlag(byte flag) {
        // Bits are only added here; readFrom is the only other place the whole byte is replaced.
        flags |= flag;
    }

    /**
     * The field order must match writeTo exactly, and seenEntry must equal the value used when
     * writing. stars and visited are filled in place, so they must already hold 25 entries.
     */
    public final void readFrom(DataInputStream in, int seenEntry) throws IOException {
        playerName = in.readUTF();

        icon = in.readByte();
        soundOn = in.readByte();
        musicOn = in.readByte();
        mode = in.readByte();
        paused = in.readByte();
        tutorialDone = in.readByte();
        vibrate = in.readByte();
        speed = in.readByte();
        controlScheme = in.readByte();

        rank = in.readByte();
        score = in.readShort();
        lives = in.readByte();
        health = in.readByte();
        livesLost = in.readShort();
        bestWorld = in.readByte();
        uncaught = in.readShort();

        // --- Arrays ---
        seen = new byte[seenEntry];
        for (int i = 0; i < seenEntry; i++) {
            seen[i] = in.readByte();
        }

        for (int i = 0; i < 25; i++) {
            stars[i] = in.readByte();
        }

        for (int i = 0; i < 25; i++) {
            visited[i] = in.readByte();
        }

        flags = in.readByte();

        world = in.readByte();
        stage = in.readByte();
        maxWorld = in.readByte();
        maxStage = in.readByte();
        status = in.readByte();
    }

    /**
     * Writes the same order readFrom reads. seen must hold at least seenEntry bytes. The stream is
     * flushed but left open for the caller.
     */
    public final void writeTo(DataOutputStream out, int seenEntry) throws IOException {
        out.writeUTF(playerName);

        out.writeByte(icon);
        out.writeByte(soundOn);
        out.writeByte(musicOn);
        out.writeByte(mode);
        out.writeByte(paused);
        out.writeByte(tutorialDone);
        out.writeByte(vibrate);
        out.writeByte(speed);
        out.writeByte(controlScheme);

        out.writeByte(rank);
        out.writeShort(score);
        out.writeByte(lives);
        out.writeByte(health);
        out.writeShort(livesLost);
        out.writeByte(bestWorld);
        out.writeShort(uncaught);

        // --- Arrays ---
        for (int i = 0; i < seenEntry; i++) {
            out.writeByte(seen[i]);
        }

        for (int i = 0; i < 25; i++) {
            out.writeByte(stars[i]);
        }

        for (int i = 0; i < 25; i++) {
            out.writeByte(visited[i]);
        }

        out.writeByte(flags);

        out.writeByte(world);
        out.writeByte(stage);
        out.writeByte(maxWorld);
        out.writeByte(maxStage);
        out.writeByte(status);
        out.flush();
    }

    private boolean caughtAll() {
        return uncaught == 0;
    }

    /**
     * Each condition number from 0 to 9 tests one stored value, and any other number gives false.
     * Conditions 2 and 7 count visited entries, 3 and 8 use score, 4 and 9 use bestWorld, and 5
     * uses rank.
     */
    public final boolean hasEntitlement(int cond, GameClock clock) {
        switch (cond) {
            case 0:
                if (uncaught < GameClock.itemCount()) {
                    return true;
                } else {
                    return false;
                }
            // True as soon as one of the 25 groups from clock.levelGroup has a non-zero seen entry
            // for every index it lists. For example, with group {3, 7}, seen[3] = 1 and seen[7] =
            // 0, the inner loop breaks at k = 1 and the next group is tried. A null group ends the
            // search with false.
            case 1:
                for (int i = 0; i < 25; i++) {
                    byte[] bytes = clock.levelGroup(i);
                    if (null == bytes) {
                        return false;
                    }
                    // An empty group never reaches k == length - 1, so it can never satisfy the
                    // condition.
                    int length = bytes.length;
                    for (int k = 0; k < length; k++) {
                        if (seen[bytes[k]] == 0) {
                            break;
                        }
                        if (k == length - 1) {
                            return true;
                        }
                    }
                }
                return false;
            case 2:
                if (countUnlocked() >= 1) {
                    return true;
                } else {
                    return false;
                }
            case 3:
                if (score >= 150) {
                    return true;
                } else {
                    return false;
                }
            case 4:
                if (bestWorld >= 1) {
                    return true;
                } else {
                    return false;
                }
            case 5:
                if (rank >= 5) {
                    return true;
                } else {
                    return false;
                }
            case 6:
                return caughtAll();
            case 7:
                if (countUnlocked() >= 5) {
                    return true;
                } else {
                    return false;
                }
            case 8:
                if (score >= 800) {
                    return true;
                } else {
                    return false;
                }
            case 9:
                if (bestWorld >= 5) {
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * Only entries exactly equal to 1 count. With visited = {1, 0, 1, 2}, the result is 2.
     */
    private int countUnlocked() {
        int count = 0;
        for (int i = 0; i < visited.length; i++) {
            if (visited[i] == 1) {
                count++;
            }
        }
        return count;
    }
}
