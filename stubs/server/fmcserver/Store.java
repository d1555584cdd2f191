/*
 * Stand-in for the company's FMC Health web service, which can't be had here.
 *
 * Store: everything the stand-in knows. The seed file (system property fmc.seed, default
 * stubs/server/seed.json) holds what the app never writes (users, sport kinds, code tables,
 * activity filters, departments and leave, the company goal, the current app version);
 * everything else is created through the app and kept in memory while the server runs.
 * Callers synchronize on the Store instance.
 */
package fmcserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {

    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter D = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    // ---------------------------------------------------------------- model

    static final class User {
        String id, password, nick, name, sex, picture;
        LocalDate birthday;
        final List<Measurement> measurements = new ArrayList<>();
        // settings (CF_GET_SYS_PRM_DATA, CF_GET_SPORT_TYPE, CF_GET_SPORT_GROUP_TYPE)
        String dispCnt = "10", newsLevel = "1", callingFlg = "N";
        String sportType = "1,2,3,4", sportGroupType = "1";
        // what the user has listed (CF_NEWS_LIST / CF_MES_LIST), for CF_GET_MEMU_STATUS_DATA
        long newsSeen = 0;
        int mesSeen = 0;
    }

    static final class Measurement {
        String height, weight, waist, fat, bmi;
        LocalDateTime dt;
    }

    static final class SportKind {
        String kind, name, pic, baseCalor;
    }

    static final class SportRecord {
        int seq, newsSeq;
        String userId, weight, timeS, kind, handFlg, step;
        LocalDate date;
        int h, m, s;
        double dist, calor;
        LocalDateTime creaDt;

        int seconds() { return h * 3600 + m * 60 + s; }
        double steps() { return Util.num(step); }
    }

    static final class News {
        int seq, acSeq, spSeq;
        String author, content = "", content2 = "", sportKind = "";
        int newsFor = 1;
        LocalDateTime creaDt;
        long stamp;
    }

    /** A like (kind 1) or a comment (kind 2) on a news item. */
    static final class Comment {
        int seq, newsSeq, kind;
        String userId, content = "";
        boolean secret;
        LocalDateTime dt;
    }

    static final class Message {
        int seq, kind, acSeq, newsSeq;
        String to, from, content, replyKind = "";
        LocalDateTime dt;
    }

    static final class Goal {
        int seq;
        String userId, name, sir, height, gWeight, gWaist, gFat, gBmi;
        LocalDate st, ed;
        Measurement start;
        boolean reached;
    }

    static final class Achievement {
        int seq;
        String userId, content;
        LocalDateTime dt;
    }

    static final class Activity {
        int seq, newsSeq, acFor;
        String owner, theme, date, kind, place, content, limit, cancel = "N";
        final Map<String, Invite> invites = new LinkedHashMap<>();
        final List<FileLink> files = new ArrayList<>();
    }

    static final class Invite {
        String userId, assFlg = "N", reply = "";
        int carry;
        LocalDateTime dt;
    }

    static final class FileLink {
        int seq;
        String name, link, userId;
    }

    static final class Unit {
        String id, name, parent;
    }

    static final class Employee {
        String id, name, unitId;
        double earned;
        final List<LeaveLine> lines = new ArrayList<>();

        double taken() {
            double t = 0;
            for (LeaveLine l : lines) t += l.days;
            return t;
        }
    }

    static final class LeaveLine {
        String date, note;
        double days;
    }

    // ---------------------------------------------------------------- data

    String currentVersion = "1.0";
    String sportKindStamp = "";
    double leaveStand = 50;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, SportKind> sportKinds = new LinkedHashMap<>();
    final Map<String, List<String[]>> codeTables = new LinkedHashMap<>();
    final List<String[]> filters = new ArrayList<>(); // SER_TYPE, SER_TYPE_NM, SER_DF
    final Map<String, Unit> units = new LinkedHashMap<>();
    final Map<String, Employee> employees = new LinkedHashMap<>();

    final Map<Integer, SportRecord> sportRecords = new LinkedHashMap<>();
    final Map<Integer, News> news = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final Set<String> friendships = new HashSet<>();      // "A|B", ids sorted
    final Set<String> friendRequests = new HashSet<>();   // "FROM>TO", open requests
    final Map<Integer, Goal> goals = new LinkedHashMap<>();
    final List<Achievement> achievements = new ArrayList<>();
    final Map<Integer, Activity> activities = new LinkedHashMap<>();

    private int nextSp = 1, nextNews = 1, nextCmt = 1, nextMes = 1, nextGoal = 1,
            nextAchv = 1, nextAc = 1, nextFile = 1;
    private long stampCounter = 0;

    // ---------------------------------------------------------------- seed

    static Store load(String seedPath) throws IOException {
        Path p = Paths.get(seedPath);
        if (!Files.isRegularFile(p)) {
            throw new IOException("seed file not found: " + p.toAbsolutePath()
                    + " (set -Dfmc.seed=<path to seed.json>)");
        }
        String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        try {
            Store s = new Store();
            s.seed(new JSONObject(text));
            return s;
        } catch (JSONException e) {
            throw new IOException("bad seed file " + p + ": " + e.getMessage(), e);
        }
    }

    private void seed(JSONObject j) throws JSONException {
        currentVersion = j.optString("CURRENT_VERSION", "1.0");
        sportKindStamp = j.optString("SPORT_KIND_STAMP", "");
        leaveStand = j.optDouble("LEAVE_STAND", 50);

        JSONArray a = j.getJSONArray("USERS");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.getString("USER_ID").trim().toUpperCase(Locale.ROOT);
            u.password = o.getString("PASSWORD");
            u.nick = o.getString("USER_NICK_NM");
            u.name = o.getString("USER_NM");
            u.sex = o.optString("USER_SEX", "");
            u.birthday = LocalDate.parse(o.getString("BIRTHDAY"), D);
            u.picture = o.optString("PICTURE", u.id + ".png");
            Measurement m = new Measurement();
            m.height = o.getString("HEIGHT");
            m.weight = o.getString("WEIGHT");
            m.waist = o.optString("WAIST", "");
            m.fat = o.optString("FAT", "");
            m.bmi = o.optString("BMI", "");
            if (m.bmi.isEmpty()) m.bmi = Util.bmi(m.height, m.weight);
            m.dt = LocalDateTime.parse(o.optString("MEAS_DT", "2025-01-02 08:00"), DT);
            u.measurements.add(m);
            users.put(u.id, u);
        }

        a = j.getJSONArray("SPORT_KINDS");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            SportKind k = new SportKind();
            k.kind = o.getString("SPORT_KIND");
            k.name = o.getString("SPORT_KIND_NM");
            k.pic = o.optString("SPORT_PIC", k.kind);
            k.baseCalor = o.getString("BASE_CALOR");
            sportKinds.put(k.kind, k);
        }

        JSONObject ct = j.getJSONObject("CODE_TABLES");
        for (java.util.Iterator<String> it = ct.keys(); it.hasNext();) {
            String type = it.next();
            JSONArray rows = ct.getJSONArray(type);
            List<String[]> list = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject o = rows.getJSONObject(i);
                list.add(new String[] { o.getString("CODE_NO"), o.getString("CODE_NM") });
            }
            codeTables.put(type, list);
        }

        a = j.getJSONArray("ACTION_FILTERS");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            filters.add(new String[] { o.getString("SER_TYPE"), o.getString("SER_TYPE_NM"),
                    o.optString("SER_DF", "N") });
        }

        a = j.getJSONArray("UNITS");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Unit un = new Unit();
            un.id = o.getString("UNIT_ID");
            un.name = o.getString("UNIT_NM");
            un.parent = o.optString("PARENT_ID", "");
            units.put(un.id, un);
        }

        a = j.getJSONArray("EMPLOYEES");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Employee e = new Employee();
            e.id = o.getString("EMP_ID").toUpperCase(Locale.ROOT);
            e.name = o.getString("EMP_NM");
            e.unitId = o.getString("UNIT_ID");
            e.earned = o.getDouble("LEAVE_EARNED");
            JSONArray ls = o.optJSONArray("LEAVES");
            for (int k = 0; ls != null && k < ls.length(); k++) {
                JSONObject lo = ls.getJSONObject(k);
                LeaveLine l = new LeaveLine();
                l.date = lo.getString("DATE");
                l.days = lo.getDouble("DAYS");
                l.note = lo.optString("NOTE", "特休");
                e.lines.add(l);
            }
            employees.put(e.id, e);
        }

        a = j.optJSONArray("COMPANY_GOALS");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = user(o.getString("USER_ID"));
            if (u == null) continue;
            Goal g = new Goal();
            g.userId = u.id;
            g.name = o.getString("GOAL_NM");
            g.sir = "Y";
            g.st = LocalDate.parse(o.getString("GOAL_DT_ST"), D);
            g.ed = LocalDate.parse(o.getString("GOAL_DT_ED"), D);
            g.height = o.optString("HEIGHT", latest(u).height);
            g.gWeight = o.optString("GOAL_WEIGHT", "");
            g.gWaist = o.optString("GOAL_WAIST", "");
            g.gFat = o.optString("GOAL_FAT", "");
            g.gBmi = o.optString("GOAL_BMI", "");
            g.start = latest(u);
            addGoal(g);
        }
    }

    // ---------------------------------------------------------------- lookups

    User user(String id) {
        if (id == null) return null;
        return users.get(id.trim().toUpperCase(Locale.ROOT));
    }

    Measurement latest(User u) {
        return u.measurements.isEmpty() ? null : u.measurements.get(u.measurements.size() - 1);
    }

    SportKind kind(String code) {
        return code == null ? null : sportKinds.get(code);
    }

    String kindName(String code) {
        SportKind k = kind(code);
        return k == null ? "" : k.name;
    }

    static String picUrl(String base, User u) {
        return base + "/fmc/pic/" + (u == null ? "blank.png" : u.picture);
    }

    boolean friends(String a, String b) {
        return friendships.contains(pairKey(a, b));
    }

    static String pairKey(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    long nextStamp() { return ++stampCounter; }

    // ---------------------------------------------------------------- creation

    int addSportRecord(SportRecord r) {
        r.seq = nextSp++;
        sportRecords.put(r.seq, r);
        return r.seq;
    }

    News addNews(String author, String content, String content2, String sportKind, int newsFor,
            int acSeq, int spSeq) {
        News n = new News();
        n.seq = nextNews++;
        n.author = author;
        n.content = content == null ? "" : content;
        n.content2 = content2 == null ? "" : content2;
        n.sportKind = sportKind == null ? "" : sportKind;
        n.newsFor = newsFor;
        n.acSeq = acSeq;
        n.spSeq = spSeq;
        n.creaDt = LocalDateTime.now();
        n.stamp = nextStamp();
        news.put(n.seq, n);
        return n;
    }

    void removeNews(int newsSeq) {
        news.remove(newsSeq);
        comments.removeIf(c -> c.newsSeq == newsSeq);
        messages.removeIf(m -> m.newsSeq == newsSeq && m.kind == 3);
    }

    Comment addComment(int newsSeq, String userId, int kind, String content, boolean secret) {
        Comment c = new Comment();
        c.seq = nextCmt++;
        c.newsSeq = newsSeq;
        c.userId = userId;
        c.kind = kind;
        c.content = content == null ? "" : content;
        c.secret = secret;
        c.dt = LocalDateTime.now();
        comments.add(c);
        return c;
    }

    Message addMessage(String to, String from, int kind, String content, int acSeq, int newsSeq) {
        Message m = new Message();
        m.seq = nextMes++;
        m.to = to;
        m.from = from;
        m.kind = kind;
        m.content = content;
        m.acSeq = acSeq;
        m.newsSeq = newsSeq;
        m.dt = LocalDateTime.now();
        messages.add(m);
        return m;
    }

    Goal addGoal(Goal g) {
        g.seq = nextGoal++;
        goals.put(g.seq, g);
        return g;
    }

    Achievement addAchievement(String userId, String content) {
        Achievement a = new Achievement();
        a.seq = nextAchv++;
        a.userId = userId;
        a.content = content;
        a.dt = LocalDateTime.now();
        achievements.add(a);
        return a;
    }

    Activity addActivity(Activity a) {
        a.seq = nextAc++;
        activities.put(a.seq, a);
        return a;
    }

    FileLink addFile(Activity a, String name, String link, String userId) {
        FileLink f = new FileLink();
        f.seq = nextFile++;
        f.name = name;
        f.link = link;
        f.userId = userId;
        a.files.add(f);
        return f;
    }

    // ---------------------------------------------------------------- social rules

    int likeCount(int newsSeq) {
        int n = 0;
        for (Comment c : comments) if (c.newsSeq == newsSeq && c.kind == 1) n++;
        return n;
    }

    /** Comments on a news item that the viewer may read (a secret one only by its writer and the news' author). */
    int commentCount(int newsSeq, String viewer) {
        News n = news.get(newsSeq);
        int count = 0;
        for (Comment c : comments) {
            if (c.newsSeq == newsSeq && c.kind == 2 && commentVisible(c, n, viewer)) count++;
        }
        return count;
    }

    static boolean commentVisible(Comment c, News n, String viewer) {
        return !c.secret || c.userId.equals(viewer) || (n != null && n.author.equals(viewer));
    }

    Comment like(int newsSeq, String userId) {
        for (Comment c : comments) {
            if (c.newsSeq == newsSeq && c.kind == 1 && c.userId.equals(userId)) return c;
        }
        return null;
    }

    /** An activity may be seen by its owner, its invitees, everyone (AC_FOR 1), the owner's friends (AC_FOR 2). */
    boolean activityVisible(Activity a, String viewer) {
        if (a.owner.equals(viewer) || a.invites.containsKey(viewer)) return true;
        if (a.acFor == 1) return true;
        return a.acFor == 2 && friends(a.owner, viewer);
    }

    /** Own news; NEWS_FOR 1 everyone, 2 the author's friends, 3 the author only; activity news per the activity. */
    boolean newsVisible(News n, String viewer) {
        if (n.author.equals(viewer)) return true;
        if (n.acSeq != 0) {
            Activity a = activities.get(n.acSeq);
            return a != null && activityVisible(a, viewer);
        }
        if (n.newsFor == 1) return true;
        return n.newsFor == 2 && friends(n.author, viewer);
    }

    /** One row as CF_NEWS_LIST / CF_GET_ACTION_LIST answer it. */
    JSONObject newsRow(News n, String viewer, String base) throws JSONException {
        User a = user(n.author);
        JSONObject o = new JSONObject();
        o.put("NEWS_SEQ", String.valueOf(n.seq));
        o.put("USER_ID", n.author);
        o.put("USER_NICK_NM", a == null ? "" : a.nick);
        o.put("USER_PIC_PATH", picUrl(base, a));
        o.put("CREA_DT", n.creaDt.format(DT));
        o.put("NEWS_CONTENT", n.content);
        o.put("SPORT_KIND", n.sportKind);
        o.put("SPORT_KIND_NM", kindName(n.sportKind));
        o.put("NEWS_CONTENT2", n.content2);
        o.put("LIKE_NUM", likeCount(n.seq));
        o.put("CMT_NUM", commentCount(n.seq, viewer));
        o.put("LIKE_FLG", like(n.seq, viewer) != null ? "Y" : "N");
        o.put("AC_SEQ", String.valueOf(n.acSeq));
        return o;
    }

    /** News items sorted newest first (by their order stamp). */
    List<News> newsNewestFirst() {
        List<News> list = new ArrayList<>(news.values());
        list.sort((x, y) -> Long.compare(y.stamp, x.stamp));
        return list;
    }

    // ---------------------------------------------------------------- activity text

    String activityNewsText(Activity a) {
        StringBuilder sb = new StringBuilder();
        sb.append("揪團：").append(a.theme).append("\n時間：").append(a.date).append("\n地點：").append(a.place);
        if (a.limit != null && !a.limit.isEmpty() && !"0".equals(a.limit)) {
            sb.append("\n人數上限：").append(a.limit);
        }
        return sb.toString();
    }
}
