package unnamed;

/**
 * The score tables last fetched, one per ScoreTable.tableNames entry, and the points a rank
 * gives. onRank counts back from the end: rank 1 takes the last, largest entry.
 */
public final class ScoreBoard {

	public static ScoreTable[] tables = new ScoreTable[9];
	public static int[] rankPoints = { 5, 10, 15, 20, 30, 40, 50, 75, 100 };
	public static int[] premiumRankPoints = { 10, 20, 30, 40, 60, 80, 100, 150, 200 };

	static {
		for (int i = 0; i < tables.length; i++) {
			tables[i] = new ScoreTable(ScoreTable.tableNames[i], 0, 0);
		}
	}
}
