/*
 * Holds the settings of one TCP trigger as a space object, copied from a TcpMetadata and a project
 * key. The id combines only the project key and the port. The bp, flow and trigger ids, the
 * processing mode and the arguments are stored but do not enter the id, so the id stands for one
 * project and port pair.
 */
package com.torrazo.xpi.server.data.project;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.torrazo.xpi.server.data.project.metadata.ExternalTriggerArgument;
import com.torrazo.xpi.server.data.project.metadata.TcpMetadata;

import java.util.ArrayList;

@SpaceClass
public class TcpData extends BaseData {

    private static final long serialVersionUID = 1L;
    private Integer BpId;
    private Integer FlowId;
    private Integer TriggerId;
    private String uniqueId;
    private String processingMode;
    private ArrayList<ExternalTriggerArgument> tcpArguments = new ArrayList<ExternalTriggerArgument>();
    private Integer port;

    public TcpData() {}

    public TcpData(TcpMetadata tcpMetadata, String projectKey) {
        this.BpId = tcpMetadata.getBpId();
        this.FlowId = tcpMetadata.getFlowId();
        this.TriggerId = tcpMetadata.getTriggerId();
        // Trims the key stored on the base object; projectKey must not be null here, or trim
        // throws NullPointerException.
        super.setProjectKey(projectKey.trim());
        this.processingMode = tcpMetadata.getProcessingMode();
        this.tcpArguments = tcpMetadata.getTcpArguments();
        this.setPort(tcpMetadata.getPort());
        // Built from projectKey as passed in, not from the trimmed copy, and from the port read
        // again from the metadata. Example: key P1 and port 8080 give P1!@!8080; a null port gives
        // P1!@!null.
        this.uniqueId = projectKey + "!@!" + tcpMetadata.getPort();
    }

    /**
     * setPort does not touch the id, so a changed port needs a matching call here.
     */
    public void setUniqueId(String uniquId) {
        this.uniqueId = uniquId;
    }

    @SpaceId
    public String getUniqueId() {
        return uniqueId;
    }

    public void setProcessingMode(String processingMode) {
        this.processingMode = processingMode;
    }

    public String getProcessingMode() {
        return processingMode;
    }

    public void setTcpArguments(ArrayList<ExternalTriggerArgument> tcpArguments) {
        this.tcpArguments = tcpArguments;
    }

    public ArrayList<ExternalTriggerArgument> getTcpArguments() {
        return tcpArguments;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getPort() {
        return port;
    }

    public void setBpId(Integer bpId) {
        this.BpId = bpId;
    }

    public Integer getBpId() {
        return BpId;
    }

    public void setFlowId(Integer flowId) {
        this.FlowId = flowId;
    }

    public Integer getFlowId() {
        return FlowId;
    }

    public void setTriggerId(Integer triggerId) {
        this.TriggerId = triggerId;
    }

    public Integer getTriggerId() {
        return TriggerId;
    }
}
