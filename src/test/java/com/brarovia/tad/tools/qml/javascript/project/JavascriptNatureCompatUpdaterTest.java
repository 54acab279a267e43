/*
 * Checks that JavascriptNatureCompatUpdater rewrites nature and builder ids starting with OLD so
 * they start with NEW, by reading back the .project file each project saves. Each project gets
 * three natures and three builders, and only the middle one carries a prefix. The updater's work
 * runs in jobs, which are found by their enclosing class and joined before anything is asserted.
 * One test covers the resource listener and the other covers the startup pass.
 */
package com.brarovia.tad.tools.qml.javascript.project;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// By name, the listener test runs before the startup test registers a second listener.
@TestMethodOrder(MethodOrderer.MethodName.class)
public class JavascriptNatureCompatUpdaterTest
{
   private static final String OLD = "com.brarovia.tad.tools.wst.jsdt.core.";
   private static final String NEW = "org.eclipse.wst.jsdt.core.";
   private final IWorkspace workspace = ResourcesPlugin.getWorkspace();

   private static String[] ids(String prefix, String id)
   {
      // The ids on either side have no prefix, so the exact-array checks also prove those stay
      // unchanged and in the same order.
      return new String[] {"first.id", prefix + id, "last.id"};
   }

   private IProject create(String name, String prefix) throws CoreException
   {
      IProject project = workspace.getRoot().getProject(name);
      IProjectDescription description = workspace.newProjectDescription(name);
      description.setNatureIds(ids(prefix, "jsNature"));
      ICommand[] buildSpec = new ICommand[3];
      for(int i = 0; i < 3; ++i)
      {
         buildSpec[i] = description.newCommand();
         // The id array is rebuilt on each pass and element i is taken, so the builders are
         // first.id, prefix + "javascriptValidator" and last.id.
         buildSpec[i].setBuilderName(ids(prefix, "javascriptValidator")[i]);
      }
      description.setBuildSpec(buildSpec);
      project.create(description, null);
      return project;
   }

   private void assertSaved(String prefix, IProject project) throws Exception
   {
      // The description is loaded from the file on disk, so the check covers what the updater
      // wrote, not just what is held in memory.
      IProjectDescription saved = workspace.loadProjectDescription(project.getFile(".project").getLocation());
      assertArrayEquals(ids(prefix, "jsNature"), saved.getNatureIds());
      assertArrayEquals(ids(prefix, "javascriptValidator"),
            Arrays.stream(saved.getBuildSpec()).map(ICommand::getBuilderName).toArray());
   }

   private static List<Job> updateJobs()
   {
      // find(null) returns every job, and the filter keeps only jobs whose class is nested inside
      // the updater.
      return Arrays.stream(Job.getJobManager().find(null))
            .filter(job -> job.getClass().getEnclosingClass() == JavascriptNatureCompatUpdater.class).toList();
   }

   @Test
   public void listenerConvertsProjectsImportedAfterStart() throws Exception
   {
      // Waits for the workbench's own call to earlyStartup(), in its job of this family.
      Job.getJobManager().join("earlyStartup", null);
      // Imported together, as by the import wizard: one operation, one event.
      IProject[] projects = new IProject[2];
      workspace.run((IWorkspaceRunnable) monitor -> {
         for(int i = 0; i < projects.length; ++i)
         {
            projects[i] = create("imported" + i, OLD);
            projects[i].open(null);
         }
      }, null);
      for(Job job : updateJobs())
      {
         job.join();
      }
      assertSaved(NEW, projects[0]);
      assertSaved(NEW, projects[1]);
   }

   @Test
   public void startupConvertsOpenProjectsOnly() throws Exception
   {
      // The listener's jobs are cancelled before they run, leaving the projects to the startup pass.
      Job.getJobManager().suspend();
      IProject closed = create("closed", OLD);
      // This prefix differs from OLD only in case, so the last assertion shows that matching is
      // case-sensitive.
      IProject other = create("other", OLD.toUpperCase());
      IProject open = create("startup", OLD);
      other.open(null);
      open.open(null);
      // The job manager is suspended, so these jobs have not started yet and cancelling them stops
      // them running.
      updateJobs().forEach(Job::cancel);
      Job.getJobManager().resume();
      new JavascriptNatureCompatUpdater().earlyStartup();
      for(Job job : updateJobs())
      {
         job.join();
      }
      assertSaved(NEW, open);
      // The closed project's file keeps OLD, because only open projects are converted.
      assertSaved(OLD, closed);
      assertSaved(OLD.toUpperCase(), other);
   }
}
