package json;

/** RC4 cipher state: the permutation s and the two indexes i and j. */
public final class JsonReviver {
    public int[] s;
    public int i;
    public int j;

    public JsonReviver(int start) {
        this.i = start;
        this.j = start;
    }
}
