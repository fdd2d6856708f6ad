/*
 * Declares the remotely callable operations on tasks. They cover lookup by id; listing all tasks,
 * tasks in a date range or tasks of a workflow; creating, updating, deleting, suspending and
 * resuming a task; and reading its workflow tokens and child count. Read methods are marked
 * AccessRightsFiltered, while methods that change a task are limited to SERVER and PLAYER modes
 * and marked AccessRightsRestricted. The three methods at the end are marked LocalRestricted
 * instead and carry no VSOAllowedServerMode.
 */
package ch.dunes.model.task;

import ch.dunes.model.IModelObject;
import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerMode;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsFiltered;
import com.vmware.o11n.security.annotations.AccessRightsRestricted;
import com.vmware.o11n.security.annotations.LocalRestricted;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;

/**
 * Task Factory interface.
 */

public interface ITaskFactory {

  /**
   * Filtered on View, like the other listing methods that return tasks.
   */
  @VSOMethodId( "getTaskForId" )
  @VSOAllowedServerMode
  @AccessRightsFiltered( AccessRightsActions.View )
  public Task getTaskForId(String id) throws RemoteException, DunesServerException;

  /**
   * Returns the inserted Task. It is restricted on View with youngster set to true, unlike the
   * Edit restriction on updateTask and deleteTask.
   */
  @VSOMethodId( "insertTask" )
  @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
  @AccessRightsRestricted( value = AccessRightsActions.View, youngster = true )
  public Task insertTask(Task task) throws RemoteException, DunesServerException;

  @VSOMethodId( "updateTask" )
  @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
  @AccessRightsRestricted( AccessRightsActions.Edit )
  public void updateTask(Task task) throws RemoteException, DunesServerException;

  @VSOMethodId( "deleteTask" )
  @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
  @AccessRightsRestricted( AccessRightsActions.Edit )
  public void deleteTask(Task task) throws RemoteException, DunesServerException;

  /**
   * Suspending and resuming require Execute rather than Edit.
   */
  @VSOMethodId( "suspendTask" )
  @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
  @AccessRightsRestricted( AccessRightsActions.Execute )
  public void suspendTask(Task task) throws RemoteException, DunesServerException;
  
  @VSOMethodId( "resumeTask" )
  @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
  @AccessRightsRestricted( AccessRightsActions.Execute )
  public void resumeTask(Task task) throws RemoteException, DunesServerException;

  /**
   * These listing methods return raw Collections, with no element type in their signatures.
   */
  @VSOMethodId( "getAllTasks" )
  @VSOAllowedServerMode
  @AccessRightsFiltered( AccessRightsActions.View )
  public Collection getAllTasks() throws RemoteException, DunesServerException;

  @VSOMethodId( "getTasksFromDateToDate" )
  @VSOAllowedServerMode
  @AccessRightsFiltered( AccessRightsActions.View )
  public Collection getTasksFromDateToDate(Date from, Date to) throws RemoteException, DunesServerException;

  @VSOMethodId( "getTasks" )
  @VSOAllowedServerMode
  @AccessRightsFiltered( AccessRightsActions.View )
  public Collection getTasks(Workflow workflow)  throws RemoteException, DunesServerException;

  /**
   * Filtered with None plus sameUser=true rather than with View.
   */
  @VSOMethodId( "getWorkflowTokens" )
  @VSOAllowedServerMode
  @AccessRightsFiltered( value = AccessRightsActions.None, sameUser=true )
  public Collection getWorkflowTokens(Task task)
          throws RemoteException, DunesServerException;

  /**
   * The only method here with neither an access-rights annotation nor LocalRestricted. It returns
   * the count as a long.
   */
  @VSOMethodId( "getChildsCountForTask")
  @VSOAllowedServerMode
  public long getChildsCountForTask(Task task) throws RemoteException, DunesServerException;

  /**
   * Returns the orphaned tasks.
   * @return results of query
   * @throws RemoteException
   * @throws DunesServerException
   */
  @VSOMethodId( "getTasksOrphaned")
  @LocalRestricted
  public Collection<? extends IModelObject> getTasksOrphaned() throws RemoteException, DunesServerException;
  
  
  /**
   * Matches the specified task with a current session of the specified user.
   * @param taskId
   * @param taskName
   * @param userId
   * @return {@code true} if a matching session was found.
   */
  @VSOMethodId("adoptTask")
  @LocalRestricted
  public boolean adoptTask( String taskId, String taskName, String userId);

  /**
   * Sets the specified {@code state} on the specified {@code task}.
   * @param task
   * @param state
   * @param expires 
   * @throws RemoteException
   * @throws DunesServerException
   */
  @VSOMethodId( "updateTaskState" )
  @LocalRestricted
  public void updateTaskState(Task task, int state, Date expires 
          ) throws RemoteException, DunesServerException;
}
