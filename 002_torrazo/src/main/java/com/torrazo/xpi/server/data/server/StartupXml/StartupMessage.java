package com.torrazo.xpi.server.data.server.StartupXml;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The xml file should be like:
 * <pre>
 * <Magicxpi_Startup>
 * <Projects>
 * <Project Name="SampleProject" ProjectsDirPath="sample_projects">
 * <Servers>
 * <Server host="host1" alternateHosts="host3, host4">
 * <NumberOfInstances>1</NumberOfInstances> <NumberOfWorkers>9</NumberOfWorkers>
 * <AutoStart load="false"/> <Triggers load="true"/> <Scheduler load="false"/>
 * </Server>
 * <Server host="host2">
 * <NumberOfInstances>1</NumberOfInstances> <NumberOfWorkers>9</NumberOfWorkers>
 * <ProjectsDirPath>c:\sample_projects</ProjectsDirPath> <AutoStart load="true"/> <Triggers
 * load="true"/> <Scheduler load="false"/>
 * </Server>
 * </Servers>
 * </Project>
 * </Projects>
 * </Magicxpi_Startup>
 * </pre>
 */
@XmlRootElement(name ="Magicxpi_Startup")
public class StartupMessage {

    private List<Project> projects;

    /**
     * Gets the projects
     * 
     * @return the projects
     */
    public List<Project> getProjects() {
        return projects;
    }

    /**
     * Each Project element inside the Projects wrapper becomes one list entry, in document order.
     * The document root must be named Magicxpi_Startup for it to bind to this class.
     */
    @XmlElementWrapper(name ="Projects")
    @XmlElement(name ="Project")
    public void setProjects(List<Project> projects) {
        this.projects = projects;
    }

}
