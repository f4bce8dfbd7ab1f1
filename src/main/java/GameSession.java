/*
 * Runs one game session as a numbered state machine. start sets state 1, then init or load set up
 * the Component array and the subclass's game and move to state 2; a subclass may move it on to 3
 * or 4, and resume or setDifficulty return it to 2. save writes a header, each component with flag
 * bit 1, a -1 end marker and the subclass's extra data, and load reads them back in that order.
 * The session is its own Random for randomBelow, and its sine table serves the fixed-point trig
 * helpers.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public abstract class GameSession extends Random {

    public int width, height;
    public Component[] components;
    public Component[] savedComponents;

    /**
     * Sine of 64 evenly spaced angles over one full turn, scaled so that 256 stands for 1; index
     * 16 is a quarter turn.
     */
    public static final int[] sineTable =
    {
            0, 25, 50, 74, 98, 121, 142, 162, 181, 198, 213, 226, 237, 245, 251, 255, 256, 255, 251, 245, 237, 226, 213, 198, 181, 162, 142, 121, 98, 74, 50, 25, 0, -25, -50, -74, -98, -121, -142, -162, -181, -198, -213, -226, -237, -245, -251, -255, -256, -255, -251, -245, -237, -226, -213, -198, -181, -162, -142, -121, -98, -74, -50, -25
    };

    public startup host;
    public int state;
    public int previousState;

    public int difficulty;
    public int level;

    public static int sinScaled(int value, int angle)
    {
        // The angle is not masked, so it must be 0..63. Example: sinScaled(768, 8) = 768 * 181 >>
        // 8 = 543.
        return (value * sineTable[angle]) >> 8;

    }

    public static int cosScaled(int value, int angle)
    {
        // Cosine is read as sine a quarter turn (16 steps) ahead, and the mask wraps the index, so
        // cosScaled(512, 60) reads entry 12.
        angle = angle + 16;
        return (value * sineTable[angle & (64 - 1)]) >> 8;
    }

    public int randomBelow(int value)
    {
        value++;
        // Returns 0 to value inclusive by scaling the non-negative random int by value + 1 and
        // dividing by 2^31; with value 40, a draw of 2^30 gives 2^30 * 41 >>> 31 = 20.
        return (int) (((long) Math.abs(nextInt()) * value) >>> 31);
    }

    public void setState(int newState)
    {
        previousState = state;
        state = newState;
    }

    public boolean start()
    {
        setState(1);
        return true;
    }

    public void stop()
    {
        setState(0);
    }

    /**
     * Accepts only state 1 with a component array. If initComponents or initGame fails, it returns
     * false with the new fields already stored and the state still 1.
     */
    public boolean init(int width, int height, int level, Component[] components, startup host, String gameData)
    {
        if (state != 1)
        {
            return false;
        }
        if (components == null)
        {
            return false;
        }
        this.width = width;
        this.height = height;
        this.level = level;
        this.host = host;
        this.components = components;
        savedComponents = null;
        if (!initComponents())
        {
            return false;
        }
        if (!initGame())
        {
            return false;
        }
        setState(2);
        return true;
    }

    /**
     * Returns to state 1, lets the subclass drop its game objects and resets each component, so
     * init or load can run again.
     */
    public void abort()
    {
        setState(1);
        releaseResources();
        if (components != null)
        {
            reinitComponents();
        }
        savedComponents = null;
    }

    abstract public boolean initGame();

    abstract public void releaseResources();

    /**
     * Only states 5 and 3 lead back to 2, and only the way from 3 reactivates every component; any
     * other state is left as it is.
     */
    public void resume()
    {
        if (state == 5)
        {
            setState(2);
        }
        else if (state == 3)
        {
            setState(2);
            activateComponents();
        }
    }

    public int getState()
    {
        return state;
    }

    /**
     * Allowed only in state 4 or 2, and always moves to 2. Because setState keeps the old state,
     * previousState == 4 afterwards means the session was in state 4, and only then are the
     * components initialised again.
     */
    public boolean setDifficulty(int value)
    {
        if (state != 4 && state != 2)
        {
            return false;
        }
        savedComponents = null;
        setState(2);
        difficulty = value;
        if (components == null)
        {
            return false;
        }
        if (previousState == 4)
        {
            initComponents();
        }
        return true;
    }

    public int getLevel()
    {
        return level;
    }

    /**
     * Writes the 11-byte header in the order load reads it. level, previousState and difficulty
     * are single bytes read back sign-extended, so only -128..127 round-trips.
     */
    public void save(DataOutputStream out) throws IOException
    {
        if (state != 2)
        {
            throw new IOException();
        }
        out.writeInt(width);
        out.writeInt(height);
        out.writeByte(level);
        out.writeByte(previousState);
        out.writeByte(difficulty);
        for (int i = 0; i < components.length; i++)
        {
            Component component = components[i];
            // only components with flag 1 are stored
            if ((component.getFlags() & 1) != 0)
            {
                // Each stored component gets a 4-byte header of type, flags and data size, which
                // load uses to skip a type it cannot find.
                out.writeByte(component.type);
                out.writeByte(component.getFlags());
                out.writeShort(component.getSaveSize());
                component.save(out);
            }
        }
        // load stops at the first -1 type byte, so a component whose type writes as 255 or -1
        // would end the list early.
        out.writeByte(-1);
        saveExtra(out);
    }

    public void load(DataInputStream in, Component[] components, startup host) throws IOException
    {
        if (in == null)
        {
            throw new IOException();
        }
        if (state == 1)
        {
            int width = in.readInt();
            int height = in.readInt();
            int level = in.readByte();
            int previousState = in.readByte();
            int difficulty = in.readByte();

            // Builds a fresh session from the saved header, including the subclass's game objects
            // that loadExtra fills in later.
            if (!init(width, height, level, components, host, null))
            {
                throw new IOException("I can't initialize new game session");
            }
            if (!setDifficulty(difficulty))
            {
                abort();
                throw new IOException();
            }

            // setDifficulty has just overwritten previousState with 2, so the saved value can only
            // be restored after it.
            this.previousState = previousState;

            try
            {
                boolean isEnd;
                do
                {
                    int type = in.readByte();
                    isEnd = (type == -1);
                    if (!isEnd)
                    {
                        Component component;
                        int flags = in.readByte();
                        int size = in.readShort();
                        component = findComponent(type);
                        if (component == null)
                        {
                            // data of a missing component is skipped unless flag 2 is set
                            if ((flags & 2) == 0)
                            {
                                in.skip(size);
                                continue;
                            }
                            else
                            {
                                throw new IOException();
                            }
                        }
                        component.load(in);
                    }
                }
                while (!isEnd);

                loadExtra(in);
            }
            catch (IOException e)
            {
                // Any read failure first sends the session back to state 1 through abort.
                abort();
                e.printStackTrace();
                throw new IOException();
            }
            return;
        }
        throw new IOException();
    }

    abstract public int getExtraSaveSize();

    /**
     * Mirrors save: 9 bytes for width, height and level, one each for previousState and
     * difficulty, 4 header bytes plus data per stored component, and the end marker. Without
     * components, a fixed 100 is added instead.
     */
    public int getSaveSize()
    {
        int size = 9;
        size++;
        size++;
        if (components != null)
        {
            for (int i = 0; i < components.length; i++)
            {
                if ((components[i].getFlags() & 1) != 0)
                {
                    size += 4;
                    size += components[i].getSaveSize();
                }
            }
            size++;
        }
        else
        {
            size += 100;
        }
        size += getExtraSaveSize();
        return size;
    }

    public Component[] getSavedComponents()
    {
        return savedComponents;
    }

    /**
     * Linear search for the first match. load relies on the null result to choose between skipping
     * and failing.
     */
    public Component findComponent(int type)
    {
        Component component;
        for (int i = 0; i < components.length; i++)
        {
            component = components[i];
            if (component.type == type)
            {
                return component;
            }
        }
        return null;
    }

    abstract public void saveExtra(DataOutputStream out) throws IOException;

    abstract public void loadExtra(DataInputStream in) throws IOException;

    /**
     * Stops at the first failing component, leaving later ones uninitialised.
     */
    public boolean initComponents()
    {
        for (int i = 0; i < components.length; i++)
        {
            if (!components[i].init(this))
            {
                return false;
            }
        }
        return true;
    }

    public void activateComponents()
    {
        for (int i = 0; i < components.length; i++)
        {
            components[i].activate();
        }
    }

    public void reinitComponents()
    {
        for (int i = 0; i < components.length; i++)
        {
            components[i].reset();
        }
    }
}
