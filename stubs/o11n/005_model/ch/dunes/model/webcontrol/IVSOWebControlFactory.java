// Stand-in for the server's web-control factory business interface: the remote VSOWebControlFactory extends it; no member is called in the tree.
package ch.dunes.model.webcontrol;

public interface IVSOWebControlFactory {
}
