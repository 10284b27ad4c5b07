package unnamed;

/**
 * One score table from the server: rows of a player name, a score and the line shown for it.
 * In the answer to a score (request 1) the rows are game modes instead of players.
 */
public final class ScoreTable {

	/** Table names; CHALLENGE1 .. CHALLENGE7 are challenges 6 .. 12. */
	public static final String[] tableNames = { "GLOBAL", "SURVIVAL", "CHALLENGE1", "CHALLENGE2", "CHALLENGE3", "CHALLENGE4", "CHALLENGE5",
			"CHALLENGE6", "CHALLENGE7" };
	public String name;
	/** Rows held here. */
	public int count;
	/** Entries the server holds for the table, shown here or not. */
	public int size;
	/** The player's row, -1 if absent. */
	public int playerRow = -1;
	public String[] names;
	public int[] scores;
	public String[] texts;

	public ScoreTable(String name, int size, int rows) {
		this.name = name;
		this.size = size;
		names = new String[rows];
		scores = new int[rows];
		texts = new String[rows];
	}

	/**
	 * Reads the tables of an answer from line from on. Each is "TABLE name size count playerRow"
	 * and then count lines "score TAB name TAB text".
	 */
	public static ScoreTable[] read(String[] lines, int from) {
		java.util.Vector found = new java.util.Vector();
		int i = from;
		while (i < lines.length) {
			String[] head = fields(lines[i++], ' ', 5);
			if (!head[0].equals("TABLE")) {
				continue;
			}
			int rows = Integer.parseInt(head[3]);
			ScoreTable table = new ScoreTable(head[1], Integer.parseInt(head[2]), rows);
			table.playerRow = Integer.parseInt(head[4]);
			for (; table.count < rows; table.count++) {
				String[] row = fields(lines[i++], '\t', 3);
				table.scores[table.count] = Integer.parseInt(row[0]);
				table.names[table.count] = row[1];
				table.texts[table.count] = row[2];
			}
			found.addElement(table);
		}
		ScoreTable[] tables = new ScoreTable[found.size()];
		found.copyInto(tables);
		return tables;
	}

	/** Splits line at sep into n fields; the last one keeps the rest, missing ones are "". */
	public static String[] fields(String line, char sep, int n) {
		String[] out = new String[n];
		for (int k = 0; k < n; k++) {
			int end = k == n - 1 ? -1 : line.indexOf(sep);
			out[k] = end < 0 ? line : line.substring(0, end);
			line = end < 0 ? "" : line.substring(end + 1);
		}
		return out;
	}

	/**
	 * Takes in the rows of other: a player already here gets other's row in place, the others are
	 * added after the own rows; playerRow becomes where other's player row went.
	 */
	public void merge(ScoreTable other) {
		int[] at = new int[other.count];
		int total = count;
		for (int i = 0; i < other.count; i++) {
			at[i] = count;
			while (--at[i] >= 0 && !names[at[i]].equals(other.names[i])) {
			}
			if (at[i] < 0) {
				at[i] = total++;
			}
		}
		ScoreTable m = new ScoreTable(name, other.size > size ? other.size : size, total);
		System.arraycopy(names, 0, m.names, 0, count);
		System.arraycopy(scores, 0, m.scores, 0, count);
		System.arraycopy(texts, 0, m.texts, 0, count);
		for (int i = 0; i < other.count; i++) {
			m.names[at[i]] = other.names[i];
			m.scores[at[i]] = other.scores[i];
			m.texts[at[i]] = other.texts[i];
		}
		if (other.playerRow >= 0) {
			playerRow = at[other.playerRow];
		}
		names = m.names;
		scores = m.scores;
		texts = m.texts;
		size = m.size;
		count = total;
	}
}
