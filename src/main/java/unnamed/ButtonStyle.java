package unnamed;

/** How a button made by UiFactory.createButton is filled and colored. */
public enum ButtonStyle {
    PRIMARY,
    SECONDARY,
    PLAIN,
    DANGER
}
