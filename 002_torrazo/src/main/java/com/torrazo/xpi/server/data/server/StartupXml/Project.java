/*
 * Binds one Project element of the startup XML through JAXB and expands it into runtime server
 * descriptors. getServerDatas walks each ServerInstance and builds one ServerData per requested
 * instance. Each ServerData starts with the project name and directory, then the instance
 * overwrites fields through initServerData. Its host list puts the primary host first, followed by
 * any comma-separated alternates.
 */
package com.torrazo.xpi.server.data.server.StartupXml;

import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.server.ServerData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * A project of servers
 * 
 */
public class Project {

    @XmlAttribute(name ="Name")
    private String name;

    @XmlAttribute(name ="ProjectsDirPath")
    private String projectsDirectory;
    
    @XmlElementWrapper(name ="Servers")
    @XmlElement(name ="Server")
    private List<ServerInstance> instances;// The servers configuration

    /**
     * Gets the servers
     * 
     * @return the servers
     */
    public List<ServerInstance> getInstances() {
        return instances;
    }

    /**
     * Gets the name
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the serverDatas
     * 
     * @return the serverDatas
     */
    public List<ServerData> getServerDatas() {
        ArrayList<ServerData> list = new ArrayList<ServerData>();
        for (ServerInstance server : instances) {
            // The instance count is unboxed here, so a NumberOfInstances of 0 produces no
            // ServerData for that server.
            for (int i = 0; i < server.getInstancesNumber(); i++) {
                ServerData data = new ServerData(name);
                // The project-level directory is set before initServerData so that a non-empty
                // server-level ProjectsDirPath can replace it.
                data.setProjectsDirectory(projectsDirectory);
                data = server.initServerData(data);
                List<String> servers = null;
                if ((server.getAlternateHosts() != null)
                        && (!Utils.isEmptyOrBlank(server.getAlternateHosts()))) {
                    // The regex also drops whitespace around each comma, so "host3, host4" becomes
                    // ["host3", "host4"].
                    servers = Arrays.asList(server.getAlternateHosts().split("\\s*,\\s*"));
                    // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList
                    // before the insert at index 0.
                    ArrayList<String> tmp = new ArrayList<String>(servers);
                    // The primary host goes at index 0, giving [host1, host3, host4] for the
                    // example above.
                    tmp.add(0, server.getHost());
                    servers = tmp;
                } else {
                    ArrayList<String> tmp = new ArrayList<String>();
                    tmp.add(0, server.getHost());
                    servers = tmp;
                }
                data.setServers(servers);
                list.add(data);

            }
        }
        return list;
    }

    public String getProjectsDirectory() {
        return projectsDirectory;
    }
    
    @Override
    public String toString() {
        String message = "\n" + name + "\n\tprojectsDirectory = " + projectsDirectory;
        
        if (instances != null) {
            message += "\n\tservers = ";
            message += instances;
        }
        
        return message;
    }

}
