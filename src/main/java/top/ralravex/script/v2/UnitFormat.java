package top.ralravex.script.v2;

/**
 * Joins a formatted number and its unit for progress readouts: symbols and CJK units follow the
 * number directly ("50%", "3元"), word units get a space ("5 items").
 */
public final class UnitFormat {

    public static final UnitFormat INSTANCE = new UnitFormat();

    private UnitFormat() {}

    public String join(String number, String unit) {
        String u = unit == null ? "" : unit.trim();
        if (u.isEmpty()) return number;
        boolean word = u.length() > 2 && Character.isLetter(u.charAt(0)) && u.charAt(0) < 0x2E80;
        return word ? number + " " + u : number + u;
    }
}
