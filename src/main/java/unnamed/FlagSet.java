/*
 * Holds 14 static boolean flags and loads or saves them through Storage one at a time, in index
 * order. allocate must run first; it creates the array with every flag false.
 */
package unnamed;

public final class FlagSet
{
    private static boolean[] flags;
	private static int count;

    /**
     * Reads the 14 flags in index order, the same order writeFlags writes them.
     */
    public static final void readFlags()
	{
		for (int i = 0; i < 14; i++)
		{
			flags[i] = Storage.readFlag();
		}
	}

    public static final void writeFlags()
	{
		for (int i = 0; i < 14; i++)
		{
			Storage.writeFlag(flags[i], false);
		}
	}

    public static final boolean isFlagSet(int index)
	{
		return flags[index];
	}

    public static final void setFlag(int index)
	{
		flags[index] = true;
	}

    public static final int allocate()
    {
		// count is reset and then raised by 14, so the result is always 14.
		count = 0;
		flags = new boolean[14];

		for (int i = 0; i < 14; i++)
		{
			flags[i] = false;
		}

		count += 14;
		return count;
    }

	public static final void setAllFlags()
	{
		for (int index = 0; index < 14; index++)
		{
			flags[index] = true;
		}
	}
}
