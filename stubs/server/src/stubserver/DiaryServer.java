/*
 * Stand-in for the app's PHP server, which can't be had here: a small working replacement that
 * keeps users, couples, diary days, replies and questions in memory and computes every answer
 * from them. It answers the form POSTs the app sends to /api/couple_diary/<name>.php, also in
 * proxy form, so the app reaches it through the standard HTTP proxy setting. Where the real
 * server reaches further (FCM pushes, the reset e-mail) it keeps and logs what it would send.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DiaryServer {

    static final int PAGE_SIZE = 10;
    static final int SLOTS = 365;
    static final String AES_KEY = "AES_KEY_16_BYTES";

    static class Status extends Exception {
        final int code;

        Status(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    static class User {
        int idx;
        String token, email, nickname, connectionCode, pushId;
        Couple couple;
        final List<Map<String, String>> pushes = new ArrayList<>();
    }

    static class Couple {
        int idx;
        final List<User> users = new ArrayList<>();
        final List<Day> days = new ArrayList<>();
        final Map<Integer, Integer> slotQuestion = new HashMap<>();
        final List<Reply> replies = new ArrayList<>();
        Date orderDate;
    }

    static class Day {
        int idx, orderNum;
        Date registration;
        final List<Entry> entries = new ArrayList<>();
        final List<User> shownBy = new ArrayList<>();
    }

    static class Entry {
        int idx;
        User user;
        Day day;
        String content = "";
        Date registration;
    }

    static class Reply {
        int idx, orderNum;
        User user;
        String content;
        Date registration;
    }

    static class Question {
        int idx, type, good, picks;
        User owner;
        String language, content;
    }

    private final HttpServer httpServer;
    private final List<User> users = new ArrayList<>();
    private final List<Question> questions = new ArrayList<>();
    private final Random random = new Random();
    private Clock clock = Clock.systemUTC();
    private int nextIdx = 1;

    /** Starts the replacement on 127.0.0.1 at the given port (0: any free one). */
    public static DiaryServer start(int port) throws IOException {
        return new DiaryServer(port);
    }

    private DiaryServer(int port) throws IOException {
        String[][] ownQuestions = {
                {"en", "What made you smile today?"},
                {"en", "Where would you like to travel together?"},
                {"en", "What do you love most about your partner?"},
                {"ko", "오늘 당신을 웃게 한 것은 무엇인가요?"},
        };
        for (String[] own : ownQuestions) {
            Question question = new Question();
            question.idx = nextIdx++;
            question.language = own[0];
            question.content = own[1];
            questions.add(question);
        }
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    public int port() {
        return httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
    }

    /** The server's time; its dates are UTC text. */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /** The pushes the server would have sent to the device of the user with this token. */
    public synchronized List<Map<String, String>> pushesTo(String token) {
        for (User user : users) {
            if (token.equals(user.token)) return new ArrayList<>(user.pushes);
        }
        return new ArrayList<>();
    }

    /** The push registration the server holds for the user with this token. */
    public synchronized String pushIdOf(String token) {
        User user = find(users, u -> token.equals(u.token));
        return user == null ? null : user.pushId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
        int code = 200;
        String body;
        try {
            Map<String, String> params = parseForm(readAll(exchange.getRequestBody()));
            synchronized (this) {
                Object answer = answer(name, params);
                body = answer instanceof JsonElement ? answer.toString() : String.valueOf(answer);
            }
        } catch (Status status) {
            code = status.code;
            body = status.getMessage();
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = String.valueOf(e);
        }
        System.out.println("[server] " + name + " -> " + code);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String name, Map<String, String> p) throws Status {
        switch (name) {
            case "check_connection": return checkConnection(user(p));
            case "connection_user": return connectionUser(user(p), p.get("connection_code"));
            case "disconnect_couple": return disconnect(user(p));
            case "push_connection_member": return push(user(p), p);
            case "update_user_push_id": user(p).pushId = p.get("push_registration_id"); return "OK";
            case "next_diary": return nextDiary(couple(user(p)));
            case "select_diary": return selectDiary(user(p), intParam(p, "page"));
            case "remove_diary": return removeDiary(couple(user(p)), intParam(p, "order_num"));
            case "select_diary_history": return history(couple(user(p)), intParam(p, "order_num"));
            case "select_diary_detail": return detail(user(p), p);
            case "write_diary": return writeDiary(user(p), p);
            case "change_question": return changeQuestion(couple(user(p)), p);
            case "select_reply": return selectReply(user(p), intParam(p, "page"), intParam(p, "order_num"));
            case "insert_reply": return insertReply(user(p), p);
            case "remove_reply": return removeReply(user(p), intParam(p, "reply_idx"));
            case "select_questions": return selectQuestions(user(p), p);
            case "write_question": return writeQuestion(user(p), p);
            case "remove_question": return removeQuestion(user(p), intParam(p, "question_idx"));
            case "question_good": return rate(user(p), intParam(p, "target_idx"), 1);
            case "question_bad": return rate(user(p), intParam(p, "target_idx"), -1);
            case "connect_email": return connectEmail(user(p), p);
            case "login": return login(p);
            case "forgot_password": return forgotPassword(p);
            case "change_password": return changePassword(p);
            case "change_nickname": return changeNickname(user(p), p.get("nickname"));
            default: throw new Status(404);
        }
    }

    // --- who is asking

    private User user(Map<String, String> p) throws Status {
        String email = email(p);
        String token = p.get("token");
        if (email != null) {
            User user = byEmail(email);
            if (user == null || !user.token.equals(token)) throw new Status(401);
            return user;
        }
        if (token == null || token.isEmpty()) throw new Status(400);
        for (User user : users) {
            if (token.equals(user.token)) return user;
        }
        User user = new User();
        user.idx = nextIdx++;
        user.token = token;
        user.nickname = "user" + user.idx;
        user.connectionCode = newConnectionCode();
        users.add(user);
        return user;
    }

    private String newConnectionCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) code.append(letters.charAt(random.nextInt(letters.length())));
            if (find(users, u -> code.toString().equals(u.connectionCode)) == null) return code.toString();
        }
    }

    private User byEmail(String email) {
        return find(users, u -> email.equals(u.email));
    }

    /** The e-mail the app sends: secret_email, AES-encrypted as AES_128_PHP does it, or plain email. */
    static String email(Map<String, String> p) throws Status {
        String secret = p.get("secret_email");
        if (secret == null) return p.get("email");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(AES_KEY.getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(secret)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Status(400);
        }
    }

    private Couple couple(User user) throws Status {
        if (user.couple == null) throw new Status(409);
        return user.couple;
    }

    private User partner(User user) {
        return user.couple == null ? null : find(user.couple.users, u -> u != user);
    }

    // --- couple

    private JsonObject checkConnection(User user) {
        JsonObject result = new JsonObject();
        result.addProperty("nickname", user.nickname);
        result.addProperty("connection_code", user.connectionCode);
        JsonArray partners = new JsonArray();
        User partner = partner(user);
        if (partner != null) {
            JsonObject item = new JsonObject();
            item.addProperty("nickname", partner.nickname);
            partners.add(item);
        }
        result.add("connection_user_list", partners);
        if (user.couple != null) {
            result.addProperty("connection_idx", user.couple.idx);
            if (user.couple.orderDate != null) result.addProperty("order_date", format(user.couple.orderDate));
        }
        result.addProperty("now", format(now()));
        return result;
    }

    private String connectionUser(User user, String code) throws Status {
        if (code == null || code.isEmpty()) throw new Status(400);
        User partner = find(users, u -> code.equalsIgnoreCase(u.connectionCode));
        if (partner == null || partner == user || partner.couple != null || user.couple != null) throw new Status(409);
        Couple couple = new Couple();
        couple.idx = nextIdx++;
        couple.users.add(user);
        couple.users.add(partner);
        user.couple = couple;
        partner.couple = couple;
        return "OK";
    }

    private String disconnect(User user) throws Status {
        for (User member : couple(user).users) member.couple = null;
        return "OK";
    }

    private String push(User user, Map<String, String> p) {
        User partner = partner(user);
        if (partner != null) {
            Map<String, String> data = new HashMap<>();
            data.put("message", p.get("message"));
            data.put("from_nickname", user.nickname);
            if (p.containsKey("page_name")) data.put("page_name", p.get("page_name"));
            if (p.containsKey("page_params")) data.put("page_params", p.get("page_params"));
            partner.pushes.add(data);
            System.out.println("[server] push to " + partner.nickname + " (" + partner.pushId + "): " + data);
        }
        return "OK";
    }

    // --- diary

    private String nextDiary(Couple couple) {
        Day day = new Day();
        day.idx = nextIdx++;
        day.orderNum = couple.days.stream().mapToInt(d -> d.orderNum + 1).max().orElse(0);
        day.registration = now();
        int slot = day.orderNum % SLOTS;
        if (!couple.slotQuestion.containsKey(slot)) {
            List<Question> own = questions.stream().filter(q -> q.owner == null).collect(Collectors.toList());
            Question question = own.get(day.orderNum % own.size());
            question.picks++;
            couple.slotQuestion.put(slot, question.idx);
        }
        for (User member : couple.users) {
            Entry entry = new Entry();
            entry.idx = nextIdx++;
            entry.user = member;
            entry.day = day;
            entry.registration = day.registration;
            day.entries.add(entry);
        }
        couple.days.add(day);
        couple.orderDate = day.registration;
        return String.valueOf(day.orderNum);
    }

    private JsonObject selectDiary(User user, int page) {
        List<Day> days = new ArrayList<>(user.couple == null ? new ArrayList<>() : user.couple.days);
        days.sort(Comparator.comparingInt((Day d) -> d.orderNum).reversed());
        JsonArray list = new JsonArray();
        for (Day day : page(days, page)) {
            JsonObject item = new JsonObject();
            Question question = slotQuestion(user.couple, day.orderNum);
            item.addProperty("idx", day.idx);
            item.addProperty("question_idx", question.idx);
            item.addProperty("question", question.content);
            item.addProperty("registration", format(day.registration));
            item.addProperty("order_num", day.orderNum);
            item.addProperty("my", day.entries.stream().anyMatch(e -> e.user == user && !e.content.isEmpty()) ? 1 : 0);
            item.addProperty("shown", day.shownBy.contains(user) ? 1 : 0);
            item.addProperty("wrote_num", wroteNum(day));
            list.add(item);
        }
        return pageResult(days.size(), "list", list);
    }

    private JsonObject removeDiary(Couple couple, int orderNum) throws Status {
        Day day = day(couple, orderNum);
        if (day == null) throw new Status(409);
        if (wroteNum(day) > 0) throw new Status(401);
        couple.days.remove(day);
        JsonObject result = new JsonObject();
        result.addProperty("order_num", orderNum);
        return result;
    }

    private JsonObject history(Couple couple, int orderNum) {
        JsonObject result = new JsonObject();
        result.addProperty("question", day(couple, orderNum) == null ? "" : slotQuestion(couple, orderNum).content);
        JsonArray history = new JsonArray();
        couple.days.stream().filter(d -> d.orderNum % SLOTS == orderNum % SLOTS)
                .sorted(Comparator.comparingInt((Day d) -> d.orderNum).reversed())
                .forEach(d -> {
                    JsonObject item = new JsonObject();
                    item.addProperty("order_num", d.orderNum);
                    item.addProperty("registration", format(d.registration));
                    item.addProperty("question_idx", slotQuestion(couple, d.orderNum).idx);
                    history.add(item);
                });
        result.add("history", history);
        return result;
    }

    private JsonObject detail(User user, Map<String, String> p) throws Status {
        Couple couple = couple(user);
        JsonObject result = new JsonObject();
        JsonArray diary = new JsonArray();
        if (p.containsKey("diary_idx")) {
            Entry entry = entry(couple, intParam(p, "diary_idx"));
            if (entry != null) diary.add(entryJson(user, entry));
        } else {
            int orderNum = intParam(p, "order_num");
            Day day = day(couple, orderNum);
            if (day != null) {
                if (!day.shownBy.contains(user)) day.shownBy.add(user);
                day.entries.stream().sorted(Comparator.comparing((Entry e) -> e.user != user))
                        .forEach(e -> diary.add(entryJson(user, e)));
            }
            result.addProperty("reply_count", couple.replies.stream().filter(r -> r.orderNum == orderNum).count());
        }
        result.add("diary", diary);
        return result;
    }

    private JsonObject writeDiary(User user, Map<String, String> p) throws Status {
        Couple couple = couple(user);
        Entry entry;
        if (p.containsKey("diary_idx")) {
            entry = entry(couple, intParam(p, "diary_idx"));
            if (entry == null) throw new Status(409);
        } else {
            Day day = day(couple, intParam(p, "order_num"));
            if (day == null) throw new Status(409);
            entry = find(day.entries, e -> e.user == user);
        }
        if (entry.user != user) throw new Status(401);
        entry.content = p.getOrDefault("content", "");
        entry.registration = now();
        JsonObject result = entryJson(user, entry);
        result.addProperty("wrote_num", wroteNum(entry.day));
        return result;
    }

    private String changeQuestion(Couple couple, Map<String, String> p) throws Status {
        Question question = question(intParam(p, "question_idx"));
        question.picks++;
        couple.slotQuestion.put(intParam(p, "order_num") % SLOTS, question.idx);
        return "OK";
    }

    private Day day(Couple couple, int orderNum) {
        return find(couple.days, d -> d.orderNum == orderNum);
    }

    private Entry entry(Couple couple, int idx) {
        for (Day day : couple.days) {
            Entry entry = find(day.entries, e -> e.idx == idx);
            if (entry != null) return entry;
        }
        return null;
    }

    private Question slotQuestion(Couple couple, int orderNum) {
        return find(questions, q -> q.idx == couple.slotQuestion.get(orderNum % SLOTS));
    }

    private static int wroteNum(Day day) {
        return (int) day.entries.stream().filter(e -> !e.content.isEmpty()).count();
    }

    private JsonObject entryJson(User user, Entry entry) {
        JsonObject item = new JsonObject();
        item.addProperty("idx", entry.idx);
        item.addProperty("my", entry.user == user ? 1 : 0);
        item.addProperty("question_idx", slotQuestion(user.couple, entry.day.orderNum).idx);
        item.addProperty("registration", format(entry.registration));
        item.addProperty("content", entry.content);
        item.addProperty("order_num", entry.day.orderNum);
        item.addProperty("nickname", entry.user.nickname);
        return item;
    }

    // --- replies

    private JsonObject selectReply(User user, int page, int orderNum) throws Status {
        List<Reply> replies = couple(user).replies.stream().filter(r -> r.orderNum == orderNum)
                .sorted(Comparator.comparingInt((Reply r) -> r.idx).reversed()).collect(Collectors.toList());
        JsonArray list = new JsonArray();
        for (Reply reply : page(replies, page)) {
            JsonObject item = new JsonObject();
            item.addProperty("idx", reply.idx);
            item.addProperty("my", reply.user == user ? 1 : 0);
            item.addProperty("content", reply.content);
            item.addProperty("user_idx", reply.user.idx);
            item.addProperty("registration_date", format(reply.registration));
            item.addProperty("nickname", reply.user.nickname);
            list.add(item);
        }
        JsonObject result = pageResult(replies.size(), "list", list);
        result.addProperty("reply_count", replies.size());
        return result;
    }

    private String insertReply(User user, Map<String, String> p) throws Status {
        String content = p.get("content");
        if (content == null || content.isEmpty()) throw new Status(400);
        Reply reply = new Reply();
        reply.idx = nextIdx++;
        reply.orderNum = intParam(p, "order_num");
        reply.user = user;
        reply.content = content;
        reply.registration = now();
        couple(user).replies.add(reply);
        return "OK";
    }

    private String removeReply(User user, int replyIdx) throws Status {
        Reply reply = find(couple(user).replies, r -> r.idx == replyIdx);
        if (reply == null) throw new Status(409);
        if (reply.user != user) throw new Status(401);
        user.couple.replies.remove(reply);
        return "OK";
    }

    // --- questions

    private JsonObject selectQuestions(User user, Map<String, String> p) throws Status {
        String language = p.get("language");
        String listType = p.getOrDefault("list_type", "");
        List<Question> list = questions.stream()
                .filter(q -> q.language.equals(language))
                .filter("my".equals(listType) ? q -> q.owner == user : q -> q.type == 0 || q.owner == user)
                .collect(Collectors.toList());
        switch (listType) {
            case "popularity": list.sort(Comparator.comparingInt((Question q) -> q.picks).reversed()); break;
            case "lately":
            case "my": list.sort(Comparator.comparingInt((Question q) -> q.idx).reversed()); break;
            default: list.sort(Comparator.comparingInt((Question q) -> q.good).reversed());
        }
        JsonArray data = new JsonArray();
        for (Question question : page(list, intParam(p, "page"))) {
            JsonObject item = new JsonObject();
            item.addProperty("idx", question.idx);
            item.addProperty("type", question.type);
            item.addProperty("good", question.good);
            item.addProperty("my", question.owner == user ? 1 : 0);
            item.addProperty("language", question.language);
            item.addProperty("content", question.content);
            data.add(item);
        }
        return pageResult(list.size(), "data", data);
    }

    private JsonObject writeQuestion(User user, Map<String, String> p) throws Status {
        String content = p.get("content");
        if (content == null || content.isEmpty()) throw new Status(400);
        Question question;
        if (p.containsKey("question_idx")) {
            question = ownQuestion(user, intParam(p, "question_idx"));
        } else {
            question = new Question();
            question.idx = nextIdx++;
            question.owner = user;
            questions.add(question);
        }
        question.content = content;
        question.type = intParam(p, "type");
        question.language = p.getOrDefault("language", "en");
        JsonObject result = new JsonObject();
        result.addProperty("question_idx", question.idx);
        return result;
    }

    private JsonObject removeQuestion(User user, int questionIdx) throws Status {
        questions.remove(ownQuestion(user, questionIdx));
        JsonObject result = new JsonObject();
        result.addProperty("question_idx", questionIdx);
        return result;
    }

    private String rate(User user, int questionIdx, int change) throws Status {
        Question question = question(questionIdx);
        question.good += change;
        return String.valueOf(question.good);
    }

    private Question question(int idx) throws Status {
        Question question = find(questions, q -> q.idx == idx);
        if (question == null) throw new Status(409);
        return question;
    }

    private Question ownQuestion(User user, int idx) throws Status {
        Question question = question(idx);
        if (question.owner != user) throw new Status(401);
        return question;
    }

    // --- account

    private JsonObject connectEmail(User user, Map<String, String> p) throws Status {
        String email = p.get("user_email");
        String token = p.get("user_token");
        if (email == null || email.isEmpty() || token == null || token.isEmpty()) throw new Status(400);
        if (byEmail(email) != null) throw new Status(409);
        user.email = email;
        user.token = token;
        return account(user);
    }

    private JsonObject login(Map<String, String> p) throws Status {
        User user = user(p);
        if (p.containsKey("push_token")) user.pushId = p.get("push_token");
        JsonObject result = user.email == null ? new JsonObject() : account(user);
        result.addProperty("nickname", user.nickname);
        return result;
    }

    private String forgotPassword(Map<String, String> p) throws Status {
        String email = email(p);
        if (email == null) throw new Status(400);
        System.out.println("[server] mail to " + email + ": a link to reset the password"
                + (byEmail(email) == null ? " (no such account: not sent)" : ""));
        return "OK";
    }

    private JsonObject changePassword(Map<String, String> p) throws Status {
        String email = email(p);
        User user = email == null ? null : byEmail(email);
        if (user == null) throw new Status(401);
        if (!user.token.equals(p.get("current_token"))) throw new Status(409);
        user.token = p.get("new_token");
        return account(user);
    }

    private JsonObject changeNickname(User user, String nickname) throws Status {
        if (nickname == null || nickname.isEmpty()) throw new Status(400);
        user.nickname = nickname;
        JsonObject result = new JsonObject();
        result.addProperty("nickname", nickname);
        return result;
    }

    private static JsonObject account(User user) {
        JsonObject result = new JsonObject();
        result.addProperty("email", user.email);
        result.addProperty("token", user.token);
        return result;
    }

    // --- helpers

    private Date now() {
        return Date.from(clock.instant());
    }

    static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static <T> List<T> page(List<T> list, int page) {
        int from = Math.min(list.size(), Math.max(0, page) * PAGE_SIZE);
        return list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
    }

    private static JsonObject pageResult(int count, String key, JsonArray items) {
        JsonObject result = new JsonObject();
        result.addProperty("totalPage", (count + PAGE_SIZE - 1) / PAGE_SIZE);
        result.add(key, items);
        return result;
    }

    private static <T> T find(List<T> list, Predicate<T> predicate) {
        for (T item : list) {
            if (predicate.test(item)) return item;
        }
        return null;
    }

    private static int intParam(Map<String, String> p, String name) throws Status {
        try {
            return Integer.parseInt(p.getOrDefault(name, "0"));
        } catch (NumberFormatException e) {
            throw new Status(400);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
