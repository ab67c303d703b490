/*
 * Declares checking for, loading and unloading a project; loading takes a long id and unloading a
 * String id.
 */
package com.torrazo.xpi.server.spacebridge.interfaces;

import com.torrazo.xpi.server.data.project.ProjectData;

public interface IProjectServices {
	Boolean isProjectExist();
	void loadProject(long projectId,ProjectData projectData);
	void unloadProject(String projectId);
}
