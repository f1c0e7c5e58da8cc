package sybevel.posteapp.appposteid;

import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

/**
 * Abstract so it is never started directly; screens extend it to get the CommonBaseAct behaviour.
 */
public abstract class BaseAct extends CommonBaseAct {

    /** The screen's toolbar (same as getToolbar()). */
    public PosteToolbar getToolbarView() {
        return getToolbar();
    }
}
