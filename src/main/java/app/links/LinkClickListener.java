package app.links;

/**
 * Interfacca che espone i metodi che possono essere invocati
 * alla pressione dei link.
 */
public interface LinkClickListener {

    /**
     * Implemented by the hosting activity. LinksFragment casts its activity to this type.
     */
    public void onLeftLinkClick();
    public void onRightLinkClick();

}
