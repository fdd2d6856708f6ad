/*
 * Holds five independent yes/no rights that a user has on one object: view, inspect, execute, edit
 * and admin. The no-argument constructor leaves all five false, and each right has its own setter.
 * hasMaxRights combines them, and toString lists them for logs.
 */
package ch.dunes.model.ar;

import java.io.Serializable;

/**
 * Summary of what a user may do with one object.
 */
public class ClientObjectAccessRights implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean canView;
	private boolean canInspect;
	private boolean canExecute;
	private boolean canEdit;
	private boolean canAdmin;

	public ClientObjectAccessRights()
	{
	}

	public ClientObjectAccessRights(boolean canView, boolean canInspect, boolean canExecute, boolean canEdit, boolean canAdmin)
	{
		this.canView = canView;
		this.canInspect = canInspect;
		this.canExecute = canExecute;
		this.canEdit = canEdit;
		this.canAdmin = canAdmin;
	}

	public boolean canView()
	{
		return canView;
	}

	public void setCanView(boolean canView)
	{
		this.canView = canView;
	}

	public boolean canInspect()
	{
		return canInspect;
	}

	public void setCanInspect(boolean canInspect)
	{
		this.canInspect = canInspect;
	}

	public boolean canExecute()
	{
		return canExecute;
	}

	public void setCanExecute(boolean canExecute)
	{
		this.canExecute = canExecute;
	}

	public boolean canEdit()
	{
		return canEdit;
	}

	public void setCanEdit(boolean canEdit)
	{
		this.canEdit = canEdit;
	}

	public boolean canAdmin()
	{
		return canAdmin;
	}

	public void setCanAdmin(boolean canAdmin)
	{
		this.canAdmin = canAdmin;
	}

	/**
	 * True when all five rights are granted.
	 */
	public boolean hasMaxRights()
	{
		// Any single false right makes this false; for example, every right true except admin
		// gives false.
		return canView && canInspect && canExecute && canEdit && canAdmin;
	}

	@Override
	public String toString()
	{
		// For example, only view granted prints "[view=true, inspect=false, execute=false,
		// edit=false, admin=false]".
		return "[view=" + canView + ", inspect=" + canInspect + ", execute=" + canExecute + ", edit=" + canEdit + ", admin=" + canAdmin + "]";
	}
}
