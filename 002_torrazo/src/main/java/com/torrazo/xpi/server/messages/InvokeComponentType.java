/*
 * Names the kinds of component invocation and pairs each with an integer code, negative or
 * non-negative, with lookup by code through invokeComponentTypeOf.
 */
package com.torrazo.xpi.server.messages;

public enum InvokeComponentType
{
	
	
	RestartTimeoutPolicy(-58),
	RecoveryAfterProjectRestart(-57),
	InvokeFlowAsync(-56),
	CleanUpFlow(-55),
	PSSInvoke(-54),
	AutoRepeat(-53),
	AutoStart(-52),
	TriggerAsync(-51),
	Scheduler(-50),  
	ErrorFlow(-2),
    LogicFlow(-1),
    Empty(0),
    EmptySched(1),
    EmptyCallFlow(2),
    EmptyUsedByRecoveryFlow(3),
    StandAlone(4),
    EmptyHTTPRecovery(5), 
    CallFlow(6),
    CallFlowMapper(7),
    ErrorFlowMapper(8),
    Parallel(9),
    TriggerSync(15);
    
	private Integer invokeType;
	
	public void setInvokeType(Integer invokeType) {
		this.invokeType = invokeType;
	}

	public Integer getInvokeType() {
		return invokeType;
	}

	private InvokeComponentType(Integer invokeType) {
		this.invokeType = invokeType;
	}

	/**
	 * Scans values() in order and returns the constant whose code equals the argument, e.g. -50
	 * gives Scheduler; a null or unknown code gives null.
	 */
	public static InvokeComponentType invokeComponentTypeOf(Integer invokeType) {
		InvokeComponentType[] componentTypes = InvokeComponentType.values();
		for(InvokeComponentType invokeComponentType : componentTypes){
			if (invokeComponentType.invokeType.equals(invokeType)){
				return invokeComponentType;
			}
		}
		return null;				
	}				
}
