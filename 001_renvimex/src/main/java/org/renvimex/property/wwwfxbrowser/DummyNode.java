/*
 * Exposes a save action that follows the report's unsaved state: fire adds or removes a
 * SaveCookie, refreshMe syncs it with the report's isModified flag, and saving clears it before
 * calling the report's saveMe.
 */
package org.renvimex.property.wwwfxbrowser;

import java.io.IOException;

import org.openide.cookies.SaveCookie;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.CookieSet;

class DummyNode extends AbstractNode {

    private final SaveCookieImpl impl;
    private final webBrowserEditReport rodic;

    public DummyNode(webBrowserEditReport parent) {
        super(Children.LEAF);
        setCookieSet(CookieSet.createGeneric(null)); // the SaveCookie is a Savable in getLookup() too, which the report's lookup holds for File > Save
        this.rodic=parent;
        this.impl = new SaveCookieImpl();
    }

    /**
     * Assigning impl makes Save available, and assigning no instances removes it, so repeated
     * calls keep at most one cookie.
     */
    public void fire(boolean modified) {
        if (modified) {
            getCookieSet().assign(SaveCookie.class, impl);
        } else {
            getCookieSet().assign(SaveCookie.class);
        }
    }

    public void refreshMe() {
        fire(rodic.isModified);
    }

    private class SaveCookieImpl implements SaveCookie {
       public void save() throws IOException {
            // The cookie is withdrawn before saveMe runs, so Save stays unavailable even if saveMe
            // throws.
            fire(false);
            rodic.saveMe();
        }

    }
}
