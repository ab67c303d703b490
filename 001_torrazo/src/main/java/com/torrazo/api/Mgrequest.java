/*
 * Builds one request to an external program, sends it through a shared space connection and, when
 * the flags ask for it, waits for the reply and exposes its value, attachments, headers and
 * modified arguments. Callers construct an instance, add arguments, headers and attachments, call
 * execute, then read results; the result getters return null, "" or RQ_ATTR_NULL until a reply has
 * been stored. Connection settings come from a properties file or, when it does not load, from
 * system properties. The response timeout, the connection flag, the request entity and the request
 * counter are static, so every instance in the JVM shares and can overwrite them.
 */
package com.torrazo.api;

import static com.torrazo.ibolt.commons.logging.LogLevel.LEVEL_DEBUG;
import static com.torrazo.ibolt.commons.logging.LogLevel.LEVEL_ERROR;
import static com.torrazo.ibolt.commons.logging.LogLevel.LEVEL_INFO;

import com.torrazo.ibolt.commons.logging.ExternalServicesLogger;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.logging.LogModules;
import com.torrazo.xpi.server.common.SpaceBridge;
import com.torrazo.xpi.server.common.SpaceDiscoveryObject;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.entities.ReqesterEntity;
import com.torrazo.xpi.server.messages.ExternalRequest;
import com.torrazo.xpi.server.messages.ExternalRequestType;
import com.torrazo.xpi.server.messages.ExternalResponse;
import com.torrazo.xpi.server.messages.RequesterArgument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class Mgrequest {

	/**
	 * Unnamed arguments are stored under this prefix plus a counter, and execute uses the prefix
	 * to log an entry under "Arguments" rather than "Variables", so a caller-chosen name starting
	 * with it is logged as an argument.
	 */
	private final static String ARGUMENT_PREFIX = "xpi_Sync_Variable_";
	private static final String LOOKUP_LOCATORS_PROPERTY = "com.torrazo.xpi.LookupLocators";
	private static final String LOOKUP_GROUP_PROPERTY = "com.torrazo.xpi.LookupGroupName";
	private static final String SPACE_NAME_PROPERTY = "com.torrazo.xpi.SpaceName";
	private static final String SPACE_CONNECTION_FILE_PROPERTY = "com.torrazo.requester.conf";
	/**
	 * The first part is the IP address joined directly to the JVM runtime name with no separator
	 * between them.
	 */
	private static final String CONTEXT_ID_FORMAT = "%s!@!%s!@!%s"; // IpAndProcess!@!PRGNAME!@!UUID
	private static final Integer DEFAULT_RESPONSE_TIMEOUT_SEC = 90;
	/**
	 * Static and shared by all instances: each constructor may overwrite it, and 0 means unset and
	 * is replaced by the 90 second default.
	 */
	private static Integer ResponseTimeoutSec = 0;

	/**
	 * Shared by every instance; execute sets its own logger on it each run, so the most recent
	 * caller's logger is the one in effect.
	 */
	private static ReqesterEntity entity = new ReqesterEntity();
	private static Random random = new Random();

	private boolean _isEnded = false;

	/**
	 * Raised by create and lowered by endExecute, across all instances.
	 */
	private static int _numberOfRequest = 0;

	private int _requestHandle;
	private String applicationName;
	private String programName;
	private String _cabinetFileName;
	private int flags;
	/**
	 * Cursor into the response attachments; it starts at 0 and only moves forward.
	 */
	private int _attachmentIndexOut = 0;
	private int _argumentsIndexIn = 0;
	/**
	 * Insertion order is kept so arguments are passed in the order they were added; keys are
	 * caller names or generated prefix names.
	 */
	private LinkedHashMap<String, RequesterArgument> arguments = new LinkedHashMap<String, RequesterArgument>();
	private ArrayList<String> headers = new ArrayList<>();
	private ArrayList<byte[]> attachments = new ArrayList<byte[]>();
	private ExternalResponse externalResponseValue = null;
	/**
	 * Defaults to a web service request; constructors that receive a type replace it.
	 */
	private int externalRequestType = ExternalRequestType.WEB_SERVICE.getExternalRequestType();
	private String spaceName;
	private String lookupGroupName;
	private String lookupLocators;
	/**
	 * Static, so after one instance connects successfully every later instance in the JVM skips
	 * initialization.
	 */
	private static boolean connected;
	private ExternalServicesLogger logger;

	/**
	 * Error codes given to Mgexception by validateSpaceSetting and execute.
	 */
	private final static Integer ERROR_SPACE_MISSING = -1;
	private final static Integer ERROR_SPACE_DISCOVERY_MISSING = -2;
	private final static Integer ERROR_PROJECT_NOT_EXIST = -99;

	public final static byte RQ_MDLWR_BROKER = 1;
	public final static double NO_CTX_ID = -1;
	public final static int NO_SESSION_CNT = 0;
	public final static byte RQ_USE_DEFAULT_PRIORITY = -1;
	public final static byte RQ_ATTR_ALPHA = 1;
	public final static byte RQ_ATTR_BINARY = 3;
	public final static byte RQ_ATTR_NUMERIC = 4;
	public final static byte RQ_ATTR_NUMERIC_FLOAT = 5;
	public final static byte RQ_ATTR_NUMERIC_DOUBLE = 6;
	public final static byte RQ_ATTR_LOGICAL = 7;
	public final static byte RQ_ATTR_NULL = 8;
	public final static byte RQ_ATTR_UNICODE = 9;
	public final static byte RQ_ATTR_BINARY_ATTACHMENT = 10;
	public final static byte RQ_ATTR_BINARY_JAVA_OBJECT = 11;
	public final static byte RQ_ATTR_NUMERIC_ULONG_8BYTES = 17;
	public final static byte RQ_ATTR_NUMERIC_LONG_8BYTES = 18;
	public final static byte RQ_ATTR_NOT_MODIFIED = 21;
	public final static byte RQ_ATTR_NOT_EXPENDED = 22;

	public final static int RQ_REQ_FLAG_NONE = 0;
	/**
	 * hasReturnValue compares the whole flags value against exact sums of these bits rather than
	 * testing single bits.
	 */
	public final static int RQ_REQ_FLAG_WAIT = 0x400; // 1024
	public final static int RQ_REQ_FLAG_HTTP = 0x1000; // 4096
	public final static int RQ_REQ_FLAG_RET_VAL = 0x4000; // 16384
	public final static int RQ_REQ_FLAG_WEBS = 0x10000; // 65536

	public final static boolean SUCCESSFULL = true;

	public final static String DEFAULT_MSG_SRVR = "4000";

	public final static byte LOWEST = 0;
	public final static byte LOW = 2;
	public final static byte NORMAL = 4;
	public final static byte HIGH = 6;
	public final static byte HIGHEST = 9;

	public final static int UNABLE_TO_LOAD_REQUESTER_LIBARY = -1;
	public final static int RQMRB_INF_APP_NOT_FOUND = -41;
	public final static int RQMRB_INF_APP_IN_USE = -42;
	public final static int RQGNRC_ERR_APP_NOT_FOUND = -103;
	public final static int RQGNRC_ERR_APP_IN_USE = -104;
	public final static int RQGNRC_ERR_APPNAME_REQUIRED = -113;
	public final static int RQGNRC_ERR_PRGNAME_REQUIRED = -114;
	public final static int REQUESTER_NOT_INITIALIZED = -99999;
	public final static int UNKNOWN = -10000;

	public void setServerAddress(String addr) {
	}

	public void setAltServerAddress(String addr) {
	}

	/**
	 * The body is empty, so none of these values reaches any field of the request.
	 */
	public void setSettings(String PrimaryMessageServer, String SecondaryMessageServer, byte Priority, String UserName, String Password, String ResultPath, String ResultName,
			int BrokerTimeoutInMinutes, int TimeoutInSeconds, int RetryMainTimeout, boolean AutoReconnect) {
	}

	private static final LogModules module = LogModules.EXTERNAL_REQUEST;
	private String messageFormat;

	/**
	 * Runs the type constructor, which logs and loads connection settings, then setDataForRequest
	 * checks the names and stores only the names and flags; priority, credentials, result file and
	 * timeouts are not kept.
	 */
	public Mgrequest(String appName, String prgName, byte priority, int flags, String username, String password, String resultFileName, int brokerTimeout, int requesterTimeout) throws Mgexception {
		this(appName, prgName, ExternalRequestType.WEB_SERVICE);
		setDataForRequest(appName, prgName, priority, flags, username, password, resultFileName, brokerTimeout, requesterTimeout);
	}

	/**
	 * Skips the properties file entirely and takes connection settings from the arguments.
	 * appName, prgName and spaceName are trimmed, so none may be null; a null lookup group stays
	 * null and locators are kept untrimmed. The shared timeout keeps any value already set,
	 * otherwise becomes 90.
	 */
	public Mgrequest(String appName, String prgName, String spaceName, String lookupGroupName, String lookupLocators, int externalRequestType) {
		applicationName = appName.trim();
		programName = prgName.trim();
		this.spaceName = spaceName.trim();
		this.lookupGroupName = lookupGroupName == null ? null : lookupGroupName.trim();
		this.lookupLocators = lookupLocators;
		this.externalRequestType = externalRequestType;
		ResponseTimeoutSec = ResponseTimeoutSec == 0 ? DEFAULT_RESPONSE_TIMEOUT_SEC : ResponseTimeoutSec;

		logger = new ExternalServicesLogger(System.out, module, true, 100);
	}

	/**
	 * The cabinet file name is carried into the request by create.
	 */
	public Mgrequest(String appName, String prgName, String cabinetFileName, int externalRequestType) {
		this(appName, prgName, Integer.valueOf(externalRequestType));
		_cabinetFileName = cabinetFileName;
	}

	public Mgrequest(String appName, String prgName, ExternalRequestType externalRequestType, ExternalServicesLogger logger) {
		this(appName, prgName, Integer.valueOf(externalRequestType.getExternalRequestType()), logger);
	}

	public Mgrequest(String appName, String prgName, ExternalRequestType externalRequestType) {
		this(appName, prgName, Integer.valueOf(externalRequestType.getExternalRequestType()), new ExternalServicesLogger(System.out, module, true, Integer.valueOf(100)));
	}

	public Mgrequest(String appName, String prgName, Integer externalRequestType) {
		this(appName, prgName, externalRequestType, new ExternalServicesLogger(System.out, module, true, Integer.valueOf(100)));
	}

	/**
	 * All public constructors except the explicit-space one end here. After the banner it loads
	 * the connection file named by a system property, defaulting to mgreq.ini. If it loads, space,
	 * group, locators and timeout come from it; otherwise the three space values come from system
	 * properties and the shared timeout keeps its earlier value. For example, with no file and a
	 * fresh JVM the timeout is 0, so it becomes 90.
	 */
	private Mgrequest(String appName, String prgName, Integer reqType, ExternalServicesLogger logger) {
		applicationName = appName;
		programName = prgName;
		this.logger = logger;
		// A null type keeps the web service default.
		if (reqType != null) {
			externalRequestType = reqType.intValue();
		}
		String run = logger.createRun('*');
		this.logger.log(LEVEL_INFO, run);
		this.logger.logWrapped(LEVEL_INFO, "");
		this.logger.logWrapped(LEVEL_DEBUG, "                      Magic xpi request created");
		this.logger.logWrapped(LEVEL_INFO, "");
		this.logger.log(LEVEL_INFO, run);

		String mgreqFile = Utils.ensureNoQuotes(System.getProperty(SPACE_CONNECTION_FILE_PROPERTY, "mgreq.ini"));
		SpaceConnectionProperties properties = new SpaceConnectionProperties(mgreqFile, logger);
		properties.load();

		if (properties.isLoaded()) {
			spaceName = properties.getSpaceName();
			lookupGroupName = properties.getLookupGroup();
			lookupLocators = properties.getLookupLocators();
			// The file's timeout replaces the static value for all instances; a 0 here falls back
			// to the default below.
			ResponseTimeoutSec = properties.getRequesterTimeoutSec();
		} else {
			spaceName = System.getProperty(SPACE_NAME_PROPERTY);
			lookupGroupName = System.getProperty(LOOKUP_GROUP_PROPERTY);
			lookupLocators = System.getProperty(LOOKUP_LOCATORS_PROPERTY);
		}

		if (ResponseTimeoutSec == 0) {
			ResponseTimeoutSec = DEFAULT_RESPONSE_TIMEOUT_SEC;
		}

		this.logger.log(LEVEL_DEBUG, "Parameters:");
		this.logger.logWrapped(LEVEL_DEBUG, "    - Application   :[%s]", applicationName);
		this.logger.logWrapped(LEVEL_DEBUG, "    - Program       :[%s]", programName);
		this.logger.logWrapped(LEVEL_DEBUG, "    - Type          :[%s]", ExternalRequestType.valueOf(externalRequestType));
		this.logger.logWrapped(LEVEL_DEBUG, "    - Space         :[%s]", spaceName);
		this.logger.logWrapped(LEVEL_DEBUG, "    - LookupGroup   :[%s]", lookupGroupName);
		this.logger.logWrapped(LEVEL_DEBUG, "    - LookupLocators:[%s]", lookupLocators);
		this.logger.logWrapped(LEVEL_DEBUG, "    - ResponseTimeoutSec:[%s]", ResponseTimeoutSec);
	}

	/**
	 * Instantiates a new Mgrequest object.
	 */
	public Mgrequest(String requestFromString) throws Mgexception {
		// Application and program names stay null and flags stay 0, so hasReturnValue is false
		// unless setflags is called later.
		this((String) null, (String) null, ExternalRequestType.WEB_SERVICE);
		setDataForRequest(requestFromString);
	}

	public Mgrequest(String AppName, String PrgName) throws Mgexception {
		this(AppName, PrgName, ExternalRequestType.WEB_SERVICE);
		// The flags are 1024 + 16384 = 17408, one of the exact values hasReturnValue accepts, so
		// execute waits for a reply.
		setDataForRequest(AppName, PrgName, RQ_USE_DEFAULT_PRIORITY, RQ_REQ_FLAG_WAIT + RQ_REQ_FLAG_RET_VAL, "", "", null, 0, 0);
	}

	/**
	 * The application name is checked before the program name, so with both null the code is -113.
	 * On success the names are stored untrimmed, replacing those set by the constructor.
	 */
	private void setDataForRequest(String appName, String prgName, byte priority, int flags, String username, String password, String resultFileName, int brokerTimeout, int requesterTimeout)
			throws Mgexception {
		// Clears the factory's calling id, flags and ini path before creating its config, so
		// values given earlier to setRequesterParams are reset by every constructor that comes
		// through here.
		MgrequestCofigFactory.setMgrequest(null, 0, null);
		MgrequestCofigFactory.createMgrequestConfig();
		int error = 0;

		if (appName == null) {
			error = RQGNRC_ERR_APPNAME_REQUIRED;
		} else if (prgName == null) {
			error = RQGNRC_ERR_PRGNAME_REQUIRED;
		}

		if (error != 0) {
			MgrequestCofigFactory.printToLog("Error in Mgrequest");
			MgrequestCofigFactory.printToLog("End Mgrequest");
			throw new Mgexception(error);
		}

		applicationName = appName;
		programName = prgName;
		this.flags = flags;
		MgrequestCofigFactory.printToLog("End Mgrequest");
	}

	/**
	 * Resets the factory the same way as the other overload; buildRequest only writes two log
	 * lines.
	 */
	private void setDataForRequest(String requestFromString) throws Mgexception {
		MgrequestCofigFactory.printToLog("Start Mgrequest:" + requestFromString);
		MgrequestCofigFactory.setMgrequest(null, 0, null);
		MgrequestCofigFactory.createMgrequestConfig();
		buildRequest();
		MgrequestCofigFactory.printToLog("End Mgrequest");
	}

	/**
	 * A named argument replaces any earlier one with the same name and keeps that entry's original
	 * position. Unnamed ones get xpi_Sync_Variable_0, then _1 and so on; the counter moves only
	 * for unnamed arguments.
	 */
	private void addToArguments(String varName, RequesterArgument argument) {
		if (varName != null) {
			arguments.put(varName, argument);
		} else {
			String VariableDummyName = ARGUMENT_PREFIX + _argumentsIndexIn;
			arguments.put(VariableDummyName, argument);
			_argumentsIndexIn++;
		}
	}

	/**
	 * Add a named argument
	 * @param varName - Argument name
	 * @param argument - Argument
	 */
	public void addArgument(String varName, Object argument) {
		addNamedArgument(varName, argument);
	}

	/**
	 * Add a non named argument
	 * @param argument - Argument
	 */
	public void addArgument(Object argument) {
		addNamedArgument(null, argument);
	}

	/**
	 * Adds an argument to an external request.
	 * @param varName
	 * @param argument
	 */
	private void addNamedArgument(String varName, Object argument) {
		// Chooses a type code and length for the value, then stores it through addToArguments.
		// Class names are matched exactly, so a subclass of a listed type falls through to
		// serialization.
		RequesterArgument arg = new RequesterArgument();

		// A null value is stored with type RQ_ATTR_NULL and length 0.
		if (argument == null) {
			arg.setType(RQ_ATTR_NULL);
			arg.setData(null);
			arg.setLen(0);
			addToArguments(varName, arg);
			return;
		}

		String classname = argument.getClass().getName();

		String[] JavaTypes = { "java.lang.Boolean", "java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long", "java.lang.Character", "java.lang.Float", "java.lang.Double",
				"java.math.BigInteger" };

		// Row i pairs with JavaTypes[i] as type code and length in bytes; for example Integer
		// gives RQ_ATTR_NUMERIC with length 4 and Character gives RQ_ATTR_ALPHA with length 2.
		int[][] MTypes = { { RQ_ATTR_LOGICAL, 1 }, { RQ_ATTR_NUMERIC, 1 }, { RQ_ATTR_NUMERIC, 2 }, { RQ_ATTR_NUMERIC, 4 }, { RQ_ATTR_NUMERIC_LONG_8BYTES, 8 }, { RQ_ATTR_ALPHA, 2 },
				{ RQ_ATTR_NUMERIC_FLOAT, 4 }, { RQ_ATTR_NUMERIC_DOUBLE, 8 }, { RQ_ATTR_NUMERIC_ULONG_8BYTES, 8 } };

		for (int i = 0; i < JavaTypes.length; i++) {
			if (classname.equals(JavaTypes[i])) {
				arg.setType((byte) MTypes[i][0]);
				arg.setLen(MTypes[i][1]);

				// longValue keeps only the low 64 bits, so 2^64 + 5 is sent as 5L under the
				// unsigned 8-byte type.
				if (classname.equals("java.math.BigInteger")) {
					arg.setData(new Long(((BigInteger) argument).longValue()));
				} else {
					arg.setData(argument);
				}
				addToArguments(varName, arg);
				return;
			}
		}

		// The length is the char count of the string, not a byte count.
		if (classname.equals("java.lang.String")) {
			arg.setType(RQ_ATTR_UNICODE);
			arg.setLen(((String) argument).length());
		} else if (classname.equals("java.lang.StringBuffer")) {
			arg.setType(RQ_ATTR_UNICODE);
			arg.setLen((argument).toString().length());
		} else if (classname.equals("[B")) {
			arg.setType(RQ_ATTR_BINARY);
			arg.setLen(((byte[]) argument).length);
		} else {
			// Any other object is written with Java serialization and the resulting bytes replace
			// it as the data; a value that cannot be serialized raises IllegalArgumentException
			// wrapping the IOException.
			arg.setType(RQ_ATTR_BINARY);

			ByteArrayOutputStream Baos = new ByteArrayOutputStream();
			try {
				ObjectOutputStream Oos = new ObjectOutputStream(Baos);
				Oos.writeObject(argument);
				Oos.flush();
			} catch (IOException e) {
				throw new IllegalArgumentException("Argument could not be serialized", e);
			}

			byte[] bytes = Baos.toByteArray();

			arg.setLen(bytes.length);
			argument = bytes;
		}
		arg.setData(argument);
		addToArguments(varName, arg);
	}

	/**
	 * Attachments are sent in the order added, and only when at least one exists.
	 */
	public void addAttachment(byte[] attachment) {
		attachments.add(attachment);
	}

	public void addHeaders(String xmlHeaders) {
		headers.add(xmlHeaders);
	}

	/**
	 * Only the first header of the reply is returned; null before a reply or when it has none.
	 */
	public String getHeaders() {
		if ((externalResponseValue == null) || (externalResponseValue.getHeaders() == null) || (externalResponseValue.getHeaders().isEmpty())) {
			return null;
		}
		return externalResponseValue.getHeaders().get(0);
	}

	/**
	 * Returns each reply attachment once, in order, then null once the cursor passes the end or
	 * before any reply exists.
	 */
	public byte[] getNextAttachment() {
		byte[] attachment = null;
		if ((externalResponseValue == null) || (_attachmentIndexOut >= externalResponseValue.getAttachments().size())) {
			attachment = null;
		} else {
			attachment = externalResponseValue.getAttachments().get(_attachmentIndexOut);
			_attachmentIndexOut++;
		}
		return attachment;
	}

	public String getNextHeader() {
		return null;
	}

	public void setRemoteAddr(String value) {
		RequesterArgument arg = new RequesterArgument();
		arg.setType(RQ_ATTR_UNICODE);
		arg.setLen((value).length());
		arg.setData(value);
	}

	/**
	 * Validate that all space connection parameters are set, otherwise throw exception
	 * @throws Mgexception
	 */
	private SpaceDiscoveryObject validateSpaceSetting() throws Mgexception {
		// A blank space name fails first with code -1; otherwise the discovery object built from
		// group and locators must be valid or the call fails with code -2 and a message chosen by
		// its mode. The valid object is returned for connect.
		String message = "";

		String run = logger.createRun('*');
		logger.log(LEVEL_DEBUG, run);
		logger.logWrapped(LEVEL_DEBUG, "             Magic xpi request Space Connection validation started");
		logger.log(LEVEL_DEBUG, run);
		logger.logWrapped(LEVEL_DEBUG, "Parameters:");
		logger.logWrapped(LEVEL_DEBUG, "    - SpaceName     :[%s]", spaceName);
		logger.logWrapped(LEVEL_DEBUG, "    - LookupGroup   :[%s]", lookupGroupName);
		logger.logWrapped(LEVEL_DEBUG, "    - LookupLocators:[%s]", lookupLocators);

		Integer code = null;
		if (Utils.isEmptyOrBlank(spaceName)) {
			message = ("failed.Gigaspaces SpaceName parameter missing");
			code = ERROR_SPACE_MISSING;
			logger.logWrapped(LEVEL_ERROR, message);
			throw new Mgexception(code, message);
		}

		SpaceDiscoveryObject object = new SpaceDiscoveryObject(lookupGroupName, lookupLocators);
		if (!object.isValid()) {
			switch (object.getMode())
			{
				case Ilegal:
					message = "failed.GigaSpaces LookupGroup AND LookupLocators missing";
					break;

				case LocatorsIllegal:
					String format = "failed.Gigaspaces LookupLocators:[%s] in wrong format";
					message = String.format(format, lookupLocators);
					break;
			}
			logger.logWrapped(LEVEL_ERROR, message);
			code = ERROR_SPACE_DISCOVERY_MISSING;
			throw new Mgexception(code, message);
		}

		logger.log(LEVEL_DEBUG, run);
		logger.logWrapped(LEVEL_INFO, "Space Connection Validation finished successfully");
		logger.log(LEVEL_DEBUG, run);

		return object;
	}

	/**
	 * Connect to space based on discovery object
	 * @param discovery
	 */
	private boolean connect(SpaceDiscoveryObject discovery) {
		// Initializes only while the shared flag is false, so a failed attempt, whether it returns
		// false or throws, is retried on the next call. Exceptions are logged, not rethrown. The
		// space name of the instance that first connects is the one used; later instances reuse
		// that connection whatever their own settings.
		if (!connected) {
			// try to initialize
			try {
				connected = SpaceBridge.getSpaceBridge().initGS(spaceName, discovery);
			} catch (Exception e) {
				logger.logError(e);
			}
		}

		return connected;
	}

	/**
	 * Create a unique ID with format {ip}{process name}!@!{program name}!@!{UUID}
	 * @return
	 * @throws Mgexception
	 */
	private String contextId() throws Mgexception {
		String res = String.format(CONTEXT_ID_FORMAT, getIpAddress() + ManagementFactory.getRuntimeMXBean().getName(), programName, UUID.randomUUID());
		Logger.logMessage(LEVEL_DEBUG, LogModules.EXTERNAL, "contextID = " + res);
		return res;
	}

	/**
	 * Build an external request based on request definitions
	 * @return
	 * @throws Mgexception
	 */
	private ExternalRequest create() throws Mgexception {
		// Headers, arguments and attachments are set on the request only when non-empty, leaving
		// its own defaults otherwise. Each call draws a new context id and raises the shared
		// request counter.
		ExternalRequest externalRequest = new ExternalRequest();
		externalRequest.setContextId(contextId());
		externalRequest.setProjectKey(applicationName);
		externalRequest.setPrgName(programName);
		externalRequest.setExternalRequestType(ExternalRequestType.valueOf(externalRequestType));

		if (headers.size() > 0) {
			externalRequest.setHeaders(headers);
		}

		if (arguments.size() > 0) {
			externalRequest.setArguments(arguments);
		}

		int nAttachments = attachments.size();
		if (nAttachments > 0) {
			externalRequest.setAttachments(attachments);
		}

		externalRequest.setCabinetFileName(_cabinetFileName);
		_numberOfRequest++;
		return externalRequest;
	}

	/**
	 * Run external request flow
	 * @return
	 * @throws Mgexception
	 */
	public boolean execute() throws Mgexception {
		// Steps run in a fixed order: log the inputs, validate space settings, connect, build the
		// request, check the project is running, send it, and when flags ask for it wait for the
		// reply. It returns false when connecting fails or a non-command-line reply carries no
		// data, and throws for bad settings, a project not running, or a reply fault, including a
		// timeout.
		long now = System.currentTimeMillis();
		ExternalRequest request;
		ByteArrayOutputStream args, vars;
		PrintStream argsStream, varsStream;

		String run = logger.createRun('*');
		logger.log(LEVEL_INFO, run);
		logger.logWrapped(LEVEL_INFO, "");
		logger.logWrapped(LEVEL_INFO, "             Magic xpi request execution Started");
		logger.logWrapped(LEVEL_INFO, "");
		logger.log(LEVEL_INFO, run);
		logger.logWrapped(LEVEL_INFO, "");
		logger.logWrapped(LEVEL_INFO, "Parameters:");
		logger.logWrapped(LEVEL_INFO, "    Application = " + applicationName);
		logger.logWrapped(LEVEL_INFO, "    Program     = " + programName);

		// Generated-name entries go to the Arguments block and caller-named ones to the Variables
		// block.
		if (arguments.size() > 0) {
			Set<java.util.Map.Entry<String, RequesterArgument>> entries = arguments.entrySet();
			args = new ByteArrayOutputStream();
			argsStream = new PrintStream(args);
			vars = new ByteArrayOutputStream();
			varsStream = new PrintStream(vars);

			for (Map.Entry<String, RequesterArgument> entry : entries) {
				String key = entry.getKey();
				PrintStream stream = key.startsWith(ARGUMENT_PREFIX) ? argsStream : varsStream;

				stream.printf("        %s = %s\n", key, entry.getValue().getData());
			}

			logger.logWrapped(LEVEL_INFO, "    Arguments:");
			String argumentsString = args.toString();
			if (argumentsString.isEmpty()) {
				logger.logWrapped(LEVEL_INFO, "        No arguments");
			} else {
				logger.logMessages(LEVEL_INFO, argumentsString.split("\n"));
			}

			logger.logWrapped(LEVEL_INFO, "    Variables:");
			String variablesString = vars.toString();
			if (variablesString.isEmpty()) {
				logger.logWrapped(LEVEL_INFO, "        No variables");
			} else {
				logger.logMessages(LEVEL_INFO, variablesString.split("\n"));
			}
		}
		SpaceDiscoveryObject object = validateSpaceSetting();
		logger.logWrapped(LEVEL_DEBUG, object.toString());

		if (!connect(object)) {
			logger.logWrapped(LEVEL_ERROR, "failed to connect to the space");
			logger.log(LEVEL_INFO, run);
			logger.logWrapped(LEVEL_INFO, "");
			logger.logWrapped(LEVEL_INFO, "              Magic xpi request execution terminated");
			logger.logWrapped(LEVEL_INFO, "");
			logger.log(LEVEL_INFO, run);

			return false;
		}

		logger.logWrapped(LEVEL_DEBUG, "connected to space");

		// Built only after connecting, so a failed connection draws no context id and does not
		// raise the counter.
		request = create();
		request.setRequestTimeoutSec(ResponseTimeoutSec);

		String project = request.getProjectKey();
		String contextID = request.getContextId();
		String requestParameters = String.format("ContextID:[%s]", contextID);

		logger.logWrapped(LEVEL_INFO, "Request created." + requestParameters);

		entity.setLogger(logger);
		// The project key is the application name, so an unknown or stopped application ends here
		// with code -99.
		if (!entity.isProjectRunning(project)) {
			messageFormat = "Invalid APP_NAME:[%s].Invalid project name or project not RUNNING";
			String message = String.format(messageFormat, project);
			logger.logWrapped(LEVEL_ERROR, message);

			logger.log(LEVEL_INFO, run);
			logger.logWrapped(LEVEL_INFO, "");
			logger.logWrapped(LEVEL_INFO, "              Magic xpi request execution terminated");
			logger.logWrapped(LEVEL_INFO, "");
			logger.log(LEVEL_INFO, run);

			throw new Mgexception(ERROR_PROJECT_NOT_EXIST, message);
		}

		messageFormat = "Project:[%s] is RUNNING";
		String message = String.format(messageFormat, project);
		logger.logWrapped(LEVEL_DEBUG, message);

		entity.writeReqMessage(request);
		logger.logWrapped(LEVEL_DEBUG, "request sent to space");

		// Without a matching flags value the request is sent and the method returns without
		// waiting.
		if (hasReturnValue()) {
			// The external flow waits for a response
			String contextId = request.getContextId();
			// The wait is given in milliseconds: the default 90 seconds becomes 90000.
			ExternalResponse externalResponse = entity.getResponseMessage(contextId, ResponseTimeoutSec * 1000);
			// Null means nothing arrived in time; a reply with a fault text is built instead, so
			// it is thrown below as Mgexception with code 0.
			if (externalResponse == null) {
				externalResponse = new ExternalResponse(contextId, project);
				String fault = "Request timed out. Waiting for [" + ResponseTimeoutSec + "] seconds.";
				externalResponse.setFault(fault);
				RequesterArgument emptyResponse = new RequesterArgument();
				externalResponse.setResponse(emptyResponse);
			}

			logger.logWrapped(LEVEL_DEBUG, "response received");

			String fault = externalResponse.getFault();
			if ((fault != null) && (!fault.isEmpty())) {
				logger.log(LEVEL_INFO, run);
				logger.logWrapped(LEVEL_INFO, "");
				logger.logWrapped(LEVEL_INFO, "              Magic xpi request execution terminated");
				logger.logWrapped(LEVEL_INFO, "");
				logger.log(LEVEL_INFO, run);
				throw new Mgexception(0, fault);
			}
			// Stored before the data check, so the getters see this reply even when execute then
			// returns false.
			externalResponseValue = externalResponse;
			RequesterArgument requestResponse = externalResponse.getResponse();
			// Requests other than command line must return a value
			if ((request.getExternalRequestType() != ExternalRequestType.COMMAND_LINE) && (requestResponse.getData() == null)) {
				logger.logWrapped(LEVEL_ERROR, "Expected response value.No value received");
				externalResponse.getResponse().setData("".getBytes());

				logger.log(LEVEL_INFO, run);
				logger.logWrapped(LEVEL_INFO, "");
				logger.log(LEVEL_INFO, run);

				return false;
			}

			message = String.format("ContextID:[%s]", externalResponse.getContextId());
			message = "Response data received." + message;
			logger.logWrapped(LEVEL_INFO, message);

		}

		long after = System.currentTimeMillis();
		// Integer division truncates, so 1999 ms is reported as 1 second.
		long secondsTook = ((after - now) / 1000);

		message = "Processing took %d second(s)";
		message = String.format(message, secondsTook);
		MgrequestCofigFactory.printToLog("End execute: requestID=" + _requestHandle);
		logger.log(LEVEL_INFO, run);
		logger.logWrapped(LEVEL_INFO, "");
		logger.logWrapped(LEVEL_INFO, "              Magic xpi request Execution finished." + message);
		logger.logWrapped(LEVEL_INFO, "");
		logger.log(LEVEL_INFO, run);

		return true;
	}

	/**
	 * Does the request has a return value
	 * @return true if yes, otherwise false
	 */
	private boolean hasReturnValue() {
		// Only three exact values qualify: 1024, 1024 + 16384 = 17408, and 65536 + 4096 + 1024 +
		// 16384 = 87040. Any other mix, such as 1024 + 4096 = 5120, gives false.
		return flags == RQ_REQ_FLAG_WAIT || flags == RQ_REQ_FLAG_WAIT + RQ_REQ_FLAG_RET_VAL || flags == RQ_REQ_FLAG_WEBS + RQ_REQ_FLAG_HTTP + RQ_REQ_FLAG_WAIT + RQ_REQ_FLAG_RET_VAL;
	}

	/**
	 * @return random number between 0-999
	 */
	private int getRandomNumber() {
		return random.nextInt(1000);
	}

	/**
	 * Get ip of local host
	 * @return
	 * @throws Mgexception
	 */
	private String getIpAddress() throws Mgexception {
		// A local host lookup failure is wrapped in Mgexception with the exception's localized
		// message.
		try {
			InetAddress addr = InetAddress.getLocalHost();
			byte[] rawipaddr = addr.getAddress();
			String ipaddr = getIpAddress(rawipaddr);
			return ipaddr;
		} catch (UnknownHostException ex) {
			throw new Mgexception(ex, ex.getLocalizedMessage());
		}
	}

	/**
	 * Translate byte array to an IP string
	 * @param rawBytes
	 * @return
	 */
	private String getIpAddress(byte[] rawBytes) {
		int i = 4;
		String ipAddress = "";
		for (byte raw : rawBytes) {
			ipAddress += (raw & 0xFF);
			if (--i > 0) {
				ipAddress += ".";
			}
		}
		return ipAddress;
	}

	/**
	 * Lowers the shared counter and marks this instance ended so finalize does not repeat it.
	 */
	public void endExecute() {
		MgrequestCofigFactory.printToLog("Start endExecute: requestID=" + _requestHandle);
		_numberOfRequest--;
		_isEnded = true;
		MgrequestCofigFactory.printToLog("End endExecute: requestID=" + _requestHandle);
	}

	/**
	 * Null before execute has stored a reply, or when the reply has no response argument.
	 */
	public Object getReturnValue() {
		if (externalResponseValue == null) {
			return null;
		}

		RequesterArgument response = externalResponseValue.getResponse();
		if (response != null) {
			return response.getData();
		} else {
			return null;
		}
	}

	/**
	 * Gives RQ_ATTR_NULL, code 8, when no reply has been stored.
	 */
	public byte getReturnValueType() {
		if (externalResponseValue != null) {
			return externalResponseValue.getResponse().getType();
		} else {
			return (byte) RQ_ATTR_NULL;
		}
	}

	public Object getOutput() {
		RequesterArgument Return_Value = new RequesterArgument();
		return Return_Value.getData();
	}

	/**
	 * idx is 1-based: idx 1 reads element 0 of the reply's arguments. Without a reply it returns
	 * "".
	 */
	public Object getModifiedArgument(int idx) {
		if (externalResponseValue != null) {
			RequesterArgument Return_Value = new RequesterArgument();

			Return_Value = externalResponseValue.getArguments().get(idx - 1);
			return Return_Value.getData();
		}
		return "";
	}

	public byte getModifiedArgumentsType(int idx) {
		RequesterArgument Return_Value = new RequesterArgument();

		if (Return_Value.getType() > RQ_ATTR_NOT_MODIFIED) {
			Return_Value.setType((byte) (Return_Value.getType() - RQ_ATTR_NOT_MODIFIED));
		}

		return Return_Value.getType();
	}

	private void buildRequest() {
		MgrequestCofigFactory.printToLog("Start buildRequest");
		MgrequestCofigFactory.printToLog("End buildRequest");
	}

	/**
	 * Static, so it acts on the factory's shared config rather than on any one request.
	 */
	public static void endAllRequests() {
		MgrequestCofigFactory.createMgrequestConfig().cleanUp();
	}

	/**
	 * Stores values in the factory; constructors that call setDataForRequest reset them to null, 0
	 * and null.
	 */
	public static void setRequesterParams(String callingIdString, int flags, String iniPath) {
		MgrequestCofigFactory.setMgrequest(callingIdString, flags, iniPath);
	}

	/**
	 * Runs endExecute only if the caller has not, so the shared counter is lowered once per
	 * instance.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		if (!_isEnded) {
			endExecute();
		}
		super.finalize();
	}

	/**
	 * Space settings are read by validateSpaceSetting on each execute, but a connection already
	 * made by any instance is kept regardless of the new value.
	 */
	public void set_spaceName(String _spaceName) {
		this.spaceName = _spaceName;
	}

	public String get_spaceName() {
		return spaceName;
	}

	public void set_lookupGroupName(String _lookupGroupName) {
		this.lookupGroupName = _lookupGroupName;
	}

	public String get_lookupGroupName() {
		return lookupGroupName;
	}

	public void set_lookuplocator(String _lookuplocator) {
		this.lookupLocators = _lookuplocator;
	}

	public String get_lookuplocaor() {
		return lookupLocators;
	}

	/**
	 * The value set here decides whether execute waits for a reply, through hasReturnValue's exact
	 * comparisons.
	 */
	public void setflags(int flags) {
		this.flags = flags;
	}

	public int getflags() {
		return flags;
	}
}
