// Stand-in for the scripting engine's Rhino context factory (Rhino's defaults).
package ch.dunes.scripting.jsmodel;

import org.mozilla.javascript.ContextFactory;

public class VcoContextFactory extends ContextFactory {
}
