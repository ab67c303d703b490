/*
 * Holds one Server entry from the startup XML, bound by JAXB through annotated setters and the
 * triggers field. Three nested holders carry the Triggers, Scheduler and AutoStart elements.
 * initServerData copies these settings into a ServerData: each holder pushes its load flag through
 * its private set method. Triggers also warns about repeated trigger entries before handing over
 * its list. Project calls initServerData once per requested instance, after presetting the
 * project-level directory.
 */
package com.torrazo.xpi.server.data.server.StartupXml;

import com.torrazo.ibolt.commons.logging.ILogModules;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.data.server.TriggerLoadData;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A description of a server entry in the startup configuration
 * 
 * 
 */
public class ServerInstance {

    private String host;

    /**
     * Raw comma-separated text from the alternateHosts attribute; Project splits it and appends
     * the parts after host.
     */
    private String alternateHosts;

    private String projectsDirPath;

    private Integer workersNumber;

    private Integer instancesNumber;

    /**
     * Unlike the other elements, Triggers is bound on the field rather than on a setter.
     */
    @XmlElement(name ="Triggers")
    private Triggers triggers;

    private Scheduler scheduler;

    private AutoStart autoStart;

    public static class Triggers {
        private Boolean load;

        @XmlElement(name ="Trigger")
        private List<TriggerLoadData> triggers;

        /**
         * Gets the triggers
         * 
         * @return the triggers
         */
        public List<TriggerLoadData> getTriggers() {
            return triggers;
        }

        
        @XmlAttribute(name ="load")
        public void setLoad(Boolean load) {
            this.load = load;
        }

        /**
         * Gets the load
         * 
         * @return the load
         */
        public Boolean getLoad() {
            return load;
        }

        @Override
        public String toString() {
            return "\n\t\t\t\tTriggers\n\t\t\t\t\tload = " + load + "\n\t\t\t\t\ttriggers = "
                    + triggers;
        }

        /**
         * The load flag is copied first, then duplicates are reported, and then the list is handed
         * over unchanged; duplicates only cause warnings and are still passed on.
         */
        private void set(ServerData data) {
            data.setLoadTriggers(load);
            checkDuplicateIds();
            data.setTriggerLoadData(triggers);
        }

        /**
         * A null list or a list of one entry has no pairs to compare, so the method returns early.
         */
        private void checkDuplicateIds() {
            if (triggers == null)
                return;
            if (triggers.size() <= 1)
                return;
            // Every pair (i, j) with i < j is compared with TriggerLoadData.equals, and the later
            // element is logged. With three equal entries, the pairs (0,1), (0,2) and (1,2) all
            // match, so three warnings are written.
            for (int i = 0; i < triggers.size() - 1; i++) {
                for (int j = (i + 1); j < triggers.size(); j++) {
                    if (triggers.get(i).equals(triggers.get(j))) {
                        ILogModules module = LogModules.GENERAL;
						Logger.logMessage(LogLevel.LEVEL_WARN, module,
								"The trigger info exist. " + triggers.get(j));
                    }
                }
            }
        }
    }

    public static class Scheduler {
        private Boolean load;

        /**
         * Gets the load
         * 
         * @return the load
         */
        public Boolean getLoad() {
            return load;
        }

        @XmlAttribute(name ="load")
        public void setLoad(Boolean load) {
            this.load = load;
        }

        @Override
        public String toString() {
            return "Scheduler [load=" + load + "]";
        }

        /**
         * Copies the Scheduler load flag, which may be null when the attribute is absent, into the
         * ServerData.
         */
        private void set(ServerData data) {
            data.setLoadScheduler(load);
        }
    }

    public static class AutoStart {
        private Boolean load;

        /**
         * Gets the load
         * 
         * @return the load
         */
        public Boolean getLoad() {
            return load;
        }

        @XmlAttribute(name ="load")
        public void setLoad(Boolean load) {
            this.load = load;
        }

        @Override
        public String toString() {
            return "AutoStart [load=" + load + "]";
        }

        /**
         * Copies the AutoStart load flag into the ServerData's auto-start setting.
         */
        private void set(ServerData data) {
            data.setAutoStartFlow(load);
        }
    }

    /**
     * Gets the alternate host
     * 
     * @return the alternate host
     */
    public String getAlternateHosts() {
        return alternateHosts;
    }

    /**
     * Gets the host
     * 
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * Gets the workersNumber
     * 
     * @return the workersNumber
     */
    public Integer getWorkersNumber() {
        return workersNumber;
    }

    /**
     * Gets the instancesNumber
     * 
     * @return the instancesNumber
     */
    public Integer getInstancesNumber() {
        return instancesNumber;
    }

    /**
     * Gets the projectsDirPath
     * 
     * @return the projectsDirPath
     */
    public String getProjectsDirPath() {
        return projectsDirPath;
    }

    /**
     * Gets the triggers
     * 
     * @return the triggers
     */
    public Triggers getTriggers() {
        return triggers;
    }

    /**
     * Gets the scheduler
     * 
     * @return the scheduler
     */
    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Gets the autoStart
     * 
     * @return the autoStart
     */
    public AutoStart getAutoStart() {
        return autoStart;
    }

    @XmlAttribute(name ="host")
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * When the attribute is absent this stays null, which Project treats the same as a blank
     * value: the host list then holds only the primary host.
     */
    @XmlAttribute(name ="alternateHosts",required=false)
    public void setAlternateHosts(String alternateHosts) {
        this.alternateHosts = alternateHosts;
    }

    @XmlElement(name ="NumberOfInstances")
    public void setInstancesNumber(Integer instancesNumber) {
        this.instancesNumber = instancesNumber;
    }

    @XmlElement(name ="NumberOfWorkers")
    public void setWorkersNumber(Integer workersNumber) {
        this.workersNumber = workersNumber;
    }
    
    @XmlElement(name ="AutoStart")
    public void setAutoStart(AutoStart autoStart) {
        this.autoStart = autoStart;
    }

    @XmlElement(name ="ProjectsDirPath")
    public void setProjectsDirPath(String projectsDirPath) {
        this.projectsDirPath = projectsDirPath;
    }

    @XmlElement(name ="Scheduler")
    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public String toString() {
        return "\n\t\t" + host + "\n\t\t\tprojectsDirPath = " + projectsDirPath
                + "\n\t\t\tworkersNumber = " + workersNumber + "\n\t\t\tinstancesNumber = "
                + instancesNumber + "\n\t\t\ttriggers = " + triggers + "\n\t\t\tscheduler = "
                + scheduler + "\n\t\t\tautoStart = " + autoStart;
    }

    /**
     * autoStart, scheduler and triggers are dereferenced without checks, so the AutoStart,
     * Scheduler and Triggers elements must all be present or a NullPointerException follows.
     */
    public ServerData initServerData(ServerData data) {
        autoStart.set(data);
        data.setServerName(host);
        // The directory preset by Project is replaced only when Utils.isEmpty reports this
        // server's ProjectsDirPath as non-empty.
        if (!Utils.isEmpty(projectsDirPath))
            data.setProjectsDirectory(projectsDirPath);
        scheduler.set(data);
        triggers.set(data);
        // workersNumber is passed as an Integer, so it stays null when NumberOfWorkers is missing.
        data.setNumberOfWorkers(workersNumber);
        // Every ServerData produced here starts with a restart count of 0.
        data.setRestartTimes(0);
        return data;
    }
    
}
