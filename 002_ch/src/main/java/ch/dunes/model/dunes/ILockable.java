/*
 * Marks an object that can be locked or unlocked through one flag.
 */
package ch.dunes.model.dunes;

public interface ILockable
{
	boolean isLocked();

	void setLocked(boolean value);
}
