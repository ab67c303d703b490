/*
 * Integration tests for how the PU turns ExternalRequest and MgHttpRequest objects into
 * FlowRequest objects. Each test writes project metadata (FlowData, TriggerData and one of
 * WebServiceData, HttpData, TcpData, Hl7Data or Sapr3Data), then writes a request. It then polls
 * with PuSupport.await until a FlowRequest with the request's context id appears. Successful
 * conversions are checked for the ids they copy, the payload variables and the trigger instance
 * counter. Failed ones are checked for an ExternalResponse fault or an HTTP 500 MgHttpResponse,
 * and for the absence of any FlowRequest. Each test uses its own project keys, so metadata written
 * by one test does not match another's requests.
 */
package com.torrazo.xpi.server.pu.requests;

import static com.torrazo.xpi.server.messages.ExternalRequestType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.*;
import org.openspaces.core.GigaSpace;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.xpi.server.data.CounterData;
import com.torrazo.xpi.server.data.Variable;
import com.torrazo.xpi.server.data.project.*;
import com.torrazo.xpi.server.data.project.metadata.ExternalTriggerArgument;
import com.torrazo.xpi.server.messages.*;
import com.torrazo.xpi.server.pu.PuSupport;

/** ExternalRequestToFlowRequest with its Convert* strategies and Http2IFR, as pu.xml runs them. */
class RequestConversionIT {
	static PuSupport pu;
	static GigaSpace gs;

	@BeforeAll
	static void start() throws Exception {
		pu = new PuSupport("PU_REQUESTS");
		gs = pu.gigaSpace();
		gs.write(new CounterData()); // message ids: the engine's initGS writes it
	}

	@AfterAll
	static void stop() {
		pu.stop();
	}

	@Test
	void webServiceRequestBecomesFlowRequest() throws Exception {
		// Operation "op" of P1 maps to flow 2 with trigger id 3, and trigger instance 71 carries
		// the same ids, so its counter is the one updated.
		ws("P1", "op", 2);
		flow("P1", 2, true, true);
		trigger("P1", 71L, 2, 25, 3L);
		// The request names project "IFSP1" but the FlowRequest is expected under "P1". The values
		// "abc" and "12" become xpi_Sync_Variable_0 and _1 and fill the "in" and "num" arguments
		// in order.
		gs.write(request("ws1", "IFSP1", "op", WEB_SERVICE, "abc", "12"));
		FlowRequest f = flowRequest("ws1");
		assertTrue(f.getMessageId() > 0);
		// The response is the expression of the 'R' argument, and only the 'B' Out argument F.Out
		// is listed as a return variable.
		assertEquals(List.of("P1", 1, 2, 3L, 25, -62, "GetParam('F.Ret')"), List.of(f.getProjectKey(), f.getBpId(), f.getFlowId(),
				f.getTriggerId(), f.getTriggerTypeId(), f.getInvokeComponentType(), f.getResponse()));
		Map<String, Variable> v = vars(f);
		// A SetParam target is expected with scope L and a SharedValSet target with scope G; "12"
		// becomes the number 12.0.
		assertEquals(List.of("abc", "L", 12.0, "G"), List.of(v.get("F.In").getValAlpha(), v.get("F.In").getScope(), v.get("G.N").getValNumeric(), v.get("G.N").getScope()));
		assertEquals(List.of("F.Out"), f.getReturnVariables().stream().map(Variable::getName).toList());
		// With a 30-second request timeout, the message timeout should lie more than 20 seconds
		// ahead.
		assertTrue(f.getMessageTimeout().getTime() - System.currentTimeMillis() > 20000);
		// A converted request is removed from the space and the trigger's instance counter goes
		// from 0 to 1.
		assertNull(gs.readById(ExternalRequest.class, "ws1"));
		assertEquals(1L, gs.readById(TriggerData.class, 71L).getInstanceCounter());
	}

	@Test
	void userRemoteAndCommandLineRequestsBecomeFlowRequests() throws Exception {
		TriggerData t = new TriggerData();
		// An external trigger whose name "prg" equals the request's program name; the FlowRequest
		// is expected to carry its ids 72 and 9.
		t.setProjectKey("U1"); t.setTriggerInstanceId(72L); t.setTriggerId(9L); t.setTriggerName("prg"); t.setIsExternal(true); t.setInstanceCounter(0L);
		gs.write(t);
		ExternalRequest r = request("u1", "IFSU1", "prg", USER_REQUEST);
		// Argument types 9, 5, 7 and 3 are expected as variable types A, N, L and B, all with
		// scope P.
		r.getArguments().putAll(Map.of("s", arg(9, "x"), "n", arg(5, 4.5), "l", arg(7, true), "b", arg(3, new byte[] { 1, 2 })));
		r.setCabinetFileName("c.ecf");
		gs.write(r);
		FlowRequest f = flowRequest("u1");
		assertEquals(List.of("U1", "prg", "c.ecf", -60, 15, 72L, 9L), List.of(f.getProjectKey(), f.getPrgName(), f.getCabinetFileName(),
				f.getInvokeComponentType(), f.getInvokeTypeID(), f.getTriggerInstanceId(), f.getTriggerId()));
		Map<String, Variable> v = vars(f);
		assertEquals(List.of("A", "N", "L", "B", "P", "x", 4.5, true), List.of(v.get("s").getType(), v.get("n").getType(), v.get("l").getType(),
				v.get("b").getType(), v.get("s").getScope(), v.get("s").getValAlpha(), v.get("n").getValNumeric(), v.get("l").getValLogic()));
		assertArrayEquals(new byte[] { 1, 2 }, v.get("b").getValBinary());
		assertEquals(1L, gs.readById(TriggerData.class, 72L).getInstanceCounter());
		// A remote call with the bare key "U1" also converts and gets invoke type 15, as a user
		// request does; a command line gets 101.
		gs.write(request("u2", "U1", "prg", CALL_REMOTE));
		assertEquals(15, flowRequest("u2").getInvokeTypeID());
		gs.write(request("u3", "U1", "prg", COMMAND_LINE));
		assertEquals(101, flowRequest("u3").getInvokeTypeID());
	}

	@Test
	void hl7TcpAndSapRequestsBecomeFlowRequests() throws Exception {
		Hl7Data h = new Hl7Data();
		// The unique id joins project and port with "!@!". Request parameter 7 (2575) selects this
		// row, and parameters 5 and 6 fill the "m" and "t" arguments.
		h.setProjectKey("H1"); h.setUniqueId("H1!@!2575"); h.setBpId(1); h.setFlowId(5); h.setTriggerId(6);
		h.setHl7Arguments(args("m", 'B', 'A', "In", "SetParam('F.Msg')", "t", 'B', 'A', "In", "SetParam('F.Type')", "r", 'B', 'A', "Out", "GetParam('F.Ack')"));
		gs.write(h);
		flow("H1", 5, true, true);
		trigger("H1", 73L, 5, 149, 6L);
		gs.write(request("hl1", "H1", "GetHL7ServerRequest", HL7, "_", "_", "_", "_", "MSH|x", "ADT", 2575));
		FlowRequest f = flowRequest("hl1");
		assertEquals(List.of(5, 6L, 149, -65, 73L, "GetParam('F.Ack')", "MSH|x", "ADT"), List.of(f.getFlowId(), f.getTriggerId(), f.getTriggerTypeId(),
				f.getInvokeComponentType(), f.getTriggerInstanceId(), f.getResponse(), vars(f).get("F.Msg").getValAlpha(), vars(f).get("F.Type").getValAlpha()));
		// The error request's values are expected as named variables: trigger id 6 as the number
		// 6.0 and the text as an alpha message.
		gs.write(request("hl2", "H1", "GetHL7ServerError", HL7, 1, 5, 6, "bad segment"));
		Map<String, Variable> error = vars(flowRequest("hl2"));
		assertEquals(List.of(6.0, "bad segment", "A"), List.of(error.get("magicxpi_Param_TriggerId").getValNumeric(),
				error.get("magicxpi_Param_Message").getValAlpha(), error.get("magicxpi_Param_Message").getType()));

		// Port 7000 selects this TcpData. tcpRequest adds the port argument, the bytes fill
		// F.Data, and the "S" processing mode comes back as a variable.
		tcp("T1", 7000);
		flow("T1", 8, true, true);
		gs.write(tcpRequest("tc1", "T1", 7000, "_", "_", "_", "hello".getBytes()));
		f = flowRequest("tc1");
		assertEquals(List.of(8, 9L, 158, -63, "GetParam('F.Reply')", "S"), List.of(f.getFlowId(), f.getTriggerId(), f.getTriggerTypeId(),
				f.getInvokeComponentType(), f.getResponse(), vars(f).get("magicxpi_Param_processMode").getValAlpha()));
		assertArrayEquals("hello".getBytes(), vars(f).get("F.Data").getValBinary());

		Sapr3Data s = new Sapr3Data();
		// The unique id joins project, message type, IDoc type, an empty extension, gateway host,
		// gateway service and program id with "!@!". These are the same fields the SAP request
		// carries as parameters 2 to 4 and 9 to 11.
		s.setProjectKey("S1"); s.setUniqueId("S1!@!MT!@!IDT!@!!@!gh!@!gs!@!pid"); s.setBpId(1); s.setFlowId(3); s.setTriggerId(4);
		s.setMessageType("MT"); s.setiDocType("IDT"); s.setExtension(""); s.setAleUpdate(1); s.setGwHost("gh"); s.setGwService("gs"); s.setProgID("pid");
		s.setSapr3Arguments(args("d", 'B', 'B', "In", "SetParam('F.IDoc')", "i", 'B', 'A', "In", "SetParam('F.Info')"));
		gs.write(s);
		flow("S1", 3, true, true);
		// Parameter 6 is the IDoc text, 12 the TID and 13 the trigger type; the expected sync mode
		// is 2.
		gs.write(request("sap1", "S1", "x", SAPR3, "_", "MT", "IDT", "", "_", "<i/>", null, "svc", "gh", "gs", "pid", "T&1", "140"));
		f = flowRequest("sap1");
		assertEquals(List.of(3, 4L, 140, -64, 2), List.of(f.getFlowId(), f.getTriggerId(), f.getTriggerTypeId(), f.getInvokeComponentType(), f.getIntSyncMode()));
		Map<String, Variable> v = vars(f);
		// A binary IDoc argument gets the text as UTF-16LE bytes, while the info argument gets XML
		// text with the TID's "&" escaped.
		assertArrayEquals("<i/>".getBytes("UTF-16LE"), v.get("F.IDoc").getValBinary());
		assertTrue(v.get("F.Info").getValAlpha().contains("<SAPR3>\r\n<TID>T&amp;1</TID>\r\n<MessageType>MT</MessageType>"));
	}

	@Test
	void failedConversionsAnswerWithFault() throws Exception {
		// P2 has no metadata yet, so the project lookup fails first.
		gs.write(request("f1", "P2", "none", WEB_SERVICE));
		assertFault("f1", "Try to call unexisting project = 'P2'");
		// "missing" points at flow 11, for which no FlowData is written.
		ws("P2", "missing", 11);
		ws("P2", "inactive", 12); flow("P2", 12, false, true);
		ws("P2", "disabled", 13); flow("P2", 13, true, false);
		ws("P2", "bad", 14); flow("P2", 14, true, true);
		// All three requests are written before any check; each is answered under its own context
		// id.
		for (String op : List.of("missing", "inactive", "disabled")) {
			gs.write(request(op, "P2", op, WEB_SERVICE));
		}
		assertFault("missing", "Try to call not existing flow, project = [P2], flowID = 11");
		assertFault("inactive", "Try to call inactive flow");
		assertFault("disabled", "Try to call disabled flow");
		// "not a number" for the numeric argument makes the conversion fail.
		gs.write(request("f5", "P2", "bad", WEB_SERVICE, "a", "not a number", 1));
		assertFault("f5", "Error while try to convert webService request to flowRequest");
		// Port 1 matches no Hl7Data for P2; the fault gets an "Hl7 Request:" prefix.
		gs.write(request("f6", "P2", "GetHL7ServerRequest", HL7, "_", "_", "_", "_", "m", "t", 1));
		assertFault("f6", "Hl7 Request:Try to call unexisting project = 'P2'");
		tcp("P2", 7001);
		flow("P2", 8, true, false);
		gs.write(tcpRequest("f7", "P2", 7001));
		assertFault("f7", "TCP Request:Try to call disabled flow");
		// Message type ZZ matches no Sapr3Data.
		gs.write(request("f8", "P2", "x", SAPR3, "_", "ZZ", "IDT"));
		assertFault("f8", "no triggger defined");
	}

	@Test
	void httpRequestBecomesFlowRequest() throws Exception {
		// The endpoint "W1@svc#op" is matched by "-Asvc#op". Arguments take values from request
		// variables of the same name, so "ok", which is absent, is expected as false and
		// "25/12/2020" as "2020/12/25".
		httpData("W1", 10, args("qty", 'B', 'N', "In", "F.Qty", "ok", 'B', 'L', "In", "F.Ok", "d", 'B', 'D', "In", "F.D"));
		flow("W1", 10, true, true);
		trigger("W1", 74L, 10, 110, 11L);
		gs.write(http("h1", "AppName", "IFSW1", "PrgName", "HTTP", "arguments", "-Asvc#op", "qty", "7", "d", "25/12/2020"));
		FlowRequest f = flowRequest("h1");
		assertEquals(List.of("W1", 10, 11L, 110, 15, 74L), List.of(f.getProjectKey(), f.getFlowId(), f.getTriggerId(), f.getTriggerTypeId(),
				f.getInvokeComponentType(), f.getTriggerInstanceId()));
		Map<String, Variable> v = vars(f);
		assertEquals(List.of("1.2.3.4", "svc#op", 7.0, false, "2020/12/25"), List.of(v.get("REMOTE_ADDR").getValAlpha(),
				v.get("IB_serviceOperationName").getValAlpha(), v.get("F.Qty").getValNumeric(), v.get("F.Ok").getValLogic(), v.get("F.D").getValDate()));
		assertArrayEquals("body".getBytes(), v.get("MG_POST_BODY").getValBinary());
		// The counter is polled rather than read once, because only the FlowRequest's arrival was
		// waited for.
		assertTrue(PuSupport.await(() -> gs.readById(TriggerData.class, 74L).getInstanceCounter() == 1L));
		assertNull(gs.readById(MgHttpRequest.class, "h1"));
		MgHttpRequest noBlobs = http("h6", "AppName", "IFSW1", "PrgName", "HTTP", "arguments", "-Asvc#op");
		// A null blob map must still convert.
		noBlobs.setBlobVariables(null);
		gs.write(noBlobs);
		assertEquals(10, flowRequest("h6").getFlowId());
	}

	@Test
	void httpProgramCallsAndFailures() throws Exception {
		// Program calls take comma-separated values: plain text is alpha, "-N" is numeric and "-L"
		// is logic. They are named ib_http_tmp_ with a one-based position.
		gs.write(http("h2", "appname", "W2", "prgname", "myprg", "arguments", "abc,-N12,-Lyes"));
		FlowRequest f = flowRequest("h2");
		assertEquals(List.of("myprg", -61, 110), List.of(f.getPrgName(), f.getInvokeComponentType(), f.getTriggerTypeId()));
		Map<String, Variable> v = vars(f);
		assertEquals(List.of("abc", 12.0, true), List.of(v.get("ib_http_tmp_1").getValAlpha(), v.get("ib_http_tmp_2").getValNumeric(), v.get("ib_http_tmp_3").getValLogic()));
		gs.write(http("h7", "appname", "W2", "prgname", "myprg", "arguments", "-Bxyz"));
		assertArrayEquals("xyz".getBytes(), vars(flowRequest("h7")).get("ib_http_tmp_1").getValBinary());
		// No HttpData exists for "none#op", so the answer is a 500.
		gs.write(http("h3", "appname", "W2", "prgname", "HTTP", "arguments", "-Anone#op"));
		assertHttp500("h3", "The requested service operation does not exist");
		httpData("W2", 20, new ArrayList<>());
		flow("W2", 20, false, true);
		gs.write(http("h4", "appname", "W2", "prgname", "HTTP", "arguments", "-Asvc#op"));
		assertHttp500("h4", "inactive flow");
		// A trailing bare "-" is rejected as a bad argument format.
		gs.write(http("h5", "appname", "W2", "prgname", "myprg", "arguments", "abc,-"));
		assertHttp500("h5", "Unexpected argument format");
	}

	static void flow(String project, int flowId, boolean active, boolean enabled) {
		FlowData f = new FlowData();
		// The unique id is project, "_1_", then flow id, for example "P1_1_2".
		f.setProjectKey(project); f.setBpId(1); f.setFlowId(flowId); f.setUniqueId(project + "_1_" + flowId); f.setIsActive(active); f.setIsEnable(enabled);
		gs.write(f);
	}

	static void trigger(String project, long instance, int flowId, int type, long triggerId) {
		TriggerData t = new TriggerData();
		t.setProjectKey(project); t.setTriggerInstanceId(instance); t.setBpId(1L); t.setFlowId((long) flowId);
		t.setTriggerTypeId(type); t.setTriggerId(triggerId); t.setInstanceCounter(0L);
		gs.write(t);
	}

	static void ws(String project, String operation, int flowId) throws Exception {
		WebServiceData w = new WebServiceData();
		w.setProjectKey(project); w.setUniqueId(WebServiceData.createUniqueID(project, operation)); w.setBpId(1); w.setFlowId(flowId); w.setTriggerId(3);
		w.setWebServiceArgument(args("in", 'B', 'A', "In", "SetParam('F.In')", "num", 'B', 'N', "In", "SharedValSet('G.N')",
				"ret", 'R', 'A', "Out", "GetParam('F.Ret')", "out", 'B', 'A', "Out", "GetParam('F.Out')"));
		gs.write(w);
	}

	@SuppressWarnings("unchecked")
	static void httpData(String project, int flowId, ArrayList<ExternalTriggerArgument> args) {
		HttpData h = new HttpData();
		h.setProjectKey(project); h.setUniqueEndpoint(project + "@svc#op"); h.setBpId(1); h.setFlowId(flowId); h.setTriggerId(11);
		h.setHttpArgument(args);
		gs.write(h);
	}

	static void tcp(String project, int port) throws Exception {
		TcpData t = new TcpData();
		t.setProjectKey(project); t.setUniqueId(project + "!@!" + port); t.setPort(port); t.setBpId(1); t.setFlowId(8); t.setTriggerId(9); t.setProcessingMode("S");
		t.setTcpArguments(args("m", 'B', 'B', "In", "SetParam('F.Data')", "r", 'B', 'A', "Out", "GetParam('F.Reply')"));
		gs.write(t);
	}

	/** (name, type, data type, direction, expression) per argument. */
	static ArrayList<ExternalTriggerArgument> args(Object... a) {
		ArrayList<ExternalTriggerArgument> list = new ArrayList<>();
		for (int i = 0; i < a.length; i += 5) {
			list.add(new ExternalTriggerArgument(i, (String) a[i], (Character) a[i + 1], (Character) a[i + 2], 0f, (String) a[i + 3], (String) a[i + 4], true));
		}
		return list;
	}

	/**
	 * Web-service values are named xpi_Sync_Variable_ from 0 and all other types magicxpi_Param_
	 * from 1. Each value is wrapped with type 9, and the LinkedHashMap keeps them in position
	 * order.
	 */
	static ExternalRequest request(String ctx, String project, String prg, ExternalRequestType type, Object... values) {
		ExternalRequest r = new ExternalRequest();
		r.setContextId(ctx); r.setProjectKey(project); r.setPrgName(prg); r.setExternalRequestType(type); r.setRequestTimeoutSec(30);
		LinkedHashMap<String, RequesterArgument> a = new LinkedHashMap<>();
		for (int i = 0; i < values.length; i++) {
			a.put(type == WEB_SERVICE ? "xpi_Sync_Variable_" + i : "magicxpi_Param_" + (i + 1), arg(9, values[i]));
		}
		r.setArguments(a);
		return r;
	}

	static RequesterArgument arg(int type, Object value) {
		return new RequesterArgument((byte) type, 0, value);
	}

	static ExternalRequest tcpRequest(String ctx, String project, int port, Object... values) {
		ExternalRequest r = request(ctx, project, "x", TCP_LISTENER, values);
		// The port is added after the positional values.
		r.getArguments().put("magic_xpi_tcp_port", arg(9, port));
		return r;
	}

	/**
	 * Variables come as name/value pairs, and an odd count throws ArrayIndexOutOfBoundsException.
	 * Every request gets the same remote address and post body.
	 */
	static MgHttpRequest http(String id, String... variables) {
		MgHttpRequest r = new MgHttpRequest();
		r.setExchangeId(id); r.setRequesterTimeoutSec(30);
		r.setVariables(new HashMap<>());
		for (int i = 0; i < variables.length; i += 2) {
			r.getVariables().put(variables[i], variables[i + 1]);
		}
		r.setHttpVariables(new HashMap<>(Map.of("REMOTE_ADDR", "1.2.3.4")));
		r.setBlobVariables(new HashMap<>(Map.of("MG_POST_BODY", "body".getBytes())));
		return r;
	}

	static FlowRequest flowRequest(String ctx) throws InterruptedException {
		// The context id is the failure message; the FlowRequest is read again once it is present.
		assertTrue(PuSupport.await(() -> findFlowRequest(ctx) != null), ctx);
		return findFlowRequest(ctx);
	}

	static FlowRequest findFlowRequest(String ctx) {
		return gs.read(new SQLQuery<>(FlowRequest.class, "contextId = ?", ctx));
	}

	static Map<String, Variable> vars(FlowRequest f) {
		// toMap throws IllegalStateException if two variables share a name.
		return f.getPayload().getVariableList().stream().collect(Collectors.toMap(Variable::getName, v -> v));
	}

	static void assertFault(String ctx, String fault) throws InterruptedException {
		// A fault must also remove the request and leave no FlowRequest.
		assertTrue(PuSupport.await(() -> gs.readById(ExternalResponse.class, ctx) != null), ctx);
		String text = gs.readById(ExternalResponse.class, ctx).getFault();
		assertTrue(text.contains(fault), text);
		assertNull(gs.readById(ExternalRequest.class, ctx));
		assertNull(findFlowRequest(ctx));
	}

	static void assertHttp500(String id, String reason) throws InterruptedException {
		assertTrue(PuSupport.await(() -> gs.readById(MgHttpResponse.class, id) != null), id);
		MgHttpResponse r = gs.readById(MgHttpResponse.class, id);
		assertEquals(500, r.getStatusCode());
		assertTrue(r.getStatusDescription().contains(reason), r.getStatusDescription());
		assertNull(findFlowRequest(id));
	}
}
