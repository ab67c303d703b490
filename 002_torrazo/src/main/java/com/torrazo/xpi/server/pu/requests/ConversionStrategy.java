package com.torrazo.xpi.server.pu.requests;

import com.torrazo.xpi.server.messages.ExternalRequest;
import com.torrazo.xpi.server.messages.FlowRequest;

/**
 * The Interface ConversionStrategy.
 */
public interface ConversionStrategy {

	/**
	 * Convert external request.
	 *
	 * @param originalRequest the ExternalRequest
	 * @return the FlowRequest
	 * @throws Exception the exception
	 */
	FlowRequest convertExternalRequest(ExternalRequest originalRequest) throws Exception;

}
