/*
 * Holds one ConversionStrategy and hands each ExternalRequest to it to build a FlowRequest;
 * setConversionStrategy must run before createFlow, or the strategy is null.
 */
package com.torrazo.xpi.server.pu.requests;

import com.torrazo.xpi.server.messages.ExternalRequest;
import com.torrazo.xpi.server.messages.FlowRequest;

public class ConversionContext {
	
	private ConversionStrategy strategy;
		
	public void setConversionStrategy(ConversionStrategy strategy){
		   this.strategy = strategy;	
		}
	
	public FlowRequest createFlow(ExternalRequest message) throws Exception{
		 FlowRequest flowRequest = strategy.convertExternalRequest(message);
		 return flowRequest;
		
	}
}
