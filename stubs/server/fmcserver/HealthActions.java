/*
 * Stand-in for the company's FMC Health web service, which can't be had here.
 *
 * HealthActions: measurements, health goals, achievements and publishing them.
 */
package fmcserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fmcserver.Util.Fail;
import fmcserver.Util.Req;

final class HealthActions {
    private HealthActions() {}

    static Object handle(String act, Store s, Req r) throws JSONException {
        switch (act) {
            case "CF_GET_HEALTH_DATA": return healthData(s, r);
            case "CF_ADD_HEALTH_DATA": return addHealthData(s, r);
            case "CF_ANNOUNCE_NEWS_FEED": return announce(s, r);
            case "CF_GET_HEALTH_GOAL": return goals(s, r);
            case "CF_GET_GOAL_DETAIL": return goalDetail(s, r);
            case "CF_ADD_HEALTH_GOAL": return addGoal(s, r);
            case "CF_DEL_HEALTH_GOAL": return delGoal(s, r);
            case "CF_GET_ACHV_DATA": return achievements(s, r);
            default: return null;
        }
    }

    private static String v(Store.Measurement m, String which) {
        if (m == null) return "";
        switch (which) {
            case "height": return m.height;
            case "weight": return m.weight;
            case "waist": return m.waist;
            case "fat": return m.fat;
            default: return m.bmi;
        }
    }

    private static JSONObject healthData(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        Store.Measurement m = s.latest(u);
        JSONObject o = Util.ok("FLG", "");
        o.put("USER_SEX", u.sex);
        o.put("USER_AGE", String.valueOf(Period.between(u.birthday, LocalDate.now()).getYears()));
        o.put("HEIGHT", v(m, "height"));
        o.put("HEAL_WEIGHT", v(m, "weight"));
        o.put("HEAL_WAIST", v(m, "waist"));
        o.put("HEAL_PERCENT", v(m, "fat"));
        o.put("HEAL_BMI", v(m, "bmi"));
        return o;
    }

    private static String positive(Req r, String field, String label, boolean required) {
        String t = r.get(field).trim();
        if (t.isEmpty()) {
            if (required) throw new Fail("請輸入" + label);
            return "";
        }
        if (!Util.isNumber(t) || Util.num(t) < 0) throw new Fail(label + "格式錯誤");
        return t;
    }

    // ------------------------------------------------------------------ measurements and goals reached

    private static JSONObject addHealthData(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        Store.Measurement m = new Store.Measurement();
        m.height = positive(r, "HEIGHT", "身高", true);
        m.weight = positive(r, "WEIGHT", "體重", true);
        if (Util.num(m.height) <= 0) throw new Fail("身高格式錯誤");
        m.waist = positive(r, "WAIST", "腰圍", false);
        m.fat = positive(r, "FAT", "體脂肪", false);
        String bmi = r.get("BMI").trim();
        m.bmi = Util.isNumber(bmi) ? bmi : Util.bmi(m.height, m.weight);
        m.dt = LocalDateTime.now();
        u.measurements.add(m);

        List<String> reached = new ArrayList<>();
        for (Store.Goal g : s.goals.values()) {
            if (!g.userId.equals(u.id) || g.reached) continue;
            if (reached(g, m)) {
                g.reached = true;
                String text = "我達成了健康目標「" + g.name + "」！";
                reached.add(text);
                s.addAchievement(u.id, LocalDate.now().format(Store.D) + " 達成健康目標「" + g.name + "」");
            }
        }
        JSONObject o = Util.ok("FLG", "已儲存");
        o.put("ACHV", reached.isEmpty() ? "N" : "Y");
        if (reached.size() == 1) o.put("CONT", reached.get(0));
        else if (reached.isEmpty()) o.put("CONT", "");
        else o.put("CONT", new JSONArray(reached).toString());
        return o;
    }

    /** Rate of one goal value in %, 0..100, from the value when the goal was set toward the goal; null when not set. */
    private static Long rate(String start, String current, String goal) {
        if (goal == null || !Util.isNumber(goal)) return null;
        if (!Util.isNumber(start) || !Util.isNumber(current)) return 0L;
        double st = Util.num(start), cur = Util.num(current), gl = Util.num(goal);
        if (st == gl) return 100L;
        double p = (st - cur) / (st - gl) * 100;
        return Math.round(Math.max(0, Math.min(100, p)));
    }

    /** A goal is reached when each of its weight, waist and fat values that was set is met (BMI follows from weight). */
    private static boolean reached(Store.Goal g, Store.Measurement m) {
        boolean any = false;
        String[][] parts = { { g.start.weight, m.weight, g.gWeight }, { g.start.waist, m.waist, g.gWaist },
                { g.start.fat, m.fat, g.gFat } };
        for (String[] p : parts) {
            Long rt = rate(p[0], p[1], p[2]);
            if (rt == null) continue;
            any = true;
            if (rt < 100) return false;
        }
        return any;
    }

    private static String str(Long l) { return l == null ? "" : String.valueOf(l); }

    private static String sumRate(Long... rates) {
        long sum = 0;
        int n = 0;
        for (Long l : rates) {
            if (l != null) {
                sum += l;
                n++;
            }
        }
        return n == 0 ? "0" : String.valueOf(Math.round((double) sum / n));
    }

    private static String goalDt(Store.Goal g) {
        return g.st.format(Store.D) + " ~ " + g.ed.format(Store.D);
    }

    private static Store.Goal goal(Store s, Req r, Store.User u) {
        Store.Goal g = s.goals.get(Util.toInt(r.get("GOAL_SEQ"), -1));
        if (g == null || !g.userId.equals(u.id)) throw new Fail("查無此健康目標");
        return g;
    }

    private static JSONArray goals(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        Store.Measurement m = s.latest(u);
        JSONArray a = new JSONArray();
        LocalDate today = LocalDate.now();
        for (Store.Goal g : s.goals.values()) {
            if (!g.userId.equals(u.id)) continue;
            JSONObject o = new JSONObject();
            o.put("GOAL_SEQ", String.valueOf(g.seq));
            o.put("GOAL_NM", g.name);
            o.put("SUM_RATE", sumRate(rate(g.start.weight, v(m, "weight"), g.gWeight),
                    rate(g.start.waist, v(m, "waist"), g.gWaist), rate(g.start.fat, v(m, "fat"), g.gFat),
                    rate(g.start.bmi, v(m, "bmi"), g.gBmi)));
            o.put("GOAL_DT", goalDt(g));
            o.put("SIR_FLG", g.sir);
            o.put("COUNT_DOWN", String.valueOf(Math.max(0, ChronoUnit.DAYS.between(today, g.ed))));
            a.put(o);
        }
        return a;
    }

    private static JSONObject goalDetail(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        Store.Goal g = goal(s, r, u);
        Store.Measurement m = s.latest(u);
        Long w = rate(g.start.weight, v(m, "weight"), g.gWeight);
        Long wa = rate(g.start.waist, v(m, "waist"), g.gWaist);
        Long f = rate(g.start.fat, v(m, "fat"), g.gFat);
        Long b = rate(g.start.bmi, v(m, "bmi"), g.gBmi);
        JSONObject o = Util.ok("FLG", "");
        o.put("GOAL_SEQ", String.valueOf(g.seq));
        o.put("GOAL_NM", g.name);
        o.put("SIR_FLG", g.sir);
        o.put("GOAL_DT", goalDt(g));
        o.put("HEIGHT", g.height);
        o.put("HEAL_WEIGHT", v(m, "weight"));
        o.put("HEAL_WAIST", v(m, "waist"));
        o.put("HEAL_FAT", v(m, "fat"));
        o.put("HEAL_BMI", v(m, "bmi"));
        o.put("GOAL_WEIGHT", g.gWeight);
        o.put("GOAL_WAIST", g.gWaist);
        o.put("GOAL_FAT", g.gFat);
        o.put("GOAL_BMI", g.gBmi);
        o.put("WEIGHT_RATE", str(w));
        o.put("WAIST_RATE", str(wa));
        o.put("FAT_RATE", str(f));
        o.put("BMI_RATE", str(b));
        o.put("SUM_RATE", sumRate(w, wa, f, b));
        return o;
    }

    private static JSONObject addGoal(Store s, Req r) {
        Store.User u = Util.me(s, r);
        Store.Goal g = new Store.Goal();
        g.userId = u.id;
        g.name = r.get("GOAL_NM").trim();
        if (g.name.isEmpty()) throw new Fail("請輸入目標名稱");
        g.st = Util.date(r.get("GOAL_DT_ST"));
        g.ed = Util.date(r.get("GOAL_DT_ED"));
        if (g.st == null || g.ed == null) throw new Fail("請輸入目標期間");
        if (g.st.isAfter(g.ed)) throw new Fail("開始日期不可晚於結束日期");
        g.sir = "N"; // company goals (SIR_FLG Y) come only from the seed
        g.height = positive(r, "HEIGHT", "身高", true);
        g.gWeight = positive(r, "GOAL_WEIGHT", "目標體重", false);
        g.gWaist = positive(r, "GOAL_WAIST", "目標腰圍", false);
        g.gFat = positive(r, "GOAL_FAT", "目標體脂肪", false);
        if (g.gWeight.isEmpty() && g.gWaist.isEmpty() && g.gFat.isEmpty()) {
            throw new Fail("體重、腰圍、體脂肪至少需設定一項");
        }
        g.gBmi = positive(r, "GOAL_BMI", "目標BMI", false);
        if (g.gBmi.isEmpty() && !g.gWeight.isEmpty()) g.gBmi = Util.bmi(g.height, g.gWeight);
        Store.Measurement m = s.latest(u);
        if (m == null) {
            m = new Store.Measurement();
            m.height = g.height;
            m.weight = m.waist = m.fat = m.bmi = "";
            m.dt = LocalDateTime.now();
        }
        g.start = m;
        s.addGoal(g);
        return Util.ok("FLG", "已新增健康目標");
    }

    private static JSONObject delGoal(Store s, Req r) {
        Store.User u = Util.me(s, r);
        Store.Goal g = goal(s, r, u);
        if ("Y".equals(g.sir)) throw new Fail("公司設定的目標無法刪除");
        s.goals.remove(g.seq);
        return Util.ok("FLG", "已刪除");
    }

    private static JSONObject achievements(Store s, Req r) throws JSONException {
        Store.User u = Util.me(s, r);
        JSONArray data = new JSONArray();
        for (int i = s.achievements.size() - 1; i >= 0; i--) {
            Store.Achievement a = s.achievements.get(i);
            if (!a.userId.equals(u.id)) continue;
            data.put(new JSONObject().put("ACHV_CONTENT", a.content));
        }
        JSONObject o = Util.ok("FLG", "");
        o.put("DATA", data);
        return o;
    }

    // ------------------------------------------------------------------ publishing

    private static JSONObject announce(Store s, Req r) throws JSONException {
        if (!"".equals(r.get("USE_TYPE").trim()) && !"ADD".equals(r.get("USE_TYPE").trim())) {
            throw new Fail("不支援的發佈方式");
        }
        JSONArray items;
        try {
            String t = r.get("NEWS").trim();
            items = new JSONArray(t);
        } catch (JSONException e) {
            throw new Fail("動態格式錯誤");
        }
        if (items.length() == 0) throw new Fail("沒有要發佈的內容");
        List<Object[]> posts = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            String uid = it.optString("USER_ID", "").trim();
            if (uid.isEmpty()) uid = r.userId();
            Store.User u = s.user(uid);
            if (u == null) throw new Fail("查無此使用者：" + uid);
            String cont = it.optString("NEWS_CONT", "").trim();
            if (cont.isEmpty()) throw new Fail("沒有要發佈的內容");
            int newsFor = Util.toInt(it.optString("NEWS_FOR", u.newsLevel), 1);
            if (newsFor < 1 || newsFor > 3) newsFor = 1;
            posts.add(new Object[] { u.id, cont, newsFor });
        }
        for (Object[] p : posts) {
            s.addNews((String) p[0], (String) p[1], "", "", (Integer) p[2], 0, 0);
        }
        return Util.ok("FLG", "已發佈");
    }
}
