package com.torrazo.xpi.server.pu;

import com.torrazo.xpi.server.data.CounterData;
import com.torrazo.xpi.server.data.ProjectCounters;
import com.torrazo.xpi.server.data.project.BpData;
import com.torrazo.xpi.server.data.project.FlowData;
import com.torrazo.xpi.server.data.project.HttpData;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.project.StepData;
import com.torrazo.xpi.server.data.project.WebServiceData;
import com.torrazo.xpi.server.data.project.metadata.BpMetadata;
import com.torrazo.xpi.server.data.project.metadata.FlowMetadata;
import com.torrazo.xpi.server.data.project.metadata.HttpMetadata;
import com.torrazo.xpi.server.data.project.metadata.ProjectMetadata;
import com.torrazo.xpi.server.data.project.metadata.StepMetadata;
import com.torrazo.xpi.server.data.project.metadata.WebServiceMetadata;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.context.GigaSpaceContext;

/**
 * This class is created only for testing purposes. It creates a project named "TestProject123" with two BPs and ten flows
 * for each BP, and loads it into the space.
 * 
 * This is a helper class for all unit tests regarding the Project tree
 * 
 */
public class PUTestHelper
{

	@GigaSpaceContext(name = "gigaSpace")
	private GigaSpace gigaSpace;

	private final String PROJECT_KEY = "TestProject123";
	private final int SERVER_PID = 7001;
	private final String CREATOR = "TEST_CREATOR";
	private final int triggerId = 1;
	private final String HTTPDATA_SERVICENAME_PREFIX = "http", HTTPDATA_OPERATIONNAME_PREFIX = "trigger_";

	/**
	 * Takes the space from the caller, so a test can build the helper by hand without a container
	 * injecting the annotated field.
	 */
	public PUTestHelper(GigaSpace gigaSpace)
	{
		this.gigaSpace = gigaSpace;
	}

	public void loadTestProject()
	{
		// create project counters
		CounterData counters = new CounterData();
		// The counters object goes into the space before any part of the project tree.
		this.gigaSpace.write(counters);

		// Two BPs with ten flows each gives 20 flows, and each flow carries one HTTP trigger, so
		// 20 triggers.
		int NUMBER_OF_BP = 2;
		int NUMBER_OF_FLOWS = 10;

		// create the project tree
		ProjectMetadata projectObj = createProjectMetadata(PROJECT_KEY, SERVER_PID, NUMBER_OF_BP, NUMBER_OF_FLOWS);

		// load the project to the space
		loadProject(projectObj);
	}

	/**
	 * Writes the tree top-down: the project first, then each BP, each BP's flows, and for every
	 * flow its steps, web services and HTTP triggers. A parent is always in the space before its
	 * children.
	 */
	protected void loadProject(ProjectMetadata projectObj)
	{
		ProjectData project = new ProjectData(projectObj);
		gigaSpace.write(project);

		for (BpMetadata bpMetadata: projectObj.getBpList())
		{
			BpData bp = new BpData(bpMetadata);
			gigaSpace.write(bp);

			for (FlowMetadata flowMetadata: bpMetadata.getFlowList())
			{
				FlowData flow = new FlowData(flowMetadata);
				gigaSpace.write(flow);

				for (StepMetadata stepMetadata: flowMetadata.getStepList())
				{
					StepData step = new StepData(stepMetadata);
					gigaSpace.write(step);
				}

				// Workers and triggers are written into the Space
				for (WebServiceMetadata webServiceMetadata: flowMetadata.getWebServiceList())
				{
					WebServiceData workerData = new WebServiceData(webServiceMetadata, project.getProjectKey());
					gigaSpace.write(workerData);
				}

				for (HttpMetadata httpMetadata: flowMetadata.getHttpTriggerList())
				{
					HttpData httpTriggerData = new HttpData(httpMetadata, project.getProjectKey());
					gigaSpace.write(httpTriggerData);
				}
			}
			// This runs once per BP, so every BP writes another ProjectCounters with the same
			// project key.
			ProjectCounters counter = new ProjectCounters(project.getProjectKey());
			gigaSpace.write(counter);
		}

	}

	/**
	 * Creates project metadata
	 * 
	 * @param projectKey
	 * @param serverId
	 * @param numberOfBPs
	 * @param numberOfFlows
	 * @return the project metadata tree
	 */
	private ProjectMetadata createProjectMetadata(String projectKey, int serverId, int numberOfBPs, int numberOfFlows)
	{
		ProjectMetadata projectObj = new ProjectMetadata(projectKey, serverId);
		for (int i = 1; i <= numberOfBPs; i++)
		{
			BpMetadata bp = new BpMetadata(CREATOR, PROJECT_KEY, i, "BP_" + i);
			int bpId = bp.getBpID();

			Integer flowInstanceMaxLimit = 10; // maximum instances of each worker running in parallel
			boolean propEnabled = true;
			boolean propActive = true;
			Integer propTimeout = 50;
			String timeoutPolicy = "A";

			// Flow ids restart at 1 inside each BP, so a flow is identified by bpId and flowID
			// together. Every flow gets the same name.
			for (int flowID = 1; flowID <= numberOfFlows; flowID++)
			{
				String flowName = "flowName";
				FlowMetadata flow = new FlowMetadata(
						PROJECT_KEY,
						CREATOR,
						bpId,
						flowID,
						flowName,
						flowInstanceMaxLimit,
						propEnabled,
						propActive,
						propTimeout,
						timeoutPolicy,
						"A",
						0,
						0);

				// add trigger
				String returnValue = "";
				int validationExpId = 1;
				// For example, BP 2 and flow 3 give service "http2" and operation "trigger_3".
				// Every trigger uses triggerId 1.
				String operationName = HTTPDATA_OPERATIONNAME_PREFIX + flowID;
				String serviceName = HTTPDATA_SERVICENAME_PREFIX + bpId;
				HttpMetadata httpTrigger = new HttpMetadata(bpId, flowID, triggerId, serviceName, operationName, returnValue, validationExpId);
				// adding the http trigger to the flowMetadata
				flow.addHttpTrigger(httpTrigger);

				// Add flow to the bp
				bp.addFlow(flow);
			}

			// add bp to the project
			projectObj.addBP(bp);
		}
		return projectObj;
	}

}
