/*
 * Records the runtime status of one trigger instance as a space object keyed by triggerInstanceId.
 * It holds which project, flow and server the instance belongs to, its buffer and interval
 * settings, two timestamps and its TriggerState. The full constructor passes creator and project
 * key to BaseData, fills the rest and starts the counter at zero. A nested enum maps each trigger
 * kind to a numeric type id, which isStateless compares against triggerTypeId. initNulls clears
 * the fields that otherwise carry defaults.
 */
package com.torrazo.xpi.server.data.project;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;

import java.io.Serializable;
import java.util.Date;

@SpaceClass
public class TriggerData extends BaseData implements Serializable {
    private static final long serialVersionUID = 5778901256366598686L;


    /**
     * Numeric type id for each trigger kind; getTriggerType returns the number that is compared
     * with triggerTypeId.
     */
    public enum TRIGGER_TYPE_ID {
        WEB_SERVICE(25),
        COM(102),
        DOMINO(104),
        EJB(105),
        HTTP(110),
        W4(134),
        SAPR3(140),
        HL7(149),
        SAPA1(153),
        TCP(158);

        private int triggerType;

        private TRIGGER_TYPE_ID(int triggerType) {
            this.triggerType = triggerType;
        }

        public int getTriggerType() {
            return triggerType;
        }
    };

    private Long triggerInstanceId;
    private Long bpId;
    private Long flowId;
    private Long triggerId;
    private String triggerName;
    private Integer serverId;
    private Integer bufferSize;
    private Integer pollingInterval;
    private Integer keepaliveInterval;
    private Long instanceCounter;
    private Integer triggerTypeId;
    /**
     * Defaults for a new object: lastIsAlive is the creation time, lastWriteMessage is the epoch
     * (new Date(0)), and the state is RUNNING.
     */
    private Date lastIsAlive = new Date();
    private Date lastWriteMessage = new Date(0);
    private TriggerState triggerState = TriggerState.RUNNING;
    private Boolean isExternal;

    public TriggerData() {}

    public TriggerData(String creator, Long triggerInstanceId, String projectKey, Integer serverId, Long bpId,
            Long flowId, Long triggerId, String triggerName, Integer bufferSize, Integer pollingInterval,
            Integer keepaliveInterval, Integer triggerTypeId, Boolean isExternalTrigger) {
        super(creator, projectKey);
        this.triggerInstanceId = triggerInstanceId;
        this.bpId = bpId;
        this.flowId = flowId;
        this.triggerId = triggerId;
        this.triggerName = triggerName;
        this.serverId = serverId;
        this.bufferSize = bufferSize;
        this.pollingInterval = pollingInterval;
        this.keepaliveInterval = keepaliveInterval;
        // The counter starts at zero here but stays null after the no-arg constructor.
        this.instanceCounter = 0l;
        this.triggerTypeId = triggerTypeId;
        this.isExternal = isExternalTrigger;
    }

    public Long getBpId() {
        return bpId;
    }

    public void setBpId(Long bpId) {
        this.bpId = bpId;
    }

    public Long getFlowId() {
        return flowId;
    }

    public void setFlowId(Long flowId) {
        this.flowId = flowId;
    }

    public Long getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(Long triggerId) {
        this.triggerId = triggerId;
    }

    public String getTriggerName() {
        return triggerName;
    }

    public void setTriggerName(String triggerName) {
        this.triggerName = triggerName;
    }

    public void setBufferSize(Integer bufferSize) {
        this.bufferSize = bufferSize;
    }

    public Integer getBufferSize() {
        return bufferSize;
    }

    public void setPollingInterval(Integer pollingInterval) {
        this.pollingInterval = pollingInterval;
    }

    public Integer getPollingInterval() {
        return pollingInterval;
    }

    public void setKeepaliveInterval(Integer keepaliveInterval) {
        this.keepaliveInterval = keepaliveInterval;
    }

    public Integer getKeepaliveInterval() {
        return keepaliveInterval;
    }

    public void setLastIsAlive(Date lastIsAlive) {
        this.lastIsAlive = lastIsAlive;
    }

    public Date getLastIsAlive() {
        return lastIsAlive;
    }

    public Date getLastWriteMessage() {
        return lastWriteMessage;
    }

    public void setLastWriteMessage(Date lastWriteMessage) {
        this.lastWriteMessage = lastWriteMessage;
    }

    public void setTriggerInstanceId(Long triggerInstanceId) {
        this.triggerInstanceId = triggerInstanceId;
    }

    /**
     * The instance id is the space id, so each triggerInstanceId maps to its own space object.
     */
    @SpaceId
    public Long getTriggerInstanceId() {
        return triggerInstanceId;
    }

    public void setServerId(Integer serverId) {
        this.serverId = serverId;
    }

    public Integer getServerId() {
        return serverId;
    }

    public void setInstanceCounter(Long instanceCounter) {
        this.instanceCounter = instanceCounter;
    }

    public Long getInstanceCounter() {
        return instanceCounter;
    }

    public void setTriggerState(TriggerState triggerState) {
        this.triggerState = triggerState;
    }

    public TriggerState getTriggerState() {
        return triggerState;
    }

    public void setTriggerTypeId(Integer triggerTypeId) {
        this.triggerTypeId = triggerTypeId;
    }

    public Integer getTriggerTypeId() {
        return triggerTypeId;
    }

    public void setIsExternal(Boolean isExternal) {
        this.isExternal = isExternal;
    }

    public Boolean getIsExternal() {
        return isExternal;
    }

    /**
     * True only for the WEB_SERVICE (25) and HTTP (110) kinds. triggerTypeId is unboxed for the ==
     * test, so a null type id throws NullPointerException. Example: type 158 (TCP) gives false.
     */
    public boolean isStateless() {
        return triggerTypeId == TRIGGER_TYPE_ID.WEB_SERVICE.triggerType
                || triggerTypeId == TRIGGER_TYPE_ID.HTTP.triggerType;
    }

    @Override
    public void initNulls() {
        super.initNulls();
        lastIsAlive = null;
        lastWriteMessage = null;
        triggerState = null;
    }

}
