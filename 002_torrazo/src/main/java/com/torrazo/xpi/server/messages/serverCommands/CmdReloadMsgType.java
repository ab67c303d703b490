/*
 * Command payload with no fields of its own; only the routing id inherited from CmdSrvBase travels
 * with it.
 */
package com.torrazo.xpi.server.messages.serverCommands;

import com.gigaspaces.annotation.pojo.SpaceClass;

import java.io.Serializable;

@SpaceClass
public class CmdReloadMsgType extends CmdSrvBase implements Serializable{

	private static final long serialVersionUID = -5498023629453866456L;

}
