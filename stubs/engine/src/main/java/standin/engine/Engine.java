/*
 * Stand-in for the integration server's native engine process (stubs/engine). The grid agent starts it for each
 * server with one argument, built from GlobalSettings.magicXPIconfigProcessParameters:
 *   -ProjectsDir="DIR" -Project="NAME" -ServerId=N -Space="SPACE" -Group="GROUP" -Locators="HOST:PORT\,..."
 * It does the engine's part towards the space and no more: it connects the server, loads the project's metadata
 * (read from the project folder's ifs.ini), marks the project and the server running, keeps the server alive with
 * getCommand() and obeys a stop; its workers register and ask for messages. It holds no licence: it never hands
 * licence data over (ServerManagerEntity.loadLicenseData is the engine's own licence validation, which this
 * stand-in does not pass), so its workers take no message.
 */
package standin.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.torrazo.xpi.server.data.project.metadata.BpMetadata;
import com.torrazo.xpi.server.data.project.metadata.FlowMetadata;
import com.torrazo.xpi.server.data.project.metadata.ProjectMetadata;
import com.torrazo.xpi.server.data.project.metadata.TriggerMetadata;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.entities.ServerManagerEntity;
import com.torrazo.xpi.server.entities.WorkerEntity;
import com.torrazo.xpi.server.messages.serverCommands.ServerCommand;

public class Engine {
	private static final Pattern PARAMETER = Pattern.compile("-(\\w+)=(\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S*))");
	private static final long KEEP_ALIVE_MS = 2000;

	public static void main(String[] args) throws Exception {
		Map<String, String> p = parameters(args.length > 0 ? args[0] : "");
		String project = p.get("Project");
		String creator = "SERVER_" + p.get("ServerId");
		ServerManagerEntity server = null;
		List<WorkerEntity> workers = new ArrayList<>();
		try {
			int serverId = Integer.parseInt(p.get("ServerId"));
			server = new ServerManagerEntity(p.get("Space"), p.get("Group"), p.get("Locators"), project,
					InetAddress.getLocalHost().getHostName(), serverId);
			ServerData data = server.connect();
			if (data == null) {
				System.err.println("engine: server " + serverId + " of " + project + " is not in the space");
				System.exit(1);
			}
			server.loadProject(project(new File(new File(p.get("ProjectsDir"), project), "ifs.ini"), project, serverId, creator), false);
			server.updateProjectStateInitialized();
			server.updateServerRunning();
			int n = data.getNumberOfWorkers() == null ? 1 : data.getNumberOfWorkers();
			for (int i = 0; i < n; i++) {
				WorkerEntity worker = new WorkerEntity(project, serverId);
				worker.connect();
				workers.add(worker);
			}
			System.out.println("engine: server " + serverId + " of " + project + " running with " + n + " worker(s)");
			while (true) {
				for (WorkerEntity worker : workers) {
					worker.readMessage();
				}
				ServerCommand command = server.getCommand();
				if (command != null) {
					server.updateMessageCommandStatus(command.getMessageId(), "DONE");
					if (ServerCommand.COMMAND_TYPE_STOP_SERVER.equals(command.getCommandType())) {
						break;
					}
				}
				Thread.sleep(KEEP_ALIVE_MS);
			}
			workers.forEach(WorkerEntity::disconnect);
			server.disconnect();
			System.out.println("engine: server " + serverId + " of " + project + " stopped");
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			if (server != null) {
				server.updateServerFailed(String.valueOf(e.getMessage()));
			}
			System.exit(1);
		}
	}

	/** The -Key="value" or -Key=value pairs of the argument; "\," stands for a comma. */
	static Map<String, String> parameters(String argument) {
		Map<String, String> result = new HashMap<>();
		Matcher m = PARAMETER.matcher(argument);
		while (m.find()) {
			String value = m.group(3) != null ? m.group(3) : m.group(4);
			result.put(m.group(1), value.replace("\\,", ","));
		}
		return result;
	}

	/**
	 * The project's metadata from its ifs.ini: bp.B=name, flow.B.F=name, trigger.B.F.T=name (ids are numbers); every
	 * flow enabled and active, without timeout or instance limit.
	 */
	static ProjectMetadata project(File ini, String project, int serverId, String creator) throws IOException {
		Properties entries = new Properties();
		try (InputStream in = new FileInputStream(ini)) {
			entries.load(in);
		}
		Map<Integer, BpMetadata> bps = new TreeMap<>();
		Map<String, FlowMetadata> flows = new TreeMap<>();
		for (String key : new TreeMap<>(entries).keySet().toArray(new String[0])) {
			String[] id = key.split("\\.");
			String name = entries.getProperty(key);
			if (id[0].equals("bp") && id.length == 2) {
				bps.put(Integer.valueOf(id[1]), new BpMetadata(creator, project, Integer.parseInt(id[1]), name));
			} else if (id[0].equals("flow") && id.length == 3) {
				flows.put(id[1] + "." + id[2], new FlowMetadata(project, creator, Integer.parseInt(id[1]),
						Integer.parseInt(id[2]), name, 0, true, true, 0, null, null, 0, 0));
			}
		}
		for (String key : entries.stringPropertyNames()) {
			String[] id = key.split("\\.");
			if (id[0].equals("trigger") && id.length == 4) {
				flows.get(id[1] + "." + id[2]).addTrigger(new TriggerMetadata(project, Integer.parseInt(id[1]),
						Integer.parseInt(id[2]), Integer.parseInt(id[3]), entries.getProperty(key)));
			}
		}
		flows.values().forEach(flow -> bps.get(flow.getBpId()).addFlow(flow));
		ProjectMetadata metadata = new ProjectMetadata(project, serverId);
		metadata.setIbpBuildVersion("engine stand-in");
		bps.values().forEach(metadata::addBP);
		return metadata;
	}
}
