// Stand-in for JSDT's JavaScript nature: does no more than IProjectNature asks.
package org.eclipse.wst.jsdt.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class JsNature implements IProjectNature
{
   private IProject project;

   public void configure()
   {
   }

   public void deconfigure()
   {
   }

   public IProject getProject()
   {
      return project;
   }

   public void setProject(IProject project)
   {
      this.project = project;
   }
}
