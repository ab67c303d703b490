/*
 * Parses startup XML into a list of Project objects using JAXB, with StartupMessage as the root
 * element. init must run first: it creates the unmarshaller and, when asked, attaches the
 * start.xsd schema from the classpath. It records OK or SchemaFileInvalid as the result. Both
 * loadInputStrem overloads use that unmarshaller and return the projects of the parsed message.
 * testLoadXml parses startData.xml and prints each project with its instances.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.data.server.StartupXml.Project;
import com.torrazo.xpi.server.data.server.StartupXml.ServerInstance;
import com.torrazo.xpi.server.data.server.StartupXml.StartupMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLEventReader;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class ProjectsCreator {

    private static final String SCHEMA_FILE = "start.xsd";
    private Unmarshaller unmarshaller;
    private List<Project> projects;
    private boolean initialized = false;
    /**
     * Null until init runs; afterwards OK, or SchemaFileInvalid when validation was requested but
     * no schema was found.
     */
    private ProjectServices.StartProjectResult result;

    /**
     * initialized becomes true on every path, even when the schema is missing; then parsing goes
     * on without validation, and only getResult tells the two cases apart.
     */
    public void init(boolean loadValidationSchema) throws JAXBException, SAXException {
        JAXBContext jaxbContext = JAXBContext.newInstance(StartupMessage.class);
        unmarshaller = jaxbContext.createUnmarshaller();
        if (loadValidationSchema) {
            // Class loader lookup resolves the name from the classpath root, so start.xsd must sit
            // there.
            URL url = this.getClass().getClassLoader().getResource(SCHEMA_FILE);
            if (url != null) {
                SchemaFactory schemaFactory =
                    SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
                // With a schema set, unmarshal rejects documents that break start.xsd by throwing
                // a JAXBException.
                unmarshaller.setSchema(schemaFactory.newSchema(url));

                Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACESERVICES,
                                  "init - schema file set successfully");
                result = ProjectServices.StartProjectResult.OK;
            } else {
                Logger.logMessage(LogLevel.LEVEL_WARN, LogModules.SPACESERVICES,
                                  "init - schema file not found");
                result = ProjectServices.StartProjectResult.SchemaFileInvalid;
            }
            initialized = true;
        } else {
            initialized = true;
            result = ProjectServices.StartProjectResult.OK;
        }
    }

    /**
     * Needs init first, because unmarshaller is null until then.
     */
    public List<Project> loadInputStrem(InputStream is) throws JAXBException {
        StartupMessage projects =
            (StartupMessage)unmarshaller.unmarshal(is);
        return projects.getProjects();

    }

    public List<Project> loadInputStrem(XMLEventReader is) throws JAXBException {
        StartupMessage projects =
            (StartupMessage)unmarshaller.unmarshal(is);
        return projects.getProjects();

    }

    public List<Project> getProjects() {
        return projects;
    }

    /**
     * Class.getResource resolves startData.xml relative to StartupMessage's package. url.getFile
     * yields a usable path only when the resource is a plain file on disk, not an entry inside a
     * jar.
     */
    public static void testLoadXml() {
        try {
            URL url = StartupMessage.class.getResource("startData.xml");
            File file = new File(url.getFile());
            int size = (int) file.length();

            byte[] bytes = new byte[size];
            FileInputStream fis = new FileInputStream(file);
            fis.read(bytes);
            fis.close();

            ProjectsCreator pc = new ProjectsCreator();
            // false skips the schema, so the sample is parsed without validation.
            pc.init(false);
            List<Project> projects = pc.loadInputStrem(new ByteArrayInputStream(bytes));
            for (Project p : projects) {
                System.out.println("Project = " + p);
            System.out.println("Projects Directory = " + p.getProjectsDirectory());
            System.out.println("Instances");
            System.out.println("------------------------------------");
            for (ServerInstance si : p.getInstances()) {
                System.out.println("\tInstance = " + si);
                System.out.println("\tInstances = " + si.getInstancesNumber());
                System.out.println("\tWorkers = " + si.getWorkersNumber());
                System.out.println("\tTrigger Load = " + si.getTriggers().getLoad());
                System.out.println("\tLoad Scheduler = " + si.getScheduler().getLoad());
                System.out.println("------------------------------------");

            }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public ProjectServices.StartProjectResult getResult() {
        return result;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
