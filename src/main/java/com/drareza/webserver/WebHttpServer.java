package com.drareza.webserver;

import com.drareza.ebdic.EBLog;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The web server the IWebHttpServer service starts: it serves the web UI page and its API, and
 * pushes the service's rsp_* JSON messages to WebSocket clients. All text is UTF-8.
 *
 * Protocol (the remote-device client in EBDic speaks it too):
 * - GET / (or /index.html): the page, assets/index.html.
 * - GET or POST /api/NAME?PARAM=VALUE&...: calls the service method NAME, one of the names in
 *   API below, with its parameters given by the names listed there. POST may send them
 *   url-encoded or as multipart/form-data; a file part gives a String parameter of its field
 *   name the path of the received file. Values: int and long in decimal, boolean true/false or
 *   1/0, String as is (missing: null), String[] by repeating the parameter (missing: null), a
 *   List by repeating it or with commas; a missing List is an empty list the method fills.
 *   Reply 200: a String as text/plain; int, long and boolean as text/plain; an array or list as
 *   a JSON array; void as an empty body. When the method filled lists, the reply is the JSON
 *   object {"result": return value (if not void), "PARAM": [...], ...}. A null String is an
 *   empty body, a null array is null. 404: no such method; 400: a parameter missing or bad;
 *   500: the method failed (the message as text/plain).
 *   setWebSettings and setWebSetting first store the request's web_settings_* parameters in the
 *   service's static fields of those names.
 *   Remote device: a search is /api/searchWordFromRemote?word=W, the notebook list is
 *   /api/getNotebookDbFileList, and a notebook file arrives as a multipart POST to
 *   /api/downLoadDBFiles (file part sfilePath, fields fileName and force).
 * - WebSocket /ws: each rsp_* message is sent as one text frame, a JSON object whose "cmd"
 *   names it. Frames from clients are ignored.
 */
public class WebHttpServer extends NanoWSD {

	/** The web UI API: method name, then its parameter names in order. */
	static final String[] API = {
		"searchWord word words_search increment from_increment multi_id multi_book_index",
		"searchStop word_stop",
		"GoToNextParagraph end_page end_offset book_index",
		"GoToPrevParagraph start_page start_offset book_index",
		"getNotFoundString",
		"getNoteEmptyString",
		"goToEBPosition position history keyword",
		"setHighlightColor color",
		"setEBDicWord row_id type keyword web_url",
		"getEBDicWord row_id type",
		"generateMdictSoundFile book_index key",
		"downLoadDBFiles sfilePath fileName force",
		"UpLoadFiles ip db_name force",
		"getJumpHitWord content",
		"searchWordFromRemote word",
		"getWebSearchUrl db_pos",
		"getListDictionaryTitleSize",
		"havePlaySoundDic",
		"getWordList search increment from_increment multi_id multi_book_index keyword",
		"getImageStorage",
		"haveMultiSearch",
		"setDics index",
		"getDics",
		"getNotebookDbFileList",
		"getMenu book_index type",
		"getMenuList menu_list menu_list_index image_menu_list image_menu_list_index",
		"getMultiSearchDics multi_search_list multi_search_list_index",
		"getMultiSearchCandidates page offset book_index multi_search_entry_candidates",
		"GetMultiSearchInfo book_index multi_search_list multi_search_entry_lists",
		"executeDeleteWord indexes",
		"ChangeTag rowId",
		"tagWord indexes",
		"createDB value",
		"changeDbFile",
		"getLocale",
		"setDBPos value",
		"setRomajiToHiragana value",
		"getWebSearchSiteList websites_name_list websites_url_list",
		"setWebSearchSiteList websites_name_list websites_url_list websites_font_size_list",
		"goToNotePage page word_pos",
		"getNote page refresh",
		"getNoteCurrentPage",
		"getNotePageCount",
		"getNoteCurrentDatabase",
		"setDbFile dbfile",
		"updateHighlight highlight db_pos notebook_row_id page offset book_index",
		"SetStatusMode s",
		"checkDicExist db_name dic_type dic_id",
		"editCustomWord add note_row_id name content useHtml",
		"addWebSearchWord current_note_word current_word_keyword force history_top topLabel db_name web_url web_name note_info custom_highlight",
		"addSearchWord current_note_word current_word_keyword force history_top topLabel db_name note_info custom_highlight",
		"addWord word0 word1 check noteTop topLabel db_name dictionary note_info tagValue",
		"setWebSettings",
		"setWebSetting key",
		"setSearchMethod value",
		"getDebugInfo value on",
		"installAPK sfilePath fileName",
		"unInstallAPK packName",
		"installAPKWithoutPrompt sfilePath fileName",
		"copyDBAssets",
		"setPreference key value",
		"getPreference key default_value",
		"getWidgetIdCount",
		"getWidgetStatus",
		"setWidgetPlayNext display",
		"setWidgetPlayNextNext display",
		"setWidgetPlayPrev display",
		"setWidgetPlayPrevPrev display",
		"setWidgetPlaySound word",
	};

	private static final String TEXT = "text/plain; charset=UTF-8";
	private static final String JSON = "application/json; charset=UTF-8";

	private final IWebHttpServer service;
	private final Map<String, String[]> paramNames = new HashMap<String, String[]>();
	private final Map<String, java.lang.reflect.Method> methods = new HashMap<String, java.lang.reflect.Method>();
	private final List<WebSocket> sockets = new CopyOnWriteArrayList<WebSocket>();

	public WebHttpServer(int port, IWebHttpServer service) {
		super(port);
		this.service = service;
		for (String api : API) {
			String[] t = api.split(" ");
			String[] names = new String[t.length - 1];
			System.arraycopy(t, 1, names, 0, names.length);
			paramNames.put(t[0], names);
		}
		for (java.lang.reflect.Method m : IWebHttpServer.class.getDeclaredMethods()) {
			String[] names = paramNames.get(m.getName());
			if (names != null && names.length == m.getParameterTypes().length) {
				m.setAccessible(true);
				methods.put(m.getName(), m);
			}
		}
	}

	/** No read timeout, so an idle WebSocket stays open. */
	@Override
	public void start() throws IOException {
		start(0);
	}

	/** Returns true if the message reached at least one client. */
	public boolean sendAllWebSocketMessage(String message) {
		boolean sent = false;
		for (WebSocket ws : sockets) {
			try {
				ws.send(message);
				sent = true;
			} catch (IOException e) {
				EBLog.w("WebHttpServer", e);
				sockets.remove(ws);
			}
		}
		return sent;
	}

	public int connectWSCount() {
		return sockets.size();
	}

	@Override
	public Response serve(IHTTPSession session) {
		if (isWebsocketRequested(session) && !"/ws".equals(session.getUri())) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, TEXT, "not found");
		}
		return super.serve(session);
	}

	@Override
	protected WebSocket openWebSocket(IHTTPSession handshake) {
		return new WebSocket(handshake) {
			@Override
			protected void onOpen() {
				sockets.add(this);
			}

			@Override
			protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
				sockets.remove(this);
			}

			@Override
			protected void onMessage(WebSocketFrame message) {
			}

			@Override
			protected void onPong(WebSocketFrame pong) {
			}

			@Override
			protected void onException(IOException exception) {
				sockets.remove(this);
			}
		};
	}

	@Override
	protected Response serveHttp(IHTTPSession session) {
		String uri = session.getUri();
		if ("/".equals(uri) || "/index.html".equals(uri)) {
			try {
				return newChunkedResponse(Response.Status.OK, "text/html; charset=UTF-8",
						service.getAssets().open("index.html"));
			} catch (IOException e) {
				return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, TEXT, e.toString());
			}
		}
		if (!uri.startsWith("/api/")) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, TEXT, "not found");
		}
		String name = uri.substring("/api/".length());
		java.lang.reflect.Method m = methods.get(name);
		if (m == null) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, TEXT, "no method " + name);
		}
		Map<String, String> files = new HashMap<String, String>();
		try {
			if (Method.POST.equals(session.getMethod())) {
				session.parseBody(files);
			}
		} catch (Exception e) {
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, TEXT, e.toString());
		}
		Map<String, List<String>> params = session.getParameters();
		String[] names = paramNames.get(name);
		Class<?>[] types = m.getParameterTypes();
		Type[] generic = m.getGenericParameterTypes();
		Object[] args = new Object[types.length];
		List<Integer> outs = new ArrayList<Integer>();
		for (int i = 0; i < types.length; i++) {
			List<String> values = params.get(names[i]);
			if (files.containsKey(names[i])) {
				values = new ArrayList<String>();
				values.add(files.get(names[i]));
			}
			try {
				if (List.class.equals(types[i]) && values == null) {
					args[i] = new ArrayList<Object>();
					outs.add(i);
				} else if (List.class.equals(types[i])) {
					boolean ints = Integer.class.equals(((ParameterizedType) generic[i]).getActualTypeArguments()[0]);
					List<Object> list = new ArrayList<Object>();
					for (String v : values) {
						for (String s : ints ? v.split(",") : new String[] { v }) {
							list.add(ints ? (Object) Integer.valueOf(s.trim()) : s);
						}
					}
					args[i] = list;
				} else if (String[].class.equals(types[i])) {
					args[i] = values == null ? null : values.toArray(new String[values.size()]);
				} else if (String.class.equals(types[i])) {
					args[i] = values == null ? null : values.get(0);
				} else if (values == null) {
					return newFixedLengthResponse(Response.Status.BAD_REQUEST, TEXT, "missing " + names[i]);
				} else if (int.class.equals(types[i])) {
					args[i] = Integer.valueOf(values.get(0).trim());
				} else if (long.class.equals(types[i])) {
					args[i] = Long.valueOf(values.get(0).trim());
				} else if (boolean.class.equals(types[i])) {
					String v = values.get(0).trim();
					args[i] = Boolean.valueOf("1".equals(v) || "true".equalsIgnoreCase(v));
				}
			} catch (NumberFormatException e) {
				return newFixedLengthResponse(Response.Status.BAD_REQUEST, TEXT, "bad " + names[i]);
			}
		}
		if (name.startsWith("setWebSetting")) {
			setWebSettingsFields(params);
		}
		Object result;
		try {
			result = m.invoke(service, args);
		} catch (InvocationTargetException e) {
			EBLog.e("WebHttpServer", "[serveHttp] " + name, e.getCause());
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, TEXT, String.valueOf(e.getCause()));
		} catch (IllegalAccessException e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, TEXT, e.toString());
		}
		if (!outs.isEmpty()) {
			JsonObject obj = new JsonObject();
			if (m.getReturnType() != void.class) {
				obj.add("result", toJson(result));
			}
			for (int i : outs) {
				obj.add(names[i], toJson(args[i]));
			}
			return newFixedLengthResponse(Response.Status.OK, JSON, obj.toString());
		}
		if (result == null && m.getReturnType().isArray()) {
			return newFixedLengthResponse(Response.Status.OK, JSON, "null");
		}
		if (result == null) {
			return newFixedLengthResponse(Response.Status.OK, TEXT, "");
		}
		if (result.getClass().isArray()) {
			return newFixedLengthResponse(Response.Status.OK, JSON, toJson(result).toString());
		}
		return newFixedLengthResponse(Response.Status.OK, TEXT, result.toString());
	}

	/** Stores web_settings_* request parameters in the service's static fields of those names. */
	private void setWebSettingsFields(Map<String, List<String>> params) {
		for (Map.Entry<String, List<String>> p : params.entrySet()) {
			if (!p.getKey().startsWith("web_settings_")) {
				continue;
			}
			try {
				Field f = IWebHttpServer.class.getDeclaredField(p.getKey());
				String v = p.getValue().get(0).trim();
				if (!Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				f.setAccessible(true);
				if (int.class.equals(f.getType())) {
					f.setInt(null, Integer.parseInt(v));
				} else if (float.class.equals(f.getType())) {
					f.setFloat(null, Float.parseFloat(v));
				} else if (String.class.equals(f.getType())) {
					f.set(null, p.getValue().get(0));
				}
			} catch (Exception e) {
				EBLog.w("WebHttpServer", "[setWebSettingsFields] " + p.getKey());
			}
		}
	}

	/** Strings, numbers, booleans, arrays and lists as such; other objects by their public fields. */
	private static JsonValue toJson(Object o) {
		if (o == null) {
			return Json.NULL;
		} else if (o instanceof String) {
			return Json.value((String) o);
		} else if (o instanceof Boolean) {
			return Json.value(((Boolean) o).booleanValue());
		} else if (o instanceof Integer) {
			return Json.value(((Integer) o).intValue());
		} else if (o instanceof Long) {
			return Json.value(((Long) o).longValue());
		} else if (o instanceof Object[]) {
			JsonArray a = new JsonArray();
			for (Object e : (Object[]) o) {
				a.add(toJson(e));
			}
			return a;
		} else if (o instanceof List) {
			JsonArray a = new JsonArray();
			for (Object e : (List<?>) o) {
				a.add(toJson(e));
			}
			return a;
		}
		JsonObject obj = new JsonObject();
		for (Field f : o.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			try {
				obj.add(f.getName(), toJson(f.get(o)));
			} catch (IllegalAccessException e) {
				EBLog.w("WebHttpServer", e);
			}
		}
		return obj;
	}
}
