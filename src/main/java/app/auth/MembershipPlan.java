package app.auth;

/**
 * One membership package of the package list. price is the server's text, e.g. "19.9".
 */
public final class MembershipPlan {
    public final long id;
    public final String name;
    public final String slogan;
    public final int membershipDays;
    public final int bonusDays;
    public final String price;

    public MembershipPlan(long id, String name, String slogan, int membershipDays, int bonusDays, String price) {
        this.id = id;
        this.name = name;
        this.slogan = slogan;
        this.membershipDays = membershipDays;
        this.bonusDays = bonusDays;
        this.price = price;
    }
}
