package com.garrotor.advert;

/**
 * The content category an ad is requested for; {@link #getId()} is the number the ad server and the content API use.
 */
public enum Category {
    HOME_PAGE(1),
    NEWS_AND_INFORMATION(2),
    SPORTS(3),
    ENTERTAINMENT(4),
    BUSINESS_AND_FINANCE(5),
    WEATHER(6),
    LIFESTYLE(7),
    TECHNOLOGY(8),
    TRAVEL(9),
    HEALTH(10),
    AUTOMOTIVE(11),
    REAL_ESTATE(12),
    CLASSIFIEDS(13),
    OPINION(14),
    OTHER(15);

    private final int id;

    Category(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The category with the given id; ids the SDK does not know count as {@link #OTHER}. */
    public static Category valueOf(int id) {
        for (Category category : values()) {
            if (category.id == id) {
                return category;
            }
        }
        return OTHER;
    }
}
