/*
 * Holds the settings of one trigger as a GigaSpaces space object, copied from a Sapr3Metadata and
 * a project key. The constructor copies each setting across and then derives the space id from the
 * project key and six of the string settings, so the id is fixed at construction time. The
 * accessors below only read or write single fields, and none of them rebuilds the id.
 */
package com.torrazo.xpi.server.data.project;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.torrazo.xpi.server.data.project.metadata.ExternalTriggerArgument;
import com.torrazo.xpi.server.data.project.metadata.Sapr3Metadata;

import java.util.ArrayList;

@SpaceClass
public class Sapr3Data extends BaseData {

    private static final long serialVersionUID = 1L;
    /**
     * Space id, built only in the two-argument constructor; it stays null after the no-arg
     * constructor until setUniqueId is called.
     */
    private String uniqueId;
    private Integer BpId;
    private Integer FlowId;
    private Integer TriggerId;
    /**
     * These string fields start as empty strings rather than null, so an instance made with the
     * no-arg constructor reads back empty strings for them.
     */
    private String messageType = new String();
    private String iDocType = new String();
    private String extension = new String();
    private Integer aleUpdate;
    private String gwHost = new String();
    private String gwService = new String();
    private String progID = new String();
    private String tID = new String();
    private int resultTypeCombo;
    private ArrayList<ExternalTriggerArgument> sapr3Arguments = new ArrayList<ExternalTriggerArgument>();

    /**
     * Leaves the id fields, aleUpdate and uniqueId null; GigaSpaces needs a public no-arg
     * constructor to rebuild space objects.
     */
    public Sapr3Data() {
    }

    public Sapr3Data(Sapr3Metadata sapMetadata, String projectkey) {
        super.setProjectKey(projectkey);
        this.BpId = sapMetadata.getBpId();
        this.FlowId = sapMetadata.getFlowId();
        this.TriggerId = sapMetadata.getTriggerId();
        this.sapr3Arguments = sapMetadata.getSapr3Arguments();
        this.messageType = sapMetadata.getMessageType();
        this.iDocType = sapMetadata.getiDocType();
        this.extension = sapMetadata.getExtension();
        this.aleUpdate = sapMetadata.getAleUpdate();
        this.gwHost = sapMetadata.getGwHost();
        this.gwService = sapMetadata.getGwService();
        this.progID = sapMetadata.getProgID();
        this.resultTypeCombo = sapMetadata.getResultTypeCombo();

        // Joins the project key and six settings with !@!. The ids, arguments, aleUpdate and
        // resultTypeCombo are left out, so two objects that differ only in those share one id.
        // Example: key P1, messageType ORDERS, iDocType ORDERS05, extension EXT, gwHost gw1,
        // gwService sv1 and progID PRG give P1!@!ORDERS!@!ORDERS05!@!EXT!@!gw1!@!sv1!@!PRG. A null
        // field appears as the text null.
        this.uniqueId = projectkey + "!@!" + this.getMessageType() + "!@!" + this.getiDocType() + "!@!"
                        + this.getExtension() + "!@!" + this.getGwHost() + "!@!" + this.getGwService() + "!@!"
                        + this.getProgID();
    }

    /**
     * This is the only way to change the id after construction; setMessageType and the other
     * setters for key fields leave the id as it was.
     */
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Marks the joined key as the space id, so two instances with equal key strings count as the
     * same space object.
     */
    @SpaceId
    public String getUniqueId() {
        return uniqueId;
    }

    public void setBpId(Integer bpId) {
        BpId = bpId;
    }

    public Integer getBpId() {
        return BpId;
    }

    public void setFlowId(Integer flowId) {
        FlowId = flowId;
    }

    public Integer getFlowId() {
        return FlowId;
    }

    public void setTriggerId(Integer triggerId) {
        TriggerId = triggerId;
    }

    public Integer getTriggerId() {
        return TriggerId;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setiDocType(String iDocType) {
        this.iDocType = iDocType;
    }

    public String getiDocType() {
        return iDocType;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    public void setSapr3Arguments(ArrayList<ExternalTriggerArgument> sapr3Arguments) {
        this.sapr3Arguments = sapr3Arguments;
    }

    public ArrayList<ExternalTriggerArgument> getSapr3Arguments() {
        return sapr3Arguments;
    }

    public void setAleUpdate(Integer aleUpdate) {
        this.aleUpdate = aleUpdate;
    }

    public Integer getAleUpdate() {
        return aleUpdate;
    }

    public String getGwHost() {
        return gwHost;
    }

    public void setGwHost(String gwHost) {
        this.gwHost = gwHost;
    }

    public String getGwService() {
        return gwService;
    }

    public void setGwService(String gwService) {
        this.gwService = gwService;
    }

    public String getProgID() {
        return progID;
    }

    public void setProgID(String progID) {
        this.progID = progID;
    }

    public int getResultTypeCombo() {
        return resultTypeCombo;
    }

    public void setResultTypeCombo(int resultTypeCombo) {
        this.resultTypeCombo = resultTypeCombo;
    }

}
