/*
 * Migrates Eclipse projects from the old JavaScript nature and validator builder IDs to the
 * standard JSDT IDs. At workbench startup it registers a workspace resource change listener and
 * schedules a one-time job that checks every open project. After that, each change event that
 * touches a top-level project queues a job for that project. Both paths end in
 * updateProjectNature, which rewrites the IDs and saves the description only when an old ID was
 * found.
 */
package com.brarovia.tad.tools.qml.javascript.project;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IStartup;

public class JavascriptNatureCompatUpdater implements IStartup
{
   /**
    * Old IDs are matched exactly, case-sensitive, via compareTo == 0.
    */
   private static final String OLD_JAVASCRIPT_NATURE_ID = "com.brarovia.tad.tools.wst.jsdt.core.jsNature";
   private static final String OLD_JAVASCRIPT_BUILDER_ID = "com.brarovia.tad.tools.wst.jsdt.core.javascriptValidator";
   private static IResourceChangeListener listener;

   /**
    * The listener is registered before the initial job is scheduled, so projects changed while
    * that scan runs are still queued.
    */
   public void earlyStartup()
   {
      // Add the resource change listener
      listener = new ResourceChangedListener();
      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      workspace.addResourceChangeListener(listener);

      // Schedule initial project updates
      new InitialProjectUpdateJob().schedule();

   }

   /**
    * Returns silently when the description can't be read. Any error while saving the changed
    * description propagates to the calling job.
    */
   private void updateProjectNature(IProject project) throws CoreException
   {
      IProjectDescription description = null;
      try
      {
         description = project.getDescription();
      }catch(CoreException e)
      {
         return;
      }
      boolean save = false;
      // IDs are replaced at their own index, so order is kept: natures [old, X] become [jsdt, X].
      String[] natures = description.getNatureIds();
      for(int i=0; i< natures.length;++i)
      {
         if(natures[i].compareTo(OLD_JAVASCRIPT_NATURE_ID) == 0)
         {
            natures[i] = "org.eclipse.wst.jsdt.core.jsNature";
            save = true;
         }
      }
      ICommand[] buildSpec = description.getBuildSpec();
      for(int i=0; i< buildSpec.length;++i)
      {
         if(buildSpec[i].getBuilderName().compareTo(OLD_JAVASCRIPT_BUILDER_ID) == 0)
         {
            buildSpec[i].setBuilderName("org.eclipse.wst.jsdt.core.javascriptValidator");
            save = true;
         }
      }
      // Without this guard every job would save the description, raising a new change event and
      // queueing another job without end.
      if(save)
      {
         description.setNatureIds(natures);
         description.setBuildSpec(buildSpec);
         project.setDescription(description, new NullProgressMonitor());
      }
   }

   private class ResourceChangedListener implements IResourceChangeListener
   {

      public void resourceChanged(IResourceChangeEvent event)
      {
         IResourceDelta delta = event.getDelta();
         if (delta == null)
         {
            // No affected resources
            return;
         }

         int deltaFlags = delta.getFlags();
         if ((deltaFlags & IResourceDelta.OPEN) != 0)
         {
            // Skip open/close state changes
            return;
         }

         // Only direct children of the workspace root are examined. Editing a file inside project
         // P shows up as a child delta for P, so any change in P queues a check of P.
         IResourceDelta[] children = delta.getAffectedChildren();
         if (children.length == 0)
         {
            // No affected children
            return;
         }

         for (IResourceDelta child : children)
         {
            IResource resource = child.getResource();
            if (resource == null)
            {
               // Again paranoia checks
               continue;
            }

            if (!(resource instanceof IProject))
            {
               // We're only looking for projects
               continue;
            }

            IProject project = (IProject) resource;
            if (!project.isOpen())
            {
               // Only open projects are updated
               continue;
            }

            // Queue a job to check the project
            new ProjectUpdateJob(project).schedule();
         }
      }

   }

   /**
    * Runs the update as a WorkspaceJob because a resource change listener may not modify the
    * workspace while it is being notified.
    */
   private class ProjectUpdateJob extends WorkspaceJob
   {

      private final IProject project;

      public ProjectUpdateJob(IProject project)
      {
         super("Updating JS nature for project " + project.getName());
         this.project = project;
      }

      public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
      {
         updateProjectNature(project);
         return Status.OK_STATUS;
      }

   }

   /**
    * Covers projects that already exist at startup, since the listener only sees later changes.
    * Closed projects are skipped.
    */
   private class InitialProjectUpdateJob extends WorkspaceJob
   {

      public InitialProjectUpdateJob()
      {
         super("Update JS nature for opened projects");
      }

      public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
      {
         IWorkspace workspace = ResourcesPlugin.getWorkspace();
         for(IProject project : workspace.getRoot().getProjects())
         {
            if(project.isOpen())
            {
               updateProjectNature(project);
            }
         }
         return Status.OK_STATUS;
      }

   }

}
