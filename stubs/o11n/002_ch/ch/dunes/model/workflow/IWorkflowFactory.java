// Stand-in for the server's workflow factory facade: loads and stores workflow and workflow-input contents.
package ch.dunes.model.workflow;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

public interface IWorkflowFactory extends IObjectFactory
{
	WorkflowContent getWorkflowContent(Workflow workflow) throws RemoteException, DunesServerException;

	void updateWorkflowWithContent(Workflow workflow, WorkflowContent content) throws RemoteException, DunesServerException;

	void updateWorkflowInputWithContent(WorkflowInput workflowInput, WorkflowInputContent content) throws RemoteException, DunesServerException;
}
