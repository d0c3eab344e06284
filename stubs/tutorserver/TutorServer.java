/*
 * STAND-IN for the tutoring server ("spring-tutor") the app talks to, which cannot be had.
 * A small in-memory replacement on 127.0.0.1:8088 (the host names tutor-api.example, api.example
 * and updates.example reach it through stubs/hosts): accounts, verification codes (printed to
 * stdout in place of the SMS gateway), cookie sessions, questions, teachers, feedback, system
 * messages, balls, the version file and its download. Tests start it with TutorServer.start() and
 * act as teacher/operator through its plain Java methods; balls are credited only by addBalls().
 */
package tutorserver;

import com.galravo.entity.AjaxResponse;
import com.galravo.entity.FeedBack;
import com.galravo.entity.JsonMapper;
import com.galravo.entity.Question;
import com.galravo.entity.QuestionStatus;
import com.galravo.entity.Student;
import com.galravo.entity.Teacher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;

public class TutorServer {

	public static final int PORT = 8088;
	static final String BASE = "/spring-tutor";
	/** Address the app sees for files this server serves. */
	static final String PUBLIC = "http://tutor-api.example:" + PORT + BASE;
	static final String APK_URL = "http://updates.example:" + PORT + BASE + "/download/microtutor.apk";

	private static TutorServer instance;

	private final HttpServer server;
	private final JsonMapper mapper = JsonMapper.nonDefaultMapper();
	private final Random random = new Random();
	private int version;
	/** When set, the download's connection drops halfway through the package. */
	private boolean dropDownload;
	private long clock;
	private int seq;
	private final Map<String, Student> students = new LinkedHashMap<String, Student>();
	private final Map<String, String> codes = new HashMap<String, String>();
	/** session id -> {student id, login key} */
	private final Map<String, String[]> sessions = new HashMap<String, String[]>();
	/** student id -> its one live session id */
	private final Map<String, String> liveSession = new HashMap<String, String>();
	private final Map<String, Question> questions = new LinkedHashMap<String, Question>();
	/** question id -> time of its creation or last change */
	private final Map<String, Long> changed = new HashMap<String, Long>();
	private final Map<String, Teacher> teachers = new LinkedHashMap<String, Teacher>();
	private final List<FeedBack> feedbacks = new ArrayList<FeedBack>();
	private final List<com.galravo.entity.System> messages = new ArrayList<com.galravo.entity.System>();
	private final Map<String, Integer> balls = new HashMap<String, Integer>();
	/** student id -> questions whose answer is paid for */
	private final Map<String, Set<String>> paid = new HashMap<String, Set<String>>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	public TutorServer(int version) throws IOException {
		this.version = version;
		reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Starts the one server of this JVM (version 1), or returns the running one. */
	public static synchronized TutorServer start() {
		return instance != null ? instance : start(1);
	}

	/** Starts the server serving the given version, or sets that version on the running one. */
	public static synchronized TutorServer start(int version) {
		if (instance == null) {
			try {
				instance = new TutorServer(version);
			} catch (IOException e) {
				throw new IllegalStateException("cannot listen on 127.0.0.1:" + PORT, e);
			}
		} else {
			instance.setVersion(version);
		}
		return instance;
	}

	// ---------- operator / test calls ----------

	/** Forgets all accounts, sessions, questions and messages; seeds the teachers again. */
	public synchronized void reset() {
		for (Map<?, ?> m : Arrays.asList(students, codes, sessions, liveSession, questions, changed, teachers,
				balls, paid, files)) {
			m.clear();
		}
		feedbacks.clear();
		messages.clear();
		seedTeacher("王老师", 0x3F7FBF, 12, "讲解清晰，耐心细致");
		seedTeacher("李老师", 0xBF7F3F, 8, "思路开阔，善于启发");
		seedTeacher("张老师", -1, 3, "认真负责");
		seedTeacher("赵老师", 0x3FBF7F, 5, "有耐心，");
	}

	public synchronized void setVersion(int version) {
		this.version = version;
	}

	public synchronized void setDropDownload(boolean dropDownload) {
		this.dropDownload = dropDownload;
	}

	/** The code last sent to this phone, null if none is pending. */
	public synchronized String codeFor(String phone) {
		return codes.get(phone);
	}

	/** A teacher takes the question: status answer. */
	public synchronized void answer(String questionId, String teacherId) {
		Question q = question(questionId);
		Teacher t = teachers.get(teacherId);
		if (t == null) {
			throw new IllegalArgumentException("no teacher " + teacherId);
		}
		q.setTeacher(copy(t));
		q.setStatus(QuestionStatus.answer);
		q.setDescription(t.getName() + "解答中");
		changed.put(questionId, tick(false));
	}

	/** The teacher finishes the question: status finish and the answer page as resultUrl. */
	public synchronized void finish(String questionId) {
		Question q = question(questionId);
		if (q.getTeacher() == null) {
			throw new IllegalStateException("question " + questionId + " has no teacher yet");
		}
		q.setStatus(QuestionStatus.finish);
		q.setDescription("已解答");
		q.setResultUrl(PUBLIC + "/result/" + questionId + ".html");
		changed.put(questionId, tick(false));
	}

	public synchronized void postSystemMessage(String studentId, String title, String content) {
		com.galravo.entity.System m = new com.galravo.entity.System();
		m.setStudent(idOnly(studentId));
		m.setCreateTime(new Date());
		m.setTitle(title);
		m.setContent(content);
		messages.add(m);
	}

	/** Copy of the stored student with this username (password in the stored form), or null. */
	public synchronized Student student(String username) {
		Student s = byUsername(username);
		return s == null ? null : copy(s);
	}

	/** Copies of the student's questions, newest first. */
	public synchronized List<Question> questionsOf(String studentId) {
		List<Question> list = new ArrayList<Question>();
		for (Question q : owned(studentId, Long.MAX_VALUE)) {
			list.add(copy(q));
		}
		return list;
	}

	public synchronized Teacher teacher(String teacherId) {
		return copy(teachers.get(teacherId));
	}

	public synchronized List<FeedBack> feedbacks() {
		return new ArrayList<FeedBack>(feedbacks);
	}

	/** The operator credits balls (paid purchases reach the account this way only). */
	public synchronized void addBalls(String studentId, int number) {
		balls.put(studentId, ballsOf(studentId) + number);
	}

	public synchronized int ballsOf(String studentId) {
		return balls.containsKey(studentId) ? balls.get(studentId) : 0;
	}

	// ---------- HTTP ----------

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			String p = path.startsWith(BASE) ? path.substring(BASE.length()) : path;
			synchronized (this) {
				if (p.startsWith("/files/")) {
					send(ex, "image/jpeg", files.get(p.substring(7)));
				} else if (p.equals("/cxf/jaxrs/version/android.xml")) {
					send(ex, "text/xml;charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update><version>"
							+ version + "</version><url>" + APK_URL + "</url></update>").getBytes(StandardCharsets.UTF_8));
				} else if (p.equals("/download/microtutor.apk")) {
					byte[] apk = apk();
					if (dropDownload) {
						ex.sendResponseHeaders(200, apk.length);
						ex.getResponseBody().write(apk, 0, apk.length / 2);
						ex.getResponseBody().flush();
						// a failing exchange makes the server close its connection
						throw new EOFException("download dropped");
					}
					send(ex, "application/vnd.android.package-archive", apk);
				} else if (p.startsWith("/result/") && p.endsWith(".html")) {
					String page = resultPage(p.substring(8, p.length() - 5));
					send(ex, "text/html;charset=UTF-8", page == null ? null : page.getBytes(StandardCharsets.UTF_8));
				} else {
					AjaxResponse ar = route(ex, p, body);
					if (ar == null) {
						send(ex, null, null);
					} else {
						send(ex, "application/json;charset=UTF-8", mapper.toJson(ar).getBytes(StandardCharsets.UTF_8));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
		if (bytes == null) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The JSON answer of an AjaxResponse path, null for an unknown path. */
	private AjaxResponse route(HttpExchange ex, String p, byte[] body) {
		try {
			switch (p) {
			case "/student/usernameifexist":
				return byUsername(read(body, Student.class).getUsername()) == null ? ok("该手机号可以注册") : fail("该手机号已注册");
			case "/student/code":
				return code(read(body, Student.class));
			case "/student/reg":
				return reg(read(body, Student.class));
			case "/student/login":
				return login(ex, form(body));
			case "/student/forgetpassword":
				return forgetPassword(read(body, Student.class));
			default:
				return p.matches("/(student|question|teacher|feedback|system)/\\w+") ? withSession(ex, p, body) : null;
			}
		} catch (IllegalArgumentException e) {
			return fail("请求数据有误");
		}
	}

	/** Paths that need a live session: missing, logged out or replaced answers error "logout". */
	private AjaxResponse withSession(HttpExchange ex, String p, byte[] body) {
		String me = sessionStudent(ex);
		if (me == null) {
			AjaxResponse ar = fail("logout");
			ar.setError("logout");
			return ar;
		}
		switch (p) {
		case "/student/updatePsw":
			return updatePsw(read(body, Student.class));
		case "/student/updateInformation":
			return updateInformation(read(body, Student.class));
		case "/student/uploadHead":
			return uploadHead(multipart(ex, body));
		case "/student/logout":
			sessions.remove(liveSession.remove(me));
			return ok("注销成功");
		case "/question/save":
			return saveQuestion(multipart(ex, body));
		case "/question/list":
			return list(read(body, Question.class), me);
		case "/question/difference":
			return difference(read(body, Question.class), me);
		case "/question/updatestatus":
			return updateStatus(read(body, Question[].class));
		case "/question/number": {
			AjaxResponse ar = ok(null);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("sum", String.valueOf(owned(who(read(body, Question.class).getStudent(), me), Long.MAX_VALUE).size()));
			ar.setModelMap(map);
			return ar;
		}
		case "/question/bucklefee":
			return buckleFee(read(body, Question.class), me);
		case "/teacher/list": {
			AjaxResponse ar = ok(null);
			List<Teacher> list = new ArrayList<Teacher>();
			for (Teacher t : teachers.values()) {
				list.add(copy(t));
			}
			ar.setList(list);
			return ar;
		}
		case "/teacher/pointchan": {
			Teacher t = teachers.get(read(body, Teacher.class).getId());
			if (t == null) {
				return fail("老师不存在");
			}
			t.setLikeNumber(t.getLikeNumber() + 1);
			return ok("点赞成功");
		}
		case "/feedback/save":
			return feedback(read(body, FeedBack.class), me);
		case "/system/list":
			return systemList(who(read(body, com.galravo.entity.System.class).getStudent(), me));
		case "/system/delete": {
			String id = who(read(body, com.galravo.entity.System.class).getStudent(), me);
			messages.removeIf(m -> id.equals(m.getStudent().getId()));
			return ok("删除成功");
		}
		default:
			return null;
		}
	}

	// ---------- accounts ----------

	private AjaxResponse code(Student s) {
		String phone = s.getMobilePhone();
		if (blank(phone)) {
			return fail("手机号不能为空");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		java.lang.System.out.println("[SMS to " + phone + "] 【示例平台】您的验证码是" + code);
		return ok("验证码已发送");
	}

	private AjaxResponse reg(Student s) {
		String phone = s.getUsername();
		if (blank(phone) || blank(s.getPassword())) {
			return fail("手机号和密码不能为空");
		}
		if (byUsername(phone) != null) {
			return fail("该手机号已注册");
		}
		if (s.getCode() == null || !s.getCode().equals(codes.get(phone))) {
			return fail("验证码错误");
		}
		codes.remove(phone);
		Student n = new Student(String.valueOf(++seq), null, phone, s.getPassword(), null, null, null, null, null, phone);
		students.put(n.getId(), n);
		return ok("注册成功");
	}

	private AjaxResponse login(HttpExchange ex, Map<String, String> f) {
		Student s = byUsername(f.get("username"));
		if (s == null || !s.getPassword().equals(f.get("password"))) {
			AjaxResponse ar = fail("用户名或密码错误");
			ar.setError(ar.getMessage());
			return ar;
		}
		String sid = Long.toHexString(random.nextLong()) + Long.toHexString(java.lang.System.nanoTime());
		sessions.remove(liveSession.put(s.getId(), sid));
		sessions.put(sid, new String[] { s.getId(), f.get("key") });
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
		AjaxResponse ar = ok("登录成功");
		ar.setData(pub(s));
		return ar;
	}

	private AjaxResponse forgetPassword(Student s) {
		Student st = byUsername(s.getMobilePhone());
		if (st == null) {
			return fail("该手机号未注册");
		}
		if (s.getCode() == null || !s.getCode().equals(codes.get(s.getMobilePhone()))) {
			return fail("验证码错误");
		}
		if (blank(s.getNewPassword())) {
			return fail("新密码不能为空");
		}
		codes.remove(s.getMobilePhone());
		st.setPassword(s.getNewPassword());
		return ok("密码重置成功");
	}

	private AjaxResponse updatePsw(Student s) {
		Student st = students.get(s.getId());
		if (st == null) {
			return fail("用户不存在");
		}
		if (!st.getPassword().equals(s.getPassword())) {
			return fail("原密码错误");
		}
		if (blank(s.getNewPassword())) {
			return fail("新密码不能为空");
		}
		st.setPassword(s.getNewPassword());
		return ok("密码修改成功");
	}

	private AjaxResponse updateInformation(Student s) {
		Student st = students.get(s.getId());
		if (st == null) {
			return fail("用户不存在");
		}
		st.setName(s.getName());
		st.setSex(s.getSex());
		st.setGrade(s.getGrade());
		AjaxResponse ar = ok("保存成功");
		ar.setData(pub(st));
		return ar;
	}

	private AjaxResponse uploadHead(Map<String, byte[]> parts) {
		Student st = students.get(text(parts.get("studentId")));
		if (st == null) {
			return fail("用户不存在");
		}
		if (parts.get("file") == null || parts.get("file").length == 0) {
			return fail("没有收到图片");
		}
		st.setHeadImage(store("head-" + st.getId() + "-" + (++seq) + ".jpg", parts.get("file")));
		AjaxResponse ar = ok("头像上传成功");
		ar.setData(pub(st));
		return ar;
	}

	// ---------- questions ----------

	private AjaxResponse saveQuestion(Map<String, byte[]> parts) {
		String studentId = text(parts.get("studentId"));
		if (!students.containsKey(studentId)) {
			return fail("用户不存在");
		}
		if (parts.get("file") == null || parts.get("file").length == 0) {
			return fail("没有收到图片");
		}
		Question q = new Question();
		q.setId(String.valueOf(++seq));
		q.setImageUrl(store("question-" + q.getId() + ".jpg", parts.get("file")));
		q.setStatus(QuestionStatus.sent);
		q.setCreateTime(new Date(tick(true)));
		q.setTeacherNum(teachers.size());
		q.setStudent(idOnly(studentId));
		questions.put(q.getId(), q);
		changed.put(q.getId(), q.getCreateTime().getTime());
		AjaxResponse ar = ok("上传成功,请等待老师解答");
		ar.setData(q);
		return ar;
	}

	/** The student's questions created before the cursor, newest first; startPage is not needed beside it. */
	private AjaxResponse list(Question req, String me) {
		long cursor = req.getCreateTime() == null ? Long.MAX_VALUE : req.getCreateTime().getTime();
		List<Question> list = owned(who(req.getStudent(), me), cursor);
		int size = req.getPageSize() > 0 ? req.getPageSize() : 10;
		if (list.isEmpty()) {
			return fail("问题列表为空");
		}
		AjaxResponse ar = ok(null);
		ar.setList(new ArrayList<Question>(list.subList(0, Math.min(size, list.size()))));
		return ar;
	}

	private AjaxResponse difference(Question req, String me) {
		long since = req.getCreateTime() == null ? Long.MIN_VALUE : req.getCreateTime().getTime();
		for (Question q : owned(who(req.getStudent(), me), Long.MAX_VALUE)) {
			if (changed.get(q.getId()) > since) {
				return ok("数据有差异");
			}
		}
		return fail("数据没有差异");
	}

	private AjaxResponse updateStatus(Question[] sent) {
		List<Question> list = new ArrayList<Question>();
		for (Question q : sent) {
			if (q != null && questions.containsKey(q.getId())) {
				list.add(questions.get(q.getId()));
			}
		}
		if (list.isEmpty()) {
			return fail("问题不存在");
		}
		AjaxResponse ar = ok(null);
		ar.setList(list);
		return ar;
	}

	private AjaxResponse buckleFee(Question req, String me) {
		String studentId = who(req.getStudent(), me);
		Question q = questions.get(req.getId());
		if (q == null || !studentId.equals(q.getStudent().getId())) {
			return fail("问题不存在");
		}
		if (q.getStatus() != QuestionStatus.finish) {
			return fail("答案尚未完成");
		}
		Set<String> mine = paid.computeIfAbsent(studentId, k -> new HashSet<String>());
		if (mine.contains(q.getId())) {
			return ok("已支付过该答案");
		}
		if (ballsOf(studentId) <= 0) {
			return fail("余额不足,请购买");
		}
		balls.put(studentId, ballsOf(studentId) - 1);
		mine.add(q.getId());
		return ok("支付操作成功");
	}

	private String resultPage(String questionId) {
		Question q = questions.get(questionId);
		if (q == null || q.getStatus() != QuestionStatus.finish) {
			return null;
		}
		return "<html><head><meta charset=\"UTF-8\"><title>解答</title><script>"
				+ "function playvideo(){document.getElementById('answer').style.display='block';}</script></head><body>"
				+ "<h3>" + q.getTeacher().getName() + "的解答</h3><img src=\"" + q.getImageUrl() + "\" width=\"100%\"/>"
				+ "<p><a href=\"gap:play?questionId=" + questionId + "\">观看讲解(一个球)</a></p>"
				+ "<div id=\"answer\" style=\"display:none\">问题 " + questionId + " 的讲解由" + q.getTeacher().getName()
				+ "完成。</div></body></html>";
	}

	// ---------- feedback, system messages ----------

	private AjaxResponse feedback(FeedBack fb, String me) {
		if (blank(fb.getContent())) {
			return fail("反馈内容不能为空");
		}
		fb.setStudent(idOnly(who(fb.getStudent(), me)));
		feedbacks.add(fb);
		return ok("提交成功,感谢您的反馈");
	}

	private AjaxResponse systemList(String studentId) {
		List<com.galravo.entity.System> list = new ArrayList<com.galravo.entity.System>();
		for (com.galravo.entity.System m : messages) {
			if (studentId.equals(m.getStudent().getId())) {
				list.add(0, m);
			}
		}
		if (list.isEmpty()) {
			return fail("暂无系统消息");
		}
		AjaxResponse ar = ok(null);
		ar.setList(list);
		return ar;
	}

	// ---------- helpers ----------

	/** Creation times are whole seconds (model.db keeps them to the second) and all times strictly increase. */
	private long tick(boolean wholeSecond) {
		long t = Math.max(java.lang.System.currentTimeMillis(), clock + 1);
		if (wholeSecond) {
			t = (t + 999) / 1000 * 1000;
		}
		return clock = t;
	}

	private String sessionStudent(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				Matcher m = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(header);
				if (m.find() && sessions.containsKey(m.group(1))) {
					String studentId = sessions.get(m.group(1))[0];
					return m.group(1).equals(liveSession.get(studentId)) ? studentId : null;
				}
			}
		}
		return null;
	}

	/** The student id the body names; the session's student when it names none. */
	private static String who(Student s, String me) {
		return s != null && s.getId() != null ? s.getId() : me;
	}

	/** The student's questions created before the cursor, newest first. */
	private List<Question> owned(String studentId, long before) {
		List<Question> list = new ArrayList<Question>();
		for (Question q : questions.values()) {
			if (q.getStudent().getId().equals(studentId) && q.getCreateTime().getTime() < before) {
				list.add(q);
			}
		}
		list.sort((a, b) -> b.getCreateTime().compareTo(a.getCreateTime()));
		return list;
	}

	private Question question(String id) {
		Question q = questions.get(id);
		if (q == null) {
			throw new IllegalArgumentException("no question " + id);
		}
		return q;
	}

	private Student byUsername(String username) {
		for (Student s : students.values()) {
			if (s.getUsername().equals(username)) {
				return s;
			}
		}
		return null;
	}

	private Student pub(Student s) {
		Student p = copy(s);
		p.setPassword(null);
		return p;
	}

	private static Student idOnly(String id) {
		Student s = new Student();
		s.setId(id);
		return s;
	}

	@SuppressWarnings("unchecked")
	private <T> T copy(T o) {
		return o == null ? null : mapper.fromJson(mapper.toJson(o), (Class<T>) o.getClass());
	}

	private <T> T read(byte[] body, Class<T> type) {
		T t = mapper.fromJson(new String(body, StandardCharsets.UTF_8), type);
		if (t == null) {
			throw new IllegalArgumentException("bad body");
		}
		return t;
	}

	private String store(String name, byte[] bytes) {
		files.put(name, bytes);
		return PUBLIC + "/files/" + name;
	}

	private void seedTeacher(String name, int rgb, int likes, String characteristics) {
		Teacher t = new Teacher();
		t.setId(String.valueOf(teachers.size() + 1));
		t.setName(name);
		t.setHeadImage(rgb < 0 ? "" : store("teacher-" + t.getId() + ".jpg", jpeg(rgb)));
		t.setLikeNumber(likes);
		t.setCharacteristics(characteristics);
		teachers.put(t.getId(), t);
	}

	private static byte[] jpeg(int rgb) {
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, 96, 96);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			javax.imageio.ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** Bytes standing for the APK of the served version. */
	private byte[] apk() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 256; i++) {
			sb.append("microtutor update package, version ").append(version).append('\n');
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(byte[] body) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/** Parts of a multipart/form-data body by field name. */
	private static Map<String, byte[]> multipart(HttpExchange ex, byte[] body) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			return parts;
		}
		String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
			if (m.find()) {
				String content = part.substring(head + 4);
				if (content.endsWith("\r\n")) {
					content = content.substring(0, content.length() - 2);
				}
				parts.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	private static String text(byte[] bytes) {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8).trim();
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static AjaxResponse ok(String message) {
		AjaxResponse ar = fail(message);
		ar.setSuccess(true);
		return ar;
	}

	private static AjaxResponse fail(String message) {
		AjaxResponse ar = new AjaxResponse();
		ar.setMessage(message);
		return ar;
	}
}
