package com.torrazo.api.example;

import com.torrazo.api.Mgexception;
import com.torrazo.api.Mgrequest;
import com.torrazo.xpi.server.messages.ExternalRequestType;

/**
 * The requester library's example: sends a user request with two arguments to a program of a running project,
 * waits for the return value that a worker answers and prints it with its type. The space settings come from mgreq.ini (its path in the system property
 * com.torrazo.requester.conf).
 * Usage: RequesterExample project program argument1 argument2
 */
public class RequesterExample {
	public static void main(String[] args) {
		if (args.length < 4) {
			System.err.println("Usage: RequesterExample project program argument1 argument2");
			System.exit(1);
		}
		try {
			Mgrequest request = new Mgrequest(args[0], args[1], ExternalRequestType.USER_REQUEST);
			request.setflags(Mgrequest.RQ_REQ_FLAG_WAIT);
			request.addArgument(args[2]);
			request.addArgument(Integer.valueOf(args[3]));
			if (request.execute()) {
				System.out.println("return value: " + request.getReturnValue() + " (type " + request.getReturnValueType() + ")");
			} else {
				System.out.println("the request was not answered");
			}
		} catch (Mgexception e) {
			System.out.println("request failed: " + e.get_code() + " " + e.getMessage());
		}
		System.exit(0);
	}
}
