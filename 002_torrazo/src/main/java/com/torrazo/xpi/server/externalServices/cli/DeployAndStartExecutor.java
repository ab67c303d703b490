/*
 * Runs a deployment and, if it succeeds, a project start, through one DeployExecutor and one
 * ProjectStartExecutor that all share a single parameter map and logger.
 */
package com.torrazo.xpi.server.externalServices.cli;

import com.torrazo.ibolt.commons.logging.ExternalServicesLogger;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.Command;
import com.torrazo.xpi.server.externalServices.cli.CommandLineUtility.DeployParameter;

import java.util.Map;

public class DeployAndStartExecutor extends AbstractExecutor {

  private DeployExecutor deployExecutor;
  private ProjectStartExecutor projectStartExecutor;

  public DeployAndStartExecutor() {
    super(Command.DeployAndStart, LogModules.EXTERNAL_STARTUP);
    deployExecutor = new DeployExecutor();
    projectStartExecutor = new ProjectStartExecutor();
  }

  @Override
  public void setParameters(Map<DeployParameter, Object> parameters) {
    // Sharing one map means the timeout conversion and discovery defaults written during deploy
    // validation are visible to the start step.
    deployExecutor.setParameters(parameters);
    projectStartExecutor.setParameters(parameters);
    super.setParameters(parameters);
  }

  @Override
  protected boolean parametersValid() {
    // Only deploy parameters are checked up front; start parameters are checked after deployment
    // succeeds.
    return deployExecutor.parametersValid();
  }

  @Override
  protected void execute() {
    assert (deployExecutor != null) : "Call parametersValid before execute.See AbstractExecutor.run";

    // run() validates the deploy parameters again before deploying.
    deployExecutor.run();
    result = deployExecutor.result;

    // If start validation fails, result keeps the deploy outcome.
    if (deployExecutor.isSuccess() && projectStartExecutor.parametersValid()) {
      projectStartExecutor.run();
      result = projectStartExecutor.result;
    }
  }

  @Override
  public void setLogger(ExternalServicesLogger logger) {
    deployExecutor.setLogger(logger);
    projectStartExecutor.setLogger(logger);
    super.setLogger(logger);
  }

}
